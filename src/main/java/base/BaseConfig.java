package base;

import android.content.Context;

import java.io.File;

/**
 * Process-wide settings shared by the data layer. data.AppConfig extends it and takes the shared
 * instance once it is built; until then getInstance gives a plain BaseConfig with the defaults.
 */
public class BaseConfig {

    public static BaseConfig instance;

    /** SimpleDateFormat patterns of dates as the user reads and types them. */
    public String dateFormat = "dd/MM/yyyy";
    public String datePattern = "dd/MM/yyyy";
    public String dateTimeFormat = "dd/MM/yyyy HH:mm:ss";
    /** The same date with %d, %m, %Y placeholders, used to format and parse ISO values. */
    public String dateFormatPattern = "%d/%m/%Y";
    /** Unit shown after quantities. */
    public String unit = "U";
    /** Style resource of the screens. */
    public int themeId;
    /** Style whose colorAccent highlights search matches; -1 keeps red. */
    public int highlightColor = -1;
    /** Whether the FTP exchange uses the in-progress marker files (society parameter). */
    public boolean useFlagFtp;
    /** Debug mode: the FTP exchange also sends the debug log. */
    public boolean debugMode;

    public static BaseConfig getInstance() {
        if (instance == null) {
            instance = new BaseConfig();
        }
        return instance;
    }

    /**
     * Hook for what a configuration sets up beyond the defaults; the base has nothing to add.
     */
    protected void setupCustomization(Context context) {
    }

    /**
     * The application's own folder on the external storage, ending with a separator.
     */
    public String getStoragePath(Context context) {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        return folder.getAbsolutePath() + "/";
    }
}
