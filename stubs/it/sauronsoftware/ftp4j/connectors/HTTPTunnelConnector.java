// Stand-in for ftp4j's HTTPTunnelConnector (it.sauronsoftware.ftp4j.connectors), written over
// commons-net: the connection goes through an HTTP proxy with CONNECT (commons-net's FTPHTTPClient).
package it.sauronsoftware.ftp4j.connectors;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import it.sauronsoftware.ftp4j.FTPConnector;

public class HTTPTunnelConnector extends FTPConnector {

	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPass;

	/**
	 * @param proxyUser
	 *            Proxy user; null or empty for no proxy authentication
	 */
	public HTTPTunnelConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	@Override
	protected org.apache.commons.net.ftp.FTPClient route(org.apache.commons.net.ftp.FTPClient client)
			throws IOException {
		// This stub refuses FTPS and FTPES. ftp4j's connector returns a plain tunnelled socket
		// that the client then wraps in TLS, so there FTPS goes through the tunnel.
		if (client instanceof FTPSClient)
			throw new IOException("FTPS through an HTTP tunnel is not supported");
		if (proxyUser == null || proxyUser.equals(""))
			return new FTPHTTPClient(proxyHost, proxyPort);
		return new FTPHTTPClient(proxyHost, proxyPort, proxyUser, proxyPass);
	}
}
