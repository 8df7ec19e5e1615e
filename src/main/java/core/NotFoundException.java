/*
 * Signals that no barcode was found. Normally one shared instance without a stack trace is
 * returned, but test runs get a new object on each call.
 */
package core;

public final class NotFoundException extends ReaderException {
    private static final NotFoundException INSTANCE = new NotFoundException();

    static {
        INSTANCE.setStackTrace(ReaderException.NO_TRACE);
    }

    private NotFoundException() {
    }

    public static NotFoundException getNotFoundInstance() {
        if (ReaderException.testMode) {
            return new NotFoundException();
        }
        return INSTANCE;
    }
}
