package app.config;

import kotlinx.serialization.modules.SerializersModule;

/**
 * Gives access to the shared default client settings.
 */
public abstract class DefaultSettingsHolder {

    /**
     * Delegates to DefaultSettingsSource, so every caller receives one shared instance.
     */
    public static final SerializersModule getDefaultSettings() {
        return DefaultSettingsSource.getDefaultSettings();
    }
}
