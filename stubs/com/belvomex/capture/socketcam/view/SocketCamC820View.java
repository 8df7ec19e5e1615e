// Stand-in for the Socket Mobile capture SDK (not served): the C820 camera view, zxing-android-
// embedded's DecoratedBarcodeView set up for the device handle (every format zxing reads).
package com.belvomex.capture.socketcam.view;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

public class SocketCamC820View extends DecoratedBarcodeView {
	private int deviceHandle;

	public SocketCamC820View(Context context) {
		super(context);
	}

	public SocketCamC820View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupDecoderForDeviceHandle(int deviceHandle) {
		this.deviceHandle = deviceHandle;
		setDecoderFactory(new DefaultDecoderFactory());
	}
}
