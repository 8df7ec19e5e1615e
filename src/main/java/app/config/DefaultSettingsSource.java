/*
 * Builds one SerializersModule whose five maps are all empty, so no serializers are registered,
 * and returns that same instance on every call.
 */
package app.config;

import kotlin.collections.MapsKt;
import kotlinx.serialization.modules.SerialModuleImpl;
import kotlinx.serialization.modules.SerializersModule;

/**
 * Holds the single default client settings instance.
 */
public abstract class DefaultSettingsSource {

    /**
     * Created once at class load and never reassigned, so all callers share it.
     */
    private static final SerializersModule defaultSettings = new SerialModuleImpl(
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            false
    );

    public static final SerializersModule getDefaultSettings() {
        return defaultSettings;
    }
}
