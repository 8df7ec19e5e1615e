/*
 * Lets subclasses supply the device version and check features against it; requireFeature throws
 * UnsupportedOperationException with the feature's own message when isSupported is false.
 */
package yubikey.error;

import java.io.Closeable;

import com.yubico.yubikit.core.Version;

public abstract class FeatureChecker implements Closeable {

    public abstract Version getVersion();

    protected void requireFeature(YubiKeyFeature feature) {
        if (!isSupported(feature)) {
            throw new UnsupportedOperationException(feature.describeUnsupported());
        }
    }

    public boolean isSupported(YubiKeyFeature feature) {
        return feature.isSupportedBy(getVersion());
    }
}
