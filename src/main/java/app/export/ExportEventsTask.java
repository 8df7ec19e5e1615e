/*
 * Exports pending event records and flagged images, uploads them over FTP, and returns an empty
 * string on success or an error message on failure. buildResult runs the whole job in order: it
 * writes the event lines and their detail rows to one dated CSV and zips it, zips the image files,
 * uploads the version and the zips, then deletes the local files and clears the database flags.
 * Along the way it reports a message and a running step counter through publishProgress. Any
 * exception ends up in one catch that builds the returned message and logs it. The finally block
 * sends the debug log whenever the file upload call returned without throwing.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.culture.AppHelper;
import data.AppConfig;
import app.ftp.DownloadRequest;
import app.ftp.FileDownloader;
import app.ftp.FtpHelper;
import app.stock.EventStockDatabase;
import app.util.AppUtils;
import app.util.CsvExport;
import app.util.LogWriter;
import app.util.ZipUtils;

import data.export.BackgroundTask;

import fr.ralrevex.android.hm1.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Task that exports the events and the images to CSV and ZIP files and sends them over FTP
 */
public class ExportEventsTask extends BackgroundTask {

    //region Fields
    /// App resources
    private Resources resources = context.getResources();

    /// Database events and stock
    private EventStockDatabase dataSource = new EventStockDatabase(context);

    //endregion

    public ExportEventsTask(Context context) {
        super(context);
    }

    //region Methods
    @Override
    public int getStepCount() {
        return 0;
    }

