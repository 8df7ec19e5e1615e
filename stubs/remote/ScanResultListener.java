// Stand-in for CipherLab's Barcode Base API (no Maven artifact): the service's callback for the
// codes read.
package remote;

import android.os.IInterface;

public abstract class ScanResultListener implements IInterface {
	public abstract void onBarcodeData(String data);
}
