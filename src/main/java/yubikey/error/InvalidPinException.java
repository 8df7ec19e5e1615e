package yubikey.error;

/**
 * Indicates an invalid PIN (or PUK) was presented to the YubiKey.
 * Holds the number of remaining attempts.
 */
public abstract class InvalidPinException extends YubiKeyException {
    private final int remainingAttempts;
    public InvalidPinException(int remainingAttempts, String message) {
        super(message);
        this.remainingAttempts = remainingAttempts;
    }

    public InvalidPinException(int remainingAttempts) {
        // The message includes the count: 3 gives "Invalid PIN/PUK. Remaining attempts: 3".
        this(remainingAttempts, "Invalid PIN/PUK. Remaining attempts: " + remainingAttempts);
    }

}