    @Override
    protected String buildResult(Object... params) {
        // Stays empty on success; only the outer catch replaces it, so callers can treat an empty
        // result as a completed export.
        String result = "";

        // check if there are events or images to export
        boolean hasEvents = dataSource.hasValidEvents();
        boolean hasImages = dataSource.hasExportedImages();

        AppConfig appConfig = AppConfig.getInstance(context);
        // Becomes true only after FtpHelper.sendFiles returns normally; the finally block reads it
        // to decide whether the debug log is sent, even if the upload itself reported false.
        boolean ftpSent = false;
        boolean exportOk;

        try {
            // With nothing to export, this throws at once; the outer catch turns it into the
            // returned error and no FTP call is made.
            if(!hasEvents && !hasImages)
                throw new Exception(resources.getString(R.string.Synchronize_EventsError_EmptyFile));

            // Each part gets the full range when it is alone, or half of it when both events and
            // images exist.
            int stepMax = 100;

            // if there are events AND images
            if (hasEvents && hasImages)
                stepMax = 50;

            int stepCount = 0;
            // Integer division gives the increment: 100/3 = 33 when only one part runs, 50/3 = 16
            // when both run.
            int stepInc = stepMax/3;
            String file;

            boolean addToFile;
            int size;

            String text = resources.getString(R.string.Synchronize_BeginExport) + " " + new SimpleDateFormat(appConfig.datePattern + " HH:mm:ss").format(Calendar.getInstance().getTime());

            publishProgress(text, "" + stepCount);

            // This format gives a 15-character timestamp, so successive exports get distinct,
            // time-ordered file names as long as they are at least a second apart.
            DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String eventsDirPath = appConfig.getEventDir(this.context);
            String imagesDirPath = appConfig.getImageDir(this.context);

            // create lists for later ftp sending
            ArrayList<String> sourcePaths = new ArrayList<>();
            ArrayList<String> destinationFiles = new ArrayList<>();
            ArrayList<String> fileLabels = new ArrayList<>();

            // set the names of the files to export
            String date = fileDateFormat.format(new Date());

            final String CSV_EXTENSION = ".csv";
            final String ZIP_EXTENSION = ".zip";

            // The CSV and the events zip share this base name and both live in eventsDirPath,
            // which is what the cleanup step relies on when it deletes them by name.
            String fileName = resources.getString(R.string.Export_CountingFileName) + date;
            String CSV_fileName = fileName + CSV_EXTENSION;
            String ZIP_fileName = fileName + ZIP_EXTENSION;

            String zipDirPath;

            // -------------------------------
            // EVENTS PART
            // -------------------------------

            if (hasEvents) {
                text = resources.getString(R.string.Synchronize_BeginExportInFile);
                publishProgress(text, "" + stepCount);

                // queryEvents fills eventLineTable, and first() puts its cursor on the first row
                // before the loop reads it.
                dataSource.queryEvents();
                dataSource.eventLineTable.first();

                String eventText;

                // browse the event lines and export all of them in the same CSV file
                exportOk = false;
                // isComplex tells the next iteration whether the previous event had detail rows;
                // together with lastEventText it decides the addToFile argument.
                boolean isComplex = false;
                String lastEventText = "";

                // The cursor advances only after a successful export, and a failed one throws, so
                // the loop never skips or repeats a line.
                while (!dataSource.eventLineTable.isEof()) {
                    eventText = dataSource.eventLineTable.getField("LEVTYPE").asString();

                    // addToFile is false only when the previous event had the same type and no detail lines
                    if (lastEventText.equals(eventText) && !isComplex) {
                        addToFile = false;
                    } else addToFile = true;

                    // export the file
                    exportOk = CsvExport.exportRecordsFull(this.context, dataSource.eventLineTable, CSV_fileName, true, eventsDirPath, false, false, addToFile);

                    // Called for each event line before the culture, lot and movement tables are
                    // read below.
                    dataSource.loadLotStockData();

                    try {
                        // export according to event type
                        if (eventText.equals(resources.getString(R.string.lab_LevTypeSuiviCultural))) {
                            // check if any and export it again in same file
                            if ( dataSource.cultureTable.getRowCount() != 0) {
                                exportOk = CsvExport.exportRecords(this.context, dataSource.cultureTable, CSV_fileName, false, eventsDirPath, false, true);
                            }

                            // check if any and export it again in same file
                            if ( dataSource.lotStockTable.getRowCount() != 0) {
                                // Only the current row's flag is checked here: if it is 1, the
                                // whole lot table goes out in one call; otherwise each row is
                                // exported separately from getLotStockColumns by its STOIDLOTSTOCK
                                // id, with the last argument true only for rows flagged 1.
                                if( dataSource.lotStockTable.getField("STOTEMPNEWLOT").asInt() == 1) {
                                    exportOk = CsvExport.exportRecords(this.context, dataSource.lotStockTable, CSV_fileName, false, eventsDirPath, false, true);
                                } else {
                                    // Rewinds the cursor, because the check above read the current
                                    // row and the loop must start from the first one.
                                    dataSource.lotStockTable.first();

                                    while (!dataSource.lotStockTable.isEof()) {
                                        // check if is new stock, to include lot fields
                                        if (dataSource.lotStockTable.getField("STOTEMPNEWLOT").asInt() == 1) {
                                            exportOk = CsvExport.exportRecords(this.context, dataSource.getLotStockColumns(dataSource.lotStockTable.getField("STOIDLOTSTOCK").asInt()), CSV_fileName, false, eventsDirPath, false, true);
                                        } else
                                            exportOk = CsvExport.exportRecords(this.context, dataSource.getLotStockColumns(dataSource.lotStockTable.getField("STOIDLOTSTOCK").asInt()), CSV_fileName, false, eventsDirPath, false, false);

                                        dataSource.lotStockTable.next();
                                    }
                                }
                            }
                        } else {
                            // check for movements
                            if (dataSource.movementStockTable.getRowCount() != 0) {
                                // Same rule as for lots: the current row's STOTEMPNEWLOT decides
                                // between one bulk export and a per-row export through
                                // getMovementColumns.
                                if (dataSource.movementStockTable.getField("STOTEMPNEWLOT").asInt() == 1) {
                                    exportOk = CsvExport.exportRecords(this.context, dataSource.movementStockTable, CSV_fileName, false, eventsDirPath, false, true);

                                } else {
                                    dataSource.movementStockTable.first();

                                    while (!dataSource.movementStockTable.isEof()) {
                                        // check if is new stock, to include lot fields
                                        if (dataSource.movementStockTable.getField("STOTEMPNEWLOT").asInt() == 1) {
                                            exportOk = CsvExport.exportRecords(this.context, dataSource.getMovementColumns(dataSource.movementStockTable.getField("STOIDLOTSTOCK").asInt()), CSV_fileName, false, eventsDirPath, false, true);
                                        } else
                                            exportOk = CsvExport.exportRecords(this.context, dataSource.getMovementColumns(dataSource.movementStockTable.getField("STOIDLOTSTOCK").asInt()), CSV_fileName, false, eventsDirPath, false, false);

                                        dataSource.movementStockTable.next();
                                    }
                                }
                            }
                        }

                        // All three detail tables are checked whatever the event type was, so any
                        // leftover rows make the next event count as complex.
                        if(!dataSource.movementStockTable.isEmpty() || !dataSource.lotStockTable.isEmpty() || !dataSource.cultureTable.isEmpty() )
                            isComplex = true;
                        else
                            isComplex = false;
                    } catch (Exception e) {
                        // Wraps any detail export failure with the export-in-file message; the
                        // outer catch then adds the general error prefix.
                        throw new Exception(resources.getString(R.string.Synchronize_ErrorExportInFile) + " : " + AppUtils.getErrorMessage(e));
                    }

                    // exportOk holds the result of the last export call made for this line; on
                    // false the loop stops with an exception instead of moving on.
                    if(exportOk) {
                        dataSource.eventLineTable.next();
                    } else throw new Exception(resources.getString(R.string.Synchronize_ErrorExportInFile));

                    // Kept for the next iteration's comparison with the following line's LEVTYPE.
                    lastEventText = eventText;
                }

                dataSource.eventTable.next();

                // If eventLineTable had no rows, the loop never ran, exportOk is still false, and
                // the export fails here.
                if (!exportOk)
                    throw new Exception(resources.getString(R.string.Synchronize_ErrorExportInFile));

                text = resources.getString(R.string.Synchronize_EndExportInFile);

                // After the CSV step, stepCount has grown by one increment, for example to 33 when
                // only events are exported.
                stepCount += stepInc;
                publishProgress(text, "" + stepInc);

                // zip the file
                text = resources.getString(R.string.Synchronize_BeginZip);
                publishProgress(text, "" + stepInc);

                // Paths are built by plain concatenation, so eventsDirPath must already end with a
                // path separator for the CSV to be found inside it.
                String[] csvFiles = new String[]{eventsDirPath + CSV_fileName};

                if (!ZipUtils.zip(ZIP_fileName, eventsDirPath, csvFiles, null))
                    throw new Exception(resources.getString(R.string.Synchronize_ErrorZip));
                else {
                    text = resources.getString(R.string.Synchronize_EndZip);

                    stepCount += stepInc;

                    publishProgress(text, "" + stepCount);

                    // sourcePaths, destinationFiles and fileLabels are filled together, so the
                    // same index refers to one file's directory, name and label when they are
                    // sent.
                    zipDirPath = eventsDirPath;

                    // add file to send
                    sourcePaths.add(zipDirPath);
                    destinationFiles.add(ZIP_fileName);
                    fileLabels.add(resources.getString(R.string.Export_EventsDirectory));
                }

            } // end events file part

            // -------------------------------
            // IMAGES PART
            // -------------------------------
            String imageFileName = resources.getString(R.string.Export_ImagesFileName) + fileDateFormat.format(new Date());
            // A fresh timestamp is taken, so the image zip name can differ by a second or more
            // from the events file name.
            String imageZipFileName = imageFileName + ZIP_EXTENSION;

            if (hasImages) {
                text = resources.getString(R.string.Synchronize_Image_ExportLoading);

                publishProgress(text, "" + stepCount);

                // zip image files, the missing ones are collected in paths
                ArrayList<String> paths = new ArrayList<>();
                // Returns the existing image paths to zip and adds the ones that could not be
                // found to paths.
                String[] filesToZip = dataSource.getExportedImagePaths(paths);

                text = resources.getString(R.string.Synchronize_BeginZip);

                // check the current count for step
                publishProgress(text, "" + stepCount);

                // report the image files that were not found
                if (!paths.isEmpty()) {
                    // Missing images are only reported, one progress message each; they do not
                    // stop the export.
                    size = paths.size();
                    for (int i = 0; i < size; i++) {
                        text = resources.getString(R.string.Synchronize_NotFoundFile) + " " + paths.get(i);

                        publishProgress(text, "" + stepCount);
                    }
                }

                // When no image file exists, the step still advances but nothing is queued; if
                // there were no events either, sourcePaths stays empty and the send step fails.
                if (filesToZip.length == 0) {
                    text = resources.getString(R.string.Synchronize_Img_NoFilesToZip);
                    stepCount += stepInc;

                    publishProgress(text, "" + stepCount);
                } else {
                    if (!ZipUtils.zip(imageZipFileName, imagesDirPath, filesToZip, null))
                        throw new Exception(resources.getString(R.string.Synchronize_ErrorZip));
                    else {
                        text = resources.getString(R.string.Synchronize_EndZip);

                        stepCount += stepInc;

                        publishProgress(text, "" + stepCount);

                        zipDirPath = imagesDirPath;

                        // add to send if image exists
                        sourcePaths.add(zipDirPath);
                        destinationFiles.add(imageZipFileName);
                        fileLabels.add(resources.getString(R.string.Export_ImagesDirectory));
                    }
                }
            } // end images part

            // -------------------------------
            // SEND FILES PART
            // -------------------------------

            // load FTP config
            DownloadRequest request = AppHelper.loadFtpConfig(this.context);

            request.setPriority(3);

            // check if version file sending is necessary in the same time
            if (hasEvents || hasImages) {
                // The early check guarantees that at least one flag is true here, so the version
                // upload is attempted on every run that gets this far.
                AppHelper.uploadVersionToFtp(this.context, request);
            }

            text = resources.getString(R.string.Synchronize_BeginSend);

            publishProgress(text, Integer.toString(stepCount));

            // send files
            try {
                // An empty send list sets exportOk to false, which leads to the FTP error below
                // rather than a silent success.
                if (!sourcePaths.isEmpty()) {
                    // The listener forwards only the total size to download, as the fourth
                    // progress value with the first three left empty.
                    exportOk = FtpHelper.sendFiles(this.context, sourcePaths, destinationFiles, resources.getString(R.string.File_InProgress_Export), fileLabels, request, new FileDownloader.ProgressListener() {
                        @Override
                        public void onProgress(int fileIndex, float totalKbRead, float totalSizeToDownload) {
                            publishProgress("", "", "", String.valueOf(totalSizeToDownload));
                        }
                    });
                    ftpSent = true;
                } else
                    exportOk = false;
            } catch (Exception e) {
                // Any exception from the upload is reported with the FTP send error message and
                // the underlying cause.
                throw new Exception(resources.getString(R.string.Synchronize_ErrorSendFileThroughFtp) + " : " + AppUtils.getErrorMessage(e));
            }

            // Files and flags are cleared only after a successful send; on failure the CSV, zips
            // and database state stay as they are, so the same data is exported again next time.
            if (exportOk) {
                text = resources.getString(R.string.Synchronize_EndSend);

                stepCount += stepInc;
                publishProgress(text, "" + stepCount);

                // reset files and database
                if (hasEvents) {
                    file = eventsDirPath + CSV_fileName;
                    File f = new File(file);
                    f.delete();

                    file = eventsDirPath + ZIP_fileName;
                    f = new File(file);
                    f.delete();

                    // Called after the event files are deleted, so event rows leave the pending
                    // state only once their upload has succeeded.
                    dataSource.resetPendingState();
                }

                if (hasImages) {
                    // The image zip is deleted by name even when no images were zipped;
                    // File.delete then just returns false.
                    file = imagesDirPath + imageZipFileName;
                    File f = new File(file);
                    f.delete();

                    // Clears the flags that made these images count as exported, so
                    // hasExportedImages reports them no longer.
                    dataSource.clearExportFlags();
                }

                Calendar calendar = Calendar.getInstance();
                text = resources.getString(R.string.Synchronize_EndExport) + " " + new SimpleDateFormat(appConfig.datePattern + " HH:mm:ss").format(calendar.getTime());

                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = sharedPref.edit();

                // The stored timestamp uses a fixed pattern, unlike the display text above, which
                // follows appConfig.datePattern.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                editor.putString(resources.getString(R.string.pref_DateTime_LastSendData), dateFormat.format(calendar.getTime()));
                // apply() writes the preference in the background and does not report failure, so
                // the export result does not depend on it.
                editor.apply();

                // Forces the progress to 100 at the end, whatever value stepCount reached through
                // the integer increments.
                publishProgress(text, "" + 100);
            } else
                throw new Exception(resources.getString(R.string.Synchronize_ErrorSendFileThroughFtp));

        } catch (Exception e) {
            // Every failure above arrives here, so the returned text is always the general error
            // label followed by the specific message.
            result = resources.getString(R.string.Synchronize_Error) + " " + e.getMessage();

            // trace error in logs
            AppUtils.logException(e);

            // Stores the full stack trace in the database log under this task's tag and the
            // current user's login.
            LogWriter.logToDatabase(this.context, "ThreadExportEvents", "ERROR", AppUtils.stackTraceToString(e), appConfig.getCurrentUser().getLogin());
        } finally {
            // Runs after both success and failure, but only when the upload call itself completed;
            // errors here are only logged and never replace result.
            if (ftpSent) {
                // reload the FTP configuration and send the debug log
                DownloadRequest ftpRequest;

                try {
                    // The request from the try block is out of scope here, so the FTP
                    // configuration is loaded again for the log upload.
                    ftpRequest = AppHelper.loadFtpConfig(this.context);
                    FtpHelper.sendDebugLog(this.context, ftpRequest);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }
        // Empty on success, otherwise the error message built in the catch block.
        return result;
    }

    //endregion
}
