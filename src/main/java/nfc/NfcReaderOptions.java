/*
 * Mutable reader settings: the three flags default to false and the timeout to 1000, and
 * setTimeout returns this so calls can be chained.
 */
package nfc;

public class NfcReaderOptions {
	private boolean silent = false;
	private boolean skipNdef = false;
	private boolean presenceCheck = false;
	private int timeout = 1000;

	public int getTimeout() {
		return timeout;
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isPresenceCheck() {
		return presenceCheck;
	}

	public boolean isSkipNdef() {
		return skipNdef;
	}

	public NfcReaderOptions setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
}
