/*
 * Checks that the TextualExtensions singleton answers true for txt and csv and false for zip, each
 * given without a dot.
 */
package app.textual;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextualExtensionsTest {

    @Test
    public void answersForKnownExtensionsOnly() {
        TextualExtensions extensions = TextualExtensions.getInstance();
        assertTrue(extensions.contains("txt"));
        assertTrue(extensions.contains("csv"));
        assertFalse(extensions.contains("zip"));
    }
}
