// Stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j), written over commons-net: the members
// app.ftp.FileDownloader calls, each handed on to org.apache.commons.net.ftp.FTPClient (FTPSClient
// for FTPS and FTPES) for the real exchange with the server.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;

public class FTPClient {

	/** Plain FTP. */
	public static final int SECURITY_FTP = 0;
	/** FTP over implicit TLS. */
	public static final int SECURITY_FTPS = 1;
	/** FTP with explicit TLS (AUTH TLS). */
	public static final int SECURITY_FTPES = 2;

	/** Transfers in binary, as this stand-in does not guess the type from the file name. */
	public static final int TYPE_AUTO = 0;
	/** Transfers in ASCII. */
	public static final int TYPE_TEXTUAL = 1;
	/** Transfers in binary. */
	public static final int TYPE_BINARY = 2;

	private org.apache.commons.net.ftp.FTPClient ftp;
	private FTPConnector connector;
	private SSLSocketFactory sslSocketFactory;
	private int security = SECURITY_FTP;
	private int type = TYPE_AUTO;
	private boolean passive = true;
	private long autoNoopTimeout;

	/**
	 * @param autoNoopTimeout
	 *            In milliseconds; during a transfer longer than this, a NOOP keeps the control
	 *            connection alive (commons-net's control keep-alive). 0 turns it off.
	 */
	public void setAutoNoopTimeout(long autoNoopTimeout) {
		// Unlike ftp4j, whose timer also sends NOOP while the client sits idle between commands,
		// this stub keeps the control connection alive only while a transfer is running.
		this.autoNoopTimeout = autoNoopTimeout;
		if (ftp != null)
			ftp.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
	}

	/**
	 * @param type
	 *            TYPE_AUTO, TYPE_TEXTUAL or TYPE_BINARY
	 */
	public void setType(int type) {
		if (type != TYPE_AUTO && type != TYPE_TEXTUAL && type != TYPE_BINARY)
			throw new IllegalArgumentException("Invalid type");
		this.type = type;
	}

	/**
	 * Used by the next connect; null connects directly.
	 */
	public void setConnector(FTPConnector connector) {
		this.connector = connector;
	}

	/**
	 * The factory of the TLS sockets for SECURITY_FTPS and SECURITY_FTPES. Without one,
	 * commons-net's own TLS context is used.
	 */
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * @param security
	 *            SECURITY_FTP, SECURITY_FTPS or SECURITY_FTPES
	 * @throws IllegalStateException
	 *             If the client is connected
	 */
	public void setSecurity(int security) throws IllegalStateException, IllegalArgumentException {
		if (security != SECURITY_FTP && security != SECURITY_FTPS && security != SECURITY_FTPES)
			throw new IllegalArgumentException("Invalid security");
		if (isConnected())
			throw new IllegalStateException("The security level can't be changed while connected");
		this.security = security;
	}

	/**
	 * Passive (the default) or active data connections.
	 */
	public void setPassive(boolean passive) {
		this.passive = passive;
		if (ftp != null)
			applyPassive();
	}

