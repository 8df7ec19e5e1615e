/*
 * Creates, upgrades and shares a single SQLite database opened from asset scripts. Static helpers
 * create the one helper instance on first use and hand out its writable database; release closes
 * it. On first creation, onCreate runs every create script, then applies the update scripts
 * through onUpgrade and fills empty tables from CSV assets. On later version changes, onUpgrade
 * runs only the scripts numbered inside the version range. Asset names are sorted in natural
 * order, so scripts run by their embedded numbers. The reached version is also stored in default
 * shared preferences under versionKey.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Scanner;
import java.util.regex.Pattern;

import base.BaseConfig;
import fr.ralrevex.android.hm1.R;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "SqliteDataBase";

    /**
     * Holds the context given on first creation, since later calls to getInstance reuse the same
     * instance.
     */
    private final Context context;
    private final Resources resources;

    File logFile;
    String logFileName;
    String storageRoot;
    private final String versionKey;
    private static DataBaseHelper instance = null;

    private DataBaseHelper(Context context) {
        // The schema version is parsed from a string resource. A non-numeric value makes
        // Integer.parseInt throw while the helper is being built.
        super(context, "SqliteDataBase", null, Integer.parseInt(context.getString(R.string.databaseVersion)));
        this.context = context;
        this.resources = this.context.getResources();
        this.versionKey = this.resources.getString(R.string.databaseVersionKey);
        this.storageRoot = BaseConfig.getInstance().getStoragePath(context);  // Application Folder
        this.logFileName = this.resources.getString(R.string.logFileName);
        this.logFile = LogWriter.createLogFile(logFileName, storageRoot);
    }

    /**
     * Takes the database path from the open database before release closes the helper. It then
     * deletes the file and its companion files and returns whether that succeeded. Afterwards, the
     * next getDatabase call builds a fresh database.
     */
    public static boolean deleteDatabase(Context context) {
        AppUtils.logDebug(TAG, "DataBaseHelper deleteDatabase");
        SQLiteDatabase db = getDatabase(context);
        release();
        return SQLiteDatabase.deleteDatabase(new File(db.getPath()));
    }

    // Orders file names so that embedded numbers compare by value
    private class NaturalOrderComparator implements Comparator {
        /**
         * Splits at each boundary between a digit and a non-digit, without removing any
         * characters. For example, "v10a" becomes "v", "10", "a".
         */
        private final Pattern splitPattern = Pattern.compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        /**
         * Compares fragment by fragment. For "2_x" and "10_x", the first fragments differ and are
         * both digit runs, so 2 - 10 = -8 and "2_x" sorts first. Runs too large for an int fall
         * back to string order. When all shared fragments match, the shorter string sorts first.
         */
        public int compareNatural(String str1, String str2) {
            String[] frag1 = splitPattern.split(str1);
            String[] frag2 = splitPattern.split(str2);

            for (int i = 0; i < frag1.length && i < frag2.length; i++) {
                String s1 = frag1[i];
                String s2 = frag2[i];
                if (s1.compareTo(s2) != 0) {
                    // not equal strings
                    if (s1.charAt(0) >= '0' && s1.charAt(0) <= '9'
                            && s2.charAt(0) >= '0' && s2.charAt(0) <= '9') {
                        int cmp;
                        try {
                            cmp = Integer.parseInt(s1) - Integer.parseInt(s2);
                        } catch (Exception e) {
                            return s1.compareTo(s2);
                        }
                        if (cmp != 0) return cmp;
                    } else {
                        return s1.compareTo(s2);
                    }
                }
            }
            return Integer.compare(str1.length(), str2.length());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNatural((String)o1, (String)o2);
        }
    }

    private String[] listAssetFiles(String path) throws IOException {
        String[] files = resources.getAssets().list(path);
        Arrays.sort(files, new NaturalOrderComparator());
        return files;
    }

    /**
     * Each asset file is imported into the table named like the file, but only if that table has
     * no rows. The import therefore runs at most once per table, even though it is called from
     * both onCreate and onUpgrade. The files are decoded as windows-1252.
     */
    private void importAssetData(SQLiteDatabase db) throws Exception {
        String dataPath = resources.getString(R.string.dataAssetFolder);
        String[] files = listAssetFiles(dataPath);
        Charset charset = Charset.forName("windows-1252");
        CsvImporter importer = new CsvImporter();
        for (String file : files) {
            // each file holds the data of the table with the same name
            if (isTableEmpty(db, file)) {
                InputStreamReader reader = new InputStreamReader(context.getAssets().open(dataPath + "/" + file), charset);
                importer.importReader(reader, file, db);
                reader.close();
            }
        }
    }

    private void createSecureIdTable(SQLiteDatabase db) {
        String tabname = "SECUREID";
        String createSql = "CREATE TABLE '" + tabname + "' ('SIDTABLE' TEXT NOT NULL,'SIDFIELDVALUE' INTEGER NOT NULL,'SIDUSER' TEXT,'SIDDATE' DATETIME,CONSTRAINT 'PK_SECUREID' PRIMARY KEY ('SIDTABLE'));";
        if (!tableExists(db, tabname)) {
            db.execSQL(createSql);
        }
    }

    /**
     * Runs the statement on the shared database, then logs the call only when logging is enabled
     * and the database log option is selected.
     */
    public static void executeSql(final Context context, String statement) {
        SQLiteDatabase db = getDatabase(context);
        db.execSQL(statement);

        final AppPreferences prefs = AppPreferences.forContext(context);
        // check if log to database is wanted
        if (!(prefs.isEnabled() && prefs.getSelectedItems().contains(context.getString(R.string.logOptionDatabase))))
            return;
        // The new Exception captures the current stack. Element 0 is this method and element 1 is
        // its caller, which gives the class file, method and line that are logged.
        Exception e = new Exception();
        StackTraceElement[] ele = e.getStackTrace();
        String ln = ele[1].getMethodName();
        String fn = ele[1].getFileName();
        String line = "" + ele[1].getLineNumber();
        String trace = AppUtils.filterAppStackTrace(ele);
        LogWriter.logToDatabase(context, "Class:" + fn, "Fn:" + ln + ", Line:" + line, trace, "");
    }

    /**
     * Statements are split on ';' through StringUtils.splitLiteral. Blank pieces, such as the one
     * after a final ';', are skipped because execSQL rejects an empty statement.
     */
    private void executeScript(Writer buffer, SQLiteDatabase db) {
        String script = buffer.toString();
        String[] stmts = StringUtils.splitLiteral(script, ";");
        for (String stmt : stmts)
            if (!stmt.trim().isEmpty())
                db.execSQL(stmt);
    }

    /**
     * Every call goes through the shared instance. The database is opened, and created or upgraded
     * if needed, on the first getWritableDatabase call.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        AppUtils.logDebug(TAG, "DataBaseHelper getDatabase");
        DataBaseHelper instance = getInstance(context);
        return instance.getWritableDatabase();
    }

    private static DataBaseHelper getInstance(Context context) {
        AppUtils.logDebug(TAG, "DataBaseHelper getInstance");
        if (instance == null) {
            instance = new DataBaseHelper(context);
        }
        return instance;
    }

    /**
     * Closes the database and drops the instance, so the next getDatabase builds a new helper with
     * the context passed then.
     */
    public static void release() {
        if (instance != null) {
            AppUtils.logDebug(TAG, "DataBaseHelper release");
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            LogWriter.appendLogLine(resources.getString(R.string.logDatabaseCreate), logFile, "");
            StringWriter buffer = new StringWriter();
            String createPath = resources.getString(R.string.createScriptFolder);
            String files[] = listAssetFiles(createPath);
            for (String file : files) {
                // The lines of every create file go into one shared buffer with no separator
                // between them. Statements are therefore only split where a ';' appears.
                InputStreamReader reader = new InputStreamReader( context.getAssets().open(createPath + "/" + file) );
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.write(line);
                }
                buffer.close();
            }
            String script = buffer.toString();
            String[] stmts = StringUtils.splitLiteral(script, ";");
            for (String stmt : stmts)
                if (!stmt.trim().isEmpty())
                    db.execSQL(stmt);

            // update after applying all available update scripts
            int latestVersion = Integer.parseInt(resources.getString(R.string.databaseVersion));
            // Starting from version 1 means onUpgrade runs every update script numbered 2 up to
            // the latest version. Scripts numbered 1 or lower are not run here.
            int initialVersion = 1; // initial version
            onUpgrade(db, initialVersion, latestVersion);
            importAssetData(db);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(versionKey, latestVersion);
            editor.apply();
        }
        catch (Exception e) {
            AppUtils.logException(e);
            LogWriter.appendLogLine(
                    String.format(resources.getString(R.string.errorInFormat), "onCreate") +
                            AppUtils.getErrorMessage(e),
                    logFile, "");
            // Rethrowing lets SQLiteOpenHelper roll back the creation transaction, so a failed
            // setup leaves no partial schema behind.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int initialVersion, int currentVersion) {
        // applies, in order, the update scripts after initialVersion up to and including currentVersion

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The target version is stored before any script runs, so it is already saved even if a
        // script later fails.
        editor.putInt(versionKey, currentVersion);
        editor.apply();

        String path = resources.getString(R.string.updateScriptFolder);
        try {
            String files[] = listAssetFiles(path);
            for (String file : files) {
                // version number contained in the name of the script file
                int value = new Scanner(file).useDelimiter("[^0-9]+").nextInt();
                // Upgrading from 2 to 4 runs scripts 3 and 4. Scripts run in the naturally sorted
                // order of their file names.
                if (initialVersion < value && value <= currentVersion) {
                   LogWriter.appendLogLine(String.format(resources.getString(R.string.updateToVersionFormat),
                            (("" + value))), logFile, "");
                    StringWriter buffer = new StringWriter();
                    InputStreamReader reader = new InputStreamReader(context.getAssets().open(path +"/"+ file));
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        buffer.write(line);
                    }
                    buffer.close();
                    executeScript(buffer, db);
                }
            }
            // Runs after the scripts so that tables they created can be filled from the data
            // assets.
            importAssetData(db);
        }
        catch (Exception e) {
            AppUtils.logException(e);
            LogWriter.appendLogLine(String.format(resources.getString(R.string.errorInFormat), "onUpgrade") +
                            AppUtils.getErrorMessage(e),
                    logFile, "");
            throw new RuntimeException(e);
        }

        // Runs after the scripts and data import have completed.
        createSecureIdTable(db);
    }

    /**
     * Reads at most one row to decide. A table with no rows returns true, and the cursor is closed
     * even if the read fails.
     */
    public boolean isTableEmpty(SQLiteDatabase db, String tableName) {
        String q = " SELECT * FROM " + tableName;
        Cursor c = db.rawQuery(q, null);
        try {
            return !(c.moveToNext());
        } finally  {
            c.close();
        }
    }

    /**
     * Looks the name up in sqlite_master as a bound parameter and returns true when a table with
     * that name exists.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        String q = "SELECT name FROM sqlite_master WHERE type='table' AND name=?;";
        Cursor c = db.rawQuery(q, new String[]{tableName});
        try {
            return c.moveToNext();
        } finally  {
            c.close();
        }
    }
}
