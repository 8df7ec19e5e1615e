/*
 * Checked exception for NFC reading failures that tells callers whether the failure can be
 * recovered from.
 */
package nfc;

public class NfcReaderException extends Exception {
	private final boolean recoverable;

	public NfcReaderException(String message, boolean recoverable) {
		super(message);
		this.recoverable = recoverable;
	}

	public boolean isRecoverable() {
		return recoverable;
	}
}
