/*
 * Runs the scanner screen on a shared ScannerController decoder. initialize reads an activation ID
 * from the app's manifest meta-data and activates it. It then runs the setup step, takes the
 * decoder from the application context with an empty request configurator, and tells the
 * SocketCamEngine the decoder is ready for the device handle and mode. While the screen is
 * started, decodeListener plays the overlay fade and beep and passes the first result's raw bytes
 * to the engine. In continuous mode a result equal to the previous one is dropped.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import activation.Activation;
import activation.ActivationResult;
import app.scanner.CameraFacing;
import app.scanner.CaptureRequestConfigurator;
import app.scanner.ScanResult;
import app.scanner.ScannerController;
import barcode.results.ResultListener;
import device.engine.SocketCamEngine;
import logging.Logger;
import res.R;
import setup.C860Setup;

public class SocketCamC860Controller extends SocketCamController
{
    private static final String TAG = "b";

    private ScannerController decoder;
    /**
     * Raw bytes of the last continuous-mode result, compared with each new result to skip repeats.
     * It starts null, so the first result always passes.
     */
    byte[] lastResult = null;
    public String activationId;

    ResultListener decodeListener = new ResultListener()
    {
        @Override
        public void onResults(ScanResult[] result)
        {
            Log.d(TAG,"Decoded -- Result : "+result.length);

            Log.d(TAG,"Decoded -- Symbology : "+result[0].getTimestamp()+" - "+result[0].getText());

            // Only the first result is forwarded; any others in the array are ignored.
            byte[] data = result[0].getRawData();

            if(continuousMode) {
                // Example: the same code held before the camera decodes to equal bytes each frame.
                // Only the first decode beeps and reaches the engine, until a different code is
                // read.
                if (Arrays.equals(data,lastResult)) {
                    lastResult = data;
                    return;
                }
                lastResult = data;
                fadeInOverlay();
                playBeep();

                int result_deviceHandle = deviceHandle;
                byte[] result_data = result[0].getRawData();
                // The result's timestamp, as text, is sent in the engine's name argument.
                String result_name = String.valueOf(result[0].getTimestamp());

                SocketCamEngine.getInstance().onDecodedData(result_deviceHandle, result_data, result_name);
            }
            else
            {
                fadeInOverlay();
                playBeep();

                int result_deviceHandle = deviceHandle;
                byte[] result_data = result[0].getRawData();
                String result_name = String.valueOf(result[0].getTimestamp());

                SocketCamEngine.getInstance().onDecodedData(result_deviceHandle, result_data, result_name);
            }

        }
    };

    public SocketCamC860Controller(WeakReference activityRef)
    {
        super(activityRef);
    }

    @Override
    protected void onCloseRequested()
    {
        SocketCamEngine.getInstance().onDataScanCanceled(deviceHandle);
    }

    @Override
    protected void toggleCamera()
    {
        decoder.setCameraFacing(rearCamera ? CameraFacing.REAR_FACING : CameraFacing.FRONT_FACING);
        rearCamera = !rearCamera;
    }

    @Override
    protected String getTitle()
    {
        return ((Context) activityRef.get()).getString(R.string.c860_title);
    }

    @Override
    protected void initialize(int deviceHandle, boolean continuousMode)
    {
        super.initialize(deviceHandle, continuousMode);

        this.deviceHandle = deviceHandle;
        this.continuousMode = continuousMode;

        //Get entitlement ID
        try {
            // A failed package lookup shows the contact dialog, but setup goes on with
            // activationId still null.
            ApplicationInfo ai = ((Context) activityRef.get()).getPackageManager().getApplicationInfo(((Context) activityRef.get()).getPackageName(), PackageManager.GET_META_DATA);
            activationId = (String) ai.metaData.get("SWIFT_DECODER_ACTIVATION_ID");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Unable to get entitlementID");
            showContactDialog();
        }

        //Get Activation response for proper entitlement
        ActivationResult activationResult = Activation.activate((Context) activityRef.get(), String.valueOf(activationId));
        if(activationResult!= ActivationResult.SUCCESS) {
            Log.e(TAG,"Activation failed");
            showContactDialog();
        }

        C860Setup.run();

        decoder = ScannerController.getInstance(((Context) activityRef.get()).getApplicationContext());
        // The configurator leaves each capture request unchanged.
        decoder.setRequestConfigurator(new CaptureRequestConfigurator() {
            @Override
            public void configure(CaptureRequest.Builder builder) {

            }
        });

        // The engine finishes the setup for this device handle and mode.
        SocketCamEngine.getInstance().onDecoderReady(deviceHandle, continuousMode);
    }

    @Override
    protected void bindViews(View view)
    {
        super.bindViews(view);

        ((ImageButton) view.findViewById(R.id.menu_button)).setVisibility(View.GONE);
    }

    @Override
    protected void setTorch(boolean torchOn)
    {
        // decoder is null until initialize runs, so a torch request before then does nothing.
        if(decoder!=null)
            decoder.setTorch(torchOn);
    }

    protected void releaseDecoder()
    {
        Logger.shutdown();
        // Clearing the configurator drops this controller's anonymous class, which holds the
        // controller, from the shared decoder.
        decoder.setRequestConfigurator(null);
    }

    protected void startScanning()
    {
        // Registration here and removal in stopScanning are paired with onStart and onStop, so the
        // listener is not left on the shared decoder after the screen stops.
        decoder.registerListener(decodeListener);
    }

    protected void stopScanning()
    {
        decoder.removeListener(decodeListener);
    }

    public void showContactDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(((Context) activityRef.get()));
        builder.setTitle(R.string.c860_title);
        builder.setMessage(R.string.activation_failed);
        // Both buttons dismiss the dialog and finish the activity; the positive one first opens
        // the contact page.
        builder.setPositiveButton(R.string.contact_us, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/about-us/contact-us"));
                ((Context) activityRef.get()).startActivity(i);

                dialog.dismiss();
                ((Activity) activityRef.get()).finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((Activity) activityRef.get()).finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
