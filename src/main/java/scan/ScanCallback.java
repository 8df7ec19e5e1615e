/*
 * Base callback that fans the reader's events out to the names screens override; a subclass
 * overrides only the ones it needs.
 */
package scan;

/**
 * Receives what a barcode reader reports. The reader calls onBarcode, onError and onEnabled; the
 * screens override the name they use (onScan, onScanned, onBarcodeScanned, onConnectionChanged).
 * Every method does nothing by default, so overrides may call super.
 */
public class ScanCallback {

	/** A code was read: handed on to each of the names the screens override. */
	public void onBarcode(String barcode) {
		// All three names get each code, in this order, so a screen that overrides two of them
		// sees the code twice.
		onScan(barcode);
		onScanned(barcode);
		onBarcodeScanned(barcode);
	}

	public void onScan(String barcode) {
	}

	public void onScanned(String barcode) {
	}

	public void onBarcodeScanned(String barcode) {
	}

	public void onError(Exception exception) {
	}

	/** The reader became usable or not. */
	public void onEnabled(boolean enabled) {
		onConnectionChanged(enabled);
	}

	public void onConnectionChanged(boolean connected) {
	}
}
