/*
 * Decodes a MaxiCode from an image that holds only the code on a plain border. decode binarizes
 * the image, extractBits samples a fixed 30 by 33 module grid inside the bounding box of dark
 * pixels, and the ZXing Decoder turns that grid into text. No detection, rotation or skew
 * correction is done, and reset has nothing to clear.
 */
package maxicode;

import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * A shared empty array, because no corner or finder points are ever located.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the decoded result
   * @throws NotFoundException if the image has no enclosing rectangle
   */
  @Override
  public Result decode(BinaryBitmap image, Map hints)
      throws ChecksumException, FormatException, NotFoundException {

    // getBlackMatrix can throw NotFoundException when the image cannot be binarized.
    BitMatrix matrix = extractBits(image.getBlackMatrix());

    DecoderResult decoderResult = decoder.decode(matrix, hints);
    Result result = new Result(decoderResult.getText(),
        decoderResult.getRawBytes(),
        NO_POINTS,
        BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    // The error-correction level is attached only when the decoder reports one.
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public Result decode(BinaryBitmap image)
      throws ChecksumException, FormatException, NotFoundException {
    // Same as decoding with no hints.
    return decode(image, null);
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
  private static BitMatrix extractBits(BitMatrix image) throws NotFoundException {
    // The rectangle is left, top, width and height of the set pixels; null means the image has
    // none.
    int[] enclosingRectangle = image.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];//确定矩形框
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits of the 30 x 33 matrix
    BitMatrix bits = new BitMatrix(30, 33);
    for (int y = 0; y < 33; y++) {
      // Samples the vertical centre of each of 33 row bands. Example: height 330 and y 0 give top
      // + 165/33 = top + 5.
      int iy = top + (y * height + height / 2) / 33;
      if (iy >= top + height) iy = top + height - 1;
      for (int x = 0; x < 30; x++) {
        // The formula below can walk off the image if left + width = the right boundary,
        // so cap it.
        int ix = left +
            (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        // Odd rows add width/2, a shift of half a column. Example: with width 300, x 0 samples
        // left + 5 on even rows and left + 10 on odd rows. x 29 on an odd row computes left + 300,
        // which this clamp pulls back to left + 299.
        if (ix >= left + width) ix = left + width - 1;
        // A set pixel sets the module at the same grid position.
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}
