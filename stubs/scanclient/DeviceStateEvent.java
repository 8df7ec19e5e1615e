// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
package scanclient;

public class DeviceStateEvent {

	private final ScanDevice device;
	private final DeviceState state;

	public DeviceStateEvent(ScanDevice device, DeviceState state) {
		this.device = device;
		this.state = state;
	}

	public ScanDevice getDevice() {
		return device;
	}

	public DeviceState getState() {
		return state;
	}
}
