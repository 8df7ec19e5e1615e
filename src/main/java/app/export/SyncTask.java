/*
 * Downloads a zipped data set over FTP and replaces the local SQLite tables with the CSV files it
 * holds, as a background task that holds a partial wake lock from onPreExecute to onPostExecute2.
 * buildResult runs in a fixed order: it reads the FTP parameters and connects. It stops if a
 * blocking file is present, and in that case wipes the local database. It then checks the remote
 * version file, stops if a back-office export marker is present, uploads an in-progress marker,
 * downloads and unzips the archive, and clears and reimports the tables inside one transaction.
 * Afterwards it stores the sync date, data date and version in shared preferences and AppConfig,
 * writes and uploads an info file, and updates SECUREID. Any Exception becomes a localized error
 * string, while success returns an empty string.
 */
package app.export;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import data.AppConfig;
import app.ftp.DownloadRequest;
import app.ftp.FileDownloader;
import app.ftp.FtpHelper;
import app.storage.StorageManager;
import app.util.AppUtils;
import app.util.CsvImporter;
import app.util.DataBaseHelper;
import app.util.FileUtils;
import app.util.LogWriter;
import app.util.ZipUtils;

import data.export.BackgroundTask;

import fr.ralrevex.android.hm1.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Progress is published as (message, step) pairs, with steps running from 0 up to getStepCount(),
 * which the last progress call of buildResult reports as the final step.
 */
public class SyncTask extends BackgroundTask {
    /**
     * Set at the start of buildResult; every local path is built by plain concatenation with no
     * separator added, as in localDir + "CULTURE.csv".
     */
    private String localDir;
    private Resources resources;
    private AppConfig settings;
    /**
     * Partial wake lock acquired in onPreExecute and released in onPostExecute2, so the CPU keeps
     * running through the transfer and import while the screen may be off.
     */
    private PowerManager.WakeLock wc;
    /**
     * Main tables, imported after the context tables; a CSV missing for one of them is left to the
     * importer unless the table is also optional.
     */
    private String[] tables;
    /**
     * Context tables followed by main tables; every entry is emptied inside the import transaction
     * before any import starts.
     */
    private String[] allTables;
    private int NbTables;
    /**
     * Tables from the main list that are skipped without error when their CSV is absent.
     */
    private List tablesFacultatif;
    private String[] tablesContext;

    /**
     * Loads the table lists from resources once, so they stay fixed for the life of the task; with
     * 3 context tables and 12 main tables, allTables holds 15 names and NbTables is 15.
     */
    public SyncTask(Context context) {
        super(context);
        resources = this.context.getResources();
        settings = AppConfig.getInstance(this.context);

        tablesContext = resources.getStringArray(R.array.ArrayOfTablesToImportForContext);
        tables = resources.getStringArray(R.array.ArrayOfTablesToImport);
        tablesFacultatif = Arrays.asList(resources.getStringArray(R.array.ArrayOfTablesFacultatifToImport));
        allTables = AppUtils.concatArrays(tablesContext, tables);

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wc = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ThreadImportData");

        NbTables = allTables.length;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        wc.acquire();
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is cast to String before delegating, so a non-String result raises
        // ClassCastException here.
        onPostExecute2((String) result);
    }

    @Override
    protected void onPostExecute2(String result) {
        super.onPostExecute2(result);
        // Releases the wake lock taken in onPreExecute once the base result handling has run.
        wc.release();
    }

    @Override
    public int getStepCount() {
        // Fixed steps plus one per table; with 15 tables this gives 22: steps 0 to 5 before
        // importing, up to 20 after one step per table, 21 after loading, and 22 at the end.
        return NbTables + 7;//nombre d'étapes
    }

    /**
     * Copies the current CULTYPE and STOFORECAST into their ORIGINE columns for every row, so the
     * origin values match the freshly imported ones; it runs once, after all imports and before
     * the commit.
     */
    private void resetOriginValues() {
        SQLiteDatabase bd = DataBaseHelper.getDatabase(context);
        bd.execSQL("UPDATE CULTURE SET CULTYPEORIGINE = CULTYPE");
        bd.execSQL("UPDATE LOTSTOCK SET STOFORECASTORIGINE = STOFORECAST");
    }

