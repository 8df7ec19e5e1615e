/*
 * Collects file helpers for creating and emptying files, deleting pictures together with their
 * prefixed copies, recursive deletion, reading text after a byte order mark, content URIs and
 * writing text. The methods are independent static calls with no shared state. Most of them log
 * failures instead of throwing them.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import app.ftp.FileDownloader;
import paths.LocalUsePath;
import fr.ralrevex.android.hm1.R;

public abstract class FileUtils {

    /**
     * Any failure from connectOrRetry is rethrown as a plain Exception. Its message holds the
     * path, formatted with loadFailedFormat, followed by the cause's message. The original
     * exception is not attached as the cause.
     */
    public static void loadOrFail(Context context, FileDownloader client, String path) throws Exception {
        try {
            client.connectOrRetry(path);
        } catch (Exception e) {
            throw new Exception (String.format(context.getString(R.string.loadFailedFormat), path) +  " : " + AppUtils.getErrorMessage(e));
        }
    }

    /**
     * Creates missing parent folders, then opens a FileWriter in non-append mode, which creates
     * the file or empties an existing one. The File is returned even if that step failed and was
     * only logged.
     */
    public static File createFile(String fName) {
        File file = new File(fName);
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try {
            new FileWriter(new File(fName), false);
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        return file;
    }

    /**
     * Same as createFile, but the folder and the file name are given separately.
     */
    public static File createFileIn(String path, String fName) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(path, fName);
        try {
            new FileWriter(file, false);
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        return file;
    }

    /**
     * Deletes depth-first, emptying each subdirectory before the attempt to delete it, because
     * File.delete fails on a non-empty directory. The directory passed in is emptied but not
     * itself deleted.
     */
    public static void deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    }
                    // files marked "_localuse_" are only deleted when the local-use path lies beside this folder
                    if (!child.getName().contains("_localuse_") ||  // normal file
                            (LocalUsePath.getPath() != null &&
                             new File(LocalUsePath.getPath()).getParent().equals(dir.getParent())))
                        child.delete();
                }
            }
        }
    }

    /**
     * Deletes the copy named copyPrefix + name in the same folder, then the original. Nothing
     * happens when the path is empty or is not an existing file.
     */
    public static void deleteLocalCopy(Context context, String originalImage) {
        if (originalImage == null || originalImage.length()<=0) return;
        try {
            File f = new File(originalImage);
            if (f.isFile() && f.exists()) {
                String pref = context.getString(R.string.copyPrefix);
                String vFile = f.getParent() + "/" + pref + f.getName();
                File x = new File(vFile);
                if (x.exists() && x.isFile()) x.delete();
                f.delete();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * The folder path is joined to the names by plain string concatenation, so it must end with a
     * separator. For example, "/a/" and "p.jpg" give "/a/p.jpg" and "/a/" + prefix + "p.jpg".
     */
    public static void deleteLocalCopyIn(Context context, String path, String originalImage) {
        if (path == null || path.length() <= 0) {
            return;
        }
        try {
            File folder = new File(path);
            if (folder.isDirectory()) {
                File f = new File(path + originalImage); //absolute
                if (f.exists() && f.isFile()) {
                    String pref = context.getString(R.string.copyPrefix);
                    String vFile = path + pref + originalImage;
                    File x = new File(vFile);
                    if (x.exists() && x.isFile()) x.delete();
                    f.delete();
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public static InputStreamReader openReader(Context context, String fullPath) throws IOException {
        FileInputStream inputStream = new FileInputStream(fullPath);
        BomInputStream bomStream = new BomInputStream(inputStream);
        // The byte order mark is skipped before the reader wraps the stream, so it never appears
        // as a character in the decoded text.
        bomStream.skipBom();
        return new InputStreamReader(bomStream, CsvImporter.detectCharset(context, fullPath));
    }

    public static Uri getFileUri(Context context, File file) {
        Uri imageUri;
        try {
            // Uses the package name as the provider authority. When no matching FileProvider is
            // configured, the call throws and the plain file URI below is used instead.
            imageUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        } catch (Exception e) {
            // fall back to a plain file URI
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    /**
     * PrintWriter creates the file or truncates an existing one, so the text replaces any previous
     * content.
     */
    public static void writeText(String text, File targetFile) throws FileNotFoundException {
        PrintWriter pw = new PrintWriter(targetFile);
        pw.print(text);
        pw.close();
    }
}
