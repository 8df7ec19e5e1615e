/*
 * Checks KeyDerivation against the platform's PBKDF2 with HMAC-SHA256, using the same password,
 * salt and 1000 iterations.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KeyDerivationTest {

    @Test
    public void derivesThePlatformPbkdf2Key() throws Exception {
        char[] password = "motdepasse".toCharArray();
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

        // 40 bytes with a 32-byte MAC: two blocks, the second one cut
        byte[] key = new KeyDerivation(new KeySpecParams("HmacSHA256", "SHA-256", salt, 1000))
                .deriveKey(password, 40, true);

        // PBEKeySpec takes the key length in bits, so 40 bytes becomes 320.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, 1000, 40 * 8)).getEncoded();
        assertArrayEquals(expected, key);
    }
}
