/*
 * Builds a settings activity on AppCompatPreferenceActivity whose preference screen is filled in
 * onCreate. The test checks that the activity has an AppCompat action bar whose title follows
 * setTitle, and that its list shows the one preference and finds it by key.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCompatPreferenceActivityTest {

    /** A settings screen as the app's preference screens build theirs. */
    public static class Settings extends AppCompatPreferenceActivity {
        @Override
        @SuppressWarnings("deprecation")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen is built in code rather than from XML, then handed to the activity with
            // setPreferenceScreen. These PreferenceActivity methods are deprecated, hence the
            // suppression.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            CheckBoxPreference proxy = new CheckBoxPreference(this);
            proxy.setKey("proxy");
            proxy.setTitle("Proxy");
            screen.addPreference(proxy);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void thePreferenceScreenShowsUnderTheAppCompatActionBar() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ActionBar actionBar = settings.getSupportActionBar();
        assertNotNull(actionBar);
        settings.setTitle("Paramètres");
        assertEquals("Paramètres", actionBar.getTitle().toString());
        ListView list = settings.getListView();
        // The list adapter counts just the single checkbox preference.
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(settings.findPreference("proxy"));
    }
}
