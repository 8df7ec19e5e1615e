/*
 * Checks that the values saved by the preference and parameter screens are what other screens
 * later read. Each test seeds the database with data(), logs in through
 * StartJobsTest.startLoggedIn and opens a screen with openFromMenu. The preferences are then
 * driven with tap, type and choose, which all find a row by its key in the PreferenceActivity
 * list. JobStartT3.settle is called after each action before anything is checked. release() runs
 * after every test and clears the static config and database helper, so no test sees another's
 * state.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.ftp.FtpHelper;
import app.ftp.FtpTestServer;
import app.progress.SelectionDialog;
import app.stock.LotStockList;
import app.util.DataBaseHelper;
import base.BaseConfig;
import data.AppConfig;
import scan.ScannerManager;

/**
 * The preferences and the parameters of the home screen's menu, saved by their
 * screens and read back by the screens that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Kept as a field so release() can stop it even when an assertion fails midway. The FTP test
     * nulls it after stopping it itself.
     */
    private FtpTestServer server;

    @After
    public void release() {
        if (server != null) server.stop();
        // BaseConfig.instance is static; leaving it set would hand the next test a config built
        // from this test's preferences.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    /**
     * Seeds on top of twoCulturesAndAUser. Culture 100 gets the second designation 'Rouge', which
     * shows as "Rosier Rouge" until that column is switched off. Phase PH1 gets 'Godet' as its
     * second designation for the lot query, and lots are set to 10 planned and 0 made.
     */
    private static SQLiteDatabase data() {
        SQLiteDatabase db = JobStartT3.twoCulturesAndAUser();
        db.execSQL("UPDATE CULTURE SET CULDESIGNATION2 = 'Rouge', CULDESIGNATION3 = '' WHERE CULCODE = 100");
        db.execSQL("INSERT INTO PHASE (PHAIDPHASE, PHATPHCODE, PHADESIGNATION1, PHADESIGNATION2) VALUES ('PH1', 'T1', 'Semis', 'Godet')");
        db.execSQL("UPDATE LOTPROD SET LOTQTEPREVUEINIT = 10, LOTQTEREALISEE = 0");
        db.execSQL("INSERT INTO DEFSYS (DEFIDDEFSYS, DEFMANUFACTURE) VALUES (13, 'BAF')");
        return db;
    }

    /** Logs in and opens the screen of an options-menu item of the home screen. */
    static <T extends Activity> T openFromMenu(Act_Base base, int itemId, Class<T> cls) {
        // Robolectric opens no menus, so the item is taken from the shadow's options menu and
        // passed to onOptionsItemSelected directly.
        base.onOptionsItemSelected(shadowOf(base).getOptionsMenu().findItem(itemId));
        Intent intent = shadowOf(base).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent so its extras arrive, and setup() runs it
        // through create, start and resume.
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        JobStartT3.settle();
        return screen;
    }

    /** Taps the row of a preference in the screen's list. */
    static void tap(PreferenceActivity screen, int keyId) {
        // The adapter also holds rows that are not preferences, so each item's type is checked
        // before its key. A key that is not listed, such as a field hidden until another is
        // switched on, fails the test.
        String key = screen.getString(keyId);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                JobStartT3.settle();
                return;
            }
        }
        fail(key + " not listed");
    }

    /** Types a value in a text preference's dialog and confirms. */
    static void type(PreferenceActivity screen, int keyId, String value) {
        tap(screen, keyId);
        // Only valid after tap: the preference's dialog exists only once its row has been clicked.
        EditTextPreference pref = (EditTextPreference) screen.findPreference(screen.getString(keyId));
        pref.getEditText().setText(value);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
    }

    /** Picks the entry of a list preference's dialog. */
    static void choose(PreferenceActivity screen, int keyId, String entryValue) {
        tap(screen, keyId);
        android.preference.ListPreference pref = (android.preference.ListPreference) screen.findPreference(screen.getString(keyId));
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, pref.findIndexOfValue(entryValue), 0);
        JobStartT3.settle();
    }

    private static String latestDialogMessage() {
        // The FTP test answers asynchronously, so this settles up to 250 times until a dialog
        // appears. reset() keeps the next call from finding the same dialog again.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) JobStartT3.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The text of the tagged view in the search row of the culture. */
    private static String searchRowText(Act_Base base, String culture, String tag) {
        ListView list = base.findViewById(R.id.lv_Culture_CustomSearch);
        // The list makes its child rows only once laid out; at 800x1200 only the rows that fit are
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (culture.equals(((TextView) row.findViewWithTag("CULCODE")).getText().toString())) {
                return ((TextView) row.findViewWithTag(tag)).getText().toString();
            }
        }
        throw new AssertionError(culture + " not listed");
    }

    @Test
    public void thePreferencesAreSavedAndReadByTheSearchTheFabricationAndTheLotQuery() {
        SQLiteDatabase db = data();
        Act_Base base = StartJobsTest.startLoggedIn();
        base.findViewById(R.id.Btn_Home_Counting).performClick();
        JobStartT3.settle();
        // trim() drops the spacing left by the joined designations, the third of which is empty.
        assertEquals("Rosier Rouge", searchRowText(base, "100", "CULDESIGNATION").trim());
        ((ListView) base.findViewById(R.id.lv_home_menu)).performItemClick(null, 0, R.drawable.ic_home);
        JobStartT3.settle();
        Act_Preferences prefs = openFromMenu(base, R.id.FCountSearch_Preferences, Act_Preferences.class);

        // The default sector, picked on a phone in the parameter picker screen
        tap(prefs, R.string.pref_defaultSecteur_Key);
        ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
        Act_FragContainer container = Robolectric.buildActivity(Act_FragContainer.class, picker.intent).setup().get();
        JobStartT3.settle();
        ScreenCheck.shows(container, "picker-phone");
        ((SearchView) container.findViewById(R.id.searchView)).setQuery("Tunnel", false);
        JobStartT3.settle();
        ListView sectors = container.findViewById(R.id.selectionList);
        // The query "Tunnel" leaves one of the two sectors, and clicking it finishes the picker.
        assertEquals(1, sectors.getAdapter().getCount());
        sectors.getChildAt(0).performClick();
        assertTrue(container.isFinishing());
        // Robolectric does not pass a result between separately built activities, so the picker's
        // code and intent are handed back by hand.
        shadowOf(prefs).receiveResult(picker.intent, shadowOf(container).getResultCode(), shadowOf(container).getResultIntent());
        assertEquals("S02", prefs.findPreference(prefs.getString(R.string.pref_defaultSecteur_Key)).getSummary());

        // The designation columns of the culture search: the second designation off
        tap(prefs, R.string.pref_user_typeLibeleClientSearch_Key);
        Dialog columns = ShadowDialog.getLatestDialog();
        ScreenCheck.shows(columns.getWindow().getDecorView(), "pref-designation-phone");
        columns.findViewById(R.id.Pref_Des_Client_Des2).performClick();
        columns.findViewById(R.id.Dialog_Btn_Validate).performClick();
        assertTrue(!columns.isShowing());

        // The designation of the production lots: the second phase designation only
        tap(prefs, R.string.pref_designationLotStock_Key);
        MultiSelectListPreference lots = (MultiSelectListPreference) prefs.findPreference(prefs.getString(R.string.pref_designationLotStock_Key));
        int godet = lots.findIndexOfValue("PHADESIGNATION2");
        ((AlertDialog) lots.getDialog()).getListView().performItemClick(null, godet, godet);
        ((AlertDialog) lots.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobStartT3.settle();
        assertEquals(Collections.singleton("PHADESIGNATION2"), PreferenceManager.getDefaultSharedPreferences(prefs)
                .getStringSet(prefs.getString(R.string.pref_designationLotStock_Key), null));

        // Read back: the culture search, a new fabrication, the lot query of the fabrication's lot search
        base.findViewById(R.id.Btn_Home_Counting).performClick();
        JobStartT3.settle();
        // The search now shows the first designation alone, read back from the saved columns.
        assertEquals("Rosier", searchRowText(base, "100", "CULDESIGNATION").trim());
        ((ListView) base.findViewById(R.id.lv_home_menu)).performItemClick(null, 0, R.drawable.ic_home);
        JobStartT3.settle();
        base.findViewById(R.id.Btn_Home_Fabrication).performClick();
        Act_Fabrication fabrication = Robolectric.buildActivity(Act_Fabrication.class, shadowOf(base).getNextStartedActivity()).setup().get();
        JobStartT3.settle();
        // The sector field of a new fabrication starts at the default sector picked above.
        assertEquals("S02", ((TextView) fabrication.getWindow().getDecorView().findViewWithTag("FABCODESECTEUR")).getText().toString());
        // The lot query is run on the same database; with PHADESIGNATION2 chosen, phase PH1's lot
        // designation reads "Godet".
        try (Cursor c = db.rawQuery(LotStockList.buildQuery(fabrication, Collections.singletonList("PH1"), "", null), null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Godet", c.getString(c.getColumnIndexOrThrow("LOTPROD")));
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheDefaultSectorIsPickedInADialogOverThePreferences() {
        data();
        Act_Preferences prefs = openFromMenu(StartJobsTest.startLoggedIn(), R.id.FCountSearch_Preferences, Act_Preferences.class);
        tap(prefs, R.string.pref_defaultSecteur_Key);
        // No activity is started on a tablet; the picker is looked up among the screen's fragments
        // instead.
        assertNull(shadowOf(prefs).getNextStartedActivity());
        SelectionDialog picker = null;
        for (android.app.Fragment f : prefs.getFragmentManager().getFragments()) {
            if (f instanceof SelectionDialog) picker = (SelectionDialog) f;
        }
        assertNotNull("the sector picker is shown", picker);
        ListView sectors = picker.getView().findViewById(R.id.selectionList);
        // Unfiltered, both seeded sectors are listed, and row 1 is S02.
        assertEquals(2, sectors.getAdapter().getCount());
        ScreenCheck.shows(picker.getDialog().getWindow().getDecorView(), "picker-tablet");
        sectors.getChildAt(1).performClick();
        JobStartT3.settle();
        // Both the saved value and the row's summary are checked, since either one can change
        // without the other.
        assertEquals("S02", PreferenceManager.getDefaultSharedPreferences(prefs).getString(prefs.getString(R.string.pref_defaultSecteur_Key), null));
        assertEquals("S02", prefs.findPreference(prefs.getString(R.string.pref_defaultSecteur_Key)).getSummary());
    }

    @Test
    public void theFtpSettingsAreTypedTestedOnTheServerAndTheScanModeStartsTheSocketReader() throws Exception {
        data();
        Act_Base base = StartJobsTest.startLoggedIn();
        server = new FtpTestServer(base);
        // The port is read before the preferences are cleared, because it is the only place the
        // test server's port is found.
        String port = PreferenceManager.getDefaultSharedPreferences(base).getString("pref_ftp_port", null);
        // Clearing starts the screen with no FTP profile at all, which the first test run must
        // report.
        PreferenceManager.getDefaultSharedPreferences(base).edit().clear().commit();
        Act_Params params = openFromMenu(base, R.id.FCountSearch_Settings, Act_Params.class);

        // No settings yet: the test reports the missing profile
        tap(params, R.string.pref_FTP_Test_Key);
        assertEquals(params.getString(R.string.Synchronize_ErrorSendFileThroughFtp) + " : " + params.getString(R.string.hostname_error), latestDialogMessage());

        // The tablet name goes under hostname_key; a successful test creates send/hm1/TAB01 on the
        // server, as checked below.
        type(params, R.string.hostname_key, "TAB01");
        type(params, R.string.port_key, "127.0.0.1");
        type(params, R.string.ftpmode_key, port);
        type(params, R.string.login_key, "tablette");
        type(params, R.string.password_key, "secret");
        tap(params, R.string.pref_FTP_Test_Key);
        assertEquals(params.getString(R.string.Parameters_TestFtp_Dilog_Msg_Ok), latestDialogMessage());
        assertTrue(server.file("send/hm1/TAB01").isDirectory());

        // The proxy fields show once the proxy is on, and the FTP requests carry what is typed there
        assertNull(params.findPreference(params.getString(R.string.pref_FTP_ProxyServer_Key)));
        tap(params, R.string.pref_FTP_Proxy_Key);
        type(params, R.string.pref_FTP_ProxyServer_Key, "proxy.local");
        type(params, R.string.pref_FTP_ProxyPort_Key, "3128");
        type(params, R.string.pref_FTP_ProxyLogin_Key, "jean");
        // The request is read straight from the saved preferences, so it reflects only what the
        // dialogs committed.
        app.ftp.DownloadRequest request = FtpHelper.readParams(params, true);
        assertEquals("TAB01", request.getName());
        assertEquals("proxy.local", request.getProxyHost());
        assertEquals(3128, request.getProxyPort());
        assertEquals("jean", request.getProxyUser());
        tap(params, R.string.pref_FTP_Proxy_Key);
        assertNull(params.findPreference(params.getString(R.string.pref_FTP_ProxyServer_Key)));

        // Server down: the test reports the failure
        server.stop();
        // Nulled so release() does not stop the server a second time.
        server = null;
        tap(params, R.string.pref_FTP_Test_Key);
        // Only the prefix is checked, since the cause text of a refused connection varies.
        assertTrue(latestDialogMessage().startsWith(params.getString(R.string.Synchronize_ErrorSendFileThroughFtp) + " : "));

        // The scan mode: the socket reader joins the scanner managers, now and at the next start
        choose(params, R.string.pref_Scan_Mode_Key, params.getString(R.string.pref_Scan_Mode_Socket_Scan));
        assertEquals("SOCKET_SCAN", params.findPreference(params.getString(R.string.pref_Scan_Mode_Key)).getSummary());
        // Choosing the socket mode adds its manager at once, and choosing none removes it.
        assertNotNull(AppConfig.getInstance(params).managers.get(ScannerManager.ScannerType.SOCKET_SCAN));
        choose(params, R.string.pref_Scan_Mode_Key, params.getString(R.string.pref_Scan_Mode_DefaultValue_Aucun));
        assertNull(AppConfig.getInstance(params).managers.get(ScannerManager.ScannerType.SOCKET_SCAN));
        choose(params, R.string.pref_Scan_Mode_Key, params.getString(R.string.pref_Scan_Mode_Socket_Scan));
        // Clearing the instance makes AppConfig rebuild from the saved preferences, as at the next
        // start.
        BaseConfig.instance = null;
        assertNotNull(AppConfig.getInstance(params).managers.get(ScannerManager.ScannerType.SOCKET_SCAN));

        // Back reports OK to the home screen
        params.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
    }
}
