// Stand-in for Zebra's EMDK (not served): the barcode feature, which hands out the device's scanner.
package com.symbol.emdk.barcode;

import com.symbol.emdk.EMDKBase;

public class BarcodeManager implements EMDKBase {

	public enum DeviceIdentifier {
		DEFAULT
	}

	private Scanner scanner;

	public Scanner getDevice(DeviceIdentifier identifier) {
		if (scanner == null) {
			scanner = new Scanner();
		}
		return scanner;
	}
}
