/*
 * Checks PermissionHelper against Robolectric's permission state. With CAMERA granted and fine
 * location missing, the helper reports the set incomplete, requests only the missing permission
 * under the caller's code, and lets its granted status follow the results passed to
 * onRequestPermissionsResult.
 */
package compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void asksOnlyForWhatIsMissingAndReportsTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionHelper helper = PermissionHelper.create(activity, new String[]{CAMERA, LOCATION});
        assertFalse(helper.checkPermissions());

        helper.requestPermissions(123);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        // CAMERA is already granted, so only LOCATION is asked for.
        assertArrayEquals(new String[]{LOCATION}, request.requestedPermissions);

        // A denied answer leaves allGranted false.
        helper.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(helper.allGranted());

        // Granting in the shadow app as well makes checkPermissions, which reads the current
        // state, agree with the reported result.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        helper.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(helper.allGranted());
        assertTrue(helper.checkPermissions());
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionHelper.checkPermission(activity, LOCATION));
    }
}
