/*
 * Contract for barcode decoders: decode a binary bitmap with or without a hints map, and reset any
 * state kept between decodes.
 */
package core;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import java.util.Map;

public interface Reader {
    Result decode(BinaryBitmap binaryBitmap) throws FormatException, ChecksumException, NotFoundException;

    Result decode(BinaryBitmap binaryBitmap, Map map) throws FormatException, ChecksumException, NotFoundException;

    void reset();
}
