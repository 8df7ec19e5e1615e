package yubikey.error;

/**
 * Base class for any {@link YubiKeyException} that always wraps another exception.
 */
public class YubiKeyCauseException extends YubiKeyException {
    /**
     * The cause is handed to Exception and is returned by getCause.
     */
    public YubiKeyCauseException(String message, Throwable e) {
        super(message, e);
    }
}
