/*
 * Keeps one process-wide extension instance and routes connection-state broadcasts to it.
 * ConnectionStateReceiver reads a status and a client handle from the intent. Status 0 calls the
 * detached action and status 3 calls the attached action with the handle; any other status is
 * ignored. getInstance only logs and returns null when no subclass object has been constructed
 * yet.
 */
package com.belvomex.capture.socketcam.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class CaptureExtension
{
    public static final String TAG = "CaptureExtension";

    /**
     * Forwards SocketCam connection state changes to the extension instance.
     */
    public static class ConnectionStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Absent extras read as 0, so an intent with no status counts as detached.
            int status = intent.getIntExtra("EXTRA_STATUS", 0);
            int clientHandle = intent.getIntExtra("EXTRA_CLIENT_HANDLE", 0);
            Log.d(TAG,"ConnectionStateReceiver onReceive : status = "+status);
            switch (status)
            {
                case 0:
                    CaptureExtension.getInstance().onSocketCamDetachedAction();
                    break;
                case 3:
                    CaptureExtension.getInstance().onSocketCamAttachedAction(clientHandle);
                    break;
            }
        }
    }


    private static CaptureExtension instance;

    protected CaptureExtension()
    {
        // Each construction replaces the stored instance, so the newest subclass object gets the
        // broadcasts.
        instance = this;
    }

    public static CaptureExtension getInstance()
    {
        if (instance == null)
            Log.e(TAG,"CaptureExtension instance is null");
        return instance;
    }

    private void onSocketCamAttachedAction(int clientHandle)
    {
    }

    private void onSocketCamDetachedAction()
    {
    }

}
