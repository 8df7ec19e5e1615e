/*
 * Checks camera permission before opening a scanner screen. It reads the target engine type,
 * device handle and mode from its launch intent and requests the camera permission if it is
 * missing. Once permission is held, it starts the C860 or C820 screen with the same extras and
 * finishes itself.
 */
package com.belvomex.capture.socketcam.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import device.engine.EngineType;

public class SocketCamPermissionActivity extends Activity
{
    EngineType targetActivity;
    private int deviceHandle;
    private boolean continuousMode;

    private void launchTargetActivity()
    {
        Intent t;

        // Launch appropriate activity based on device type
        switch (targetActivity)
        {
            // Any engine type other than C860 opens the C820 screen.
            case C860:
                t = new Intent(this, SocketCamC860Activity.class);
                break;
            case C820:
            default:
                t = new Intent(this, SocketCamC820Activity.class);
                break;
        }

        t.putExtra("EXTRA_DEVICE_HANDLE", deviceHandle);
        t.putExtra("EXTRA_DECODE_CONTINUOUS_MODE", continuousMode);
        startActivity(t);
        // Finishing removes this screen, so going back from the scanner does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strTarget = getIntent().getStringExtra("TARGET_ACTIVITY");

        targetActivity = EngineType.C820;
        if(strTarget!=null)
        {
            // valueOf needs the exact constant name, for example "C860"; any other text throws
            // IllegalArgumentException.
            targetActivity = EngineType.valueOf(strTarget);
        }

        deviceHandle = getIntent().getIntExtra("EXTRA_DEVICE_HANDLE",0);
        continuousMode = getIntent().getBooleanExtra("EXTRA_DECODE_CONTINUOUS_MODE",false);

        // Request code 16 ties this request to the check in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},16);
        else
            launchTargetActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if(requestCode==16)
        {
            // A denial, or an empty result array as when the request is interrupted, finishes
            // without launching.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                launchTargetActivity();
            else
                finish();
        }
    }

}
