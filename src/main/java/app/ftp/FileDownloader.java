package app.ftp;

import android.content.Context;
import android.content.res.Resources;

import gc.a_2;
import gc.b_2;
import gc.e_2;
import gc.g_2;
import gc.h_2;
import gc.j_2;
import gc.k_2;
import gc.l_2;
import gc.m_2;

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
import vb.AppConfig;

public class FileDownloader {

	public final b_2 client;

	public FileDownloader() {
		client = new b_2();
		client.N(20000);
		client.M(2);
	}

	public void setUserAgent(String uAgent) throws j_2, l_2 {
		client.j(uAgent);
	}

	public void configure(DownloadRequest dl, Context context)
			throws j_2, l_2, IOException {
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
				e_2 proxy = null;
				Resources resource = context.getResources();
				// The proxy type is matched against a localized string resource, so any other
				// value, including the empty default, takes the second branch.
				if (dl.getProxyType().equals(
						resource.getString(R.string.proxy_type_option))) {
					proxy = new hc.d_2(pHost, pPort,
							dl.getProxyUser(), dl.getProxyPassword());
				} else {
					proxy = new hc.e_2(pHost, pPort,
							dl.getProxyUser(), dl.getProxyPassword());
				}

				proxy.d(0);
				client.I(proxy);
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
			client.K(sslSocketFactory);
		}

		client.L(sslMode);
		client.J(dl.isFollowRedirects());
		client.k(dl.getDirPath(), dl.getTimeout());
		client.w(dl.getRemoteUrl(), dl.getDestName());
	}

	/**
	 * The first failure of any kind triggers client.l(url) and one retry. A second failure
	 * propagates to the caller.
	 */
	public void connectOrRetry(String url) throws j_2, l_2 {
		try {
			setUserAgent(url);
		} catch (Exception ex) {
			client.l(url);
			setUserAgent(url);
		}
	}

	/**
	 * @param sub
	 *            Path on the server
	 * @param uAgent
	 *            User agent
	 * @throws j_2
	 * @throws l_2
	 */
	public void openFolder(String sub, String uAgent) throws j_2, l_2 {
		// An empty user agent keeps the current one. A null one throws NullPointerException.
		if (!uAgent.equals(""))
			setUserAgent(uAgent);
		client.m(sub);
	}

	public void enableCache() throws j_2, l_2 {
		client.o(true);
	}

	public void disableCache() throws j_2, l_2 {
		client.o(false);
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
	 * @throws a_2
	 * @throws g_2
	 * @throws j_2
	 * @throws l_2
	 * @throws java.net.UnknownHostException
	 */
	public void downloadFile(String path, String dest, String fname)
			throws a_2, g_2, j_2, l_2, UnknownHostException {
		downloadFileWithProgress(path, dest, fname, null);
	}
	
	public void downloadFileWithProgress(String path, String dest, String fname,
			final ProgressListener listener) throws a_2, g_2, j_2, l_2, UnknownHostException {
		File f = new File(dest);
		// Creation of all directories for file-indicated path
		f.mkdirs();
		File ret = new File(f, fname);
		// The total comes from the server before the transfer starts. For example, 512 of 2048
		// bytes reports 25.0 percent.
		client.p(path, ret, 0, new ProgressAdapter(client.r(path)){
			@Override
			public void c(int count) {
				super.c(count);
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
	 * @throws j_2
	 * @throws l_2
	 */
	public boolean exists(String fpath, String uAgent) throws j_2, l_2 {
		if (!uAgent.equals(""))
			setUserAgent(uAgent);
		boolean ret = false;
		try {
			// Any exception counts as "not found". Only a listing with at least one entry counts
			// as present.
			k_2[] files = client.v(fpath);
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
	 * @throws j_2
	 * @throws l_2
	 */
	public void renameFile(String oldFile, String newFile, String uAgent)
			throws j_2, l_2 {
		if (!uAgent.equals(""))
			setUserAgent(uAgent);
		// This check passes an empty user agent, so the agent just set above stays in effect.
		if (exists(newFile, ""))
			client.m(newFile);
		client.H(oldFile, newFile);
	}

	public void uploadFile(String oldFile, String newFile, String uAgent)
			throws a_2, g_2, j_2, l_2, IOException {
		uploadFileWithProgress(oldFile, newFile, uAgent, null);
	}

	public void uploadFileWithProgress(String oldFile, String newFile, String uAgent,
			final ProgressListener listener) throws a_2, g_2, j_2, l_2, IOException {
		long f_size = 0;
		FileInputStream fis = new FileInputStream(oldFile);
		// Unlike the other methods, this sets the user agent even when the string is empty.
		setUserAgent(uAgent);
		try {
			// The progress total is the local file size. The finally block closes the stream after
			// the transfer completes or fails.
			f_size = fis.getChannel().size();
			client.S(newFile, fis, 0, 0, new ProgressAdapter(f_size){
				@Override
				public void c(int count) {
					super.c(count);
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

	public String getModifiedTime(String fileName) throws a_2,
			g_2, j_2, l_2, m_2, UnknownHostException {
		String mTime = "";

		// Only the first listed entry is used. The result is an empty string when nothing matches.
		k_2 files[] = client.v(fileName);
		if (files != null && files.length > 0) {
			k_2 file = files[0];
			SimpleDateFormat fmt = new SimpleDateFormat(AppConfig.getInstance().datePattern + " HH:mm:ss");
			mTime = fmt.format(file.a());
		}

		return mTime;
	}

	public boolean isConnected() {
		return client.u();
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
	 * This accumulates byte counts across calls. Overrides must call super.c first so bytesDone
	 * includes the current chunk.
	 */
	public abstract static class ProgressAdapter implements h_2 {
		protected int bytesDone;
		protected long totalBytes;
		
		
		public ProgressAdapter(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public void e() { }

		@Override
		public void d() { }

		@Override
		public void c(int count) {
			bytesDone += count;
		}

		@Override
		public void b() { }

		@Override
		public void a() { }
	}
}
