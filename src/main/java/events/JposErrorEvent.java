package events;

import java.util.EventObject;

/**
 * Error event of a AlriRix device control. Its response is passed back to the Service.
 */
public class JposErrorEvent extends EventObject {
	private final int errorCode;
	private final int errorCodeExtended;
	private final int errorLocus;
	private final int response;

	public JposErrorEvent(Object source, int errorCode, int errorCodeExtended, int errorLocus, int response) {
		super(source);
		this.errorCode = errorCode;
		this.errorCodeExtended = errorCodeExtended;
		this.errorLocus = errorLocus;
		this.response = response;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getErrorCodeExtended() {
		return errorCodeExtended;
	}

	public int getErrorLocus() {
		return errorLocus;
	}

	public int getResponse() {
		return response;
	}

}
