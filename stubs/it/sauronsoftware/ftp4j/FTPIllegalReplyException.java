// Stand-in for ftp4j's FTPIllegalReplyException (it.sauronsoftware.ftp4j), written over commons-net:
// the server sent a reply that can't be read.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

	public FTPIllegalReplyException() {
	}

	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
