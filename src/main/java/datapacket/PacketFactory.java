/*
 * Turns one HTAG payload slice into a typed packet. A six-character tag at the start selects a
 * message, image, verify-image or GUI-button packet; anything else becomes a generic style-7
 * packet. DataParser creates a new factory for each block and calls createPacket, or createUnknown
 * for REM-mode blocks. imageOffset is scratch state that is reset before each image search.
 */
package datapacket;

import android.util.Log;

/**
 * Packet factory.
 * convert byte array to corresponding packet
 *
 */
public final class PacketFactory {

    /**
     * Length of the header tag.
     */
    private int headerLength = 6;

    /**
     * Length of the attribute block that follows a message header tag.
     */
    private int attrLength = 4;

    /**
     * message header tag.
     */
    private String msgTag;

    /**
     * image header tag.
     */
    private String imgTag;


    /**
     * verify image header tag.
     */
    private String vrfTag;

    /**
     * gui tag.
     */
    private String guiTag;

    /**
     * image new offset, 0 means couldn't figure out image length.
     */
    private int imageOffset;

    /**
     * constructor.
     */
    public PacketFactory() {
        this.imageOffset = 0;
        this.msgTag = "MSGGET";
        this.imgTag = "IMGSHP";
        this.vrfTag = "VRFIMG";
        this.guiTag = "GUIBTN";
    }

    /**
     * read a sub string from byte[].
     * @param bytes refers to byte array to be read
     * @param offset refers to string position
     * @param length refers to string length
     * @return result by string.
     */
    private String readString(final byte[] bytes, final int offset,
            final int length) {
        // The String is decoded with the platform default charset; an offset and length outside
        // bytes throw IndexOutOfBoundsException.
        if (bytes == null) {
            return null;
        }
        return new String(bytes, offset, length);
    }

    /**
     * @param bytes contains the received data.
     * @param offset is the start location in bytes.
     * @param length is the size of packet.
     * @return a new packet.
     */
    public Packet createPacket(final byte[] bytes, final int offset,
            final int length) {

        // Slices shorter than the 6-byte tag get an empty header, which matches no tag and falls
        // through to the generic packet.
        String header = length >= this.headerLength
                ? this.readString(bytes, offset, this.headerLength) : "";
        // 1: message, 2: image, 3: verify image, 4: gui button, 0: other
        int type;
        if (header.equals(this.msgTag)) {
            type = 1;
        } else if (header.equals(this.imgTag)) {
            type = 2;
        } else if (header.equals(this.vrfTag)) {
            type = 3;
        } else if (header.equals(this.guiTag)) {
            type = 4;
        }
        else {
            type = 0;
        }

        // A message needs the tag plus the 4-byte attribute block; a shorter MSGGET slice falls
        // through to the generic style-7 packet. Example: length 30 gives a 20-byte payload
        // starting at offset + 10.
        if (type == 1 && length >= this.headerLength + this.attrLength) {
            int payloadLength = length - this.headerLength - this.attrLength;
            MessagePacket packet = new MessagePacket(payloadLength);
            packet.copyData(bytes, offset + this.headerLength
                            + this.attrLength, payloadLength);
            if (!packet.parseHeader()) {
                Log.d(
                        "Gen7BTSDK DataHandler",
                        "can\'t fill in the attribute for this barcode!");
            }
            return packet;
        }
        else if (type == 2 || type == 3) {

            // The image data starts right after the first 0x1D byte in the slice. Storing i + 1
            // keeps 0 free to mean that no separator was found.
            this.imageOffset = 0;
            for (int i = 0; i < length; i++) {
                if (bytes[offset + i] == (byte) 29) {  //0x1D=29
                    this.imageOffset = i + 1;
                    break;
                }
            }


            // Without a separator, the whole slice, tag included, is returned as a raw style-4
            // Packet.
            if (this.imageOffset == 0) {
                Log.d(
                        "Gen7BTSDK DataHandler",
                        "this image data can\'t identify the length!");
                Packet packet = new Packet(length);
                packet.style = 4;
                packet.copyData(bytes, offset, length);
                return packet;
            }

            ImagePacket packet = new ImagePacket(length - this.imageOffset);
            // The size digit sits headSize bytes before the image data: 3 for IMGSHP and 7 for
            // VRFIMG. Example: 0x1D at index 20 gives imageOffset 21, the digit is read at index
            // 18, and the image holds length - 21 bytes.
            int headSize = 3;
            if (type == 3) {
                headSize = 7;
            }

            switch (bytes[this.imageOffset + offset - headSize]) {
            case 0x30: // 0
                packet.setSize(0);
                break;
            case 0x31: // 1
                packet.setSize(1);
                break;
            case 0x32: // 2
                packet.setSize(2);
                break;
            case 0x33: // 3
                packet.setSize(3);
                break;
            case 0x34: // 4
                packet.setSize(4);
                break;
            case 0x35: // 5
                packet.setSize(5);
                break;
            case 0x36: // 6
                packet.setSize(6);
                break;
            case 0x37: // 7
                packet.setSize(7);
                break;
            case 0x38: // 8
                packet.setSize(8);
                break;
            default:
                packet.setSize(0xFFFF);
                break;
            }

            packet.copyData(bytes, offset + this.imageOffset,
                    length - this.imageOffset);
            return packet;
        }
        else if (type == 4) {
            // A GUI tag match implies length is at least 6, so the payload length is never
            // negative; the button packet gets everything after the tag.
            int payloadLength = length - this.headerLength;
            ButtonPacket packet = new ButtonPacket(payloadLength);
            packet.copyData(bytes, offset + this.headerLength, payloadLength);
            if (!packet.parseButton()) {
                Log.d(
                        "Gen7BTSDK DataHandler",
                        "can\'t fill in the attribute for this gui button notifcation!");
            }
            return packet;
        }

        // Unrecognised tags keep the whole slice, tag included.
        Packet packet = new Packet(length);
        packet.style = 7;
        packet.copyData(bytes, offset, length);
        return packet;
    }

    /**
     * @param bytes contains the received data.
     * @param offset is the start location in bytes.
     * @param length is the size of packet.
     * @return a new packet.
     */
    public Packet createUnknown(final byte[] bytes, final int offset,
            final int length) {
        // Copies the slice into an UnknownPacket without reading any tag.
        Packet packet = new UnknownPacket(length);
        packet.copyData(bytes, offset, length);
        return packet;
    }



    @Override
    protected void finalize()
    {
    }
}
