package com.belvomex.capture.socketcam.client;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import device.engine.ScanCallback;
import device.engine.SocketCamEngine;

/**
 * CaptureManager subclass that starts decoding as soon as it is built, single-shot or continuous
 * per the constructor flag.
 */
public class CaptureScanner extends CaptureManager
{

    public static final String TAG = "CaptureScanner";
    private ScanListener listener;
    private int deviceHandle;
    private boolean continuousMode;
    private final DecoratedBarcodeView view;

    public CaptureScanner(Activity activity, Bundle extras, DecoratedBarcodeView view, int deviceHandle, boolean continuousMode, ScanCallback callback) {
        super(activity, view);
        this.view = view;
        this.deviceHandle = deviceHandle;
        this.continuousMode = continuousMode;

        initializeFromIntent(activity.getIntent(), extras);

        setShowMissingCameraPermissionDialog(true);

        // Decoding starts here in the constructor, so the caller does not start it separately.
        if(this.continuousMode)
            decodeContinuous();
        else
            decode();
    }

    @Override
    protected void returnResult(BarcodeResult result) {
        // In single-shot mode the base handling returns the code and finishes; in continuous mode
        // each code goes to the SocketCam engine, as on the C860 screen. The listener is then
        // notified even when result is null.
        if(!continuousMode)
            super.returnResult(result);
        else if(result != null)
            SocketCamEngine.getInstance().onDecodedData(deviceHandle, result.getText().getBytes(), result.getBarcodeFormat().toString());

        if(listener !=null)
            listener.onScanned();

        if(result != null)
        {
            // the decoded text and format are read but not kept
            result.getText().getBytes();

            result.getBarcodeFormat();
        }
    }

    /** Decodes frame after frame, each code going to returnResult. */
    public void decodeContinuous() {
        view.decodeContinuous(result -> returnResult(result));
    }

    public void onDataScanCanceled() {
        Log.d(TAG,"onDataScanCanceled");
    }

    public void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    public interface ScanListener
    {
        void onScanned();
    }

}
