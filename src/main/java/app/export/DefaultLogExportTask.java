/*
 * Log export task whose two-argument constructor turns log viewing on by default, while the
 * three-argument constructor passes the caller's flag straight to LogExportTask.
 */
package app.export;

import android.content.Context;

import app.ftp.DownloadRequest;
import data.export.LogExportTask;

public class DefaultLogExportTask extends LogExportTask {

    public DefaultLogExportTask(Context context, DownloadRequest request) {
        super(context, request, true);
    }

    public DefaultLogExportTask(Context context, DownloadRequest request, boolean logViewEnabled) {
        super(context, request, logViewEnabled);
    }
}
