// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

public class DecodedData {

	private final String string;

	public DecodedData(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
