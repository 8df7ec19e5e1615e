/*
 * Base class for converters that turn a LuminanceSource's grey levels into black and white bits,
 * either as a full BitMatrix or as a single BitArray row. Width and height are read from the
 * wrapped source, which is fixed at construction.
 */
package core;

import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

public abstract class Binarizer {
    private final LuminanceSource source;

    protected Binarizer(LuminanceSource source) {
        this.source = source;
    }

    public final int getHeight() {
        return this.source.getHeight();
    }

    public final LuminanceSource getLuminanceSource() {
        return this.source;
    }

    public final int getWidth() {
        return this.source.getWidth();
    }

    public abstract Binarizer createBinarizer(LuminanceSource luminanceSource);

    public abstract BitMatrix getBlackMatrix();

    public abstract BitArray getBlackRow(int i, BitArray bitArray);
}
