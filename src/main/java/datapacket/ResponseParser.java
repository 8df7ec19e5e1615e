package datapacket;

/**
 * Reads the answer to one menu command in a menu response: the command's tag, its text, then the
 * status byte (ACK, ENQ or NAK) that closes it.
 */
public final class ResponseParser {

    /**
     * @param response the menu response as text.
     * @param tag the menu command (e.g. "P_INFO").
     * @param skipTag true to leave the tag out of the text.
     * @return the text up to the status byte; ParseResult.status holds that byte.
     */
    public ParseResult parse(String response, String tag, boolean skipTag) {
        ParseResult result = new ParseResult();
        int start = response.indexOf(tag);
        if (start == -1) {
            ParseResult.status = -1;
            return result;
        }
        int from = start + tag.length();
        int end = from;
        while (end < response.length() && response.charAt(end) != 0x06
                && response.charAt(end) != 0x05 && response.charAt(end) != 0x15) {
            end++;
        }
        if (end == response.length()) {
            ParseResult.status = -1;
            return result;
        }
        ParseResult.status = response.charAt(end);
        result.text = response.substring(skipTag ? from : start, end);
        return result;
    }
}
