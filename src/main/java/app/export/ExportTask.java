/*
 * Database export task that hands its parent the current user's code and the localized in-progress
 * export file name. Both values are read once, at construction, so a current user must exist at
 * that point.
 */
package app.export;

import android.content.Context;

import data.AppConfig;
import app.ftp.DownloadRequest;
import data.export.DatabaseExportTask;
import fr.ralrevex.android.hm1.R;

public class ExportTask extends DatabaseExportTask {

    public ExportTask(Context context, DownloadRequest request) {
        super(
                context,
                request,
                AppConfig.getInstance(context).getCurrentUser().getCode(),
                context.getString(R.string.File_InProgress_Export));
    }
}
