package datapacket;

/**
 * Result of ResponseParser: the text answered for a menu tag, and the status byte of the last
 * parse (6 ACK, 5 ENQ, 0x15 NAK, -1 tag not found).
 */
public final class ParseResult {

    public static int status;

    public String text;
}
