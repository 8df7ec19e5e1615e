package app.config;

/**
 * Gives access to the shared default client settings.
 */
public abstract class DefaultSettingsHolder {

    /**
     * Delegates to DefaultSettingsSource, so every caller receives one shared instance.
     */
    public static final ClientSettings getDefaultSettings() {
        return DefaultSettingsSource.getDefaultSettings();
    }
}
