// Stand-in for the Socket Mobile capture SDK (not served by Maven Central): only the members that
// SocketScanBarcodeReader calls. It drives no hardware and reports no device.
// connect() reports a connection with no error and no device; disconnect() ends it.
package scanclient;

import java.util.ArrayList;
import java.util.List;

import scanapi.ScanError;

public class ScanClient {

	public interface Listener {
		void onDeviceManagerStateEvent(DeviceManagerStateEvent event);

		void onDeviceStateEvent(DeviceStateEvent event);

		void onData(ScanDataEvent event);

		void onError(ScanError error);
	}

	private final ScanClientOptions options;
	private final List<ScanDevice> devices = new ArrayList<>();
	private Listener listener;
	private boolean running;

	public ScanClient(ScanClientOptions options) {
		this.options = options;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void connect(int timeoutSeconds, ConnectionCallback callback) {
		running = true;
		callback.onConnectionStateChanged(new ConnectionState(null));
	}

	public void disconnect() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public List<ScanDevice> getDeviceClientList() {
		return devices;
	}
}
