/*
 * Exports log tables as CSV files, zips them with extra files and an info file, and sends the
 * archive through FtpHelper. tableOrders maps each table name to the sort clause used for its
 * query, and subclasses can add entries to it. Progress is published as a label and a percentage,
 * and upload progress fills the fourth slot. Failure is returned as a localized error string,
 * empty on success. The debug log is sent only after a successful send.
 */
package data.export;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import data.AppConfig;
import app.ftp.DownloadRequest;
import app.ftp.FileDownloader;
import app.ftp.FtpHelper;
import fr.ralrevex.android.hm1.R;
import app.util.AppUtils;
import app.util.CsvExport;
import app.util.DataBaseHelper;
import app.util.FileUtils;
import app.util.LogWriter;
import app.util.ZipUtils;

public abstract class LogExportTask extends BackgroundTask {

    private final boolean includeDatabase;
    /**
     * Raw map from table name to sort clause; a HashMap keeps no set order, so tables are exported
     * in no fixed order.
     */
    protected  HashMap tableOrders;
    private DownloadRequest options;
    private List extraFiles;
    private String password;

    public LogExportTask(Context context, DownloadRequest options, boolean includeDatabase) {
        // Uses the export_password resource as the archive password, with no caller extra files.
        this(context, options, context.getString(R.string.export_password), null, includeDatabase);
    }

    public LogExportTask(Context context, DownloadRequest options, String csvPass, List extraFiles, boolean includeDatabase) {
        super(context);

        tableOrders = new HashMap();
        tableOrders.put("LOG" , "LOGNOLOG DESC");

        this.options = options;
        options.setPriority(3);

        this.password = csvPass;
        // The list always starts with the extra_csv_name resource plus ".csv", followed by the
        // caller's names. Names are relative to the extra-files directory and are joined to it
        // further down.
        this.extraFiles = new ArrayList(Arrays.asList(new String[]{context.getString(R.string.extra_csv_name) + ".csv"}));
        if (extraFiles != null && !extraFiles.isEmpty()) {
            this.extraFiles.addAll(extraFiles);
        }
        this.includeDatabase = includeDatabase;
    }

    @Override
    public int getStepCount() {
        // Progress below is published as percentages from 0 to 100, not as step indices.
        return 0;
    }

