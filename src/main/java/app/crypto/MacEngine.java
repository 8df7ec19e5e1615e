/*
 * Wraps a javax.crypto Mac for the named algorithm, collecting update bytes in a buffer of up to
 * 4096 bytes and feeding them to the Mac in 16-byte chunks. init must be called before any MAC is
 * computed. doFinal(byte[]) MACs the buffered bytes plus its argument, while finishExcluding
 * leaves a trailing footer out. Both reset the Mac for reuse under the same key, which lets key
 * derivation call doFinal repeatedly.
 */
package app.crypto;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacEngine implements MacAlgorithm {
    private static final int BUFFER_SIZE = 4096;
    private static final int UPDATE_SIZE = 16;
    private String algorithm;
    private ByteArrayOutputStream buffer;
    private Mac mac;
    private int macLength;

    @Override
    public byte[] doFinal(byte[] out) {
        if (this.buffer.size() > 0) {
            processBuffer(0);
        }
        return this.mac.doFinal(out);
    }

    @Override
    public int getMacLength() {
        return this.macLength;
    }

    public MacEngine(String algorithm) {
        this.algorithm = algorithm;
        this.buffer = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            this.mac = Mac.getInstance(algorithm);
            this.macLength = this.mac.getMacLength();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void init(byte[] key) {
        try {
            this.mac.init(new SecretKeySpec(key, this.algorithm));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] finish() {
        return finishExcluding(0);
    }

    public byte[] finishExcluding(int footerSize) {
        if (this.buffer.size() > 0) {
            processBuffer(footerSize);
        }
        return this.mac.doFinal();
    }

    // Feeds the buffered bytes, minus the trailing footer, to the MAC in 16-byte chunks
    private void processBuffer(int footerSize) {
        byte[] buf = this.buffer.toByteArray();
        // For example, 40 buffered bytes with a 10-byte footer give len 30, fed as 16 bytes and
        // then 14. The footer bytes are discarded by the reset rather than kept.
        int len = buf.length - footerSize;
        int offset = 0;
        while (offset < len) {
            int next = offset + UPDATE_SIZE;
            int count = UPDATE_SIZE;
            if (next > len) {
                count = len - offset;
            }
            this.mac.update(buf, offset, count);
            offset = next;
        }
        this.buffer.reset();
    }

    public void update(byte[] data, int offset, int length) {
        try {
            // Flushes before writing if the new data would push the buffer past 4096 bytes; a
            // single write larger than that still goes into the buffer whole.
            if (this.buffer.size() + length > BUFFER_SIZE) {
                processBuffer(0);
            }
            this.buffer.write(data, offset, length);
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }
}
