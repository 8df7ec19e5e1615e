// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

import scanapi.ScanError;

public class ConnectionState {

	private final ScanError error;

	public ConnectionState(ScanError error) {
		this.error = error;
	}

	public boolean hasError() {
		return error != null;
	}

	public ScanError getError() {
		return error;
	}
}
