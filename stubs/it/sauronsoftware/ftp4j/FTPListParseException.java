// Stand-in for ftp4j's FTPListParseException (it.sauronsoftware.ftp4j), written over commons-net:
// a directory listing that can't be parsed.
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {

	public FTPListParseException() {
	}
}
