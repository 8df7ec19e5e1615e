/*
 * Holds a GUI button notification built by PacketFactory and pulls the button identifier out of
 * its payload; style 8 marks this kind for callback consumers.
 */
package datapacket;

/**
 * This is a special packet to hold button info from device.
 */
public final class ButtonPacket extends Packet {

    /**
     * GUI Button Identifier, read from byte 10 of the payload.
     */
    public byte buttonId;

    /**
     * Constructor.
     *
     * @param payloadLength
     *            payload size.
     */
    public ButtonPacket(final int payloadLength) {
        super(payloadLength);
        this.style = 8;
    }


    /**
     *
     * @return true if useful information is retrieved from Packet
     */
    protected boolean parseButton() {
        byte[] bytes = getData();
        // Null data or a payload of 10 bytes or fewer leaves buttonId at 0 and returns false.
        if (bytes != null && bytes.length > 10) {
            this.buttonId = bytes[10];
            return true;
        }
        return false;
    }

}
