/*
 * Seeds the app database with users, a per-user table, a society logo, parameters and labels. It
 * then checks that AppConfig.getInstance reads them into its fields and falls back to defaults
 * where rows are missing or empty. The @After clears the BaseConfig singleton and releases the
 * database helper so the next test starts fresh.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.util.DataBaseHelper;
import base.BaseConfig;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @After
    public void reset() {
        // Without clearing it, a later getInstance would return this test's configuration.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void loadsUsersParametersLabelsAndFoldersFromTheDatabase() {
        // Storage is marked mounted before the configuration resolves its folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        // Inserted as jean then Anne; the sorted list puts Anne first.
        db.execSQL("INSERT INTO SOFTUSER (SOFNAME, SOFPASSWORD) VALUES ('jean', 'h1'), ('Anne', 'h2')");
        db.execSQL("INSERT INTO PARAMHM1 (HM1LOGIN, HM1IDTAB) VALUES ('jean', 'TAB01')");
        // The stored path uses backslashes, and only the file name "soc.png" is expected to come
        // out.
        db.execSQL("INSERT INTO SOCIETY (SOCNOSOCIETY, SOCLOGO) VALUES (1, 'C:\\logos\\soc.png')");
        // The row with an empty SOCUSER gives ul1Prepared; jean's rows give his email and a
        // negative maxCulCode of -500.
        db.execSQL("INSERT INTO PARAMSOC (SOCUSER, SOCPARAM, SOCVALUE) VALUES ('', 'HM1_UL1PREPAREE', '1'),"
                + " ('jean', 'HM1_EMAIL', 'jean@pepiniere.fr'), ('jean', 'HM1_MAXCULCODE', '-500')");
        // DESIGNATION2 is empty, so the default "Désignation 2" is expected instead.
        db.execSQL("INSERT INTO PARAMLABEL (TABLENAME, FIELDNAME, VALEUR) VALUES ('GENERAL', 'DESIGNATION1', 'Variété'), ('GENERAL', 'DESIGNATION2', '')");

        AppConfig config = AppConfig.getInstance(context);

        assertEquals("[Anne, jean]", config.getSortedItems().toString());
        assertEquals("jean", config.getCurrentUser().getName());
        assertEquals("soc.png", config.syncState);
        assertTrue(config.ul1Prepared);
        assertEquals("jean@pepiniere.fr", config.email);
        assertEquals(-500, config.maxCulCode);
        // No row sets this one, so its default -9999999 is expected.
        assertEquals(-9999999, config.maxIdLotStock);
        assertEquals("Variété", config.titleLabels.getDesignation1());
        assertEquals("Désignation 2", config.titleLabels.getDesignation2());
        assertEquals("Genre", config.articleLabels.getSort());
        assertFalse(config.hasData);
        assertTrue(new File(config.getImportDataDir(context)).isDirectory());
        assertTrue(config.managers.containsKey(scan.ScannerManager.ScannerType.CAMERA));
        // A second call returns the same instance.
        assertEquals(config, AppConfig.getInstance(context));
    }
}
