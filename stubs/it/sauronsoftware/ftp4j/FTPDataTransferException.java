// Stand-in for ftp4j's FTPDataTransferException (it.sauronsoftware.ftp4j), written over commons-net:
// an I/O failure on the data connection of a transfer.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException() {
	}

	public FTPDataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
