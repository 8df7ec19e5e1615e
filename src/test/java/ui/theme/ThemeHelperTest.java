/*
 * Checks that wrapContext reads the themeOverlay attribute from an AttributeSet and wraps the
 * context in an AppCompat ContextThemeWrapper with that style. It also checks that a context
 * already wrapped comes back unchanged instead of gaining a second wrapper.
 */
package ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.ralrevex.android.hm1.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    @Test
    public void wrapsOnceWithTheDeclaredOverlay() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.themeOverlay, "@style/AppThemeGreen")
                .build();

        Context wrapped = ThemeHelper.wrapContext(RuntimeEnvironment.getApplication(), attrs, 0, 0);
        assertEquals(R.style.AppThemeGreen, ((ContextThemeWrapper) wrapped).getThemeResId());
        // The same instance, not an equal one, is required, so any second wrap would fail this
        // check.
        assertSame(wrapped, ThemeHelper.wrapContext(wrapped, attrs, 0, 0));
    }
}
