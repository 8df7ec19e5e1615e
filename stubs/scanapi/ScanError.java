// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanapi;

public class ScanError {

	public final int code;
	public final String message;

	public ScanError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
