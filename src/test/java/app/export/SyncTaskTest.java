/*
 * Runs the sync task's import against a local FTP test server under Robolectric and checks what
 * ends up in the app's database and on the server. setUp seeds an old culture row and an event. It
 * writes the back office's version file, then builds a zip with one CSV per required table. Most
 * of those CSVs hold only a header; a few tables get real rows. Each test then alters the server
 * folder, runs the task through FtpTestServer.run and reads the returned text: empty on success,
 * the error message otherwise. tearDown stops the server and clears the config singleton and the
 * database, so every test starts from scratch.
 */
package app.export;

import app.ftp.FtpTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.ZipUtils;
import base.BaseConfig;
import fr.ralrevex.android.hm1.R;

@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {

    private Context context;
    private FtpTestServer ftp;

    @Before
    public void setUp() throws Exception {
        // Makes the storage state read as mounted for the whole test, since the task and the setup
        // work with files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        ftp = new FtpTestServer(context);
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        // Culture 1 is the former data. The import test expects it replaced by codes 10 and 11,
        // the failed-table test expects it kept, and the back-office test counts it as the only
        // CULTURE row.
        db.execSQL("INSERT INTO CULTURE (CULCODE, CULDESIGNATION1) VALUES (1, 'ancienne')");
        // Event -1 must be gone after a successful import, where EVENEMENT is expected to count 0
        // rows.
        db.execSQL("INSERT INTO EVENEMENT (EVEIDEVENEMENT, EVETYPE) VALUES (-1, 'C')");

        // The back office's version file and zip: one CSV per table it must send.
        File get = ftp.file("get/hm1/TAB01");
        // Two CRLF-separated lines, written as UTF-8 into the server folder get/hm1/TAB01 that the
        // task reads from.
        Files.write(new File(get, "FileVersion").toPath(), "1.0\r\n01/02/2025 10:00:00\r\n".getBytes(StandardCharsets.UTF_8));
        File csv = Files.createTempDirectory("csv").toFile();
        // The required list is the context tables plus the import tables, minus the optional ones
        // and the two designation tables, plus DEPOT.
        List<String> required = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.ArrayOfTablesToImportForContext)));
        required.addAll(Arrays.asList(context.getResources().getStringArray(R.array.ArrayOfTablesToImport)));
        required.removeAll(Arrays.asList(context.getResources().getStringArray(R.array.ArrayOfTablesFacultatifToImport)));
        required.removeAll(Arrays.asList("ARTDESIGNATION", "ARTDESIGNCRITERIA"));
        required.add("DEPOT");
        List<String> paths = new ArrayList<>();
        for (String table : required) {
            // By default a CSV is the first entry of getTableColumns for the local table plus
            // CRLF, so most tables arrive with columns but no rows.
            String content = AppUtils.getTableColumns(db, table).get(0) + "\r\n";
            if (table.equals("SOFTUSER")) content = "SOFNAME;SOFPASSWORD\r\njean;h1\r\n";
            if (table.equals("PARAMSOC")) content = "SOCUSER;SOCPARAM;SOCVALUE\r\njean;HM1_MAXIDLOTSTOCK;-42\r\n";
            // Code 10 carries 5 in CULQTESUIVICONTROLE; code 11 has the @null@ token in that
            // column instead of a number.
            if (table.equals("CULTURE")) content = "CULCODE;CULDESIGNATION1;CULQTESUIVICONTROLE\r\n10;Rosier;5\r\n11;Érable;@null@\r\n";
            if (table.equals("DEPOT")) content = "PARCODEPARAM;PARDESIGNATION\r\nNORD;Site nord\r\n";
            File file = new File(csv, table + ".csv");
            // Encoded as windows-1252, so É takes one byte; the import test expects Érable to read
            // back unchanged.
            Files.write(file.toPath(), content.getBytes("windows-1252"));
            paths.add(file.getAbsolutePath());
        }
        // Writes TAB01.zip into the server folder beside FileVersion; setup fails at once if
        // ZipUtils reports false.
        assertTrue(ZipUtils.zip("TAB01.zip", get.getAbsolutePath() + "/", paths.toArray(new String[0]), null));
    }

    @After
    public void tearDown() {
        ftp.stop();
        // Clears the static config so the next test builds it again from the fresh database.
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void importsTheTablesFromTheServer() throws Exception {
        assertEquals("", FtpTestServer.run(new SyncTask(context)));

        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        // GROUP_CONCAT over the ordered subquery yields Rosier|Érable only if 10 and 11 are the
        // only cultures; had culture 1 survived, it would read ancienne|Rosier|Érable.
        assertEquals("Rosier|Érable", DatabaseUtils.stringForQuery(db, "SELECT GROUP_CONCAT(CULDESIGNATION1, '|') FROM (SELECT CULDESIGNATION1 FROM CULTURE ORDER BY CULCODE)", null));
        // The 5 sent in CULQTESUIVICONTROLE for culture 10 is expected in the
        // CULQTESUIVICONTROLE_INIT column.
        assertEquals(5, DatabaseUtils.longForQuery(db, "SELECT CULQTESUIVICONTROLE_INIT FROM CULTURE WHERE CULCODE = 10", null));
        assertEquals("Site nord", DatabaseUtils.stringForQuery(db, "SELECT PARDESIGNATION FROM DEPOT WHERE PARCODEPARAM = 'NORD'", null));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "EVENEMENT"));
        // The PARAMSOC value -42 for HM1_MAXIDLOTSTOCK becomes the SECUREID counter for
        // LOTSTOCK_STOIDLOTSTOCK.
        assertEquals(-42, DatabaseUtils.longForQuery(db, "SELECT SIDFIELDVALUE FROM SECUREID WHERE SIDTABLE = 'LOTSTOCK_STOIDLOTSTOCK'", null));
        // The import marker is gone and the information file is on the server.
        assertFalse(ftp.file("get/hm1/TAB01/File_InProgressHM1_Import.txt").exists());
        String info = new String(Files.readAllBytes(ftp.file("get/hm1/TAB01/TAB01.txt").toPath()), StandardCharsets.UTF_8);
        // Passing info as the message prints the file's text whenever it does not start with
        // Data_LastUpdate=.
        assertTrue(info, info.startsWith("Data_LastUpdate="));
    }

    @Test
    public void aFailedDownloadTakesTheImportMarkerOffTheServer() throws Exception {
        // With the archive gone, only FileVersion is left in the server folder, so the download
        // step has nothing to fetch.
        assertTrue(ftp.file("get/hm1/TAB01/TAB01.zip").delete());

        String result = FtpTestServer.run(new SyncTask(context));

        // The marker check that follows shows the failed download still cleans the server up.
        assertTrue(result, result.contains(context.getString(R.string.Synchronize_FTP_ErrorDownload)));
        assertFalse(ftp.file("get/hm1/TAB01/File_InProgressHM1_Import.txt").exists());
    }

    @Test
    public void aTableThatFailsToImportLeavesTheFormerDataInPlace() throws Exception {
        File get = ftp.file("get/hm1/TAB01");
        File culture = new File(Files.createTempDirectory("csv").toFile(), "CULTURE.csv");
        // This CULTURE.csv has only two columns, with no CULQTESUIVICONTROLE column. It is the
        // only table in the new zip.
        Files.write(culture.toPath(), "CULCODE;CULDESIGNATION1\r\n10;Rosier\r\n".getBytes("windows-1252"));
        // The setup archive is deleted first, and a new TAB01.zip holding only this CSV is built
        // in its place.
        assertTrue(new File(get, "TAB01.zip").delete());
        assertTrue(ZipUtils.zip("TAB01.zip", get.getAbsolutePath() + "/", new String[]{culture.getAbsolutePath()}, null));

        String result = FtpTestServer.run(new SyncTask(context));

        assertFalse(result, result.isEmpty());
        assertEquals("ancienne", DatabaseUtils.stringForQuery(DataBaseHelper.getDatabase(context), "SELECT CULDESIGNATION1 FROM CULTURE WHERE CULCODE = 1", null));
    }

    @Test
    public void anExportInProgressOnTheBackOfficeStopsTheImport() throws Exception {
        // An empty file is enough; the test only relies on its name being present in the server
        // folder.
        assertTrue(ftp.file("get/hm1/TAB01/export_BackOffice_in_progress.txt").createNewFile());

        String result = FtpTestServer.run(new SyncTask(context));

        // The result is exactly this message. CULTURE still holds its single seeded row, so
        // nothing was imported.
        assertEquals("Erreur d'import : Un export est en cours depuis le back-office", result);
        assertEquals(1, DatabaseUtils.queryNumEntries(DataBaseHelper.getDatabase(context), "CULTURE"));
    }
}
