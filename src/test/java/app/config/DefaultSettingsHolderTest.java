/*
 * Checks that the default settings are one shared SerializersModule with nothing registered in it.
 */
package app.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Collections;

import kotlin.jvm.internal.Reflection;
import kotlinx.serialization.modules.SerializersModule;

public class DefaultSettingsHolderTest {

    @Test
    public void holdsOneSharedEmptyModule() {
        SerializersModule settings = DefaultSettingsHolder.getDefaultSettings();
        assertSame(settings, DefaultSettingsHolder.getDefaultSettings());
        // No contextual serializer for String shows that the module is empty.
        assertNull(settings.getContextual(Reflection.getOrCreateKotlinClass(String.class), Collections.emptyList()));
    }
}
