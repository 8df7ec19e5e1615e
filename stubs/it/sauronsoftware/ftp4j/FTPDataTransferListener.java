// Stand-in for ftp4j's FTPDataTransferListener (it.sauronsoftware.ftp4j), written over commons-net:
// the callbacks of FTPClient.download and FTPClient.upload.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	/** The transfer begins. */
	public void started();

	/** A chunk of length bytes went through. */
	public void transferred(int length);

	/** The transfer ended well. */
	public void completed();

	/** The transfer was aborted. */
	public void aborted();

	/** The transfer failed. */
	public void failed();
}
