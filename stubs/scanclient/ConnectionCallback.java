// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

public interface ConnectionCallback {
	void onConnectionStateChanged(ConnectionState state);
}
