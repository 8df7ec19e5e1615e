package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission checks that work on every API level.
 */
public class PermissionHelper {

	/**
	 * @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public static int checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
