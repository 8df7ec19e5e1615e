package datapacket;

/**
 * Base of every packet: a block of bytes and its style (1 message, 2 image, 3 menu response,
 * 4 raw, 7 other, 8 button, 0 passed through).
 */
public class Packet {

    /**
     * style of the packet, set by the subclasses and the parser.
     */
    public int style;

    /**
     * the packet bytes.
     */
    private byte[] data;

    /**
     * @param size number of bytes the packet holds.
     */
    public Packet(final int size) {
        this.data = new byte[size];
    }

    public byte[] getData() {
        return this.data;
    }

    public int getSize() {
        return this.data.length;
    }

    public void setData(final byte[] bytes) {
        this.data = bytes;
    }

    /**
     * Copies length bytes of bytes from offset into the packet.
     */
    public void copyData(final byte[] bytes, final int offset, final int length) {
        System.arraycopy(bytes, offset, this.data, 0, length);
    }
}