    /**
     * Image paths are read first, then their local copies are deleted, then every counting table
     * named in resources is emptied.
     */
    private void clearTables() {
        ArrayList list = queryImagePaths();
        for (Object obj : list) {
            String path = (String) obj;
            FileUtils.deleteLocalCopy(context, path);
        }
        SQLiteDatabase bd = DataBaseHelper.getDatabase(context);
        String[] lst = resources.getStringArray(R.array.ArrayOfCountingTables);
        for (String item : lst) {
            bd.delete(item, null, null);
        }
    }

    /**
     * Returns IMAPATH once per IMAGE row joined to a LOTSTOCKILINK row, so an image linked to
     * several lots appears several times; the list is empty when nothing matches.
     */
    private ArrayList queryImagePaths() {
        ArrayList list = new ArrayList<>();
        SQLiteDatabase bd = DataBaseHelper.getDatabase(context);
        Cursor cursor = bd.rawQuery("SELECT IMAPATH FROM IMAGE " +
                " INNER JOIN LOTSTOCKILINK ON IMAGE.IMANOIMAGE = LOTSTOCKILINK.SILNOIMAGE ", null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }
        return list;
    }

    /**
     * Snapshots the four follow-up control columns into their _INIT counterparts for all CULTURE
     * rows; it is called right after CULTURE is imported, so the initial values equal the imported
     * ones.
     */
    private void saveControlValues() {
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        db.execSQL("UPDATE CULTURE" +
                " SET CULQTESUIVICONTROLE_INIT = CULQTESUIVICONTROLE," +
                " CULNBRUNITSUIVICONTROLE_INIT=CULNBRUNITSUIVICONTROLE," +
                " CULQTEPARUNITESUIVICONTROLE_INIT=CULQTEPARUNITESUIVICONTROLE," +
                " CULDATESUIVICONTROLE_INIT=CULDATESUIVICONTROLE ");

    }

