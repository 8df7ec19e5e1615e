// Stand-in for the Socket Mobile capture SDK (not served): the SocketCam engine's result sink,
// which CaptureScanner takes and the C820 screen passes as null.
package device.engine;

public interface ScanCallback {
	void onScan(String data);
}
