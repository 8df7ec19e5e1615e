/*
 * Checks ZipUtils round trips and LogWriter under Robolectric. The archive test first zips a CSV
 * and a folder together and unzips them, proving the folder's name survives as a path prefix. It
 * then zips the folder by itself. unzip on a missing archive must return false. The log test
 * writes a LOG row through the database and a log file on disk. closeDatabase releases the
 * database after every test, because the log test opens it.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @After
    public void closeDatabase() {
        DataBaseHelper.release();
    }

    @Test
    public void zipsAFolderAndUnzipsItBack() throws Exception {
        File root = Files.createTempDirectory("zip").toFile();
        File folder = new File(root, "images");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "lot1.jpg").toPath(), "image".getBytes(StandardCharsets.UTF_8));
        File single = new File(root, "EVENEMENT.csv");
        Files.write(single.toPath(), "EVEIDEVENEMENT;\r\n".getBytes(StandardCharsets.UTF_8));

        // Both entries are absolute paths. The archive lands in root, where the unzip call reads
        // it from.
        assertTrue(ZipUtils.zip("export.zip", root.getAbsolutePath() + "/",
                new String[]{single.getAbsolutePath(), folder.getAbsolutePath()}, null));
        File out = new File(root, "out");
        assertTrue(ZipUtils.unzip(new File(root, "export.zip").getAbsolutePath(), out.getAbsolutePath(), null));

        // The folder entry comes back as images/lot1.jpg with its bytes intact, so zipping a
        // folder keeps its name in the entry paths.
        assertEquals("image", new String(Files.readAllBytes(new File(out, "images/lot1.jpg").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(out, "EVENEMENT.csv").isFile());

        // A folder alone
        assertTrue(ZipUtils.zip("images.zip", root.getAbsolutePath() + "/", new String[]{folder.getAbsolutePath()}, null));
        assertTrue(ZipUtils.unzip(new File(root, "images.zip").getAbsolutePath(), new File(root, "out2").getAbsolutePath(), null));
        assertTrue(new File(root, "out2/images/lot1.jpg").isFile());
    }

    @Test
    public void aMissingArchiveIsNotUnzipped() {
        // Returns false rather than throwing when the archive path does not exist.
        assertEquals(false, ZipUtils.unzip("/nonexistent/archive.zip", "/tmp/nowhere", null));
    }

    @Test
    public void logWriterWritesALogRowAndTheLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogWriter.logToDatabase(context, "CULTURE", "12", "importation", "jean");
        assertEquals("importation", DatabaseUtils.stringForQuery(DataBaseHelper.getDatabase(context),
                "SELECT LOGCOMMENT FROM LOG WHERE LOGTABLE='CULTURE' AND LOGTABLEID='12' AND LOGUSER='jean'", null));

        File dir = Files.createTempDirectory("log").toFile();
        File file = LogWriter.createLogFile("journal", dir.getAbsolutePath());
        LogWriter.appendLogLine("Synchronisation", file, "jean");
        // The log file is decoded as windows-1252.
        String text = new String(Files.readAllBytes(file.toPath()), "windows-1252");
        // createLogFile writes this header line. Each appended line starts with a date field and
        // ends with the operation and the user, separated by semicolons.
        assertTrue(text.startsWith("DATE; OPERATION; USER\r\n"));
        assertTrue(text.endsWith("; Synchronisation; jean\r\n"));
    }
}
