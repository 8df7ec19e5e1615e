// Stand-in for ftp4j's SOCKS5Connector (it.sauronsoftware.ftp4j.connectors), written over
// commons-net: the control and data connections go through a SOCKS proxy (java.net.Proxy).
package it.sauronsoftware.ftp4j.connectors;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import it.sauronsoftware.ftp4j.FTPConnector;

public class SOCKS5Connector extends FTPConnector {

	private final String socks5host;
	private final int socks5port;

	/**
	 * The JDK's SOCKS client takes its credentials from java.net.Authenticator, not per socket, so
	 * socks5user and socks5pass are not sent by this stand-in.
	 */
	public SOCKS5Connector(String socks5host, int socks5port, String socks5user, String socks5pass) {
		this.socks5host = socks5host;
		this.socks5port = socks5port;
	}

	@Override
	protected org.apache.commons.net.ftp.FTPClient route(org.apache.commons.net.ftp.FTPClient client)
			throws IOException {
		client.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socks5host, socks5port)));
		return client;
	}
}
