/*
 * Shows the scanner screen and hands each lifecycle step to a SocketCamC820Controller, always
 * after the matching base call. The deviceHandle and continuousMode passed to initialize come from
 * the ScannerActivity base.
 */
package com.belvomex.capture.socketcam.view;

import android.os.Bundle;

import java.lang.ref.WeakReference;

import base.ScannerActivity;
import res.R;

public class SocketCamC820Activity extends ScannerActivity
{
    SocketCamC820Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = new SocketCamC820Controller(new WeakReference<>(this));

        // The layout must be set before bindViews looks up views. initialize needs the bound
        // camera view because the scanner starts decoding as soon as it is built.
        setContentView(R.layout.activity_socketcam_c820);

        controller.bindViews(findViewById(android.R.id.content));

        //set up the scanner for the requested device handle and mode
        controller.initialize(deviceHandle, continuousMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

            controller.releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();

            controller.pauseScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();

            controller.resumeScanner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        controller.saveScannerState(outState);
    }

}
