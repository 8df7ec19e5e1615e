// Stand-in for Zebra's EMDK (com.symbol:emdk, not served by Maven Central): only the members that
// ZebraBarcodeReader calls. Opening the manager answers onOpened on the main thread, as the EMDK
// service does once bound; the barcode feature is the device's one built-in scanner (see Scanner).
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

	public enum FEATURE_TYPE {
		BARCODE
	}

	public interface EMDKListener {
		void onOpened(EMDKManager manager);

		void onClosed();
	}

	private BarcodeManager barcodeManager;

	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		EMDKManager manager = new EMDKManager();
		new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
		return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "");
	}

	public EMDKBase getInstance(FEATURE_TYPE type) {
		if (barcodeManager == null) {
			barcodeManager = new BarcodeManager();
		}
		return barcodeManager;
	}

	public void release() {
		barcodeManager = null;
	}
}
