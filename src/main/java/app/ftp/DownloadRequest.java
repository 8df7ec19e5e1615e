/*
 * Carries the settings for one remote connection: server path, credentials, timeout, proxy, SSL
 * mode, passive flag and priority. FileDownloader.configure reads them through the getters. Most
 * fields are set once by a constructor. Only priority, sslMode and followRedirects can change
 * later.
 */
package app.ftp;

/**
 * Encapsulates connection request info
 */
public class DownloadRequest {
	private String name, dirPath, remoteUrl, destName, timeoutText, proxyType;
	private String proxyHost, proxyUser, proxyPassword, proxyPortText;
	private boolean useProxy, useSystemProxy, followRedirects;
	private int sslMode, priority;

	/**
	 * Every string starts empty rather than null, so callers can run equals checks such as
	 * getProxyType().equals(...) without a null check. The booleans start false, sslMode starts at
	 * 0 and priority starts at 1.
	 */
	public DownloadRequest() {
		name = "";
		dirPath = "";
		remoteUrl = "";
		destName = "";
		timeoutText = "";
		proxyType = "";
		proxyHost = "";
		proxyUser = "";
		proxyPassword = "";
		proxyPortText = "";
		priority = 1;
	}

	/**
	 * Strings are stored as given, so null can get through. sslMode and followRedirects keep their
	 * defaults until their setters are called.
	 */
	public DownloadRequest(String name, String dirPath, String remoteUrl,
			String destName, String timeoutText, boolean useProxy,
			boolean useSystemProxy, String proxyHost, 
			String proxyUser, String proxyPassword,
			String proxyPortText, String proxyType) {
		priority = 1;
		this.name = name;
		this.dirPath = dirPath;
		this.remoteUrl = remoteUrl;
		this.destName = destName;
		this.timeoutText = timeoutText;
		this.proxyHost = proxyHost;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.proxyPortText = proxyPortText;
		this.useProxy = useProxy;
		this.useSystemProxy = useSystemProxy;
		this.proxyType = proxyType;
	}

	public String getName() {
		return name;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	/**
	 * Parses the text on every call. Non-numeric or empty text gives 0, so "30" returns 30 and
	 * "abc" returns 0.
	 */
	public int getTimeout() {
		try {
			return Integer.valueOf(timeoutText);
		} catch (NumberFormatException ignored) {
		}

		return 0;
	}

	/**
	 * Uses the same fallback as getTimeout: text that does not parse becomes port 0.
	 */
	public int getProxyPort() {
		try {
			return Integer.valueOf(proxyPortText);
		} catch (NumberFormatException ignored) {
		}

		return 0;
	}

	public String getProxyType() {
		return proxyType;
	}

	public String getDestName() {
		return destName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public int getPriority() {
		return priority;
	}

	public int getSslMode() {
		return sslMode;
	}

	public String getDirPath() {
		return dirPath;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}
	
	public boolean isUseProxy() {
		return useProxy;
	}
	
	public boolean isUseSystemProxy() {
		return useSystemProxy;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * configure passes this value to client.setSecurity. Values 1 and 2 also install an SSL socket
	 * factory.
	 */
	public void setSslMode(int sslMode) {
		this.sslMode = sslMode;
	}
	
	/**
	 * configure passes this flag to client.setPassive.
	 */
	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}
}
