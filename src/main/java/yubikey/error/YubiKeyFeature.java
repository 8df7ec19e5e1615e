/*
 * A named capability that decides from a firmware Version whether it is available and builds the
 * unsupported message. VersionedFeature compares against a fixed minimum.
 */
package yubikey.error;

import com.yubico.yubikit.core.Version;

public abstract class YubiKeyFeature {
    protected final String name;

    protected YubiKeyFeature(String name) {
        this.name = name;
    }

    public abstract boolean isSupportedBy(Version version);

    protected String describeUnsupported() {
        return String.format(
                "%s is not supported by this YubiKey",
                name
        );
    }

    public static class VersionedFeature extends YubiKeyFeature {
        private final Version minVersion;

        public VersionedFeature(String name, int major, int minor, int build) {
            super(name);
            this.minVersion = new Version(major, minor, build);
        }

        @Override
        public boolean isSupportedBy(Version version) {
            // A major version of 0 counts as supported whatever the minimum. Otherwise the version
            // must be at least minVersion, so a minimum of 4.3.0 rejects 4.2.9 and accepts 5.0.0.
            return version.major == 0
                    || version.compareTo(minVersion) >= 0;
        }

        @Override
        protected String describeUnsupported() {
            return String.format(
                    "%s requires YubiKey %s or later",
                    name,
                    minVersion
            );
        }
    }
}
