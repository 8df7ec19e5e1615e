/*
 * Seeds the database with two users, a row tying PAUL to TAB01, this device's id for TAB01, a
 * system row, one culture and its sector, then grants the permissions the screens ask for. Each
 * test drives the app from the launcher with the static helpers start, login and startLoggedIn,
 * which SynchronizeScreenTest also reuses. The tests cover the login screen, the home buttons, the
 * drawer, the options menu, and the phone and tablet layouts. The @After step clears the static
 * config and releases the database so that no state leaks from one test into the next.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.culture.search.CultureSearchFragment;
import app.culture.search.EventsEncoursFragment;
import app.culture.search.HomeMenuFragment;
import app.culture.search.LoginFragment;
import app.util.AppUtils;
import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;

/**
 * Jobs from the start: the launcher opens the login with the users of the database, the
 * login opens the home menu and the drawer, and each entry opens its screen, on a phone and on a
 * tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private Context context;

    /**
     * Public and callable on a fresh instance: SynchronizeScreenTest calls it directly to get the
     * same users and culture, so it must need nothing but the Robolectric environment.
     */
    @Before
    public void usersAndOneCulture() {
        context = RuntimeEnvironment.getApplication();
        JobStartT3.tasksRunAtOnce();
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        // Passwords are stored through AppUtils.encryptPassword, so typing "1234" matches PAUL and
        // "abcd" matches ANNE; the login tests rely on these two values.
        db.execSQL("INSERT INTO SOFTUSER (SOFNAME, SOFPASSWORD) VALUES ('PAUL', ?), ('ANNE', ?)",
                new Object[]{AppUtils.encryptPassword("1234"), AppUtils.encryptPassword("abcd")});
        // PAUL is bound to TAB01 here, and the next row registers this device's Android id under
        // TAB01; the FTP folders in SynchronizeScreenTest are named after the same TAB01.
        db.execSQL("INSERT INTO PARAMHM1 (HM1LOGIN, HM1IDTAB) VALUES ('PAUL', 'TAB01')");
        db.execSQL("INSERT INTO DEVICEMOBIL (TMOIDTAB, TMOIDDEVICE) VALUES ('TAB01', ?)", new Object[]{AppUtils.getAndroidId(context)});
        // The 'BAF' value is what brings the fabrication entry into the drawer, which makes the
        // drawer count 10 in the login test.
        db.execSQL("INSERT INTO DEFSYS (DEFIDDEFSYS, DEFMANUFACTURE) VALUES (13, 'BAF')");
        // Culture 100 sits on site NORD in sector S01; the SECTEUR row below gives that sector a
        // label and marks it active.
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULQTE, CULNBPARUNITE, CULNBUNITE)"
                + " VALUES (100, 0, 'NORD', 'S01', 'Rosier', 100, 1, 100)");
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S01', 'Serre', 'NORD', 1)");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void release() {
        // The static config instance is dropped so the next test rebuilds it from its own database
        // instead of reusing this one.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /** The launcher, then the screen it starts. */
    public static Act_Base start() {
        // The launcher must forward to Act_Base and finish itself; the home screen is then built
        // from the forwarded intent, so whatever the launcher put in it is kept.
        Activity launcher = Robolectric.buildActivity(Act_Start.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Act_Base.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(Act_Base.class, next).setup().get();
    }

    /**
     * Logs in as whoever the user spinner has selected, which is PAUL by default. The main looper
     * is idled so that the work posted by the connect button runs before any assert.
     */
    public static void login(Act_Base base, String password) {
        ((EditText) base.findViewById(R.id.EtPwd)).setText(password);
        base.findViewById(R.id.AHome_BtnConnect).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app and logs PAUL in. */
    public static Act_Base startLoggedIn() {
        Act_Base base = start();
        login(base, "1234");
        return base;
    }

    /**
     * Each call consumes one started intent, so successive calls read the activities in the order
     * they were started.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theLoginListsTheUsersRefusesAWrongPasswordAndOpensTheHomeMenu() {
        Act_Base base = start();

        Spinner users = base.findViewById(R.id.EtLogin);
        // Both users are listed, with ANNE first, yet PAUL is the preselected one.
        assertEquals(2, users.getCount());
        assertEquals("ANNE", users.getItemAtPosition(0).toString());
        assertEquals("PAUL", users.getSelectedItem().toString());
        // Before the login, the phone layout holds no home buttons at all.
        assertNull(base.findViewById(R.id.Btn_Home_Counting));

        // A wrong password shows the authentication toast, empties the password field and leaves
        // AppConfig not ready.
        login(base, "9999");
        assertEquals(context.getString(R.string.Msg_Auth_Error), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) base.findViewById(R.id.EtPwd)).getText().toString());
        assertFalse(AppConfig.getInstance(context).ready);

        login(base, "1234");
        assertTrue(AppConfig.getInstance(context).ready);
        assertTrue(base.getSupportFragmentManager().findFragmentByTag("FragHomeMenu") instanceof HomeMenuFragment);
        assertNotNull(base.findViewById(R.id.Btn_Home_Counting));
        ListView drawer = base.findViewById(R.id.lv_home_menu);
        // Home, six modules, fabrication (BAF), events, synchronise
        assertEquals(10, drawer.getAdapter().getCount());
    }

    @Test
    public void eachHomeButtonDrawerEntryAndMenuItemOpensItsScreen() {
        Act_Base base = startLoggedIn();
        // Each row pairs a home button id with the ordinal of the ScreenType that button must
        // open; both values are ints, so a plain int matrix holds them.
        int[][] modes = {
                {R.id.Btn_Home_Counting, CultureSearchFragment.ScreenType.Counting.ordinal()},
                {R.id.Btn_Home_Movement, CultureSearchFragment.ScreenType.Movement.ordinal()},
                {R.id.Btn_Home_Loss, CultureSearchFragment.ScreenType.Loss.ordinal()},
                {R.id.Btn_Home_Sortie, CultureSearchFragment.ScreenType.Sortie.ordinal()},
                {R.id.Btn_Home_SuiviControle, CultureSearchFragment.ScreenType.SuiviControle.ordinal()},
                {R.id.Btn_Home_SuiviCultural, CultureSearchFragment.ScreenType.SuiviCultural.ordinal()},
        };
        for (int[] mode : modes) {
            base.findViewById(mode[0]).performClick();
            ShadowLooper.idleMainLooper();
            Fragment current = base.getCurrentFragment();
            assertTrue(current instanceof CultureSearchFragment);
            assertEquals(mode[1], ((CultureSearchFragment) current).getScreenType().ordinal());
            // Popping the whole back stack inclusively returns to the home menu, so the next
            // button in the loop is back in the view tree.
            base.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The events need a pending event to be enabled; the button opens their list.
        DataBaseHelper.getDatabase(context).execSQL("INSERT INTO LIGEVENEMENT (LEVIDLIGEVENEMENT, LEVCULCODE, LEVTYPE, LEVVALIDITY) VALUES (1, 100, 'P', 1)");
        base.findViewById(R.id.Btn_Home_Events).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(base.getCurrentFragment() instanceof EventsEncoursFragment);

        base.findViewById(R.id.Btn_Home_Fabrication).performClick();
        // Fabrication opens a separate activity, not a fragment, so it is checked through the
        // started intent.
        assertEquals(Act_Fabrication.class.getName(), nextStarted(base).getComponent().getClassName());

        // The drawer: the counting entry, as a tap on its row
        ListView drawer = base.findViewById(R.id.lv_home_menu);
        // Drawer rows carry a drawable resource as their item id; the loop taps the row whose id
        // is ic_movement and passes that same id as the click id.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == R.drawable.ic_movement) {
                drawer.performItemClick(null, i, R.drawable.ic_movement);
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals(CultureSearchFragment.ScreenType.Movement, ((CultureSearchFragment) base.getCurrentFragment()).getScreenType());

        // The options menu of the home screen (back from the search with the drawer's home entry)
        drawer.performItemClick(null, 0, R.drawable.ic_home);
        ShadowLooper.idleMainLooper();
        assertTrue(base.getCurrentFragment() instanceof HomeMenuFragment);
        // The menu comes from the shadow, and items are dispatched straight to
        // onOptionsItemSelected; each selection is paired with one nextStarted call.
        Menu menu = shadowOf(base).getOptionsMenu();
        base.onOptionsItemSelected(menu.findItem(R.id.FCountSearch_Preferences));
        assertEquals(Act_Preferences.class.getName(), nextStarted(base).getComponent().getClassName());
        base.onOptionsItemSelected(menu.findItem(R.id.FCountSearch_Settings));
        assertEquals(Act_Params.class.getName(), nextStarted(base).getComponent().getClassName());
        base.onOptionsItemSelected(menu.findItem(R.id.FCountSearch_InfoSettings));
        Intent info = nextStarted(base);
        assertEquals(Act_FragContainer.class.getName(), info.getComponent().getClassName());
        // On a phone, info settings is a container activity; it is built from its intent and
        // captured under the name "infosettings-phone".
        ScreenCheck.shows(Robolectric.buildActivity(Act_FragContainer.class, info).setup().get(), "infosettings-phone");
        // The SQL console sits in the debug menu, which the screen always hides
        assertFalse(menu.findItem(R.id.OptionMenu_debug).isVisible());
        // Calling onOptionsItemSelected directly dispatches the item even though its group is
        // hidden.
        base.onOptionsItemSelected(menu.findItem(R.id.OptionMenu_debug_execute_queries));
        assertEquals(Act_ExecuteQueries.class.getName(), nextStarted(base).getComponent().getClassName());

        // Disconnecting returns to the login: config no longer ready and the connect button back.
        base.onOptionsItemSelected(menu.findItem(R.id.FCountSearch_Disconnect));
        ShadowLooper.idleMainLooper();
        assertFalse(AppConfig.getInstance(context).ready);
        assertNotNull(base.findViewById(R.id.AHome_BtnConnect));
    }

    /** Opens the counting search from the home menu and taps the culture's row: the screen started. */
    private static Intent countTheCulture(Act_Base base) throws Exception {
        SQLiteDatabase db = DataBaseHelper.getDatabase(base);
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULQTE, CULNBPARUNITE, CULNBUNITE)"
                + " VALUES (200, 0, 'NORD', 'S01', 'Tulipe', 50, 1, 50)");
        db.execSQL("UPDATE CULTURE SET CULDESIGNATION2 = '', CULDESIGNATION3 = ''"); // as the import leaves them
        base.findViewById(R.id.Btn_Home_Counting).performClick();
        JobStartT3.settle();
        ListView list = base.findViewById(R.id.lv_Culture_CustomSearch);
        // A ListView only creates its child rows during layout; without this call, getChildAt(0)
        // would find no row to tap.
        list.layout(0, 0, 1280, 800);
        list.getChildAt(0).findViewWithTag("ROW_CLICK").performClick();
        list.requestLayout(); // laid out by hand above: the window lays it out again
        return nextStarted(base);
    }

    @Test
    public void onAPhoneTheMenuReplacesTheLoginAndTheCountingOpensItsPhoneScreen() throws Exception {
        Act_Base base = start();
        ScreenCheck.shows(base, "login-phone");
        assertNull(base.getSupportFragmentManager().findFragmentByTag("FragHomeMenu"));
        login(base, "1234");
        ScreenCheck.shows(base, "home-phone");
        androidx.drawerlayout.widget.DrawerLayout drawer = base.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so the capture shows it fully open at
        // once.
        drawer.openDrawer(android.view.Gravity.START, false);
        ScreenCheck.shows(base, "drawer-phone");
        drawer.closeDrawer(android.view.Gravity.START, false);
        assertNull(base.getSupportFragmentManager().findFragmentByTag("FragLogin"));
        // On a phone the home menu fragment takes over the login's container once the login
        // fragment is gone.
        assertEquals(R.id.AHome_FragLoginContainer, base.getSupportFragmentManager().findFragmentByTag("FragHomeMenu").getId());

        Intent counting = countTheCulture(base);
        ScreenCheck.shows(base, "search-phone");
        // clickMenuItem goes through the shadow, so the search fragment's own menu handling runs.
        shadowOf(base).clickMenuItem(R.id.FCountSearch_SearchCriteria);
        ShadowLooper.idleMainLooper();
        ScreenCheck.shows(base, "search-criteria-phone");
        shadowOf(base).clickMenuItem(R.id.FCountSearch_Sort);
        ShadowLooper.idleMainLooper();
        ScreenCheck.shows(base, "search-sort-phone");
        assertEquals(Act_Counting_Mobile.class.getName(), counting.getComponent().getClassName());
        // The phone counting screen is built from the search's intent and must contain the sliding
        // panel layout.
        Activity screen = Robolectric.buildActivity(Act_Counting_Mobile.class, counting).setup().get();
        assertNotNull(screen.findViewById(R.id.sliding_layout));
    }

    /**
     * The qualifiers give a 1280×800 landscape screen, which selects the tablet layout.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheMenuSitsBesideTheLoginAndTheCountingOpensItsTabletScreen() throws Exception {
        Act_Base base = start();
        ScreenCheck.shows(base, "login-tablet");
        // On a tablet the menu fragment lives in its own container beside the login, with the
        // counting button disabled until the login succeeds.
        assertEquals(R.id.AHome_FragMenuButtonContainer, base.getSupportFragmentManager().findFragmentByTag("FragHomeMenu").getId());
        assertFalse(base.findViewById(R.id.Btn_Home_Counting).isEnabled());
        login(base, "1234");
        ScreenCheck.shows(base, "home-tablet");
        base.onOptionsItemSelected(shadowOf(base).getOptionsMenu().findItem(R.id.FCountSearch_InfoSettings));
        ShadowLooper.idleMainLooper();
        // On a tablet, info settings appears as a dialog over the home screen rather than as a
        // started activity, so the latest dialog's window is captured.
        ScreenCheck.shows(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "infosettings-tablet");
        assertTrue(base.findViewById(R.id.Btn_Home_Counting).isEnabled());

        Intent counting = countTheCulture(base);
        ScreenCheck.shows(base, "search-tablet");
        assertEquals(Act_Counting.class.getName(), counting.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(Act_Counting.class, counting).setup().get();
        // The tablet counting screen is Act_Counting, which has the lv_data list.
        assertNotNull(screen.findViewById(R.id.lv_data));
    }
}
