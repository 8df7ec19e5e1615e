// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

import android.content.Context;

import scanapi.ClientCredentials;

public class ScanClientOptions {

	private Context context;
	private ClientCredentials credentials;

	public ScanClientOptions setContext(Context context) {
		this.context = context;
		return this;
	}

	public ScanClientOptions setCredentials(ClientCredentials credentials) {
		this.credentials = credentials;
		return this;
	}
}
