/*
 * Minimal keyed-MAC contract used by key derivation: set a key with init, MAC each input with
 * doFinal, and report a fixed output length.
 */
package app.crypto;

interface MacAlgorithm {
    byte[] doFinal(byte[] input);

    int getMacLength();

    void init(byte[] key);
}
