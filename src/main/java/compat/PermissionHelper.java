package compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for a set of runtime permissions on behalf of an activity. The activity hands
 * the answer of the request on to onRequestPermissionsResult; allGranted then says whether every
 * permission asked was granted.
 */
public class PermissionHelper {

    private final Activity activity;
    private final String[] permissions;
    private int[] lastResults;

    private PermissionHelper(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public static PermissionHelper create(Activity activity, String[] permissions) {
        return new PermissionHelper(activity, permissions);
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for one permission. */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** True when every permission is already granted. */
    public boolean checkPermissions() {
        return missingPermissions().isEmpty();
    }

    /** Asks the user for the permissions not granted yet; the answer comes to the activity. */
    public void requestPermissions(int requestCode) {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        lastResults = grantResults;
    }

    /** True when the last answer granted everything it was asked (an interrupted request grants nothing). */
    public boolean allGranted() {
        if (lastResults == null || lastResults.length == 0) {
            return false;
        }
        for (int result : lastResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
