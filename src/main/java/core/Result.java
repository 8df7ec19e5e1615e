/*
 * Holds one decoded barcode: its text, its raw bytes with their bit count, its format, the
 * detection points, metadata and a timestamp. After construction, points can be appended and
 * metadata entries can be merged or inserted.
 */
package core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import java.util.EnumMap;
import java.util.Map;

public final class Result {
    private final BarcodeFormat format;
    private final int numBits;
    private Map resultMetadata;
    private ResultPoint[] resultPoints;
    private final byte[] rawBytes;
    private final String text;
    private final long timestamp;

    public Result(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat format) {
        // The timestamp defaults to the current wall-clock time in milliseconds.
        this(text, rawBytes, resultPoints, format, System.currentTimeMillis());
    }

    public void addResultPoints(ResultPoint[] newPoints) {
        ResultPoint[] oldPoints = this.resultPoints;
        // With no existing points the new array is stored as given, even if it is null; otherwise
        // null or empty input leaves the points unchanged. For example, 4 existing points plus 2
        // new ones give a 6-element array with the old points first.
        if (oldPoints == null) {
            this.resultPoints = newPoints;
        } else if (newPoints != null && newPoints.length > 0) {
            ResultPoint[] allPoints = new ResultPoint[(oldPoints.length + newPoints.length)];
            System.arraycopy(oldPoints, 0, allPoints, 0, oldPoints.length);
            System.arraycopy(newPoints, 0, allPoints, oldPoints.length, newPoints.length);
            this.resultPoints = allPoints;
        }
    }

    public BarcodeFormat getBarcodeFormat() {
        return this.format;
    }

    public byte[] getRawBytes() {
        return this.rawBytes;
    }

    public Map getResultMetadata() {
        return this.resultMetadata;
    }

    public ResultPoint[] getResultPoints() {
        return this.resultPoints;
    }

    public String getText() {
        return this.text;
    }

    public void putAllMetadata(Map metadata) {
        if (metadata != null) {
            Map map = this.resultMetadata;
            if (map == null) {
                // The first map passed in is stored itself, not copied, so later putMetadata calls
                // write into the caller's map.
                this.resultMetadata = metadata;
            } else {
                map.putAll(metadata);
            }
        }
    }

    public void putMetadata(ResultMetadataType type, Object value) {
        if (this.resultMetadata == null) {
            // The map is created on first use and keyed by ResultMetadataType.
            this.resultMetadata = new EnumMap(ResultMetadataType.class);
        }
        this.resultMetadata.put(type, value);
    }

    public String toString() {
        return this.text;
    }

    public Result(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat format, long timestamp) {
        // numBits is the byte count times 8, so 3 bytes give 24 and null gives 0.
        this(text, rawBytes, rawBytes == null ? 0 : rawBytes.length * 8, resultPoints, format, timestamp);
    }

    public Result(String text, byte[] rawBytes, int numBits, ResultPoint[] resultPoints, BarcodeFormat format, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.numBits = numBits;
        this.resultPoints = resultPoints;
        this.format = format;
        this.resultMetadata = null;
        this.timestamp = timestamp;
    }
}
