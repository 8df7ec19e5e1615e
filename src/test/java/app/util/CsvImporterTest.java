/*
 * Writes CSV files into the app's external csv folder, imports them into SECTEUR with CsvImporter
 * and reads the rows back with SQL. The cases cover a UTF-8 file with a byte order mark, a file
 * without one read as windows-1252, and a duplicate key that makes the import throw and keep
 * nothing. The last test has CsvExport write a data set back out. Each test takes the database
 * from DataBaseHelper and releases it afterwards.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dataset.ClientDataSet;

@RunWith(RobolectricTestRunner.class)
public class CsvImporterTest {

    private Context context;
    private SQLiteDatabase db;
    private File dir;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        db = DataBaseHelper.getDatabase(context);
        dir = context.getExternalFilesDir("csv");
    }

    @After
    public void closeDatabase() {
        DataBaseHelper.release();
    }

    /**
     * The BOM bytes go out raw ahead of the encoded text, so the importer finds them at the start
     * of the file. An empty array writes no BOM.
     */
    private String write(String name, byte[] bom, String text, Charset charset) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bom);
            out.write(text.getBytes(charset));
        }
        return file.getAbsolutePath();
    }

    /**
     * Joins SECLIBELLE and SECSITE with '|'. A NULL column comes back from getString as null,
     * which the concatenation turns into the text null. The assertion message names the code when
     * its row is missing.
     */
    private String label(String code) {
        try (Cursor c = db.rawQuery("SELECT SECLIBELLE, SECSITE FROM SECTEUR WHERE SECCODE=?", new String[]{code})) {
            assertTrue(code, c.moveToFirst());
            return c.getString(0) + "|" + c.getString(1);
        }
    }

    @Test
    public void utf8FileWithBomLoadsKnownColumnsNullsAndLineBreaks() throws Exception {
        // INCONNUE is not a SECTEUR column and is skipped. @null@ stores NULL, and || inside a
        // value becomes a CRLF line break, as the checks below show.
        String path = write("SECTEUR.csv", new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                "SECCODE;SECLIBELLE;INCONNUE;SECSITE\r\nS1;Serre été;x;@null@\r\nS2;Ligne 1||Ligne 2;y;NORD\r\n",
                StandardCharsets.UTF_8);

        new CsvImporter().importFile(context, path, "SECTEUR", db);

        assertEquals("Serre été|null", label("S1"));
        assertEquals("Ligne 1\r\nLigne 2|NORD", label("S2"));
    }

    @Test
    public void fileWithoutBomIsReadAsWindows1252() throws Exception {
        String path = write("SECTEUR.csv", new byte[0], "SECCODE;SECLIBELLE\r\nS3;Pépinière\r\n",
                Charset.forName("windows-1252"));

        // With no BOM, detectCharset falls back to windows-1252, so the accented letters written
        // in that charset read back unchanged. SECSITE, absent from the file, stays NULL.
        assertEquals("windows-1252", CsvImporter.detectCharset(context, path).name());
        new CsvImporter().importFile(context, path, "SECTEUR", db);

        assertEquals("Pépinière|null", label("S3"));
    }

    @Test(expected = Exception.class)
    public void aLineThatBreaksTheTableIsReportedAndNothingIsKept() throws Exception {
        // S4 appears twice, so the second line breaks SECTEUR's key. The exception escapes
        // importFile, and the finally block checks that even the first S4 row was not kept.
        String path = write("SECTEUR.csv", new byte[0], "SECCODE;SECLIBELLE\r\nS4;A\r\nS4;B\r\n",
                Charset.forName("windows-1252"));
        try {
            new CsvImporter().importFile(context, path, "SECTEUR", db);
        } finally {
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "SECTEUR"));
        }
    }

    @Test
    public void exportWritesTheRowsOfADataSetBackOut() throws Exception {
        db.execSQL("INSERT INTO SECTEUR (SECCODE, SECLIBELLE) VALUES ('S1', 'Serre'), ('S2', 'Tunnel')");
        ClientDataSet secteurs = new ClientDataSet(context);
        secteurs.openQuery("SELECT SECCODE, SECLIBELLE FROM SECTEUR ORDER BY SECCODE");

        // The expected text below shows the output shape: a header line, every value in double
        // quotes, each field followed by ';', CRLF after each row and one empty line at the end.
        assertTrue(CsvExport.exportRecords(context, secteurs, "SECTEUR.csv", false, dir.getAbsolutePath(), true, true));

        byte[] bytes = Files.readAllBytes(new File(dir, "SECTEUR.csv").toPath());
        String text = new String(bytes, StandardCharsets.UTF_8);
        // A leading U+FEFF is stripped before the comparison, so the check holds whether or not a
        // BOM was written.
        assertEquals("SECCODE;SECLIBELLE;\r\n\"S1\";\"Serre\";\r\n\"S2\";\"Tunnel\";\r\n\r\n", text.replace("\uFEFF", ""));
    }
}
