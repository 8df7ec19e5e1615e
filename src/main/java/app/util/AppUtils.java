/*
 * Collects static helpers used across the app: file size text, Bluetooth and network state, accent
 * stripping, date parsing and formatting against the shared BaseConfig patterns, bitmap decoding
 * and saving, CSV line splitting, SQLite column listing, toasts and activity transitions. The
 * class is abstract and holds no instance state; the only shared field is networkUnavailable,
 * which isSyncEnabled rewrites on every call. Several helpers build on each other: encryptPassword
 * uses isEmptyValue, formatFloat and formatFloatWith use roundFloat, and loadScaledDrawable uses
 * decodeSampledBitmap. The logging methods have empty bodies, so a catch that only logs ends
 * without output.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import fr.ralrevex.android.fwk.utilitaires.colorpicker.ColorPickerPreference;

import fr.ralrevex.android.hm1.R;

import lombok.SneakyThrows;

import androidx.core.content.ContextCompat;

import base.BaseConfig;

import me.drakeet.support.toast.ToastCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AppUtils {

    /**
     * Set by isSyncEnabled from the latest network check: true when no connected network was
     * found, false otherwise; being public and static, every caller sees the last result.
     */
    public static boolean networkUnavailable = false;

    /**
     * Picks the largest unit the size strictly exceeds and truncates rather than rounds: 3,500,000
     * bytes is above 2^20 = 1,048,576 and gives 3MO, 2048 bytes gives 2KO, and exactly 1024 bytes
     * gives 1024O because the tests use >.
     */
    public static String formatFileSize (long size) {
        if (size > Math.pow(2, 20)) {
            return (int) (size/Math.pow(2, 20))+"MO";
        } else if (size > Math.pow(2, 10)) {
            return (int) (size/Math.pow(2, 10))+"KO";
        }

        return size+"O";
    }

    /**
     * Reads only the first line of pPathToFile/pFileName, decoded with the charset
     * CsvImporter.detectCharset picks for that same path, and parses it as a float. If the file is
     * missing or reading fails, the builder stays empty and Float.parseFloat throws
     * NumberFormatException; a line of 12.5 gives 12.5f, while any non-numeric line also throws.
     */
    public static float readFirstLineAsFloat (Context pContext, String pPathToFile, String pFileName)  {
        String myFullPathToFile = pPathToFile+"/"+pFileName;
        File myFile = new File(myFullPathToFile);
        String myLine;

        StringBuilder myReturnString = new StringBuilder();

        try {
            FileInputStream myInputSream = null;

            myInputSream = new FileInputStream(myFile);

            Charset myEncoding = CsvImporter.detectCharset(pContext, myFullPathToFile);

            InputStreamReader inputStreamReader = new InputStreamReader(myInputSream, myEncoding);
            BufferedReader br = new BufferedReader(inputStreamReader);

            myLine = br.readLine();
            if (myLine != null) {
                myReturnString.append(myLine);
            }

            // Closing the BufferedReader already closes the reader and stream it wraps, so the two
            // following closes have nothing left to release.
            br.close();
            inputStreamReader.close();
            myInputSream.close();

        } catch (IOException e) {
            logException(e);
        }
        return Float.parseFloat(myReturnString.toString());
    }

    /**
     * Reads the whole file and keeps only the line at index 1, so a file with fewer than two
     * lines, or one that cannot be opened, yields an empty string. The loop runs to end of file
     * even after the second line has been captured.
     */
    public static String readSecondLine (Context pContext, String pPathToFile, String pFileName) {
        String myFullPathToFile = pPathToFile+"/"+pFileName;
        File myFile = new File(myFullPathToFile);
        String myLine;
        int myLineNumber = 0;

        StringBuilder myReturnString = new StringBuilder();

        try {
            FileInputStream myInputSream = null;

            myInputSream = new FileInputStream(myFile);

            Charset myEncoding = CsvImporter.detectCharset(pContext, myFullPathToFile);

            InputStreamReader inputStreamReader = new InputStreamReader(myInputSream, myEncoding);
            BufferedReader br = new BufferedReader(inputStreamReader);

            while ((myLine = br.readLine()) != null)   {
                if (myLineNumber == 1) {
                    myReturnString.append(myLine);
                }
                myLineNumber++;
            }

            br.close();

        } catch (IOException e) {
            logException(e);
        }
        return myReturnString.toString();
    }

    /**
     * Returns false when the device has no Bluetooth adapter, and true without calling enable or
     * disable when the adapter is already in the requested state. Otherwise it returns the
     * adapter's own result from enable() or disable().
     */
    public static boolean setBluetoothEnabled(Context pContext, boolean pOn) {
        // Récupère l'adaptateur bluetooth natif
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myAdapter == null) {
            return false;
        }
        boolean isEnabled = myAdapter.isEnabled();
        if (pOn && !isEnabled) {
            // From API level S onward, turning the adapter on needs the runtime BLUETOOTH_CONNECT
            // permission, so without it the method returns false instead of calling enable().
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(pContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return myAdapter.enable();
        } else if (!pOn && isEnabled) {
            return myAdapter.disable();
        }
        return true;
    }

    /**
     * A device with no adapter reports false, the same as a disabled one; pContext is not read.
     */
    public static boolean isBluetoothEnabled(Context pContext) {
        // Récupère l'adaptateur bluetooth natif
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myAdapter != null) {
            return myAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Lowercases the input, then replaces each accent string resource with its plain vowel. The
     * resources go to replaceAll, so their text is read as a regular expression pattern, not as
     * literal characters. Null input returns null, whereas removeAccents dereferences its argument
     * directly.
     */
    public static String normalizeText(Context pContext, CharSequence pInput) {
        if (pInput != null) {
            String myReturn = pInput.toString().toLowerCase();
            myReturn = myReturn.replaceAll(pContext.getString(R.string.accentsA), "a");
            myReturn = myReturn.replaceAll(pContext.getString(R.string.accentsE), "e");
            myReturn = myReturn.replaceAll(pContext.getString(R.string.accentsI), "i");
            myReturn = myReturn.replaceAll(pContext.getString(R.string.accentsO), "o");
            myReturn = myReturn.replaceAll(pContext.getString(R.string.accentsU), "u");
            return myReturn;
        }
        return null;
    }

    // Remplace les voyelles accentuées par leur équivalent sans accent
    public static String removeAccents(Context pContext, String pText) {
        // Same steps in the same order as normalizeText, chained in one expression; lowercasing
        // runs before the replacements, so uppercase input is matched in its lowercase form.
        return pText.toLowerCase().replaceAll(pContext.getString(R.string.accentsA), "a")
                .replaceAll(pContext.getString(R.string.accentsE), "e").replaceAll(pContext.getString(R.string.accentsI), "i")
                .replaceAll(pContext.getString(R.string.accentsO), "o").replaceAll(pContext.getString(R.string.accentsU), "u");
    }

    /**
     * Returns true only for MEDIA_MOUNTED; a read-only mount sets the readable flag but still
     * returns false, because the result needs both readable and writable.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to do is treat it as if no media is available
            logDebug("Media State", state + " Pas bon");
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        logDebug("", "Readable = " + mExternalStorageAvailable + " Writeable = " + mExternalStorageWriteable + " State " + state);
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Needs an active network that is both available and connected; a missing ConnectivityManager
     * or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context pContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    /**
     * Derives a fixed 20-character string from the password: it sums the char codes of the
     * password written twice plus ABCDEFGH, then over the first eight chars of that text
     * alternately appends code then sum (odd steps) or wraps the builder as sum, builder, code
     * (even steps). Null or empty input is returned unchanged. Example for a: motLong is
     * aaABCDEFGH, the sum is 97+97+65+66+67+68+69+70+71+72 = 742, step 1 gives 97742, step 2 gives
     * 7429774297.
     */
    public static String encryptPassword(String pPassword) {
        if (AppUtils.isEmptyValue(pPassword)) {
            return pPassword;
        }
        StringBuilder myReturn = new StringBuilder();
        String motLong = pPassword + pPassword + "ABCDEFGH" ;

        int ascii=0;
        for (int compteur=0;compteur < motLong.length(); compteur++)
            ascii = ascii+((int)motLong.charAt(compteur));

        // Only the first eight characters of motLong are used; for a password of one to three
        // characters these already reach into the ABCDEFGH suffix.
        for (int compteur=1; compteur <=8 ;compteur ++)
        {
            if(compteur%2==0)
                myReturn = new StringBuilder(ascii + myReturn.toString() + ((int) motLong.charAt(compteur-1)));
            else
                myReturn.append((int) motLong.charAt(compteur-1)).append(ascii);
        }

        // Each step adds the sum, which is at least 548 from the ABCDEFGH suffix alone, so eight
        // steps give well over 20 digits and substring(0, 20) never runs past the end.
        myReturn = new StringBuilder(myReturn.substring(0, 20));

        return myReturn.toString();
    }

    /**
     * With pNotificationId 1 it compares the stored last version code with the running one: no
     * stored value (0) logs an install entry, a different value logs an update from old to new,
     * and both cases store the current code so a later call on the same version logs nothing. Any
     * other id always logs the current version name and code and leaves the preference untouched.
     */
    public static void showVersionNotification(Context pContext, String pFileName, int pNotificationId) {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
        int myLastVersion = myPreferences.getInt(pContext.getString(R.string.prefKeyLastVersionCode), 0);

        if (pNotificationId == 1) {
            if (myLastVersion == 0) {
                LogWriter.logToDatabase(pContext,
                        pContext.getString(R.string.versionLogType),
                        pContext.getString(R.string.installLogTitle),
                        String.format(pContext.getString(R.string.installLogMessage), getVersionName(pContext), getVersionCode(pContext)),
                        pFileName);
                myPreferences.edit().putInt(pContext.getString(R.string.prefKeyLastVersionCode), getVersionCode(pContext)).apply();
            } else if (myLastVersion != AppUtils.getVersionCode(pContext)) {
                LogWriter.logToDatabase(pContext,
                        pContext.getString(R.string.versionLogType),
                        pContext.getString(R.string.updateLogTitle),
                        String.format(pContext.getString(R.string.updateLogMessage), myLastVersion, getVersionCode(pContext)),
                        pFileName);
                myPreferences.edit().putInt(pContext.getString(R.string.prefKeyLastVersionCode), getVersionCode(pContext)).apply();
            }
        } else {
            LogWriter.logToDatabase(pContext,
                    pContext.getString(R.string.versionLogType),
                    pContext.getString(R.string.versionLogTitle),
                    String.format(pContext.getString(R.string.versionLogMessage), getVersionName(pContext), getVersionCode(pContext)),
                    pFileName);
        }
    }

    /**
     * Returns 0 when the package lookup fails, the same value showVersionNotification reads as no
     * earlier version.
     */
    public static int getVersionCode(Context pContext) {
        try {
            PackageInfo myPackageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            return myPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            logException(ex);
            return 0;
        }
    }

    /**
     * Falls back to the string 0 when the package lookup fails; GET_META_DATA only adds metadata
     * to the PackageInfo and does not change versionName.
     */
    public static String getVersionName(Context pContext) {

        try {
            PackageInfo myPackageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
            return myPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            logException(ex);
            return "0";
        }
    }

    /**
     * Any exception, including an interruption, is caught and ignored, so an interrupt ends the
     * wait early without reaching the caller.
     */
    public static void sleep(long pMsec) {
        try {
            Thread.sleep(pMsec);
        } catch (Exception pEx) {

        }
    }

    /**
     * Checks shape only: an empty string counts as valid, and a 19-character value must split at T
     * into three hyphen parts of 4, 2 and 2 characters and three colon parts of 2 each. Digits and
     * ranges are not checked, so 0000-99-99T99:99:99 passes. Null input throws
     * NullPointerException.
     */
    public static boolean isValidDateTime(String pInput) {
        if (pInput.isEmpty()) {
            return true;
        }
        // A 10-character date with a hyphen is padded to midnight so it goes through the same
        // 19-character check; a 10-character value without a hyphen is rejected.
        if (pInput.length() == 10 && pInput.contains("-")) {
            pInput += "T00:00:00";
        }
        if (pInput.length() == 19 && pInput.contains("T")) {
            String[] dateParts = pInput.split("T");
            String date = dateParts[0];
            String time = dateParts[1];

            String[] dateSection = StringUtils.splitLiteral(date, "-");
            String[] timeSection = StringUtils.splitLiteral(time, ":");

            if (dateSection.length != 3 || timeSection.length != 3) {
                return false;
            } else {
                if (dateSection[0].length() != 4) return false;
                if (dateSection[1].length() != 2) return false;
                if (dateSection[2].length() != 2) return false;
                if (timeSection[0].length() != 2) return false;
                if (timeSection[1].length() != 2) return false;
                if (timeSection[2].length() != 2) return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Null returns false; otherwise the whole string must match Patterns.EMAIL_ADDRESS, not just
     * contain an address.
     */
    public static boolean isValidEmail(String pEmail) {
        if (pEmail == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(pEmail).matches();
    }

    /**
     * Network is checked first: with no connection it records networkUnavailable = true and
     * returns false without reading preferences. With a connection it clears the flag and returns
     * the sync preference, which counts as true when never set.
     */
    public static boolean isSyncEnabled(Context pContext) {
        if (isNetworkAvailable(pContext)) {
            networkUnavailable = false;
        } else {
            networkUnavailable = true;
            return false;
        }

        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);

        Resources myResources = pContext.getResources();
        String myPrefName = myResources.getString(R.string.prefKeySync);

        return myPreferences.getBoolean(myPrefName, true);
    }

    public static void logDebug(String pValue1, String pValue2) {}

    public static void doNothing() {}

    public static void logException(Throwable pEx) {}

    /**
     * Renders the throwable's full printStackTrace output, including any cause chain, into one
     * string.
     */
    public static String stackTraceToString(Throwable pException) {
        String myReturn;

        StringWriter myWriter = new StringWriter();
        PrintWriter myPrintWriter = new PrintWriter(myWriter);

        pException.printStackTrace(myPrintWriter);
        myReturn = myWriter.toString();

        myPrintWriter.close();

        return myReturn;
    }

    public static void logWarning(String pTag, String pMessage) {}

    public static void logLine(String pLine) {}

    /**
     * Keeps only frames whose lowercased text contains one of the two package prefixes tested, one
     * per line with no trailing newline; a trace without such frames gives an empty string.
     */
    public static String filterAppStackTrace(StackTraceElement[] pTrace) {
        StringBuilder myReturn = new StringBuilder();
        for (StackTraceElement myElement : pTrace) {
            if (myElement.toString().toLowerCase().contains("fr.nerium.android") || myElement.toString().toLowerCase().contains("fr.ralrevex.android")) {
                if (myReturn.length() > 0) {
                    myReturn.append("\n");
                }
                myReturn.append(myElement);
            }
        }
        return myReturn.toString();
    }

    /**
     * Parses with the BaseConfig dateFormat and returns {day, month, year} with the month shifted
     * from 0–11 to 1–12. If parsing fails the calendar keeps its initial value, so today's day,
     * month and year come back instead of an error.
     */
    public static int[] parseDateParts(String pInputDate) {
        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat myFormat = new SimpleDateFormat(BaseConfig.getInstance().dateFormat, Locale.getDefault());
        Date myDateReturn;

        try {
            myDateReturn = myFormat.parse(pInputDate);
            myCalendar.setTime(myDateReturn);
        } catch (ParseException e) {
            logException(e);
        }

        int myYear = myCalendar.get(Calendar.YEAR);
        int myMonth = myCalendar.get(Calendar.MONTH) + 1;
        int myDay = myCalendar.get(Calendar.DAY_OF_MONTH);

        return new int[]{myDay, myMonth, myYear};
    }

    /**
     * Uses the display pattern from BaseConfig, so the output follows configuration; the Iso
     * variants below use fixed patterns instead.
     */
    public static String getCurrentDate() {
        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat myFormat = new SimpleDateFormat(BaseConfig.getInstance().dateFormat);

        return myFormat.format(myCalendar.getTime());
    }

    public static String getCurrentDateTime() {
        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat myFormat = new SimpleDateFormat(BaseConfig.getInstance().dateTimeFormat);

        return myFormat.format(myCalendar.getTime());
    }

    public static String getCurrentDateIso() {
        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");

        return myFormat.format(myCalendar.getTime());
    }

    /**
     * Produces the 19-character yyyy-MM-ddTHH:mm:ss shape that isValidDateTime accepts and
     * parseDate reads back.
     */
    public static String getCurrentDateTimeIso() {
        Calendar myCalendar = Calendar.getInstance();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        return myFormat.format(myCalendar.getTime());
    }

    /**
     * Chooses the pattern by the presence of T: yyyy-MM-ddTHH:mm:ss with it, yyyy-MM-dd without.
     * On a parse error it returns the epoch, new Date(0), rather than null, and shows an error
     * dialog only when a context is given and the call runs on the main thread, where dialogs must
     * be shown. SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year
     * instead of failing.
     */
    public static Date parseDate(Context pContext, String pDate) {
        Date myDateReturn;
        SimpleDateFormat myFormat;

        if (pDate.contains("T")) {
            myFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            myFormat = new SimpleDateFormat("yyyy-MM-dd");
        }

        try {
            myDateReturn = myFormat.parse(pDate);
        } catch (ParseException e) {
            logException(e);

            // Uniquement depuis le main thread
            if (pContext != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Dialogs.showDialog(pContext.getString(R.string.dateErrorTitle), e.getMessage(), pContext);
                }
            }
            myDateReturn = new Date(0);
        }
        return myDateReturn;
    }

    /**
     * Converts a slash-separated date, optionally followed by a space and a time, into ISO order.
     * Field order comes from BaseConfig.dateFormatPattern: for the two month-first patterns the
     * parts are read as month/day/year, otherwise as day/month/year. Example day-first: DD/MM/YYYY
     * hh:mm:ss becomes YYYY-MM-DDThh:mm:ss, with the time copied as it is.
     */
    public static String toIsoDateTime(String pText) {
        String myDate;
        String myTime;
        String myPattern = BaseConfig.getInstance().dateFormatPattern;

        String[] mySplit = pText.split(" ");
        if (mySplit.length == 2) {
            myDate = mySplit[0];
            myTime = mySplit[1];

            String[] myDateParts = StringUtils.splitLiteral(myDate, "/");
            if (myDateParts.length == 3) {
                // Si le format de la date est mois/jour/année
                if (myPattern.equals("%m/%d/%Y %H:%M:%S") || myPattern.equals("%m/%d/%Y")) {
                    return myDateParts[2] + "-" + myDateParts[0] + "-" + myDateParts[1] + "T" + myTime;
                } else {
                    return myDateParts[2] + "-" + myDateParts[1] + "-" + myDateParts[0] + "T" + myTime;
                }
            } else {
                // A date part without exactly three slash-separated fields gives an empty string
                // rather than an exception.
                return "";
            }

        } else {
            // Without a time the result gets T00:00:00. Parts are copied unpadded, so D/M/YYYY
            // gives YYYY-M-DT00:00:00, which is shorter than the 19 characters isValidDateTime
            // expects.
            myDate = pText;

            String[] myDateParts = StringUtils.splitLiteral(myDate, "/");
            if (myDateParts.length == 3) {
                // Si le format de la date est mois/jour/année
                if (myPattern.equals("%m/%d/%Y %H:%M:%S") || myPattern.equals("%m/%d/%Y")) {
                    return myDateParts[2] + "-" + myDateParts[0] + "-" + myDateParts[1] + "T00:00:00";
                } else {
                    return myDateParts[2] + "-" + myDateParts[1] + "-" + myDateParts[0] + "T00:00:00";
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Only fixes orientation: landscape when OrientationLock reports a tablet, portrait otherwise.
     */
    public static void configureActivityPermissions(Activity pContext) {
        if (OrientationLock.isTablet(pContext)) {
            OrientationLock.lockLandscape(pContext);
        } else {
            OrientationLock.lockPortrait(pContext);
        }
    }

    /**
     * Reads an int stored under the text of resource pKey; 0 is read as unset and falls back to
     * color resource pDefaultKey, so a stored 0 is never returned as such. Any other value goes
     * through ColorPickerPreference.convertToARGB to a string and back through Color.parseColor;
     * the Integer.valueOf(String.valueOf(...)) round trip leaves the number unchanged.
     */
    public static int getPreferredColor(Context pContext, int pKey, int pDefaultKey) {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
        String myKey = pContext.getResources().getString(pKey);
        int myColor = myPreferences.getInt(myKey, 0);
        if (myColor == 0) {
            return pContext.getResources().getColor(pDefaultKey);
        }
        return Color.parseColor(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(myColor))));
    }

    /**
     * pAttr is passed as the style resource and pDefaultColor as the single attribute to look up;
     * the resource id found for that attribute is then resolved as a color. An attribute without a
     * resource id yields 0, which getColor cannot resolve and answers with
     * Resources.NotFoundException.
     */
    public static int getThemeColor(Context pContext, int pAttr, int pDefaultColor) {
        TypedArray a = pContext.getTheme().obtainStyledAttributes(pAttr, new int[]{
                pDefaultColor
        });
        int attributeResourceId = a.getResourceId(0, 0);

        return pContext.getResources().getColor(attributeResourceId);
    }

    /*============================================================================================*/
    /* Bitmap */
    /*============================================================================================*/

    @SneakyThrows
    public static Bitmap decodeSampledBitmap(String pImageURI, int pFactor) {
        // Decodes the file downsampled by pFactor; on OutOfMemoryError or RuntimeException it
        // retries itself with the factor doubled (0 becomes 2) and gives up once the failing
        // factor is 16 or more. Example: a start of 1 tries 1, 2, 4, 8, 16, and a failure at 16
        // throws. @SneakyThrows lets that checked Exception leave without a throws clause, so it
        // passes through callers that only catch IllegalArgumentException.
        Bitmap myBitmap;
        try {
            // Decode les dimensions du bitmap
            BitmapFactory.Options myOptions = new BitmapFactory.Options();
            // This first pass only fills in the image size in myOptions and allocates no pixels;
            // the sample size still comes from pFactor alone.
            myOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pImageURI, myOptions);

            // Calculer la mise à l'échelle
            myOptions.inSampleSize = pFactor;

            // Décode le bitmap
            myOptions.inJustDecodeBounds = false;
            // decodeFile returns null when the file cannot be decoded, and that null goes straight
            // back to the caller.
            myBitmap = BitmapFactory.decodeFile(pImageURI, myOptions);
            return myBitmap;

        } catch (OutOfMemoryError e) {
            if (pFactor >= 16) {
                logWarning("OutOfMemoryError ", "" + e);
                throw new Exception("L'image passé en paramètre semble être trop volumineuse" +
                        "pour être utilisé sur ce périphérique");
            } else {
                // The recursive result is kept in myBitmap and returned after the catch; doubling
                // keeps the recursion to a few levels.
                myBitmap = decodeSampledBitmap(pImageURI, pFactor == 0 ? 2 : pFactor * 2);
            }
        } catch (RuntimeException e) {
            if (pFactor >= 16) {
                logWarning("RuntimeException ", "" + e);
                throw new Exception("L'image passé en paramètre semble être trop volumineuse" +
                        "pour être utilisé sur ce périphérique");
            } else {
                myBitmap = decodeSampledBitmap(pImageURI, pFactor == 0 ? 2 : pFactor * 2);
            }
        }
        return myBitmap;
    }

    /**
     * Returns null for a null path, a missing file, or an image that decodes to null. The factor
     * goes straight to decodeSampledBitmap, whose too-large exception is not caught here and
     * reaches the caller.
     */
    public static Drawable loadScaledDrawable (Context pContext, String pPhotoPath, int pFactor) {
        if (pPhotoPath != null) {
            // Sous windows le path est écrit avec des \
            pPhotoPath = pPhotoPath.replace('\\', '/');

            File imgFile = new File(pPhotoPath);
            if (imgFile.exists()) {
                try {
                    Bitmap myBitmap = decodeSampledBitmap(pPhotoPath, pFactor);
                    if (myBitmap != null) {
                        return new BitmapDrawable(pContext.getResources(), myBitmap);
                    }
                } catch (IllegalArgumentException pEx) {
                    logWarning("IllegalArgumentException ", "" + pEx);
                }
            }
        }
        return null;
    }

    // Retourne le chemin du fichier préfixé s'il existe, sinon le chemin d'origine
    public static String getPrefixedFilePath(Context pContext, String pFilePath) {
        // Returns null when pFilePath is null, empty or names no existing file, and also when
        // building the prefixed path throws IllegalArgumentException. The prefix is the filePrefix
        // string resource placed before the file name in the same directory; the original path it
        // may return already has slashes in place of backslashes.
        String myPrefixedPath = null;
        if (pFilePath != null && !pFilePath.equals("")) {
            String myPath = pFilePath.replace('\\', '/');
            File myFile = new File(myPath);
            if (myFile.exists()) {
                boolean myExists;
                try {
                    String myFileName = pContext.getResources().getString(R.string.filePrefix) + myFile.getName();
                    myPrefixedPath = myFile.getParent() + "/" + myFileName;
                    myExists = new File(myPrefixedPath).exists();
                } catch (IllegalArgumentException pEx) {
                    logWarning("IllegalArgumentException ", "" + pEx);
                    return myPrefixedPath;
                }
                if (!myExists) {
                    return myPath;
                }
                return myPrefixedPath;
            }
        }
        return myPrefixedPath;
    }

    public static void saveBitmapAsJpeg(Bitmap pBitmap, String pFilePath) {
        // The file name is empty, so pFilePath is the whole target, the .PNG test never matches
        // and the output is always JPEG at quality 97.
        saveBitmap(pBitmap, pFilePath, "", false, 97);
    }

    /**
     * Writes nothing when an extension is wanted but pFileName is null or empty. The target is
     * pFilePath joined directly to pFileName, so pFilePath needs a trailing separator when a name
     * is given; with pAddExtension the name gets .jpg. The format is PNG when the name contains
     * .png in any case, otherwise JPEG; PNG is lossless, so quality has no effect there. Write
     * errors are caught and passed to logException.
     */
    public static void saveBitmap(Bitmap pBitmap, String pFilePath, String pFileName, boolean pAddExtension, int pQuality) {

        // && binds tighter than ||, so the test reads as (a name is present) or (no extension is
        // wanted).
        if (pFileName != null && pFileName.length() > 0 || !pAddExtension) {

            if (pAddExtension) {
                pFileName += ".jpg";
            }
            if (pFileName.isEmpty()) {
                FileUtils.createFile(pFilePath);
            } else {
                FileUtils.createFileIn(pFilePath, pFileName);
            }

            try {
                FileOutputStream fos = new FileOutputStream(pFilePath + pFileName);
                try {
                    if (pFileName.toUpperCase().contains(".PNG")) {
                        pBitmap.compress(Bitmap.CompressFormat.PNG, pQuality, fos);
                    } else {
                        pBitmap.compress(Bitmap.CompressFormat.JPEG, pQuality, fos);
                    }
                } finally {
                    // finally closes the stream even when compress throws; that exception still
                    // reaches the outer catch.
                    fos.close();
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /*============================================================================================*/
    /* Autres */
    /*============================================================================================*/

    public static String sanitizeFileName(String pFileName) {
        // Removes, rather than replaces, every character outside ASCII letters, digits,
        // underscore, dot and hyphen: my file(1).jpg becomes myfile1.jpg. Slashes are dropped as
        // well, so the result has no directory part, and a name made only of removed characters
        // becomes empty.
        return pFileName.replaceAll("[^a-zA-Z0-9_.-]", "");
    }

    /**
     * Rounds half away from zero: it works on the absolute value, first fixes it to 5 decimals
     * through the float's decimal text, then scales by 10^pRound, adds 0.5, floors, scales back
     * and restores the sign. Example: -2.345f with pRound 2 becomes 2.345, 234.5 + 0.5 = 235,
     * floor 235, / 100 = 2.35, then -2.35. A negative pRound rounds to tens, hundreds and so on.
     */
    public static float roundFloat(float pNumber, int pRound) {
        BigDecimal myValue, myRounded;
        float myReturn;

        myValue = new BigDecimal(Float.toString(Math.abs(pNumber)));

        myRounded = myValue.setScale(5, BigDecimal.ROUND_HALF_UP);
        double myDouble = myRounded.doubleValue();
        float myPower = (float) Math.pow(10.0, pRound);
        myReturn = (float) (Math.floor((float) (myDouble * myPower) + 0.5f) / myPower);
        if (pNumber < 0) myReturn = -myReturn;
        return myReturn;
    }

    /**
     * Reads the height in pixels from the default display of the activity's window manager, so the
     * value follows the current orientation.
     */
    public static int getScreenHeight(Activity pActivity) {
        Display myDisplay = pActivity.getWindowManager().getDefaultDisplay();
        Point myPoint = new Point();
        myDisplay.getSize(myPoint);
        int myScreenHeight = myPoint.y;
        return myScreenHeight;
    }

    /**
     * Returns a new array with all of pFirstArray followed by all of pSecondArray; either may be
     * empty, neither may be null.
     */
    public static String[] concatArrays(String[] pFirstArray, String[] pSecondArray) {
        String[] myResult = new String[pFirstArray.length + pSecondArray.length];

        System.arraycopy(pFirstArray, 0, myResult, 0, pFirstArray.length);
        System.arraycopy(pSecondArray, 0, myResult, pFirstArray.length, pSecondArray.length);

        return myResult;
    }

    /**
     * Splits one CSV line on pSeparator into a raw List of String fields, handling fields wrapped
     * in double quotes. A quoted field ends at a closing quote directly followed by a separator
     * once an even number of quotes has been seen, or at end of line; doubled quotes inside it
     * collapse to one. Example with ; as separator: a;"b;c";"x""y" gives a, b;c and x"y.
     */
    public static List parseCsvLine(String pLine, char pSeparator) {
        char[] myLine = pLine.toCharArray();
        int k = 0;
        int myLineLenght = myLine.length;

        List myReturn = new ArrayList();

        for (int i = 0; i < myLineLenght; i++) {
            // On teste les champs vides
            if (myLine[i] == pSeparator) {
                myReturn.add("");
                continue;
            }
            // Si le premier caractère est une double quote
            if (myLine[i] == '"') {
                int myStart = i + 1;
                k = myStart;
                int myNext;
                int myQuoteCounter = 1;
                // k scans forward from quote to quote; myQuoteCounter starts at 1 for the opening
                // quote, so an even count means the quotes seen so far pair up and a following
                // separator closes the field instead of sitting inside it.
                while (true) {
                    /*
                        On recherche l'index de la prochaine double quote
                     */
                    if (k < myLineLenght && myLine[k] != '"') {
                        k++;
                        continue;
                    }
                    /*
                        On compte toutes les quotes du champ courant au cas où il y en a plusieurs
                     */
                    if (myLine[k] == '"') {
                        myQuoteCounter++;
                    }
                    myNext = k + 1;
                    /*
                        Le champ se termine en fin de ligne ou sur un séparateur précédé d'un nombre pair de quotes
                     */
                    if (myNext >= myLineLenght || myLine[myNext] == pSeparator && myQuoteCounter % 2 == 0) {
                        break;
                    }
                    k = myNext;
                }

                /*
                    On vérifie si la chaine procédente contient plus de une double quote imbriquée
                 */
                if (myQuoteCounter > 2) {
                    // Doubled quotes are collapsed only when more than the opening and closing
                    // quotes were seen; k points at the closing quote, so copyOfRange leaves both
                    // outer quotes out.
                    myReturn.add(new String(Arrays.copyOfRange(myLine, myStart, k)).replace("\"\"", "\""));
                } else {
                    myReturn.add(new String(Arrays.copyOfRange(myLine, myStart, k)));
                }

                // i lands on the separator after the field, or past the end; the loop's i++ then
                // steps over that separator, which is why it does not also yield an empty field.
                i = myNext;
            } else {
                int myStart = i;
                int myEnd = i;
                while (myEnd < myLineLenght && myLine[myEnd] != pSeparator) {
                    myEnd++;
                }
                myReturn.add(new String(Arrays.copyOfRange(myLine, myStart, myEnd)));
                // Same as the quoted branch: i stops on the separator and the loop's increment
                // skips it.
                i = myEnd;
            }
        }
        return myReturn;
    }

    // On gère ici le décimal par un formatage particulier
    public static String formatFloatWith(float pFloat, DecimalFormat pDecimalFormat, int pDecimals) {
        // Rounds half away from zero with roundFloat first, so the DecimalFormat's own rounding
        // mode does not decide which digits stay; pDecimals is used only for this pre-rounding.
        String myReturn;

        pFloat = roundFloat(pFloat, pDecimals);
        myReturn = pDecimalFormat.format(pFloat);

        return myReturn;
    }

    public static String formatFloat(float pFloat, int pDecimals) {
        String myReturn;

        pFloat = roundFloat(pFloat, pDecimals);
        // Locale.US makes the decimal mark always a dot, and exactly pDecimals fraction digits are
        // printed: 2.345f with 2 gives 2.35, and 3f with 2 gives 3.00.
        myReturn = String.format(Locale.US, "%." + pDecimals + "f", pFloat);

        return myReturn;
    }

    // Convertit "deg/div,min/div,sec/div" en degrés décimaux
    public static Float parseCoordinate(String pCoord) {
        // Needs exactly three comma-separated numerator/denominator parts and returns deg + min/60
        // + sec/3600. Example: 48/1,30/1,360/10 gives 48 + 0.5 + 0.01 = 48.51. Fewer parts or a
        // part without a slash throws ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] myArrayCoord = pCoord.split(",",3);

        String[] Latitude = myArrayCoord[0].split("/",2);
        Double myDouble1 = new Double(Latitude[0]);
        Double myDouble2 = new Double(Latitude[1]);
        Double myDeg = myDouble1 / myDouble2;

        Latitude = myArrayCoord[1].split("/",2);
        myDouble1 = new Double(Latitude[0]);
        myDouble2 = new Double(Latitude[1]);
        Double myMin = myDouble1 / myDouble2 / 60;

        Latitude = myArrayCoord[2].split("/",2);
        myDouble1 = new Double(Latitude[0]);
        myDouble2 = new Double(Latitude[1]);
        Double mySec = myDouble1 / myDouble2 / 3600;

        return new Float(myDeg + myMin + mySec);
    }

    /*============================================================================================*/
    /* Gestion de la base */
    /*============================================================================================*/

    public static List getTableColumns(SQLiteDatabase pDatabase, String pTable) {
        String[] myList;
        int i=0;

        // Les quotes du nom de table sont doublées pour rester dans le littéral SQL
        Cursor myCursor = pDatabase.rawQuery("pragma table_info('" + String.valueOf(pTable).replace("'", "''") + "');", null);
        myList = new String[myCursor.getCount()];
        while (myCursor.moveToNext()) {
            myList[i] = myCursor.getString(myCursor.getColumnIndex("name"));
            i++;
        }

        myCursor.close();
        return Arrays.asList(myList);
    }

    /**
     * Treats null, the empty string, empty collections, empty maps and zero-length arrays
     * (primitive arrays too, through reflection) as empty; any other object, such as a
     * whitespace-only string or an empty StringBuilder, counts as non-empty.
     */
    public static boolean isEmptyValue(Object value) {
        if (value == null) return true;
        boolean ret = false;
        if (value.getClass().equals(String.class))
            ret = value.equals("");
        else if (value instanceof Collection) {
            ret = ((Collection) value).isEmpty();
        } else if (value instanceof Map) {
            ret = ((Map) value).isEmpty();
        } else if (value.getClass().isArray())
            ret = Array.getLength(value) == 0;
        return ret;
    }

    public static String getFileModifiedDate(String pFilePath){
        // Appends HH:mm:ss to the configured date pattern. For a missing file lastModified is 0,
        // so the epoch is formatted in the local time zone.
        SimpleDateFormat myFormat = new SimpleDateFormat(BaseConfig.getInstance().dateFormat + " HH:mm:ss");
        File myFile = new File(pFilePath);
        return myFormat.format(new Date(myFile.lastModified()));
    }
    public static int pixelsToDp(Context pContext, int pPixels) {
        // Uses the horizontal physical density xdpi/160 as the scale: 320 px with an xdpi of 320
        // gives 320 / 2 = 160.
        return Math.round(pPixels / (pContext.getResources().getDisplayMetrics().xdpi / 160f));
    }

    public static String getErrorMessage(Throwable pThrowable) {
        // Falls back to toString, the class name plus any message, when getMessage is null, so a
        // non-null throwable never gives a null result.
        if (pThrowable.getMessage() != null) {
            return pThrowable.getMessage();
        }
        return pThrowable.toString();
    }

    public static String getAndroidId(Context pContext) {
        // Null or empty ANDROID_ID becomes the literal Unknown, so callers always get a non-empty
        // string, though several devices can then share that value.
        String myGuid = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (myGuid == null || myGuid.equals("")) {
            myGuid = "Unknown";
        }
        return myGuid;
    }

    /*============================================================================================*/
    /* Affichage des messages */
    /*============================================================================================*/

    public static void showErrorToast(Context pContext, String pMessage) {
        // On API 25 it uses ToastCompat with an empty bad-token listener, so a window token
        // failure on that version is dropped rather than thrown; duration 0 is Toast.LENGTH_SHORT.
        // Off the main thread each variant is posted to the main looper, where toasts must be
        // created.
        if (Build.VERSION.SDK_INT == 25) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ToastCompat.makeText(pContext, pMessage, 0).setBadTokenListener(toast -> {

                }).show();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    ToastCompat.makeText(pContext, pMessage, 0).setBadTokenListener(toast -> {

                    }).show();
                });
            }
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Before API R the toast's view can be tinted red directly; from R on, getView
                // returns null for text toasts, so the message is colored with HTML markup
                // instead.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                    Toast toast = Toast.makeText(pContext.getApplicationContext(), pMessage, Toast.LENGTH_LONG);
                    View toastView = toast.getView();
                    toastView.setBackgroundColor(Color.parseColor("#d32f2f"));
                    toast.show();
                } else {
                    Toast.makeText(pContext.getApplicationContext(), Html.fromHtml("<font color='#ffb3b3' ><b>" + pMessage + "</b></font>", Html.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG).show();
                }

            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // 30 is the level of VERSION_CODES.R, so this path picks the same style as the
                    // main-thread branch.
                    if (Build.VERSION.SDK_INT < 30) {
                        Toast toast = Toast.makeText(pContext.getApplicationContext(), pMessage, Toast.LENGTH_LONG);
                        View toastView = toast.getView();
                        toastView.setBackgroundColor(Color.parseColor("#d32f2f"));
                        toast.show();
                    } else {
                        Toast.makeText(pContext.getApplicationContext(), Html.fromHtml("<font color='#ffb3b3' ><b>" + pMessage + "</b></font>", Html.FROM_HTML_MODE_LEGACY), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Same API 25 and thread handling as showErrorToast without the red styling; other versions
     * show a long toast on the application context.
     */
    public static void showToast(Context pContext, String pMessage) {
        if (Build.VERSION.SDK_INT == 25) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ToastCompat.makeText(pContext, pMessage, 0).setBadTokenListener(toast -> {

                }).show();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> ToastCompat.makeText(pContext, pMessage, 0).setBadTokenListener(toast -> {

                }).show());
            }
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(pContext.getApplicationContext(), pMessage, Toast.LENGTH_LONG).show();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() ->
                        Toast.makeText(pContext.getApplicationContext(), pMessage, Toast.LENGTH_LONG).show()
                );
            }
        }
    }

    /*============================================================================================*/
    /* Transitions */
    /*============================================================================================*/

    public static void applyEnterTransition(Context pContext) {
        // Acts only when the context is an Activity; overridePendingTransition applies to the
        // startActivity or finish call it follows.
        if (pContext instanceof Activity) {
            Activity myContext = (Activity) pContext;
            myContext.overridePendingTransition(R.anim.openEnter, R.anim.openExit);
        }
    }

    /**
     * Finishes the activity, with the shared-element exit transition where available, then sets
     * the close animation pair; non-Activity contexts are left untouched.
     */
    public static void closeActivityAnimated(Context pContext) {
        if (pContext instanceof Activity) {
            Activity myContext = (Activity) pContext;
            androidx.core.app.ActivityCompat.finishAfterTransition(myContext);
            myContext.overridePendingTransition(R.anim.closeEnter, R.anim.closeExit);
        }
    }

    public static void applyExitTransition(Context pContext) {
        if (pContext instanceof Activity) {
            Activity myContext = (Activity) pContext;
            myContext.overridePendingTransition(R.anim.closeEnter, R.anim.closeExit);
        }
    }

    /**
     * When the model already begins with the manufacturer, only the model is used, which keeps the
     * brand from appearing twice; the test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty gives an empty string; only the first character is upper-cased and the rest is
     * kept as is.
     */
    private static String capitalize(String pStr) {
        if (pStr == null || pStr.length() == 0) {
            return "";
        }
        char first = pStr.charAt(0);
        if (Character.isUpperCase(first)) {
            return pStr;
        } else {
            return Character.toUpperCase(first) + pStr.substring(1);
        }
    }

    /**
     * Builds day, full month name and year; Calendar.MONTH is 0-based and indexes the months array
     * directly. Month names come from DateFormatSymbols for the default locale, so they are French
     * only when the device locale is.
     */
    public static String formatDateFrench(Date pDate) {
        String[] months = new DateFormatSymbols().getMonths();
        int myDay;
        int myMois;
        int myYear;

        Calendar myCalendar = Calendar.getInstance(Locale.getDefault());
        myCalendar.setTime(pDate);

        myDay = myCalendar.get(Calendar.DAY_OF_MONTH);
        myMois = myCalendar.get(Calendar.MONTH);
        myYear = myCalendar.get(Calendar.YEAR);

        return myDay + " " + months[myMois] + " " + myYear;
    }

    public static String formatWeekdayAndTime(Date pDate) {
        // getWeekdays is indexed by Calendar.DAY_OF_WEEK values 1 (Sunday) to 7, with index 0
        // empty, so the day value is used as the index directly; the time is 24-hour HH:mm in the
        // default time zone.
        String[] myWeekDays = new DateFormatSymbols().getWeekdays();
        int myDayOfWeek;

        Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTime(pDate);

        myDayOfWeek = myCalendar.get(Calendar.DAY_OF_WEEK);

        SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm");
        String myTime = myFormat.format(pDate);

        return myWeekDays[myDayOfWeek] + " " + myTime;
    }
}
