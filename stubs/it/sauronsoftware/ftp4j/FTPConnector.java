// Stand-in for ftp4j's FTPConnector (it.sauronsoftware.ftp4j), written over commons-net: the way
// FTPClient reaches the server (through a proxy, for the connectors of the connectors package).
package it.sauronsoftware.ftp4j;

import java.io.IOException;

/**
 * Subclasses here only adjust or replace a commons-net client in route. In ftp4j, subclasses
 * instead open the sockets themselves in connectForCommunicationChannel and
 * connectForDataTransferChannel.
 */
public abstract class FTPConnector {

	private int connectionTimeout;

	/**
	 * @param connectionTimeout
	 *            Timeout of the connection to the server, in seconds; 0 keeps the system's default
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Readies the commons-net client that FTPClient made for a connection through this connector.
	 * 
	 * @param client
	 *            A new, unconnected client (an FTPSClient for FTPS and FTPES)
	 * @return The client to use: the same one, or another one in its place
	 * @throws IOException
	 *             When this connector can't carry that kind of connection
	 */
	protected abstract org.apache.commons.net.ftp.FTPClient route(
			org.apache.commons.net.ftp.FTPClient client) throws IOException;
}
