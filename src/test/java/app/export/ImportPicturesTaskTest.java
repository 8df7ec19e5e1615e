/*
 * Puts an Images.zip holding one picture in the server's get/hm1/Images folder, then runs
 * ImportPicturesTask. It checks that the picture lands in the import image directory with its
 * bytes intact, that the zip is removed after unpacking and that no import marker stays on the
 * server.
 */
package app.export;

import app.ftp.FtpTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.util.DataBaseHelper;
import app.util.ZipUtils;
import base.BaseConfig;
import data.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ImportPicturesTaskTest {

    private FtpTestServer ftp;

    @After
    public void tearDown() {
        ftp.stop();
        BaseConfig.instance = null;
        DataBaseHelper.release();
    }

    @Test
    public void downloadsAndUnzipsTheImages() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ftp = new FtpTestServer(context);
        File images = ftp.file("get/hm1/Images");
        // The folder is created before the zip is written into it.
        images.mkdirs();
        File picture = new File(Files.createTempDirectory("img").toFile(), "ART001.jpg");
        Files.write(picture.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        // ZipUtils.zip writes Images.zip into that folder, and the trailing slash separates the
        // folder path from the zip name.
        assertTrue(ZipUtils.zip("Images.zip", images.getAbsolutePath() + "/", new String[]{picture.getAbsolutePath()}, null));

        assertEquals("", FtpTestServer.run(new ImportPicturesTask(context)));

        String dir = AppConfig.getInstance(context).getImportImageDir(context);
        assertEquals("jpeg", new String(Files.readAllBytes(new File(dir, "ART001.jpg").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "Images.zip").exists());
        assertFalse(ftp.file("get/hm1/TAB01/File_InProgressHM1_Import.txt").exists());
    }
}
