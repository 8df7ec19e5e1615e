/*
 * Wraps one reader chosen at construction and passes connection calls straight to it. Each screen
 * registers its lifecycle owner with a callback, and the reader observes each owner's lifecycle
 * and looks the callback up in its listener map. getReader, getScanner and getDevice all return
 * the same object.
 */
package scan;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.alrotra.fwk.barcodereader.core.BarcodeReaderBase;
import com.alrotra.fwk.barcodereader.core.camera.CameraBarcodeReader;
import com.alrotra.fwk.barcodereader.core.socketscan.SocketScanBarcodeReader;

/**
 * Owns one barcode reader and hands what it reads to the screens registered with it. A code goes
 * to the callback of the registered owner that resumed last, and to no other.
 */
public class ScannerManager {

	public enum ScannerType {
		CAMERA,
		SOCKET_SCAN
	}

	private final BarcodeReaderBase reader;

	public ScannerManager(Context context, ScannerType type) {
		// Any type other than SOCKET_SCAN, null included, gives the camera reader.
		if (type == ScannerType.SOCKET_SCAN) {
			this.reader = new SocketScanBarcodeReader(context);
		} else {
			this.reader = new CameraBarcodeReader(context);
		}
	}

	/**
	 * Connects for the whole life of the application: screens pausing and resuming no longer
	 * connect or disconnect the reader.
	 */
	public void start() {
		reader.setRunning(true);
		reader.connect();
	}

	public boolean connect() {
		return reader.connect();
	}

	public boolean disconnect() {
		return reader.disconnect();
	}

	public boolean isConnected() {
		// The connected state is the reader's enabled flag, not a separate field.
		return reader.getEnabled();
	}

	/**
	 * The reader follows the owner's lifecycle: once the owner resumes, the codes go to this
	 * callback; once it is destroyed, the callback is dropped.
	 */
	public void register(LifecycleOwner owner, ScanCallback callback) {
		// The callback is stored under its owner before the reader starts observing. Adding an
		// observer brings it up to the owner's current state at once, so these events already find
		// the callback.
		reader.getListeners().put(owner, callback);
		owner.getLifecycle().addObserver(reader);
	}

	public void attach(LifecycleOwner owner, ScanCallback callback) {
		register(owner, callback);
	}

	public BarcodeReaderBase getReader() {
		return reader;
	}

	public BarcodeReaderBase getScanner() {
		return reader;
	}

	public BarcodeReaderBase getDevice() {
		return reader;
	}
}
