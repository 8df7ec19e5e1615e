/*
 * Shows the decoder-based scanner screen through a SocketCamC860Controller. onCreate builds, binds
 * and initializes it, and onStart registers its decode listener while onStop removes it, so
 * results arrive only between the two. onDestroy releases the decoder.
 */
package com.belvomex.capture.socketcam.view;

import android.os.Bundle;

import java.lang.ref.WeakReference;

import base.ScannerActivity;
import res.R;

public class SocketCamC860Activity extends ScannerActivity
{

    SocketCamC860Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = new SocketCamC860Controller(new WeakReference<>(this));
        setContentView(R.layout.activity_socketcam_c860);

        controller.bindViews(findViewById(android.R.id.content));

        //set up the decoder for the requested device handle and mode
        controller.initialize(deviceHandle, continuousMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // releaseDecoder uses the decoder without a null check, so initialize must have completed
        // by this point.
        controller.releaseDecoder();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        controller.startScanning();
    }

    @Override
    protected void onStop() {
        super.onStop();

        controller.stopScanning();
    }

}
