/*
 * Abstract greyscale image that readers query row by row or as a whole matrix; its dimensions are
 * set once by the subclass constructor.
 */
package core;

public abstract class LuminanceSource {
    private final int height;
    private final int width;

    protected LuminanceSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public LuminanceSource invert() {
        return new InvertedLuminanceSource(this);
    }

    public boolean isCropSupported() {
        return false;
    }

    public abstract byte[] getMatrix();

    public abstract byte[] getRow(int i, byte[] bArr);

    /**
     * By default rotation is refused; subclasses that support it override this method.
     */
    public LuminanceSource rotateCounterClockwise() {
        throw new UnsupportedOperationException("This luminance source does not support rotation by 90 degrees.");
    }

    public final String toString() {
        int i;
        byte[] row = new byte[this.width];
        // The capacity height*(width+1) fits every pixel plus one newline per row, so a 4x3 source
        // gives 15.
        StringBuilder result = new StringBuilder(this.height * (this.width + 1));
        for (i = 0; i < this.height; i++) {
            // The returned array is used, so an implementation may return its own buffer instead
            // of filling the one passed in.
            row = getRow(i, row);
            for (int x = 0; x < this.width; x++) {
                // Masking with 255 turns the signed byte into 0-255; values below 64 print '#',
                // below 128 '+', below 192 '.', and anything else prints a space, so 100 prints
                // '+' and 200 prints a space.
                int luminance = row[x] & 255;
                char index = luminance < 64 ? (char) 35 : luminance < 128 ? (char) 43 : luminance < 192 ? (char) 46 : ' ';
                result.append(index);
            }
            result.append('\n');
        }
        return result.toString();
    }
}
