package maxicode;

import e8.c_2;

import java.util.Map;

import r7.d_2;
import r7.f_2;
import r7.j_2;
import r7.l_2;
import r7.n_2;
import r7.o_2;
import r7.p_2;

import x7.b_2;
import x7.e_2;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements l_2 {

  private static final p_2[] NO_POINTS = new p_2[0];

  private final c_2 decoder = new c_2();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the decoded result
   * @throws j_2 if the image has no enclosing rectangle
   */
  @Override
  public n_2 a(r7.c_2 image, Map hints)
      throws d_2, f_2, j_2 {

    b_2 matrix = extractBits(image.a());

    e_2 decoderResult = decoder.b(matrix, hints);
    n_2 result = new n_2(decoderResult.i(),
        decoderResult.e(),
        NO_POINTS,
        r7.a_2.MAXICODE);
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public n_2 b(r7.c_2 image)
      throws d_2, f_2, j_2 {
    return a(image, null);
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it. This is a specialized method that works exceptionally fast in this special
   * case.
   */
  private static b_2 extractBits(b_2 image) throws j_2 {
    int[] enclosingRectangle = image.j();
    if (enclosingRectangle == null) {
      throw j_2.a();
    }

    int left = enclosingRectangle[0];//确定矩形框
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits of the 30 x 33 matrix
    b_2 bits = new b_2(30, 33);
    for (int y = 0; y < 33; y++) {
      int iy = top + (y * height + height / 2) / 33;
      if (iy >= top + height) iy = top + height - 1;
      for (int x = 0; x < 30; x++) {
        // The formula below can walk off the image if left + width = the right boundary,
        // so cap it.
        int ix = left +
            (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (ix >= left + width) ix = left + width - 1;
        if (image.g(ix, iy)) {
          bits.u(x, y);
        }
      }
    }
    return bits;
  }

}