    @Override
    protected String buildResult(Object... params) {

        String msg = "";
        boolean bExport = false;
        String sDirectoryZip = AppConfig.getInstance(context).getExportDirectory(context);
        String sDirectoryExtraFiles = AppConfig.getInstance(context).getExtraFilesDirectory(context);
        try {
            //Initialise la date courante
            SimpleDateFormat sdf = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat + " HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String sDate = sdf.format(cal.getTime());
            publishProgress(new String[] { context.getString(R.string.export_start) + " " + sDate, Integer.toString(0) });

            SimpleDateFormat sdfFileNameDateCsv = new SimpleDateFormat("ddMMyyyy_HHmmss");
            SQLiteDatabase database = DataBaseHelper.getDatabase(context);

            List<String> csvFiles = new ArrayList<>();

            Iterator it = tableOrders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                // The timestamp is taken per table, so table LOG gives a file named
                // LOG_ddMMyyyy_HHmmss.csv, with digits in place of the pattern letters.
                String sFileNameDateLog = sdfFileNameDateCsv.format(new Date());
                String sFileTitle = ((String)pair.getKey() + "_" + sFileNameDateLog);
                String sFileLocal = sFileTitle + ".csv";
                csvFiles.add(sDirectoryZip + sFileLocal);

                // Queries every column and row of the table, sorted by the map value; for LOG that
                // is LOGNOLOG descending.
                Cursor c = database.query((String)pair.getKey(), null, null, null, null, null, (String) pair.getValue(), null);

                int currentProgress = 0;
                boolean bExportCSV;
                try {
                    publishProgress(new String[] { context.getString(R.string.csv_exporting), "1" });
                    bExportCSV = CsvExport.exportCursor(context, c, sFileLocal, false, sDirectoryZip, true, true);
                    // The cursor is closed on both the success path and the exception path. A CSV
                    // failure ends the loop, so later tables are not exported and files already
                    // written stay on disk.
                    c.close();
                } catch (Exception ex) {
                    c.close();
                    throw new Exception(context.getString(R.string.csv_failed) + " : " + AppUtils.getErrorMessage(ex));
                }
                if (!bExportCSV) {
                    throw new Exception(context.getString(R.string.csv_failed));
                }
                // currentProgress restarts at 0 for each table, so every table reports 30 rather
                // than a running total.
                currentProgress += 30;
                publishProgress(new String[] { context.getString(R.string.csv_exported), Integer.toString(currentProgress) });

            }

            File fileInfo = FtpHelper.createInfoFile(context, null);
            String sFileTitle = context.getString(R.string.logs_zip_name);
            String zip = sFileTitle + ".zip";
            // From here progress runs 32 for compressing, 40 compressed, 60 sending, 80 sent, 90
            // finalizing and 100 done.
            int currentProgress = 32;
            publishProgress(new String[] { context.getString(R.string.compressing), Integer.toString(currentProgress) });


            if (extraFiles != null && !extraFiles.isEmpty()) {

                for (Object extraFile : extraFiles) {
                    csvFiles.add(sDirectoryExtraFiles + ((String) extraFile));
                }
            }

            // Zip inputs are the CSVs from the export directory, then the extra files from the
            // extra-files directory, then the info file.
            csvFiles.add(fileInfo.getAbsolutePath());

            String[] pathFiles = new String[csvFiles.size()];
            for (int i = 0; i < csvFiles.size(); i++) {
                pathFiles[i] = csvFiles.get(i);
            }

            File filezip = new File(sDirectoryZip + zip);
            if (filezip.exists())
                filezip.delete();


            if (!ZipUtils.zip(zip,sDirectoryZip, pathFiles, null)) {
                throw new Exception(context.getString(R.string.zip_failed));
            }

            currentProgress += 8;
            publishProgress(new String[] { context.getString(R.string.compressed), Integer.toString(currentProgress) });

            //Upload files
            currentProgress += 20;
            publishProgress(new String[] { context.getString(R.string.sending), Integer.toString(currentProgress) });
            boolean bSent;
            try {
                bSent = FtpHelper.sendFiles(context, Arrays.asList(sDirectoryZip),
                        Arrays.asList(zip), password, Arrays.asList(""), options, new FileDownloader.ProgressListener() {
                    @Override
                    public void onProgress(int i, float v, float v1) {
                        publishProgress(new String[] { "", "", "", String.valueOf(v1) });
                    }
                });
            } catch (Exception ex){
                // Both a thrown exception and a false return from sendFiles become send_failed
                // messages handled by the outer catch.
                throw new Exception(context.getString(R.string.send_failed) + " : " + AppUtils.getErrorMessage(ex));
            }
            if (!bSent) {
                throw new Exception(context.getString(R.string.send_failed));
            }

            // Every entry, including the extra files and the full info file path, is passed to
            // deleteLocalCopy as the full path it already holds.
            for (String file : csvFiles) {
                //supprime les fichiers locaux
                 FileUtils.deleteLocalCopy(context, file);
            }
            // The archive is deleted only when includeDatabase is true; otherwise it stays in the
            // export directory.
            if (includeDatabase) {
                //supprime le fichier zipé
                FileUtils.deleteLocalCopyIn(context, sDirectoryZip, zip);
            }

            currentProgress += 20;
            publishProgress(new String[] { context.getString(R.string.sent), Integer.toString(currentProgress) });
            // Set after the upload and local cleanup, so the debug log in finally goes out only
            // when the export got this far.
            bExport = true;

            //Finalise la date
            cal = Calendar.getInstance();
            sDate = sdf.format(cal.getTime());
            currentProgress = 90;
			publishProgress(new String[] { context.getString(R.string.finalizing), Integer.toString(currentProgress) });
            currentProgress += 10;
            publishProgress(new String[] { context.getString(R.string.export_end) + " " + sDate, Integer.toString(currentProgress) });

            //supprime le fichier d'info
            FileUtils.deleteLocalCopy(context, fileInfo.getAbsolutePath());

        } catch (Exception ex) {
//TRACE END THREAD
            msg = context.getString(R.string.export_error) + " " + ex.getMessage();
            // Failures are written to the database log and also through logException, while msg
            // carries export_error plus the cause.
            LogWriter.logToDatabase(context, "ThreadExportLogs", "ERROR", msg, "");
            AppUtils.logException(ex);
        }finally{
            if (bExport) {
                try {
                    FtpHelper.sendDebugLog(context,options);
                }catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }
        return msg;
    }


}
