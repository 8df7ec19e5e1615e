package app.config;

import oc.Values;

/**
 * Holds the single default client settings instance.
 */
public abstract class DefaultSettingsSource {

    /**
     * Built once at class load and shared: five empty values and a false flag.
     */
    private static final ClientSettings defaultSettings = new DefaultClientSettings(
            Values.empty(),
            Values.empty(),
            Values.empty(),
            Values.empty(),
            Values.empty(),
            false
    );

    public static final ClientSettings getDefaultSettings() {
        return defaultSettings;
    }
}
