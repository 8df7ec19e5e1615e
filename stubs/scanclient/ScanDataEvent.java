// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

public class ScanDataEvent {

	private final DecodedData decodedData;

	public ScanDataEvent(DecodedData decodedData) {
		this.decodedData = decodedData;
	}

	public DecodedData getDecodedData() {
		return decodedData;
	}
}