	/**
	 * Connects to the server through the connector and with the security level set before.
	 * 
	 * @return The lines of the server's welcome message
	 */
	public String[] connect(String host, int port) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (isConnected())
			throw new IllegalStateException("Client already connected to " + host + " on port " + port);
		org.apache.commons.net.ftp.FTPClient client;
		if (security == SECURITY_FTP)
			client = new org.apache.commons.net.ftp.FTPClient();
		else if (sslSocketFactory == null)
			client = new FTPSClient(security == SECURITY_FTPS);
		else
			client = new FTPSClient(security == SECURITY_FTPS, contextOf(sslSocketFactory));
		if (connector != null) {
			client = connector.route(client);
			if (connector.getConnectionTimeout() > 0)
				client.setConnectTimeout(connector.getConnectionTimeout() * 1000);
		}
		client.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
		try {
			client.connect(host, port);
		} catch (MalformedServerReplyException e) {
			closeQuietly(client);
			throw new FTPIllegalReplyException(e.getMessage());
		}
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			FTPException refused = new FTPException(client.getReplyCode(), reply(client));
			closeQuietly(client);
			throw refused;
		}
		ftp = client;
		applyPassive();
		return client.getReplyStrings();
	}

	/**
	 * Logs in; for FTPS and FTPES the data connections are then protected too (PBSZ 0, PROT P).
	 */
	public void login(String username, String password) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (!ftp.login(username, password))
				throw failure();
			if (ftp instanceof FTPSClient) {
				((FTPSClient) ftp).execPBSZ(0);
				((FTPSClient) ftp).execPROT("P");
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (!ftp.changeWorkingDirectory(path))
				throw failure();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
	}

	public void createDirectory(String directoryName) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (!ftp.makeDirectory(directoryName))
				throw failure();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
	}

	public void deleteFile(String path) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (!ftp.deleteFile(path))
				throw failure();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
	}

	public void rename(String oldPath, String newPath) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (!ftp.rename(oldPath, newPath))
				throw failure();
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
	}

	/**
	 * @return The size in bytes the server gives for the file (SIZE, in binary type)
	 */
	public long fileSize(String path) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (!ftp.setFileType(FTP.BINARY_FILE_TYPE))
				throw failure();
			String size = ftp.getSize(path);
			if (size == null)
				throw failure();
			return Long.parseLong(size.trim());
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		} catch (NumberFormatException e) {
			throw new FTPIllegalReplyException(reply(ftp));
		}
	}

	/**
	 * LIST of fileSpec (never MLSD).
	 * 
	 * @return The listed entries; empty when the server lists nothing
	 * @throws FTPListParseException
	 *             When there were lines and none of them could be parsed
	 */
	public FTPFile[] list(String fileSpec) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException,
			FTPListParseException {
		checkConnected();
		org.apache.commons.net.ftp.FTPFile[] entries;
		try {
			entries = ftp.listFiles(fileSpec, FTPFileFilters.ALL);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
			throw failure();
		List<FTPFile> files = new ArrayList<FTPFile>();
		for (org.apache.commons.net.ftp.FTPFile entry : entries) {
			if (entry == null)
				continue;
			int kind = FTPFile.TYPE_FILE;
			if (entry.isDirectory())
				kind = FTPFile.TYPE_DIRECTORY;
			else if (entry.isSymbolicLink())
				kind = FTPFile.TYPE_LINK;
			files.add(new FTPFile(entry.getName(), entry.getSize(), kind,
					entry.getTimestamp() != null ? entry.getTimestamp().getTime() : null));
		}
		if (files.isEmpty() && entries.length > 0)
			throw new FTPListParseException();
		return files.toArray(new FTPFile[files.size()]);
	}

	/**
	 * RETR of remoteFileName into localFile (appended to from restartAt when restartAt is above 0).
	 * 
	 * @param listener
	 *            Told of the start, of each chunk and of the end; may be null
	 */
	public void download(String remoteFileName, File localFile, long restartAt,
			FTPDataTransferListener listener) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		checkConnected();
		OutputStream out = new FileOutputStream(localFile, restartAt > 0);
		try {
			transfer(remoteFileName, null, out, restartAt, listener);
		} finally {
			out.close();
		}
	}

	/**
	 * STOR of inputStream as fileName, from streamOffset bytes into the stream (REST restartAt
	 * when restartAt is above 0). The stream is left open.
	 * 
	 * @param listener
	 *            Told of the start, of each chunk and of the end; may be null
	 */
	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
			FTPDataTransferListener listener) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		checkConnected();
		long skipped = 0;
		while (skipped < streamOffset) {
			long n = inputStream.skip(streamOffset - skipped);
			if (n <= 0)
				break;
			skipped += n;
		}
		transfer(fileName, inputStream, null, restartAt, listener);
	}

	/**
	 * @param sendQuitCommand
	 *            true sends QUIT before closing, false just closes the connection
	 */
	public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		checkConnected();
		org.apache.commons.net.ftp.FTPClient client = ftp;
		ftp = null;
		try {
			if (sendQuitCommand && !client.logout())
				throw new FTPException(client.getReplyCode(), reply(client));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		} finally {
			closeQuietly(client);
		}
	}

	public boolean isConnected() {
		return ftp != null && ftp.isConnected();
	}

	/**
	 * One RETR (in != null is a STOR) with the listener's callbacks.
	 */
	private void transfer(String remote, InputStream in, OutputStream out, long restartAt,
			final FTPDataTransferListener listener) throws IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException {
		boolean begun = false;
		boolean done = false;
		try {
			if (!ftp.setFileType(type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE))
				throw failure();
			if (restartAt > 0)
				ftp.setRestartOffset(restartAt);
			if (listener != null) {
				begun = true;
				listener.started();
				ftp.setCopyStreamListener(new CopyStreamListener() {
					@Override
					public void bytesTransferred(CopyStreamEvent event) {
						bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(),
								event.getStreamSize());
					}

					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
							long streamSize) {
						listener.transferred(bytesTransferred);
					}
				});
			}
			boolean ok = in != null ? ftp.storeFile(remote, in) : ftp.retrieveFile(remote, out);
			if (!ok)
				throw failure();
			done = true;
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage());
		} catch (CopyStreamException e) {
			throw new FTPDataTransferException("Data transfer failed", e.getIOException());
		} finally {
			ftp.setCopyStreamListener(null);
			ftp.setRestartOffset(0);
			// Only completed or failed is ever reported here. This stub has no
			// abortCurrentDataTransfer, so unlike ftp4j it never calls aborted and never throws
			// FTPAbortedException, even though download, upload and list declare it.
			if (begun) {
				if (done)
					listener.completed();
				else
					listener.failed();
			}
		}
	}

	private void applyPassive() {
		if (passive)
			ftp.enterLocalPassiveMode();
		else
			ftp.enterLocalActiveMode();
	}

	private void checkConnected() throws IllegalStateException {
		if (!isConnected())
			throw new IllegalStateException("Client not connected");
	}

	private FTPException failure() {
		return new FTPException(ftp.getReplyCode(), reply(ftp));
	}

	private static String reply(org.apache.commons.net.ftp.FTPClient client) {
		String text = client.getReplyString();
		return text != null && text.length() > 4 ? text.substring(4).trim() : text;
	}

	private static void closeQuietly(org.apache.commons.net.ftp.FTPClient client) {
		try {
			if (client.isConnected())
				client.disconnect();
		} catch (IOException ignored) {
		}
	}

	/**
	 * An SSLContext whose client sockets come from the given factory, as commons-net's FTPSClient
	 * takes a context.
	 */
	private static SSLContext contextOf(final SSLSocketFactory factory) {
		SSLContextSpi spi = new SSLContextSpi() {
			@Override
			protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
			}

			@Override
			protected SSLSocketFactory engineGetSocketFactory() {
				return factory;
			}

			@Override
			protected SSLServerSocketFactory engineGetServerSocketFactory() {
				return (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine() {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLEngine engineCreateSSLEngine(String host, int port) {
				throw new UnsupportedOperationException();
			}

			@Override
			protected SSLSessionContext engineGetServerSessionContext() {
				return null;
			}

			@Override
			protected SSLSessionContext engineGetClientSessionContext() {
				return null;
			}
		};
		return new SSLContext(spi, null, "TLS") {
		};
	}
}
