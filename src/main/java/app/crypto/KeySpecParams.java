/*
 * Holds the inputs for key derivation: a MAC algorithm name, a salt and an iteration count, plus a
 * hash algorithm name and a seed that only the constructors set. The getters return the stored
 * values as they are, so callers share the salt array.
 */
package app.crypto;

public class KeySpecParams {
    protected String hashAlgorithm;
    protected int iterations;
    protected String macAlgorithm;
    protected byte[] salt;
    protected byte[] seed;

    public KeySpecParams(String macAlgorithm, String hashAlgorithm, byte[] salt, int iterations) {
        this(macAlgorithm, hashAlgorithm, salt, iterations, null);
    }

    public KeySpecParams(String macAlgorithm, String hashAlgorithm, byte[] salt, int iterations, byte[] seed) {
        this.macAlgorithm = macAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
        this.salt = salt;
        this.iterations = iterations;
        this.seed = seed;
    }

    public String getMacAlgorithm() {
        return this.macAlgorithm;
    }

    public int getIterations() {
        return this.iterations;
    }

    public byte[] getSalt() {
        return this.salt;
    }
}
