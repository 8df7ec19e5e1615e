package app.ble;

import android.util.Log;

abstract
class TerminalLog {
    /**
     * Empty until setTag is called; BleManager.init sets it before its first log.
     */
    private static String tag = "";

    /**
     * Log a Error.
     *
     * @param problem what went wrong.
     */
    public static void logError( String problem )
    {
        Log.e( tag, "! " + problem );
    }

    /**
     * Log an exception.
     *
     * @param e Exception to log.
     */
    public static void logException( Exception e )
    {
        logError("exception: " + e.getMessage() + "\n" + Log.getStackTraceString(e));
    }

    /**
     * Log an informational message.
     *
     */
    public static void logInfo(String message)
    {
        printDebug( message );
    }

    /**
     * Log a debug statement, prefixed with the calling class name.
     *
     */
    public static void logDebug(String message)
    {
        // Index 3 is taken as the caller. Calling logDebug through another wrapper method shifts
        // this and names the wrong class.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String callingClass = stripPackage(stackTrace[3].getClassName());

        printDebug( callingClass + "." + message );
    }

    private static void printDebug(String message)
    {
        Log.d( tag, message );
    }

    private static String stripPackage( String name )
    {
        // "app.ble.BleManager" becomes "BleManager"; a name without a dot is returned unchanged.
        int dot = name.lastIndexOf('.');
        return (dot == -1) ? name : name.substring(dot + 1);
    }

    public static void setTag( String tag ) {
        TerminalLog.tag = tag;
    }
}
