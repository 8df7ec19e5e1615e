package datapacket;

/**
 * The call back interface used to let user handle received data.
 */
public interface PacketCallback {

    /**
     * This is the call back method, user need to implement it.
     * @param packet the received packet
     */
    void onPacket(Packet packet);
}
