/*
 * Sends an error report by email when syncing is enabled. The email body is HTML holding the app
 * version, FTP account, device identifier, Android release and device model, and a zip from the
 * log directory is attached; EmailHistory does the sending. Progress messages carry step indices 0
 * to 3, matching getStepCount. The result string is empty on success, and any failure, including
 * sync being off, becomes an error text with a prefix and a suffix.
 */
package data.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import email.EmailHistory;
import fr.ralrevex.android.hm1.R;
import data.AppConfig;
import app.util.AppUtils;
import app.util.FileUtils;

public class CrashReportTask extends BackgroundTask {

    // ................................................................
    public CrashReportTask(Context context)
    // ................................................................
    {
        super(context);
    }

    // ................................................................
    @Override
    public int getStepCount()
    // ................................................................
    {
        return 3;
    }

    // ................................................................
    @Override
    protected String buildResult(Object... params)
    // ................................................................
    {
        String result = "";
        try {
            if (AppUtils.isSyncEnabled(context)) {
                // Appends a 24-hour time to the configured date pattern, so the start and finish
                // progress lines show both date and time.
                String pattern = AppConfig.getInstance(context).datePattern + " HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                Calendar today = Calendar.getInstance();
                String todayText = simpleDateFormat.format(today.getTime());
                // The second argument is the step index as text; 0 marks the start, and later
                // calls raise it up to 3.
                publishProgress(context.getString(R.string.REPORT_STARTED) + " " + todayText, Integer.toString(0));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Both preferences fall back to string-resource defaults when unset, and they are
                // used only in the email body.
                String ftpProfile = prefs.getString(context.getString(R.string.FTP_ACCOUNT_KEY), context.getString(R.string.FTP_ACCOUNT_DEFAULT));
                String deviceId = prefs.getString(context.getString(R.string.TABLET_ID_KEY), context.getString(R.string.TABLET_ID_DEFAULT));
                // The single recipient is read from a string resource and is also shown in the
                // sending progress message.
                String[] recipients = {context.getString(R.string.REPORT_TITLE)};
                String subject = "Erreur application " + context.getString(R.string.APP_NAME);
                String body = "<html><body>Une erreur bloquante est survenue.<br><br>" +
                        "<b>Version du programme :</b> " + AppUtils.getVersionName(context) + " " + context.getString(R.string.APP_VERSION_LABEL) + "<br>" +
                        "<b>Compte FTP :</b> " + ftpProfile + "<br>" +
                        "<b>Identifiant de la tablette :</b> " + deviceId + "<br>" +
                        "<b>Version d'android :</b> " + Build.VERSION.RELEASE + " <br>" +
                        "<b>Modèle de tablette:</b> " + AppUtils.getDeviceName() +
                        " </body></html>";
                String logDir = AppConfig.getInstance(context).getLogDir(context);
                String fileName = context.getString(R.string.REPORT_FILE_BASE) + ".zip";
                publishProgress(context.getString(R.string.SENDING_LABEL) + " " + recipients[0], Integer.toString(1));
                // send returns an empty string on success and the error text otherwise, which the
                // next two lines depend on.
                String errorMessage = (new EmailHistory(EmailHistory.MessageType.RAPPORT_CRASH, context, recipients, subject, body, new File[]{new File(logDir,fileName)})).send();
                // The zip is removed only after a successful send, so after a failure it stays in
                // the log directory.
                if (errorMessage.equals("")) FileUtils.deleteLocalCopyIn(context, logDir, fileName);   // Effacement du fichier zip après envoi
                // Turning the error text into an exception routes it through the same catch block
                // as every other failure.
                if (!errorMessage.isEmpty()) {
                    throw new Exception(errorMessage);
                }

                String doneText = simpleDateFormat.format(Calendar.getInstance().getTime());
                publishProgress(context.getString(R.string.ZIPPING_LABEL), Integer.toString(2));
                publishProgress(context.getString(R.string.DONE_LABEL) + " " + doneText, Integer.toString(3));
            }

            // Pas à synchroniser
            else {
                String errorMessage;
                // A static flag picks between the no-network message and the not-configured
                // message.
                if (AppUtils.networkUnavailable) {
                    errorMessage = context.getString(R.string.ERROR_NO_SYNC) + " : " + context.getString(R.string.ERROR_NO_SYNC_DETAIL);
                }
                else {
                    errorMessage = context.getString(R.string.ERROR_NOT_CONFIGURED) + " : " + context.getString(R.string.ERROR_NOT_CONFIGURED_DETAIL);
                }
                throw new Exception(errorMessage);
            }

        } catch (Exception e) {
            // If the exception has no message, concatenation inserts the text null.
            result = context.getString(R.string.ERROR_PREFIX) + " " + e.getMessage() + ".\n" + context.getString(R.string.ERROR_SUFFIX);
        }
        return result;
    }
}
