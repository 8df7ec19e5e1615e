package datapacket;

/**
 * This data structure is used to pass a menu response.
 */
public final class MenuResponsePacket extends Packet {

    /**
     * Mode A flag from the last byte: 0 for 0x2E, 1 for 0x40, 2 for 0x21, -1 otherwise.
     */
    public int modeA;

    /**
     * Mode B flag from the second last byte: 0 for 0x6, 1 for 0x15, 2 for 0x5, -1 otherwise.
     */
    public int modeB;

    /**
     * checksum value from menu response.
     */
    public int checksum;


    /**
     * constructor.
     * @param payloadLength refers to menu response
     */
    public MenuResponsePacket(final int payloadLength) {
        super(payloadLength);
        this.style = 3;
    }


    /**
     *
     * @return true if useful information is retrieved from Packet
     */
    protected boolean parseMenuFlags()
    {
        byte[] bytes = this.getData();

        if (bytes == null) {
            return false;
        }

        if (bytes.length <= 3) {
            return false;
        }

        switch(bytes[bytes.length - 1]) {
        case 0x2E:
            modeA = 0;
            break;
        case 0x40:
            modeA = 1;
            break;
        case 0x21:
            modeA = 2;
            break;
        default:
            modeA = -1;
            break;
        }


        switch(this.getData()[this.getSize() - 2]) {
        case 0x5:
            modeB = 2;
            break;
        case 0x6:
            modeB = 0;
            break;
        case 0x15:
            modeB = 1;
            break;
        default:
            modeB = -1;
            break;
        }

         checksum = bytes[bytes.length - 3];

        return true;
    }
}
