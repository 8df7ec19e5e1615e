/*
 * Carries image bytes that PacketFactory found after the 0x1D separator, tagged with style 2 and a
 * size code taken from a digit in the image header.
 */
package datapacket;

/**
 * This data structure is used to pass image.
 */
public final class ImagePacket extends Packet {

    /**
     * Image size code: 0 to 8, or 0xFFFF for any other value.
     * Each image packet holds its own size code.
     */
    private int sizeCode;


    /**
     * Constructor.
     * @param payloadLength refers to the length of image payload.
     */
    public ImagePacket(final int payloadLength) {
        super(payloadLength);
        this.style = 2;
    }

    /**
     * set image size.
     * @param code
     *            int.
     */
    void setSize(final int code) {
        // Codes above 8 collapse to 0xFFFF; for example, 12 is stored as 0xFFFF.
        if (code <= 8) {
            this.sizeCode = code;
        } else {
            this.sizeCode = 0xFFFF;
        }
    }
}
