// Stand-in for ftp4j's FTPException (it.sauronsoftware.ftp4j), written over commons-net: a negative
// reply of the server, with its code and text.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getClass().getName() + " [code=" + code + ", message= " + getMessage() + "]";
	}
}