    /**
     * Upserts one SECUREID row keyed by table and field joined with an underscore, such as
     * "LOTSTOCK_STOIDLOTSTOCK", storing the value, the user and the current time in "dd/MM/yyyy
     * HH:mm" form.
     */
    private void updateSecureId(String tableName, String fieldName, String user, int value) {
        final String SIDTABLE = tableName + "_" + fieldName;
        String SIDDATE = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date());
        SQLiteDatabase db = DataBaseHelper.getDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM SECUREID WHERE SIDTABLE = ?;", new String[]{SIDTABLE});
        ContentValues args = new ContentValues();
        try {
            // Only the row count matters: an existing key is updated in place, otherwise a new row
            // is inserted, and insertOrThrow throws if the insert fails.
            if (cursor.getCount() != 0) {
                args.put("SIDFIELDVALUE", value);
                args.put("SIDUSER", user);
                args.put("SIDDATE", SIDDATE);
                db.update("SECUREID", args, "SIDTABLE = ?", new String[]{SIDTABLE});

            } else {
                args.put("SIDTABLE", SIDTABLE);
                args.put("SIDFIELDVALUE", value);
                args.put("SIDUSER", user);
                args.put("SIDDATE", SIDDATE);
                db.insertOrThrow("SECUREID", null, args);
            }

        } finally {
            cursor.close();
        }
    }

    @Override
    protected String buildResult(Object... params) {
        DownloadRequest request;
        FileDownloader ftp;

        try {

            // The start timestamp uses AppConfig's date format plus hours, minutes and seconds,
            // and appears only in the first progress message.
            String dateNaiss = new SimpleDateFormat(AppConfig.getInstance(context).dateFormat + " HH:mm:ss")
                    .format(Calendar.getInstance().getTime());
            publishProgress(resources.getString(R.string.Synchronize_BeginImport) + " " + dateNaiss, String.valueOf(0));

            publishProgress(resources.getString(R.string.Synchronize_FTP_BeginConnect), String.valueOf(0));
            request = FtpHelper.readParams(context, true);
            // With no FTP parameters the task returns the empty string, the same value a
            // successful run returns, and reports no error message.
            if (request == null) {
                return "";
            }

            ftp = new FileDownloader();
            try {
                // Resource prefixes and the request name are concatenated with no separator; the
                // blocking file, version file, markers and archive are all looked up in this
                // directory.
                String remoteCurrentDir = resources.getString(R.string.Ftp_type_get)
                        + resources.getString(R.string.Ftp_Rep_App)
                        + request.getName();
                localDir = settings.getImportDataDir(context);
                try {
                    ftp.configure(request, context);
                } catch (Exception e) {
                    throw new Exception(resources.getString(R.string.Synchronize_FTP_ErrorConnect)
                            + " : " + AppUtils.getErrorMessage(e));
                }
                try {
                    // A failure of setUserAgent is reported with the change-directory message and
                    // the remote path.
                    ftp.setUserAgent(remoteCurrentDir);
                } catch (Exception e) {
                    throw new Exception(resources.getString(R.string.msg_ErrorFTPChangeDirectory)
                            + " " + remoteCurrentDir + " : "
                            + AppUtils.getErrorMessage(e));
                }
                publishProgress(resources.getString(R.string.Synchronize_FTP_EndConnect), String.valueOf(1));

                // Remote archive path, for example remoteCurrentDir + "/" + name + ".zip"; its
                // modified time is also the fallback data date.
                String File_FTPSrc = remoteCurrentDir + "/" + request.getName() + ".zip";
                boolean IsBlocked = false;
                boolean exportInProgress = false;

                // tester si l'application a été bloquée, dans ce cas la synchronisation seras bloquée
                String gtfileBlockedTablet = resources.getString(R.string.synchronize_block_tablet);
                try {
                    // Only the presence of the blocking file is tested; its contents are never
                    // read.
                    IsBlocked = ftp.exists(gtfileBlockedTablet, remoteCurrentDir);
                } catch (Exception ex) {
                    throw new Exception(resources.getString(R.string.exception_synchronize_block_tablet) + " : "
                            + AppUtils.getErrorMessage(ex));

                }
                if (!IsBlocked) {
                    //recupere le fichier de version
                    publishProgress(resources.getString(R.string.msg_BeginChekVersionning), String.valueOf(1));
                    String gtFileverionName = resources.getString(R.string.FileVersionName);
                    String gtfifirVersion = remoteCurrentDir + "/" + gtFileverionName;
                    boolean isExist;
                    try {
                        isExist = ftp.exists(gtFileverionName, remoteCurrentDir);
                        if (isExist) {
                            ftp.downloadFileWithProgress(gtfifirVersion, localDir, gtFileverionName, (fileNumber4, maxValue, progress) -> {
                                publishProgress("","","", String.valueOf(progress));
                            });
                        }
                    } catch (Exception ex) {
                        throw new Exception(resources.getString(R.string.msg_ErrorFTPDownloadVersionning) + " : "
                                + AppUtils.getErrorMessage(ex));
                    }
                    // The minimum accepted version comes from resources. A missing version file or
                    // a first line below it stops the sync: with a minimum of 3.0, a file reading
                    // 2.5 throws and 3.0 passes.
                    float isCompa = Float.valueOf(resources.getString(R.string.VersionImport));
                    float gfoVersionLu;

                    if (isExist) {
                        gfoVersionLu = AppUtils.readFirstLineAsFloat(context, localDir, gtFileverionName);

                        if (gfoVersionLu < isCompa) {
                            throw new Exception(resources.getString(R.string.msg_ErrorVersionning) + " " + isCompa);

                        }
                    } else {
                        throw new Exception(resources.getString(R.string.msg_ErrorVersionning) + " " + isCompa);
                    }

                    publishProgress(resources.getString(R.string.msg_EndChekVersionning), String.valueOf(2));
                    // tester si un export est en cours depuis le back office, dans ce cas la synchronisation seras bloquée
                    String gtfileQualif = resources.getString(R.string.export_BackOffice_in_progress);
                    try {
                        exportInProgress = ftp.exists(gtfileQualif, remoteCurrentDir);
                    } catch (Exception ex) {
                        throw new Exception(resources.getString(R.string.exception_export_in_progress) + " : "
                                + AppUtils.getErrorMessage(ex));
                    }
                    if (!exportInProgress) {
                        // Upload File_InProgressHM1_Import
                        String gtFileInprogress = resources.getString(R.string.File_InProgressHM1_Import);
                        // An empty marker is created locally and uploaded under the same name
                        // before the archive is downloaded.
                        FileUtils.createFileIn(localDir, gtFileInprogress);
                        try {
                            // copie sur l'ftp
                            ftp.uploadFile(localDir + gtFileInprogress, gtFileInprogress, remoteCurrentDir);
                        } catch (Exception ex) {
                            throw new Exception(resources.getString(R.string.exception_upload_import_in_progress) + " : "
                                    + AppUtils.getErrorMessage(ex));
                        }

                        publishProgress(resources.getString(R.string.Synchronize_Data_BeginDownload), String.valueOf(2));
                        try {
                            // Download progress travels in the fourth argument of publishProgress,
                            // with the message slots left empty.
                            ftp.downloadFileWithProgress(File_FTPSrc, localDir,
                                    resources.getString(R.string.FTPDesFileName), (fileNumber3, maxValue, progress) -> {
                                        publishProgress("","", "", String.valueOf(progress));
                                    });
                        } catch (Exception ex) {
                            // supprimer le fichier d'import en cours du serveur
                            try {
                                // On a download failure openFolder is called on the marker before
                                // rethrowing; its own failure is only printed, so the download
                                // error is what gets reported.
                                ftp.openFolder(gtFileInprogress, remoteCurrentDir);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                            throw new Exception(resources.getString(R.string.Synchronize_FTP_ErrorDownload)
                                    + " : " + AppUtils.getErrorMessage(ex));
                        }
                        publishProgress(resources.getString(R.string.Synchronize_Data_EndDownload), String.valueOf(3));
                        String dataDate = null;
                        // supprimer le fichier d'import en cours du serveur
                        try {
                            // The same call after a successful download is strict: a failure here
                            // aborts the sync before any table is touched.
                            ftp.openFolder(gtFileInprogress, remoteCurrentDir);
                        } catch (Exception ex) {
                            throw new Exception(resources.getString(R.string.Synchronize_ErrorDeleteFromServer) + " : " + AppUtils.getErrorMessage(ex));
                        }
                        // date des données : fichier de version, sinon date du fichier sur le serveur
                        dataDate = AppUtils.readSecondLine(context, localDir, resources.getString(R.string.FileVersionName));
                        if (dataDate.equals("")) {
                            dataDate = ftp.getModifiedTime(File_FTPSrc);
                        }
                        FileUtils.deleteLocalCopyIn(context, localDir, resources.getString(R.string.FileVersionName));
                        try {
                            // A failure of enableCache at this point is reported with the
                            // disconnect message.
                            ftp.enableCache();

                        } catch (

                                Exception ex) {
                            throw new Exception(resources.getString(R.string.msg_ErrorDisconnect) + " : "
                                    + AppUtils.getErrorMessage(ex));
                        }

                        publishProgress(resources.getString(R.string.Synchronize_Data_BeginUnzip), String.valueOf(3));

                        String localFileSrc = localDir + resources.getString(R.string.FTPDesFileName);
                        // ZipUtils.unzip signals failure by returning false, which is turned into
                        // an exception; the extracted CSVs are expected in localDir as
                        // tableName.csv.
                        if (!ZipUtils.unzip(localFileSrc, localDir, null)) {
                            throw new Exception(resources.getString(R.string.Synchronize_Data_ErrorUnzip));
                        }

                        publishProgress(resources.getString(R.string.Synchronize_Data_EndUnzip), String.valueOf(4));
                        publishProgress(resources.getString(R.string.Synchronize_Data_BeginDeleteTables), String.valueOf(4));

                        // Image files and counting tables are cleared outside the transaction. The
                        // transaction covers the deletes of allTables and the imports, so a failing
                        // import rolls the tables back to their former rows.
                        clearTables();
                        // Progress counter that starts at the step reached after deleting tables
                        // and grows only when a table is imported, so skipped optional tables
                        // leave the later steps lower than getStepCount().
                        int nbTable = 5;
                        SQLiteDatabase bd = DataBaseHelper.getDatabase(context);
                        bd.beginTransaction();
                        try {
                            for (int k = 0; k < NbTables; k++) {
                                bd.delete(allTables[k], null, null);
                            }

                        publishProgress(resources.getString(R.string.Synchronize_Data_EndDeleteTables), String.valueOf(5));
                        String msg = resources.getString(R.string.Synchronize_Data_ImportTable) + " ";
                        CsvImporter dbImporter = new CsvImporter();
                        String tableName;
                        String dest;


                        // Context tables are imported before the main tables, all through the same
                        // transaction handle bd.
                        for (int k = 0; k < tablesContext.length; k++) {
                            tableName = tablesContext[k];
                            dest = localDir + tableName + ".csv";
                            publishProgress(msg + tableName + resources.getString(R.string.Synchronize_InProgress), String.valueOf(nbTable));
                            // The condition reads as (not ARTDESIGNATION and not
                            // ARTDESIGNCRITERIA) or file exists. Those two tables are imported
                            // only when their CSV is present, and every other context table is
                            // always passed to the importer.
                            if (!tableName.equals("ARTDESIGNATION")
                                    && !tableName.equals("ARTDESIGNCRITERIA")
                                    || new File(dest).exists()) {
                                // import de la table dans la base de données
                                dbImporter.importFile(context, dest, tableName, bd);
                                FileUtils.deleteLocalCopy(context, dest);
                                LogWriter.logToDatabase(context, tableName, "", "importation de la table " + tableName, request.getName());
                                publishProgress(msg + tableName + ": OK !", String.valueOf(++nbTable));
                            }
                        }

                        for (int j = 0; j < tables.length; j++) {
                            tableName = tables[j];
                            // Table facultative, si le fichier est absent, on passe le traitement
                            if (tablesFacultatif.contains(tableName)) {
                                File file = new File(localDir + tableName + ".csv");
                                if (!file.exists()) continue;
                            }
                            publishProgress(msg + tableName + resources.getString(R.string.Synchronize_InProgress), String.valueOf(nbTable));
                            dest = localDir + tableName + ".csv";

                            // import de la table dans la base de données
                            dbImporter.importFile(context, dest, tableName, bd);
                            // The control-value snapshot follows the CULTURE import immediately,
                            // before any later table is imported.
                            if (tableName.equals("CULTURE")) {
                                saveControlValues();
                            }
                            // Each CSV is deleted only after its import returns; a failing import
                            // leaves it on disk, and the exception rolls back the transaction.
                            FileUtils.deleteLocalCopy(context, dest);
                            LogWriter.logToDatabase(context, tableName, "", "importation de la table " + tableName, request.getName());
                            publishProgress(msg + tableName + ": OK !", String.valueOf(++nbTable));
                        }

                        // The origin columns are reset before setTransactionSuccessful, after all
                        // the imports.
                        resetOriginValues();
                            bd.setTransactionSuccessful();
                        } finally {
                            bd.endTransaction();
                        }
                        // The downloaded archive is deleted only after the transaction has ended.
                        FileUtils.deleteLocalCopy(context, localFileSrc);
                        String ats = AppUtils.getCurrentDateTime();

                        publishProgress(resources.getString(R.string.Synchronize_Data_BeginLoad), String.valueOf(nbTable));

                        SharedPreferences sharedPref = PreferenceManager.
                                getDefaultSharedPreferences(context);
                        SharedPreferences.Editor prefEditor = sharedPref.edit();
                        // The blocked flag is cleared, and the data date and version are stored
                        // both in preferences and in the settings fields; apply writes the
                        // preferences asynchronously.
                        prefEditor.putString(resources.getString(R.string.pref_date_last_synchronization), ats);
                        prefEditor.putBoolean(resources.getString(R.string.pref_Tablet_Was_Blocked), false);
                        prefEditor.putString(resources.getString(R.string.pref_Saved_DataDate), dataDate);
                        settings.dataDate = dataDate;
                        prefEditor.putFloat(resources.getString(R.string.pref_Saved_DataVersion), gfoVersionLu);
                        settings.dataVersion = gfoVersionLu;
                        prefEditor.apply();

                        // écriture du fichier d'information
                        String destInfoFileName = request.getName() + ".txt";
                        String destInfoFileDir = StorageManager.getInstance().getInfoDir(context);
                        File destInfoFilePath = new File(destInfoFileDir, destInfoFileName);

                        LinkedHashMap<String, String> filesInfo = new LinkedHashMap<>();
                        String name = resources.getString(R.string.Data_LastUpdate);
                        filesInfo.put(name, ats);
                        name = resources.getString(R.string.Data_ApkVersion);
                        filesInfo.put(name, "5.10.0 17/11/2025");
                        File Photowrite = FtpHelper.writeMapToFile(filesInfo, destInfoFilePath, "");

                        // Settings are reloaded from the new data before maxIdLotStock and
                        // maxCulCode are read below.
                        settings.loadData(context);

                        // Mise a jour de SECUREID pour les tables LOTSTOCK et CULTURE
                        updateSecureId("LOTSTOCK", "STOIDLOTSTOCK", AppConfig.getInstance(context).getCurrentUser().getLogin(), Math.max(settings.maxIdLotStock, -9999999));
                        updateSecureId("CULTURE", "CULCODE", AppConfig.getInstance(context).getCurrentUser().getLogin(), Math.max(settings.maxCulCode, -9999999));

                        publishProgress(resources.getString(R.string.Synchronize_Data_EndLoad), String.valueOf(nbTable + 1));
                        // The final step equals getStepCount(), so progress shows complete before
                        // the info file is uploaded.
                        publishProgress(resources.getString(R.string.Synchronize_Data_EndImport) + " " + ats, String.valueOf(getStepCount()));
                        // upload le fichier d'information
                        try {
                            // configure is called again before the upload; a failure here or in
                            // the upload turns the run into an error even though the tables are
                            // already committed.
                            ftp.configure(request, this.context);
                        } catch (Exception ex) {
                            throw new Exception(resources.getString(R.string.msg_ErrorFTPConnect)
                                    + " : " + AppUtils.getErrorMessage(ex));
                        }
                        try {
                            ftp.uploadFile(Photowrite.getAbsolutePath(), Photowrite.getName(), remoteCurrentDir);
                        } catch (Exception ex) {
                            throw new Exception(resources.getString(R.string.Exception_upload_import_in_progress)
                                    + " : " + AppUtils.getErrorMessage(ex));
                        }

                        // An empty string marks a successful run.
                        return "";

                    } else {
                        throw new Exception(resources.getString(R.string.exception_export_in_progress));
                    }

                } else {
                    // A blocked tablet has its whole local database deleted before the blocking
                    // error is thrown.
                    DataBaseHelper.deleteDatabase(this.context);
                    throw new Exception(resources.getString(R.string.exception_synchronize_block_tablet));
                }
            } finally {
                // This runs on every exit from the inner try; enableCache is called only while
                // connected, and its failure is only printed, so it cannot replace the result or
                // the error.
                if (ftp.isConnected()) {
                    try {
                        ftp.enableCache();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            // Every failure returns the import-error prefix followed by the message built at the
            // failing step.
            return resources.getString(R.string.Synchronize_ErrorImport) + " " + AppUtils.getErrorMessage(e);
        }

    }
}
