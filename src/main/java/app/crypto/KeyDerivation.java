/*
 * Derives a key of a requested length from a password, salt and iteration count in the PBKDF2
 * style: the password bytes key a MAC, and each output block is the XOR of a chain of MAC results.
 * deriveKey keys the MAC first, then deriveBlocks fills whole MAC-sized blocks through
 * computeBlock and trims the tail. The MAC is either supplied or created from the parameters'
 * algorithm name on first use, and it is kept and rekeyed on later calls.
 */
package app.crypto;

import net.lingala.zip4j.util.Zip4jUtil;

public class KeyDerivation {
    private KeySpecParams params;
    private MacAlgorithm prf;

    public KeyDerivation(KeySpecParams params) {
        this(params, null);
    }

    public KeyDerivation(KeySpecParams params, MacAlgorithm prf) {
        this.params = params;
        this.prf = prf;
    }

    public byte[] deriveKey(char[] password, int keyLength, boolean append) {
        if (password == null) {
            // A null password raises NullPointerException, since throwing null does so.
            throw null;
        }
        setKey(Zip4jUtil.convertCharArrayToByteArray(password, append));
        // Zero means one MAC output's worth of bytes; this check must come after setKey, which
        // creates the MAC when none was supplied.
        if (keyLength == 0) {
            keyLength = this.prf.getMacLength();
        }
        return deriveBlocks(this.prf, this.params.getSalt(), this.params.getIterations(), keyLength);
    }

    private void setKey(byte[] key) {
        if (this.prf == null) {
            this.prf = new MacEngine(this.params.getMacAlgorithm());
        }
        this.prf.init(key);
    }

    private byte[] deriveBlocks(MacAlgorithm prf, byte[] salt, int iter, int dkLen) {
        if (salt == null) {
            salt = new byte[0];
        }
        int macLength = prf.getMacLength();
        int n = blockCount(dkLen, macLength);
        // r is the number of bytes used from the last block. For example, dkLen 32 with a 20-byte
        // MAC gives n = 2 and r = 12, so the 40 computed bytes are cut to 32; dkLen 40 gives r =
        // 20 and the buffer is returned whole.
        int r = dkLen - ((n - 1) * macLength);
        byte[] dk = new byte[n * macLength];
        int off = 0;
        for (int i = 1; i <= n; i++) {
            computeBlock(dk, off, prf, salt, iter, i);
            off += macLength;
        }
        if (r < macLength) {
            byte[] tmp = new byte[dkLen];
            System.arraycopy(dk, 0, tmp, 0, dkLen);
            return tmp;
        }
        return dk;
    }

    private void computeBlock(byte[] buffer, int offset, MacAlgorithm prf, byte[] salt, int count, int blockNumber) {
        int macLength = prf.getMacLength();
        byte[] block = new byte[macLength];
        // The first MAC input is the salt followed by the block number as four big-endian bytes;
        // each later input is the previous MAC output.
        byte[] u = new byte[salt.length + 4];
        System.arraycopy(salt, 0, u, 0, salt.length);
        writeInt(u, salt.length, blockNumber);
        for (int i = 0; i < count; i++) {
            u = prf.doFinal(u);
            xorInto(block, u);
        }
        System.arraycopy(block, 0, buffer, offset, macLength);
    }

    private int blockCount(int dkLen, int hLen) {
        return (dkLen / hLen) + (dkLen % hLen > 0 ? 1 : 0);
    }

    private void xorInto(byte[] a, byte[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] = (byte) (a[i] ^ b[i]);
        }
    }

    // Writes the value as four big-endian bytes
    protected void writeInt(byte[] buffer, int offset, int value) {
        // The byte cast keeps only the low 8 bits, so 300 is written as 0, 0, 1, 44.
        buffer[offset] = (byte) (value / 16777216);
        buffer[offset + 1] = (byte) (value / 65536);
        buffer[offset + 2] = (byte) (value / 256);
        buffer[offset + 3] = (byte) value;
    }
}
