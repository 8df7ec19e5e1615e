// Stand-in for the Socket Mobile capture SDK's SocketCam screen base (not served): the screen of a
// SocketCam device, reading the device handle and the decode mode from the extras the permission
// screen puts.
package base;

import android.app.Activity;
import android.os.Bundle;

public class ScannerActivity extends Activity {
	protected int deviceHandle;
	protected boolean continuousMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceHandle = getIntent().getIntExtra("EXTRA_DEVICE_HANDLE", 0);
		continuousMode = getIntent().getBooleanExtra("EXTRA_DECODE_CONTINUOUS_MODE", false);
	}
}
