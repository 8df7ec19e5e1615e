package datapacket;

/**
 * Content of a REM frame, which the factory does not decode.
 */
public final class UnknownPacket extends Packet {

    public UnknownPacket(final int payloadLength) {
        super(payloadLength);
        this.style = 7;
    }
}
