package alririx.control;

/**
 * Carries a AlriRix error code and an extended code. Constructors without an extended code use 0,
 * and all of them delegate to the four-argument constructor.
 */
public class JposException extends Exception {

	protected int errorCode;
	protected int extendedErrorCode;
	private Exception cause;

	public JposException(int errorCode, String errorString) {
		this(errorCode, 0, errorString, null);
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public JposException(int errorCode, int extendedErrorCode, String errorString) {
		this(errorCode, extendedErrorCode, errorString, null);
	}

	public JposException(int errorCode, String errorString, Exception cause) {
		this(errorCode, 0, errorString, cause);
	}

	public JposException(int errorCode, int extendedErrorCode, String msg, Exception cause)
	{
		super(msg);
		this.errorCode = errorCode;
		this.extendedErrorCode = extendedErrorCode;
		this.cause = cause;
	}

}
