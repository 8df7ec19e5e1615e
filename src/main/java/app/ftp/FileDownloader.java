package app.ftp;

import android.content.Context;
import android.content.res.Resources;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import fr.ralrevex.android.hm1.R;
import base.BaseConfig;

public class FileDownloader {

	public final FTPClient client;

	public FileDownloader() {
		client = new FTPClient();
		client.setAutoNoopTimeout(20000);
		client.setType(FTPClient.TYPE_BINARY);
	}

	public void setUserAgent(String uAgent) throws FTPException, FTPIllegalReplyException, IOException {
		client.changeDirectory(uAgent);
	}

	public void configure(DownloadRequest dl, Context context)
			throws FTPException, FTPIllegalReplyException, IOException {
		// Proxy
		if (dl.isUseProxy()) {
			String pHost = dl.getProxyHost();
			int pPort = dl.getProxyPort();
			if (dl.isUseSystemProxy()) {
				pHost = System.getProperty("http.proxyHost");
				String portStr = System.getProperty("http.proxyPort");
				// A missing system port property becomes -1, but a non-numeric one throws
				// NumberFormatException out of configure.
				int port = Integer.parseInt((portStr != null ? portStr : "-1"));
				pPort = port;
			}

			// With a null or empty host, no proxy is handed to the client even though isUseProxy()
			// is true.
			if (pHost != null && !pHost.equals("")) {
				FTPConnector proxy = null;
				Resources resource = context.getResources();
				// The proxy type is matched against a localized string resource, so any other
				// value, including the empty default, takes the second branch.
				if (dl.getProxyType().equals(
						resource.getString(R.string.proxy_type_option))) {
					proxy = new it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector(pHost, pPort,
							dl.getProxyUser(), dl.getProxyPassword());
				} else {
					proxy = new it.sauronsoftware.ftp4j.connectors.SOCKS5Connector(pHost, pPort,
							dl.getProxyUser(), dl.getProxyPassword());
				}

				proxy.setConnectionTimeout(0);
				client.setConnector(proxy);
			}
		}

		int sslMode = dl.getSslMode();
		// Only modes 1 and 2 install a socket factory, but every mode value is still passed to the
		// client below.
		if (sslMode == 1 || sslMode == 2) {
			// For SSL
			// Use the platform's default trust managers for certificate chains

			SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("SSL");
				sc.init(null, null, new java.security.SecureRandom());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}

			// Create an ssl socket factory with the default trust managers
			SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
			client.setSSLSocketFactory(sslSocketFactory);
		}

