// Stand-in for CipherLab's Barcode Base API (no Maven artifact): only the members that
// CipherLabBarcodeReader calls. getInstance binds to the scanner service, which announces itself
// with the SERVICE_CONNECTED broadcast; a code read by the device (trigger(String), which stands
// for the trigger press over a barcode) goes to the listener while the scanner is enabled and its
// settings send the data to no input channel, and is typed nowhere.
package barcode;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import config.ScannerSettings;
import remote.ScanResultListener;
import x2.DataInsertMode;
import x2.InputChannel;
import x2.KeyCode;
import x2.TriState;

public class BarcodeScanner {

	private static final List<BarcodeScanner> OPEN = new ArrayList<>();

	private final ScannerSettings settings = new ScannerSettings();
	private boolean enabled;
	private ScanResultListener listener;

	private BarcodeScanner() {
		settings.inputChannel = InputChannel.KeyEvent;
		settings.dataInsertMode = DataInsertMode.Disable;
		settings.keyCode = KeyCode.Return;
		settings.primaryFlag = TriState.TRUE;
		settings.secondaryFlag = TriState.FALSE;
	}

	public static BarcodeScanner getInstance(Context context) {
		BarcodeScanner scanner = new BarcodeScanner();
		OPEN.add(scanner);
		Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(() ->
				app.sendBroadcast(new Intent("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")));
		return scanner;
	}

	/** The device's trigger pressed over a barcode holding data. */
	public static void trigger(String data) {
		for (BarcodeScanner scanner : new ArrayList<>(OPEN)) {
			if (scanner.enabled && scanner.listener != null && scanner.settings.inputChannel == InputChannel.None) {
				scanner.listener.onBarcodeData(data);
			}
		}
	}

	public void initSettings(ScannerSettings out) {
		out.inputChannel = settings.inputChannel;
		out.dataInsertMode = settings.dataInsertMode;
		out.keyCode = settings.keyCode;
		out.primaryFlag = settings.primaryFlag;
		out.secondaryFlag = settings.secondaryFlag;
	}

	public void applySettings(ScannerSettings in) {
		settings.inputChannel = in.inputChannel;
		settings.dataInsertMode = in.dataInsertMode;
		settings.keyCode = in.keyCode;
		settings.primaryFlag = in.primaryFlag;
		settings.secondaryFlag = in.secondaryFlag;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setListener(ScanResultListener listener) {
		this.listener = listener;
	}

	public void close() {
		enabled = false;
		listener = null;
		OPEN.remove(this);
	}
}
