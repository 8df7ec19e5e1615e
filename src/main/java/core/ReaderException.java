/*
 * Base class for decoding failures that skips stack trace capture; testMode is true when the
 * surefire test class path property is set.
 */
package core;

public abstract class ReaderException extends Exception {
    protected static final StackTraceElement[] NO_TRACE = new StackTraceElement[0];
    protected static boolean testMode = (System.getProperty("surefire.test.class.path") != null);

    ReaderException() {
    }

    public final synchronized Throwable fillInStackTrace() {
        return null;
    }

    ReaderException(Throwable cause) {
        super(cause);
    }
}
