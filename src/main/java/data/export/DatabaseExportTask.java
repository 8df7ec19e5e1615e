/*
 * Exports the app's SQLite database: the database file is zipped together with a generated info
 * file, the archive is sent through FtpHelper, and then the local copies are deleted. Progress is
 * published as a label plus a step index from 0 to 5, matching getStepCount. Upload progress goes
 * out as a four-slot array whose last slot holds the transfer value. Any failure becomes a
 * localized error string returned to BackgroundTask, and an empty string means success.
 */
package data.export;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import data.AppConfig;
import app.ftp.DownloadRequest;
import app.ftp.FileDownloader;
import app.ftp.FtpHelper;
import fr.ralrevex.android.hm1.R;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.LogWriter;
import app.util.ZipUtils;

public abstract class DatabaseExportTask extends BackgroundTask  {
    protected  String exportLabel;
    protected  String password;
    private DownloadRequest exportOptions;

    public DatabaseExportTask(Context context, DownloadRequest exportOptions, String exportLabel,
            String password) {
        super(context);
        this.exportLabel = exportLabel;
        this.exportOptions = exportOptions;
        // This changes the request object that was passed in, so the caller's instance is left
        // with priority 3.
        exportOptions.setPriority(3);
        this.password = password;
    }

    @Override
    public int getStepCount() {
        // Five steps follow the starting index 0: compressing 1, compressed 2, sending 3, sent 4,
        // end 5.
        return 5;
    }
    
    @Override
    protected String buildResult(Object... params) {
        AppConfig appConfig = AppConfig.getInstance(context);
		//TRACE START THREAD
        LogWriter.logToDatabase(context, "ThreadExportDataBase", "", "Début d'export de la base de données", exportLabel);

        String msg = "";
        boolean bExport = false;

        try {
            //Initialise la date courante
			SimpleDateFormat sdf = new SimpleDateFormat("" + appConfig.dateFormat + " HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String sDate = sdf.format(cal.getTime());

			publishProgress(new String[] { context.getString(R.string.export_start) + " " + sDate, Integer.toString(0) });
            
            File dbFile = context.getDatabasePath("SqliteDataBase");

            // Paths below are joined to this directory by plain concatenation, so the string must
            // end with a separator.
            final String sDirectoryZip = appConfig.getExportDirectory(context);

            File fileInfo = FtpHelper.createInfoFile(context, null);

            publishProgress(new String[] { context.getString(R.string.compressing), Integer.toString(1) });

            File filezip = new File(sDirectoryZip + "SqliteDataBase.zip");
            // An old archive is removed first so that the zip step writes a fresh file; the delete
            // result is not checked.
            if (filezip.exists())
                filezip.delete();


            ArrayList<String> arrFiles = new ArrayList<String>(Arrays.asList(new String[] { dbFile.getAbsolutePath(), fileInfo.getAbsolutePath() }));

            // zip takes the archive name, its target directory and the absolute paths to add; a
            // false return becomes the zip_failed error.
            if (!ZipUtils.zip("SqliteDataBase.zip",sDirectoryZip, arrFiles.toArray(new String[arrFiles.size()]), null)) {
                throw new Exception(context.getString(R.string.zip_failed));
            }

			publishProgress(new String[] { context.getString(R.string.compressed), Integer.toString(2) });

           				publishProgress(new String[] { context.getString(R.string.sending), Integer.toString(3) });


            List<String> sourcePathFiles = Arrays.asList(new String[] { sDirectoryZip });

            List<String> sourceFiles = Arrays.asList(new String[] { "SqliteDataBase.zip" });

            //Upload files

            boolean bSent;
            try {
                bSent = FtpHelper.sendFiles(context, sourcePathFiles,
                        sourceFiles, password, Arrays.asList(new String[] { "" }), exportOptions, new FileDownloader.ProgressListener() {
                    @Override
                    public void onProgress(int i, float v, float v1) {
                        // Upload callbacks fill only the fourth slot, with the third callback
                        // value, and leave the label and step slots empty.
                        publishProgress(new String[] { "", "", "", String.valueOf(v1) });
                    }
                });
            }catch (Exception e) {
                    // An exception from sendFiles is rewrapped with send_failed and its message,
                    // and a false return below gives send_failed alone; both end in the outer
                    // catch.
                    throw new Exception(context.getString(R.string.send_failed) + " : " + AppUtils.getErrorMessage(e));
                }
            if (!bSent) {
                throw new Exception(context.getString(R.string.send_failed));
            }

                publishProgress(new String[] { context.getString(R.string.sent), Integer.toString(4) });

                // Set only once the upload has succeeded, so the debug log in finally is still
                // sent if the later cleanup throws, even though msg then holds an error.
                bExport = true;

                //supprime le fichier zip
                FileUtils.deleteLocalCopyIn(context, sDirectoryZip, "SqliteDataBase.zip");
                //Finalise la date
                cal = Calendar.getInstance();
                sDate = sdf.format(cal.getTime());
                publishProgress(new String[] { context.getString(R.string.export_end) + " " + sDate, Integer.toString(5) });

                //supprime le fichier d'info
                FileUtils.deleteLocalCopy(context, fileInfo.getAbsolutePath());

            } catch (Exception ex) {
                // msg is export_error followed by the cause message. A failure before the delete
                // calls leaves the zip and info file on disk.
                msg = context.getString(R.string.export_error) + " " + ex.getMessage();
                LogWriter.logToDatabase(context, "ThreadExportDataBase", "ERROR", msg, exportLabel);
            } finally{
                if (bExport) {
                    try {
                        FtpHelper.sendDebugLog(context,exportOptions);
                    }catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            }
        // Empty on success, error text otherwise.
        return msg;
    }
}
