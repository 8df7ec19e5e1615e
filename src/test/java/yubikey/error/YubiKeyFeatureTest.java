/*
 * Checks FeatureChecker's version test against a versioned feature. A key at version 4.3.0 or
 * later passes both isSupported and requireFeature. An older key fails isSupported and makes
 * requireFeature throw UnsupportedOperationException naming the feature and its minimum version.
 */
package yubikey.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yubico.yubikit.core.Version;

import org.junit.Test;

public class YubiKeyFeatureTest {

    /**
     * A minimal checker that reports a fixed version; close does nothing because no key is open.
     */
    private static FeatureChecker key(Version version) {
        return new FeatureChecker() {
            @Override
            public Version getVersion() {
                return version;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    public void aVersionThatSupportsTheFeatureIsAcceptedAndAnOlderOneRefused() {
        YubiKeyFeature feature = new YubiKeyFeature.VersionedFeature("PIV attestation", 4, 3, 0);

        FeatureChecker recent = key(new Version(5, 2, 7));
        assertTrue(recent.isSupported(feature));
        recent.requireFeature(feature);

        // 4.2.9 is below 4.3.0 on the minor number, so its higher last number does not help.
        FeatureChecker older = key(new Version(4, 2, 9));
        assertFalse(older.isSupported(feature));
        UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
                () -> older.requireFeature(feature));
        // The message joins the feature's name with its three version numbers as given to
        // VersionedFeature.
        assertEquals("PIV attestation requires YubiKey 4.3.0 or later", refused.getMessage());
    }
}
