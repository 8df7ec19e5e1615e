/*
 * Checked exception that wraps a Google API Status.
 */
package x3;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
	protected final Status status;

	public ApiException(Status status) {
		// Builds "code: message", with an empty message when the status has none; a code of 8 with
		// no message gives "8: ".
		super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
		this.status = status;
	}

	public Status getStatus() {
		return this.status;
	}

	public int getStatusCode() {
		return this.status.getStatusCode();
	}
}
