/*
 * Builds the shared starting point of the job tests: one database fixture, a way to run the app's
 * background tasks, and the walk from the launcher to the screen a culture row opens.
 * twoCulturesAndAUser must run before openCultureFromHome, because the login, the home menu and
 * the culture search all read the rows it inserts. tasksRunAtOnce is called first inside the
 * fixture, so every task the app starts later runs to its end before the caller goes on, and
 * settle() then delivers its result on the main looper.
 */
package fr.ralrevex.android.hm1;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import app.util.AppUtils;
import app.util.DataBaseHelper;

/**
 * The way in for the movement, control follow-up and picture jobs: the launcher, the login of a
 * SOFTUSER bound to this tablet, the home button of the screen, and a row of the culture search.
 */
public final class JobStartT3 {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private JobStartT3() {
    }

    /** Cultures 100 (in S01) and 200 (in S01) with one lot each, a user PAUL on tablet TAB01. */
    static SQLiteDatabase twoCulturesAndAUser() {
        Application app = RuntimeEnvironment.getApplication();
        // The executor is swapped before the database is opened, so that any task the helper
        // starts already runs this way.
        tasksRunAtOnce();
        // The device id DEV1 matches TMOIDDEVICE of the DEVICEMOBIL row below, which binds it to
        // tablet TAB01, and PARAMHM1 binds TAB01 to the login PAUL: the three inserts only work
        // together.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "DEV1");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_NETWORK_STATE);
        SQLiteDatabase db = DataBaseHelper.getDatabase(app);
        // The password is stored through AppUtils.encryptPassword, and the plain 1234 is what
        // openCultureFromHome types on the login screen.
        db.execSQL("INSERT INTO SOFTUSER (SOFNAME, SOFPASSWORD) VALUES ('PAUL', ?)", new Object[]{AppUtils.encryptPassword("1234")});
        db.execSQL("INSERT INTO PARAMHM1 (HM1LOGIN, HM1IDTAB) VALUES ('PAUL', 'TAB01')");
        db.execSQL("INSERT INTO DEVICEMOBIL (TMOIDTAB, TMOIDDEVICE) VALUES ('TAB01', 'DEV1')");
        db.execSQL("INSERT INTO LOTPROD (LOTIDLOTPROD, LOTNUMSERIE, LOTIDPHASE, LOTNBPARUNITE) VALUES (1, 'S1', 'PH1', 1)");
        // Both cultures sit in sector S01 on lot 1: culture 100 has quantity 100 and culture 200
        // has 50, and the search lists them in that order.
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULTYPE, CULSITE, CULSECCODE, CULDESIGNATION1, CULIDLOTPROD, CULQTE, CULNBPARUNITE, CULNBUNITE)"
                + " VALUES (100, 0, 'NORD', 'S01', 'Rosier', 1, 100, 1, 100), (200, 0, 'NORD', 'S01', 'Tulipe', 1, 50, 1, 50)");
        db.execSQL("INSERT INTO ARTICLE (ARTNOARTICLE, ARTSORT, ARTSPECIES) VALUES (10, 'Rosier', 'Rosa')");
        // Stock lots 500 and 600 hold the whole quantity of cultures 100 and 200, so a move of 100
        // or 50 takes all of a culture.
        db.execSQL("INSERT INTO LOTSTOCK (STOIDLOTSTOCK, STONOARTICLE, STOCULCODE, STOSTOCKPHYSIQUE, STOTEMPNEWLOT) VALUES (500, 10, 100, 100, 0), (600, 10, 200, 50, 0)");
        // S02 has no culture at all, which makes it the target sector for the movement tests.
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE, SECSITE, SECACTIF) VALUES ('S01', 'Serre', 'NORD', 1), ('S02', 'Tunnel', 'NORD', 1)");
        return db;
    }

    /**
     * From here on, each of the app's background tasks runs at once off the main looper, as on a
     * device (the data sets only log what they refuse there), while the thread that started it
     * waits: its result reaches the screen at the next settle(), and nothing races the screen.
     */
    public static void tasksRunAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Each task gets its own thread rather than running on the caller's thread, as it
            // would on a device.
            Thread worker = new Thread(task);
            worker.start();
            try {
                // join() blocks the caller until the task has ended, so two tasks never overlap;
                // an interrupt becomes an unchecked exception and fails the test.
                worker.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Runs the main looper until nothing is left to do. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
    }

    /** Launcher, login as PAUL, the home button, then the first culture of the search. */
    static Intent openCultureFromHome(int homeButtonId) {
        Activity start = Robolectric.buildActivity(Act_Start.class).setup().get();
        // Act_Start only forwards to Act_Base, and the intent it started is read back here to
        // build that screen.
        Intent toBase = shadowOf(start).getNextStartedActivity();
        Act_Base base = Robolectric.buildActivity(Act_Base.class, toBase).setup().get();
        settle();
        ((EditText) base.findViewById(R.id.EtPwd)).setText("1234");
        base.findViewById(R.id.AHome_BtnConnect).performClick();
        settle();
        // A null button here means the login did not reach the home menu, which the assert
        // reports.
        View button = base.findViewById(homeButtonId);
        assertNotNull("home menu shown after the login", button);
        button.performClick();
        settle();
        ListView list = base.findViewById(R.id.lv_Culture_CustomSearch);
        // A ListView only creates its row views during layout, so it is measured exactly at 800 by
        // 1200 and laid out first; without this, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        View row = list.getChildAt(0);
        assertNotNull("the search lists the cultures", row);
        // Row 0 is culture 100, and its view tagged ROW_CLICK takes the click; the intent returned
        // is whatever Act_Base started next, or null if nothing was started.
        row.findViewWithTag("ROW_CLICK").performClick();
        return shadowOf(base).getNextStartedActivity();
    }
}
