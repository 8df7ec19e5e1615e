/*
 * Decodes synthetic 320 x 240 grey frames with MultiFormatReader. A CODE_128 and a QR code drawn
 * by MultiFormatWriter come back with their text and format. An all-white frame throws
 * NotFoundException.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.Arrays;

public class MultiFormatReaderTest {

    @Test
    public void decodesACode128AndAQrCodeAndFindsNothingOnABlankImage() throws Exception {
        MultiFormatReader reader = new MultiFormatReader();

        Result lot = reader.decode(frame(render("LOT-2024-0042", BarcodeFormat.CODE_128)));
        assertEquals("LOT-2024-0042", lot.getText());
        assertEquals(BarcodeFormat.CODE_128, lot.getBarcodeFormat());

        Result qr = reader.decode(frame(render("CULTURE;4711;SERRE 3", BarcodeFormat.QR_CODE)));
        assertEquals("CULTURE;4711;SERRE 3", qr.getText());
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());

        byte[] blank = new byte[320 * 240];
        // Every byte 255 is pure white, so there are no dark modules to find.
        Arrays.fill(blank, (byte) 255);
        assertThrows(NotFoundException.class, () -> reader.decode(frame(blank)));
    }

    /** A grey camera frame (Y plane) with the code drawn black on white. */
    static byte[] render(String text, BarcodeFormat format) throws Exception {
        // QR gets a 300 x 200 code and linear codes 300 x 120; drawn at offset (10, 20), both fit
        // inside the frame (10 + 300 = 310 ≤ 320, 20 + 200 = 220 ≤ 240) with a white margin.
        BitMatrix code = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 200 : 120);
        byte[] y = new byte[320 * 240];
        for (int row = 0; row < 240; row++) {
            for (int col = 0; col < 320; col++) {
                // Frame coordinates are shifted into code coordinates; anything outside the code's
                // bounds stays white.
                int cx = col - 10, cy = row - 20;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                y[row * 320 + col] = (byte) (black ? 0 : 255);
            }
        }
        return y;
    }

    private static BinaryBitmap frame(byte[] y) {
        // Uses the whole frame with no crop and no horizontal reversal.
        return new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(y, 320, 240, 0, 0, 320, 240, false)));
    }
}
