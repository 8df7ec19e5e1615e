/*
 * Holds a message payload from PacketFactory, which has already skipped the tag and the four-byte
 * attribute block. It splits the payload into a flag byte, header text from bytes 1 to 2, and the
 * remaining text.
 */
package datapacket;

/**
 * MSGGET packet.
 */
public final class MessagePacket extends Packet {

    /**
     * string for MSGGET header.
     */
    public String header;

    /**
     * string for MSGGET payload.
     */
    public String payload;

    /**
     * byte for MSGGET flag.
     */
    public byte flag;


    /**
     * Constructor.
     * @param payloadLength refers to the length of MSGGET payload.
     */
    public MessagePacket(final int payloadLength) {
        super(payloadLength);
        this.style = 1;
        this.header = "";
        this.payload = "";
    }

    /**
     * parse and store MSGGET Header.
     * @return true if success, otherwise false.
     */
    protected boolean parseHeader() {
        byte[] bytes = this.getData();

        // Byte 3 is skipped. Header and payload are appended to their current values, so a second
        // call duplicates them. For example, 10 bytes give a 2-byte header and 6 payload bytes.
        if (bytes != null && bytes.length >= 4) {
            flag = bytes[0];
            this.header = this.header + new String(bytes, 1, 2);
            this.payload = this.payload
                + new String(bytes, 4, bytes.length - 4);
            return true;
        }
        return false;
    }

}
