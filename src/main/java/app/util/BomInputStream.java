/*
 * Detects a byte order mark by reading up to four bytes once and matching them against the known
 * marks, then pushes back every byte after the mark so later reads start at the content. The
 * result is cached, so detection runs only on the first call to getByteOrderMark or skipBom.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the byte order mark at the start of a stream and leaves the stream after it; a stream
 * without a mark is left untouched.
 */
public class BomInputStream extends PushbackInputStream {

    public enum ByteOrderMark {
        UTF_32BE(0x00, 0x00, 0xFE, 0xFF),
        UTF_32LE(0xFF, 0xFE, 0x00, 0x00),
        UTF_8(0xEF, 0xBB, 0xBF),
        UTF_16BE(0xFE, 0xFF),
        UTF_16LE(0xFF, 0xFE),
        NONE;

        private final int[] bytes;

        ByteOrderMark(int... bytes) {
            this.bytes = bytes;
        }
    }

    private ByteOrderMark byteOrderMark;

    public BomInputStream(InputStream in) {
        // A pushback buffer of 4 leaves room for all the bytes read when no mark matches.
        super(in, 4);
    }

    /**
     * The mark found at the start of the stream, NONE when there is none.
     */
    public ByteOrderMark getByteOrderMark() throws IOException {
        if (byteOrderMark == null) {
            byte[] head = new byte[4];
            int count = 0;
            int read;
            // Loops because a read may return fewer bytes than asked; it stops at end of stream,
            // so a short stream leaves count under 4.
            while (count < head.length && (read = super.read(head, count, head.length - count)) > 0) {
                count += read;
            }
            byteOrderMark = ByteOrderMark.NONE;
            // values() runs in declaration order, so the four-byte UTF_32LE is tried before
            // UTF_16LE, whose two bytes it begins with.
            for (ByteOrderMark mark : ByteOrderMark.values()) {
                if (mark != ByteOrderMark.NONE && startsWith(head, count, mark.bytes)) {
                    byteOrderMark = mark;
                    break;
                }
            }
            // NONE has an empty array, so nothing is skipped and every byte read goes back; a
            // three-byte mark with four bytes read pushes back one.
            int skipped = byteOrderMark.bytes.length;
            if (count > skipped) unread(head, skipped, count - skipped);
        }
        return byteOrderMark;
    }

    /**
     * Reads past the mark, if any.
     */
    public void skipBom() throws IOException {
        getByteOrderMark();
    }

    private static boolean startsWith(byte[] head, int count, int[] mark) {
        if (count < mark.length) return false;
        for (int i = 0; i < mark.length; i++) {
            if ((head[i] & 0xFF) != mark[i]) return false;
        }
        return true;
    }
}
