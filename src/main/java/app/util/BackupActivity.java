/*
 * Base screen that hides four maintenance buttons behind a login form and then runs backup, reset,
 * FTP send and upload actions. onCreate inflates the layout and binds the login fields. It then
 * builds a row of three columns and places every button in column1, leaving the row invisible
 * until checkCredentials accepts the username and daily password. Backup and reset go through
 * static confirmation dialogs that finish the activity and, on success, end the process. Upload
 * and FTP send check configuration, connectivity and storage here, then hand off to the abstract
 * onUpload and onSendFtp that subclasses supply.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Calendar;

import app.ftp.DownloadRequest;
import app.ftp.FtpHelper;
import data.AppConfig;
import androidx.appcompat.app.AlertDialog;
import fr.ralrevex.android.hm1.R;

public abstract class BackupActivity extends AppCompatActivity {

    /**
     * Login frame bound to authFrame; it is hidden once the credentials pass, so only the buttons
     * remain.
     */
    protected   FrameLayout         frameLayout;
    protected   RelativeLayout      rootLayout;
    private     EditText            usernameField;
    private     EditText            passwordField;
    /**
     * Horizontal row holding the three columns; it stays invisible until login succeeds and is
     * protected so subclasses can reach it.
     */
    protected   LinearLayout        buttonRow;
    /**
     * Receives every button placed by addToColumn; column2 and column3 start empty.
     */
    protected   LinearLayout        column1;
    protected   LinearLayout        column2;
    protected   LinearLayout        column3;
    private     Button              backupButton;
    private     Button              resetButton;
    private     Button              uploadButton;
    private     Button              sendFtpButton;
    /**
     * Shared params for every button: full width, centred, weight 1, 20 px top and bottom margins.
     * The field is null until buildLayout sets it, so addButton must not run earlier.
     */
    private     LinearLayout.LayoutParams buttonLayoutParams;

    /**
     * Called only after onUploadClicked has read the FTP parameters, confirmed a connection and
     * found external storage.
     */
    public abstract void onUpload(Context context);

    /**
     * Called only when FtpHelper.checkFtpStatus reports SENDFTP_OK.
     */
    public abstract void onSendFtp(Context context);

    /**
     * Runs the upload preconditions in order and shows an error dialog only when the connection
     * check fails.
     */
    protected void onUploadClicked() {
        DownloadRequest downloadRequest = null;
        try {
            // A failure while reading the parameters is logged and leaves downloadRequest null, so
            // the click then does nothing more.
            downloadRequest = FtpHelper.readParams(this, false);
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        if (downloadRequest != null) {
            if (FtpHelper.checkConnection(this)) {
                // With a connection but no external storage, no dialog is shown and nothing
                // happens.
                if (AppUtils.isExternalStorageAvailable()) {
                    onUpload(this);
                }
            } else if (AppUtils.networkUnavailable) {
                Dialogs.showDialogByResIds(this, R.string.connectionErrorTitle, R.string.connectionErrorMessage);
            } else {
                Dialogs.showDialogByResIds(this, R.string.mediaErrorTitle, R.string.mediaErrorMessage);
            }
        }
    }

    protected void onSendFtpClicked() {
        FtpHelper.FtpCheckResult ftpCheckResult = FtpHelper.checkFtpStatus(this);

        // Any result other than the three listed falls through the switch with no action.
        switch (ftpCheckResult) {
            case SENDFTP_FtpMediaAccessError: Dialogs.showDialogByResIds(this, R.string.mediaErrorTitle, R.string.mediaErrorMessage); break;
            case SENDFTP_FtpConnexionError: Dialogs.showDialogByResIds(this, R.string.connectionErrorTitle, R.string.connectionErrorMessage); break;
            case SENDFTP_OK: onSendFtp(this); break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.configureActivityPermissions(this);
        // The theme is applied before setContentView, so the inflated layout picks it up.
        setTheme(AppConfig.getInstance().themeId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_layout);
        // bindViews must run first, because buildLayout adds the button row to rootLayout.
        bindViews();
        buildLayout();
        // The buttons stay hidden until checkCredentials succeeds.
        buttonRow.setVisibility(View.INVISIBLE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from a soft keyboard action. A hardware Enter counts only on
                // key down, so its release does not check a second time. Returning false lets the
                // field still handle the action itself.
                if (event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    checkCredentials();
                }
                return false;
            }
        });
    }

    private void bindViews() {
        usernameField = (EditText) findViewById(R.id.usernameInput);
        passwordField = (EditText) findViewById(R.id.passwordInput);
        frameLayout   = (FrameLayout) findViewById(R.id.authFrame);
        rootLayout    = (RelativeLayout) findViewById(R.id.rootLayout);
    }

    /**
     * Lets subclasses place extra buttons with the shared params; this works only after onCreate,
     * because buttonLayoutParams is set in buildLayout.
     */
    protected void addButton(LinearLayout c, Button b) {
        c.addView(b, this.buttonLayoutParams);
    }

    /**
     * Inflates button_layout with no parent, so the caller supplies the layout params when adding
     * the button.
     */
    protected Button createButton(int resid) {
        Button button = (Button) getLayoutInflater().inflate(R.layout.button_layout, null);
        button.setText(getString(resid));
        return button;
    }

    private void bindBackupButton() {
        backupButton = createButton(R.string.backupLabel);
        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BackupActivity.showBackupDialog(BackupActivity.this);
            }
        });
    }

    private void bindResetButton() {
        resetButton = createButton(R.string.resetLabel);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BackupActivity.showResetDialog(BackupActivity.this);
            }
        });
    }

    private void bindUploadButton() {
        uploadButton = createButton(R.string.uploadLabel);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onUploadClicked();
            }
        });
    }

    private void bindSendFtpButton() {
        sendFtpButton = createButton(R.string.sendFtpLabel);
        sendFtpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSendFtpClicked();
            }
        });
    }

    /**
     * Builds the row of three vertical columns, creates the four buttons, then adds them in the
     * order backup, reset, send FTP, upload.
     */
    private void buildLayout() {
        buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        column1 = new LinearLayout(this);
        column1.setOrientation(LinearLayout.VERTICAL);
        // The two columns of buttons share the screen's width (400 px buttons ran off a phone)
        buttonRow.addView(column1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        column2 = new LinearLayout(this);
        column2.setOrientation(LinearLayout.VERTICAL);
        // column2 takes default params, while column1 and column3 each get zero width with weight
        // 1 and split the remaining width.
        buttonRow.addView(column2);
        column3 = new LinearLayout(this);
        column3.setOrientation(LinearLayout.VERTICAL);
        buttonRow.addView(column3, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        rootLayout.addView(buttonRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bindBackupButton();
        bindResetButton();
        bindSendFtpButton();
        bindUploadButton();
        // These params must exist before the addToColumn calls below, which pass them to addView.
        buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.weight = 1.0f;
        buttonLayoutParams.setMargins(0, 20, 0, 20);
        addToColumn(backupButton);
        addToColumn(resetButton);
        addToColumn(sendFtpButton);
        addToColumn(uploadButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home arrow is handled here, and it behaves like the back key.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    public void onClickClearAuth(View v) {
        passwordField.setText("");
        usernameField.setText("");
    }

    public void onClickConnect(View v) {
        checkCredentials();
    }

    /**
     * Accepts the login only when the username equals the appName string and the password equals
     * the computed daily value. Any mismatch clears both fields.
     */
    private void checkCredentials() {
        final String passHash = passwordField.getText().toString();

        // Expected password: "mobil" followed by day of month plus month number
        Calendar cal = Calendar.getInstance();
        // Calendar field 2 is MONTH, which is zero-based, hence the +1; field 5 is DAY_OF_MONTH.
        // On 14 March, month is 3 and day becomes 14 + 3 = 17.
        int month = cal.get(2) + 1;
        int day = cal.get(5) + month;
        String dailyPass = "mobil" + day;

        if (usernameField.getText().toString().equals(getString(R.string.appName)) && passHash.equals(dailyPass)) {
            // 8 and 0 are View.GONE and View.VISIBLE: the login frame leaves the layout and the
            // button row appears.
            frameLayout.setVisibility(8);
            buttonRow.setVisibility(0);
        } else {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(getApplicationContext(), getString(R.string.loginFailed), 0).show();
            passwordField.setText("");
            usernameField.setText("");
        }
    }

    /**
     * Places every button in column1, stacked vertically.
     */
    private void addToColumn(Button b) {
        column1.addView(b, buttonLayoutParams);
    }

    /**
     * Static, so any AppCompatActivity can show it; that activity supplies the strings and is
     * finished afterwards.
     */
    public static void showBackupDialog(final AppCompatActivity activity) {
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogTitle)).setMessage(activity
                .getString(R.string.backupConfirm)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Success is judged only by the boolean from DataBaseHelper.deleteDatabase. The
                // log line is written afterwards to a file in the configured storage folder.
                if (DataBaseHelper.deleteDatabase(activity)) {
                    String exportFolder = AppConfig.getInstance().getStoragePath(activity);
                    File txtLogFile = LogWriter.createLogFile(activity.getString(R.string.logFileName), exportFolder);
                    LogWriter.appendLogLine(activity.getString(R.string.logLine), txtLogFile, activity.getString(R.string.appName));
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogTitle))
                            .setMessage(activity.getString(R.string.backupDone))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing and then killing the process ends the app entirely once
                            // the database has been deleted.
                            activity.finish();
                            Process.killProcess(Process.myPid());
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogTitle))
                            .setMessage(activity.getString(R.string.backupFailed))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // On failure the activity closes but the process keeps running.
                            activity.finish();
                        }
                    }).show();
                }
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Confirms, then clears all default shared preferences, following the same dialog flow as
     * showBackupDialog.
     */
    public static void showResetDialog(final AppCompatActivity activity) {
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogTitle)).setMessage(activity
                .getString(R.string.resetConfirm)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // The notification is posted before the clear, so it appears whether or not the
                // clear succeeds.
                AppUtils.showVersionNotification(activity, activity.getString(R.string.appName), 2);
                // commit writes synchronously and returns whether it succeeded, which chooses the
                // dialog below.
                if (prefs.edit().clear().commit()) {
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogTitle))
                            .setMessage(activity.getString(R.string.resetDone))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            Process.killProcess(Process.myPid());
                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialogTitle))
                            .setMessage(activity.getString(R.string.resetFailed))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
                }
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