		client.setSecurity(sslMode);
		client.setPassive(dl.isFollowRedirects());
		client.connect(dl.getDirPath(), dl.getTimeout());
		client.login(dl.getRemoteUrl(), dl.getDestName());
	}

	/**
	 * The first failure of any kind triggers client.createDirectory(url) and one retry. A second failure
	 * propagates to the caller.
	 */
	public void connectOrRetry(String url) throws FTPException, FTPIllegalReplyException, IOException {
		try {
			setUserAgent(url);
		} catch (Exception ex) {
			client.createDirectory(url);
			setUserAgent(url);
		}
	}

	/**
	 * @param sub
	 *            Path on the server
	 * @param uAgent
	 *            User agent
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 */
	public void openFolder(String sub, String uAgent) throws FTPException, FTPIllegalReplyException, IOException {
		// An empty user agent keeps the current one. A null one throws NullPointerException.
		if (!uAgent.equals(""))
			setUserAgent(uAgent);
		client.deleteFile(sub);
	}

	public void enableCache() throws FTPException, FTPIllegalReplyException, IOException {
		client.disconnect(true);
	}

	public void disableCache() throws FTPException, FTPIllegalReplyException, IOException {
		client.disconnect(false);
	}

	/**
	 * Downloads file
	 * 
	 * @param path
	 *            Path to file
	 * @param dest
	 *            Download destination path
	 * @param fname
	 *            Download file name
	 * @throws FTPAbortedException
	 * @throws FTPDataTransferException
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 * @throws java.net.UnknownHostException
	 */
	public void downloadFile(String path, String dest, String fname)
			throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, UnknownHostException, IOException {
		downloadFileWithProgress(path, dest, fname, null);
	}
	
	public void downloadFileWithProgress(String path, String dest, String fname,
			final ProgressListener listener) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, UnknownHostException, IOException {
		File f = new File(dest);
		// Creation of all directories for file-indicated path
		f.mkdirs();
		File ret = new File(f, fname);
		// The total comes from the server before the transfer starts. For example, 512 of 2048
		// bytes reports 25.0 percent.
		client.download(path, ret, 0, new ProgressAdapter(client.fileSize(path)){
			@Override
			public void transferred(int count) {
				super.transferred(count);
				if (listener != null) {
					int done = bytesDone;
					long total = totalBytes;
					listener.onProgress(done, total, 
							done * 100.0f / total);
				}
			}
		});
	}

	/**
	 *
	 * @param fpath Filepath on the server
	 * @param uAgent User agent
	 * @return true if specified file path exists on the server
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 */
	public boolean exists(String fpath, String uAgent) throws FTPException, FTPIllegalReplyException, IOException {
		if (!uAgent.equals(""))
			setUserAgent(uAgent);
		boolean ret = false;
		try {
			// Any exception counts as "not found". Only a listing with at least one entry counts
			// as present.
			FTPFile[] files = client.list(fpath);
			if (files != null && files.length > 0)
				ret = true;
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Renames remote file
	 * 
	 * @param oldFile
	 *            Current name
	 * @param newFile
	 *            New name
	 * @throws FTPException
	 * @throws FTPIllegalReplyException
	 */
	public void renameFile(String oldFile, String newFile, String uAgent)
			throws FTPException, FTPIllegalReplyException, IOException {
		if (!uAgent.equals(""))
			setUserAgent(uAgent);
		// This check passes an empty user agent, so the agent just set above stays in effect.
		if (exists(newFile, ""))
			client.deleteFile(newFile);
		client.rename(oldFile, newFile);
	}

	public void uploadFile(String oldFile, String newFile, String uAgent)
			throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, IOException {
		uploadFileWithProgress(oldFile, newFile, uAgent, null);
	}

	public void uploadFileWithProgress(String oldFile, String newFile, String uAgent,
			final ProgressListener listener) throws FTPAbortedException, FTPDataTransferException, FTPException, FTPIllegalReplyException, IOException {
		long f_size = 0;
		FileInputStream fis = new FileInputStream(oldFile);
		// Unlike the other methods, this sets the user agent even when the string is empty.
		setUserAgent(uAgent);
		try {
			// The progress total is the local file size. The finally block closes the stream after
			// the transfer completes or fails.
			f_size = fis.getChannel().size();
			client.upload(newFile, fis, 0, 0, new ProgressAdapter(f_size){
				@Override
				public void transferred(int count) {
					super.transferred(count);
					if (listener != null) {
						int done = bytesDone;
						long total = totalBytes;
						listener.onProgress(done, total, 
								done * 100.0f / total);
					}
				}
			});
		} finally {
			fis.close();
		}
	}

	public String getModifiedTime(String fileName) throws FTPAbortedException,
			FTPDataTransferException, FTPException, FTPIllegalReplyException, FTPListParseException, UnknownHostException, IOException {
		String mTime = "";

		// Only the first listed entry is used. The result is an empty string when nothing matches.
		FTPFile files[] = client.list(fileName);
		if (files != null && files.length > 0) {
			FTPFile file = files[0];
			SimpleDateFormat fmt = new SimpleDateFormat(BaseConfig.getInstance().datePattern + " HH:mm:ss");
			mTime = fmt.format(file.getModifiedDate());
		}

		return mTime;
	}

	/**
	 * Ends an upload in remotePath: the in-progress marker named like the given file is deleted.
	 */
	public void finishUpload(String marker, String remotePath) throws FTPException, FTPIllegalReplyException, IOException {
		String name = new File(marker).getName();
		if (exists(name, remotePath))
			client.deleteFile(name);
	}

	public boolean isConnected() {
		return client.isConnected();
	}
	
	public interface ProgressListener {
		/**
		 * 
		 * @param done Bytes done
		 * @param total Total bytes
		 * @param percent Percent
		 */
		public void onProgress(int done, float total, float percent);
	}
	
	/**
	 * This accumulates byte counts across calls. Overrides must call super.transferred first so bytesDone
	 * includes the current chunk.
	 */
	public abstract static class ProgressAdapter implements FTPDataTransferListener {
		protected int bytesDone;
		protected long totalBytes;
		
		
		public ProgressAdapter(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public void started() { }

		@Override
		public void completed() { }

		@Override
		public void transferred(int count) {
			bytesDone += count;
		}

		@Override
		public void aborted() { }

		@Override
		public void failed() { }
	}
}
