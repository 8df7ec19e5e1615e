package app.scanner;

/**
 * Class that represents a scan result
 */
public class ScanResult {
    private byte[] rawData = null;
    private String text = "";
    private Integer format = 0;
    private Long score = Long.valueOf(0);
    private CornerPoints corners = null;
    private long timestamp = 0;
    private long decodingTime = 0;
    private int reserved_1 = 0;
    private int reserved_2 = 0;
    private char readerId = 0;
    private char symbologyId = 0;
    private char symbologyFlags = 0;

    /**
     * A null metadata array throws NullPointerException. Any length other than seven leaves
     * timestamp, times and ids at zero.
     */
    public ScanResult(byte[] rawData, int format, String text, double score, CornerPoints corners, long[] matadata) {
        this.rawData = rawData;
        this.format = format;
        this.text = text;
        // The score is truncated toward zero, so 87.9 becomes 87.
        this.score = (long)score;
        this.corners = corners;

        if (matadata.length == 7) {
            timestamp = matadata[0];
            decodingTime = matadata[1];
            reserved_1 = (int)matadata[2];
            reserved_2 = (int)matadata[3];
            // The char casts keep only the low 16 bits of each value.
            readerId = (char)matadata[4];
            symbologyId = (char)matadata[5];
            symbologyFlags = (char)matadata[6];
        }
    }

    /**
     * Gets scan result RAW data
     * @return byte[] RAW data array
     */
    public byte[] getRawData() {
        return rawData;
    }


    /**
     * Gets scanner text result
     * @return String scannned text
     */
    public String getText() {
        return text;
    }





    /**
     * Gets timestamp
     * @return long Timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }
}
