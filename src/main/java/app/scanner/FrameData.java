package app.scanner;

/**
 * Holds RAW camera frame info
 */
public class FrameData {
    /**
     * RAW pixels data of camera preview frame.
     */
    public byte[] pixels = null;
    /**
     * Visible frame Width in pixels
     */
    public int width = 0;
    /**
     * Visible frame Height in pixels
     */
    public int height = 0;
    /**
     * Pixels row length
     */
    public int rowStride = 0;
}
