/*
 * Refreshes the tablet's local image folder from an FTP server as a background task, holding a
 * partial wake lock from onPreExecute until onPostExecute2. buildResult runs the whole sequence in
 * order: connect, stop on a block or export-in-progress marker on the server, upload an
 * import-in-progress marker, clear local images, download the images zip if present, remove the
 * marker, disconnect, then unzip. Progress is published as message and percent pairs. Every
 * failure is rethrown with a localized prefix and ends up as the returned error text; an empty
 * result means nothing failed.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import data.AppConfig;
import app.ftp.DownloadRequest;
import app.ftp.FileDownloader;
import app.ftp.FtpHelper;
import app.util.AppUtils;
import app.util.DataBaseHelper;
import app.util.FileUtils;
import app.util.LogWriter;
import app.util.ZipUtils;
import data.export.BackgroundTask;
import fr.ralrevex.android.hm1.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

 public class ImportPicturesTask extends BackgroundTask {

    private Resources resources;
    /**
     * Partial wake lock keeps the CPU running while the screen may be off; it is acquired in
     * onPreExecute and released in onPostExecute2, so those two calls must run in pairs.
     */
    private PowerManager.WakeLock wakeLock;

    public ImportPicturesTask(Context context) {
        super(context);

        this.resources = context.getResources();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ThreadImportData");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        wakeLock.acquire();
    }

    @Override
    protected void onPostExecute2(String result) {
        super.onPostExecute2(result);

        wakeLock.release();
    }

    @Override
    public int getStepCount() {
        return 0;
    }

    @Override
    protected String buildResult(Object... params) {

        String result = "";
        FileDownloader downloader = null;

        AppConfig appConfig = AppConfig.getInstance(context);
        LogWriter.logToDatabase(context,"ThreadImportArticlePictures","","Début d'import des images",appConfig.getCurrentUser().getCode());

        try {

            // Timestamps use the app's configured date pattern plus a 24-hour time.
            DateFormat df = new SimpleDateFormat(AppConfig.getInstance(context).datePattern + " HH:mm:ss");
            String dateBegin = df.format(Calendar.getInstance().getTime());
            publishProgress(resources.getString(R.string.Synchronize_BeginImport) + " " + dateBegin, "0");

            publishProgress(resources.getString(R.string.Synchronize_FTP_BeginConnect), "10");

            // Get download parameters
            DownloadRequest downloadRequest = FtpHelper.readParams(context, true);

            // Without download parameters nothing is done: progress stops at 10 and no end log is
            // written, yet the result stays empty, as it does on success.
            if (downloadRequest != null) {
                downloader = new FileDownloader();

                try {

                    SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String imageFolder = appPreferences.getString("ImagesFolder", "Images");

                    //Compute destination folder and file name
                    String desImagesZipPath = "/" + imageFolder + "/" + imageFolder + ".zip";
                    // The tablet's remote folder is this prefix plus its serial; with the default
                    // preference, the zip path computed above is /Images/Images.zip.
                    String desInProgressPath =
                            resources.getString(R.string.Ftp_type_get) + resources.getString(R.string.Ftp_Rep_App);

                    try {
                        downloader.configure(downloadRequest, context);
                    } catch (Exception connectException) {
                        // Each step wraps its failure in a new Exception carrying a localized step
                        // message, so the outer catch can report which step broke.
                        throw new Exception(resources.getString(R.string.Synchronize_FTP_ErrorConnect) + " : " + AppUtils.getErrorMessage(connectException));
                    }

                    String tabletSerial = downloadRequest.getName();

                    // Set download folder
                    try {
                        // A failure here is reported with the change-directory error and the
                        // target folder.
                        downloader.setUserAgent(desInProgressPath + tabletSerial);
                    } catch (Exception cdException) {
                        throw new Exception(resources.getString(R.string.msg_ErrorFTPChangeDirectory) + " " +
                                desInProgressPath + " : " + AppUtils.getErrorMessage(cdException));
                    }

                    publishProgress(resources.getString(R.string.Synchronize_FTP_EndConnect), "15");

                    // Check if the tablet block file exists
                    String blockTabletDesFileName = resources.getString(R.string.synchronize_block_tablet);
                    boolean existsBlockTabletFile;
                    try {
                        existsBlockTabletFile = downloader.exists(blockTabletDesFileName, desInProgressPath + tabletSerial);
                    } catch (Exception exception) {
                        throw new Exception(resources.getString(R.string.exception_synchronize_block_tablet) + " : " + AppUtils.getErrorMessage(exception));
                    }
                    // A block marker wipes the local database before stopping, so the tablet's
                    // data is lost even though the import ends with an error.
                    if (existsBlockTabletFile) {
                        DataBaseHelper.deleteDatabase(context);
                        throw new Exception(resources.getString(R.string.exception_synchronize_block_tablet));
                    }


                    // Check if export is in progress
                    String exportInProgressDesFileName = resources.getString(R.string.export_BackOffice_in_progress);
                    boolean exportInProgressFileExists;
                    try {
                        exportInProgressFileExists = downloader.exists(exportInProgressDesFileName, desInProgressPath + tabletSerial);
                    } catch (Exception exception) {
                        throw new Exception(resources.getString(R.string.exception_export_in_progress) + " : " + AppUtils.getErrorMessage(exception));
                    }

                    // An export running on the server stops the import before the marker upload or
                    // any local change.
                    if (exportInProgressFileExists) {
                        throw new Exception(resources.getString(R.string.exception_export_in_progress));
                    }

                    String importInProgressDesFileName = resources.getString(R.string.File_InProgressHM1_Import);
                    // Creating import in progress file
                    String importImgDir = appConfig.getImportImageDir(context);
                    // The marker is created locally first because the upload sends it from
                    // importImgDir. A failed download removes it from the server; any other
                    // exception after the upload skips the server-side removal below.
                    FileUtils.createFileIn(importImgDir, importInProgressDesFileName);
                    try {
                        downloader.uploadFile(importImgDir + importInProgressDesFileName, importInProgressDesFileName, desInProgressPath + tabletSerial);
                    } catch (Exception exception) {
                        throw new Exception(resources.getString(R.string.exception_upload_import_in_progress) + " : " + AppUtils.getErrorMessage(exception));
                    }

                    // Delete old images
                    File importImgFolder = new File(importImgDir);

                    // Old images are cleared only after both server checks and the marker upload
                    // succeed, so an earlier stop leaves them in place.
                    publishProgress(resources.getString(R.string.Synchronize_Img_BeginDelete), "20");

                    FileUtils.deleteRecursively(importImgFolder);

                    publishProgress(resources.getString(R.string.Synchronize_Img_EndDelete), "35");

                    boolean skipDownload = false;
                    // Download zip file from server
                    publishProgress(resources.getString(R.string.Synchronize_Img_BeginDownload), "60");

                    String desImagesZipName = resources.getString(R.string.FTPDesImagesName);
                    boolean zipFileExist = false;

                    try {
                        // The zip's existence is checked in the image subfolder; if it is absent,
                        // no download happens and the import continues without error.
                        zipFileExist = downloader.exists(desImagesZipName,desInProgressPath + "/" + imageFolder);
                        if(zipFileExist){
                            downloader.downloadFileWithProgress(desInProgressPath + "/" + desImagesZipPath, importImgDir, desImagesZipName, new FileDownloader.ProgressListener() {
                                @Override
                                public void onProgress(int status, float percent, float bytes) {
                                    // Byte counts go in the fourth progress slot, with the message
                                    // and percent left empty.
                                    publishProgress("", "", "", String.valueOf(bytes));
                                }
                            });
                        }
                    } catch (Exception downloadException) {
                        // supprimer le fichier d'import en cours du serveur
                        try {
                            downloader.openFolder(importInProgressDesFileName, desInProgressPath + tabletSerial);
                        } catch (Exception ex2) {
                            // A failure while removing the marker is only printed, so the download
                            // error is the one reported.
                            ex2.printStackTrace();
                        }
                        throw new Exception(resources.getString(R.string.Synchronize_FTP_ErrorDownload) + " : " + AppUtils.getErrorMessage(downloadException));
                    }

                    skipDownload = !zipFileExist;

                    if(skipDownload){
                        // A missing zip is reported at 80 percent but still leads to marker
                        // removal, disconnection and an empty result.
                        publishProgress(resources.getString(R.string.msg_ErrorZipFileNotExist), "80");
                    }

                    // Delete import in progress file from server
                    try {
                        // The marker is removed before unzipping, so the server no longer sees an
                        // import running even if the unzip fails later.
                        downloader.openFolder(importInProgressDesFileName, desInProgressPath + tabletSerial);
                    } catch (Exception deleteException) {
                        throw new Exception(resources.getString(R.string.Synchronize_ErrorDeleteFromServer) + " : " + AppUtils.getErrorMessage(deleteException));
                    }

                    // Disconnect FTP session
                    try {
                        // A failure here stops the import even though the download has already
                        // finished.
                        downloader.enableCache();
                    } catch (Exception disconnectEx) {
                        throw new Exception(resources.getString(R.string.msg_ErrorDisconnect) + " : " + AppUtils.getErrorMessage(disconnectEx));
                    }

                    if (!skipDownload) {
                        publishProgress(resources.getString(R.string.Synchronize_Img_EndDownload), "70");

                        // Unzip file
                        publishProgress(resources.getString(R.string.Synchronize_Img_BeginUnzip), "72");

                        String imagesZipFullPath = importImgDir + desImagesZipName;
                        // If the unzip fails, the downloaded zip stays in the local folder; it is
                        // deleted only after a successful unzip.
                        if (!ZipUtils.unzip(imagesZipFullPath, importImgDir, null)) {
                            throw new Exception(resources.getString(R.string.Synchronize_Img_ErrorUnzip));
                        } else {
                            // Delete zip file from local folder
                            FileUtils.deleteLocalCopy(context, imagesZipFullPath);
                            publishProgress(resources.getString(R.string.Synchronize_Img_EndUnzip), "88");

                            publishProgress(resources.getString(R.string.Synchronize_Img_EndLoad), "99");

                        }
                    }
                } finally {
                    // Runs on every exit path once the downloader exists; errors are printed
                    // rather than thrown, so they cannot replace an exception already in flight.
                    if (downloader.isConnected()) {
                        try {
                            downloader.enableCache();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only when nothing inside threw, so the 100 percent message and the
                // success log mark a finished import, including one with no zip.
                String dateEnd = df.format(Calendar.getInstance().getTime());
                publishProgress(resources.getString(R.string.Synchronize_Data_EndImport) + " " + dateEnd, "100");
                LogWriter.logToDatabase(context,"ThreadImportArticlePictures","","Fin d'import des images avec succès",appConfig.getCurrentUser().getCode());
            }
        } catch (Exception ex) {
            // Any exception, including the wrapped step errors, becomes the result text instead of
            // propagating.
            result = resources.getString(R.string.Synchronize_ErrorImport) + " " + AppUtils.getErrorMessage(ex);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute2((String) result);
    }
}
