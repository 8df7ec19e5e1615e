// Stand-in for the Socket Mobile capture SDK (not served): the SDK's token and version that the
// upgrade deep link carries. The token is the app's package name; the version is this stand-in's.
package sdk;

import android.content.Context;

public final class SdkInfo {
	private SdkInfo() {
	}

	public static String getToken(Context context) {
		return context.getPackageName();
	}

	public static int getVersion(Context context) {
		return 1;
	}
}
