package logging;

import android.util.Log;

import java.util.Locale;

import com.google.android.gms.common.internal.GmsLogger;

public class TaggedLogger {

    /**
     * Log prefix
     */
    private final String prefix;

    private final String tag;

    /**
     * Tag helper
     */

    private final GmsLogger tagHelper;

    /**
     * Logging level
     */
    private final int level;

    /**
     * Constructor setting the log tag and prefix.
     *
     * @param tag      Log tag
     * @param prefix   Log prefix parts
     */
    public TaggedLogger(String tag, String ... prefix) {

        // Format prefix
        StringBuilder buf;
        // No prefix parts give an empty prefix. Otherwise the parts are joined in brackets with a
        // trailing space, e.g. ("net", "io") gives "[net,io] ". A comma is added only once
        // something follows the opening bracket.
        switch (prefix.length) {
            case 0 :
                this.prefix = "";
                break;

            default:
                buf = new StringBuilder();
                buf.append('[');
                for (int i = 0, j = prefix.length; i < j; i++) {
                    final String p = prefix[i];
                    if (buf.length() > 1) {
                        buf.append(",");
                    }
                    buf.append(p);
                }
                buf.append("] ");
                this.prefix = buf.toString();
                break;
        }

        // Set tag
        this.tag        = tag;
        this.tagHelper  = new GmsLogger(tag);

        // Retrieve the lowest level that is loggable for the tag
        int l = Log.VERBOSE;
        // Level values run from Log.VERBOSE up to Log.ASSERT. The first loggable one becomes the threshold.
        // If none is loggable, the level ends at Log.ASSERT + 1 and isLoggable is false for every
        // standard level.
        for (; l <= Log.ASSERT; l++) {
            if (Log.isLoggable(tag, l)) break;
        }
        level = l;
    }

    public void debug(String message, Object ... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(message, args));
        }
    }

    /**
     * Unlike debug, errors skip the level check and are always passed to Log.e.
     */
    public void error(String message, Object ... args) {
        Log.e(tag, formatMessage(message, args));
    }

    protected String formatMessage(String message, Object ... args) {

        // Format arguments (if any)
        if (args != null && args.length > 0) {
            // Formatting runs only when arguments are given, so a message with a literal '%' and
            // no arguments passes through as is. Locale.US keeps number formatting the same on
            // every device locale.
            message = String.format(Locale.US, message, args);
        }

        // Format & return message
        return prefix.concat(message);
    }

    /**
     * True when the requested level is at or above the lowest loggable level found at
     * construction.
     */
    public boolean isLoggable(int level) {
        return this.level <= level;
    }

}
