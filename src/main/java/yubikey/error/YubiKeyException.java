package yubikey.error;

/**
 * Base class for custom exception hierarchy used by the client-side code for the YubiKey.
 */
public abstract class YubiKeyException extends Exception {
    /**
     * Extends Exception, so every subclass is checked and must be caught or declared.
     */
    public YubiKeyException(String message) {
        super(message);
    }
    public YubiKeyException(String message, Throwable e) {
        super(message, e);
    }


}
