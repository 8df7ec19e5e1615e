// Stand-in for the Socket Mobile capture SDK (not served): the SocketCam engine that the C860 screen
// (and the C820 screen in continuous mode) hands its decoded data and cancellations to, and that it
// tells when its decoder is set up. It passes the data, as text, to the clients added; it has
// nothing to do when a decoder is ready.
package device.engine;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SocketCamEngine {
	private static final SocketCamEngine INSTANCE = new SocketCamEngine();
	private final List<ScanCallback> clients = new CopyOnWriteArrayList<>();

	private SocketCamEngine() {
	}

	public static SocketCamEngine getInstance() {
		return INSTANCE;
	}

	public void addClient(ScanCallback client) {
		clients.add(client);
	}

	public void removeClient(ScanCallback client) {
		clients.remove(client);
	}

	public void onDecodedData(int deviceHandle, byte[] data, String name) {
		for (ScanCallback client : clients) {
			client.onScan(new String(data, StandardCharsets.UTF_8));
		}
	}

	public void onDataScanCanceled(int deviceHandle) {
	}

	public void onDecoderReady(int deviceHandle, boolean continuousMode) {
	}
}
