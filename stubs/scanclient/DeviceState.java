// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

public class DeviceState {

	private final int value;

	public DeviceState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
