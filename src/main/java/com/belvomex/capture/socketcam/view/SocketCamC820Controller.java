/*
 * Drives the camera-preview scanner screen on top of the shared controller. initialize builds a
 * CaptureScanner over the bound camera view and registers a listener that fades in the overlay on
 * each scan, while the lifecycle methods pause, resume, save and destroy that scanner. A popup
 * menu, shown only from API level 29 up, offers an upgrade dialog, an about page and a feedback
 * page. Upgrading sends a local broadcast and opens the companion app's entitlement page by URL.
 * If that launch throws, a dialog offers the store, opened by the market scheme or, when nothing
 * handles that, by the web store address.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import res.R;
import sdk.SdkInfo;
import setup.C820Setup;

import com.belvomex.capture.socketcam.client.CaptureScanner;

public class SocketCamC820Controller extends SocketCamController
{
    private CaptureScanner scanner;
    private SocketCamC820View cameraView;
    private ImageButton menuButton;
    private AlertDialog marketDialog;
    private AlertDialog upgradeDialog;


    /**
     * runOnUiThread runs the fade at once when already on the UI thread and posts it otherwise, so
     * the view animation always happens there.
     */
    CaptureScanner.ScanListener scanListener = new CaptureScanner.ScanListener() {
        @Override
        public void onScanned() {
            ((Activity) activityRef.get()).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fadeInOverlay();
                }
            });
        }
    };

    public SocketCamC820Controller(WeakReference activityRef) {
        super(activityRef);
    }

    /**
     * Builds the query from the package name, a fresh random device-provider ID on every call, and
     * the SDK token and version. It then opens the entitlement URL and finishes the activity. Any
     * exception, including ActivityNotFoundException when no app handles the scheme, falls to the
     * store dialog and leaves the activity open.
     */
    private void launchEntitlements()
    {
        try
        {
            //Open the companion app's entitlement page
            String appId = String.format("android:%s", ((Context) activityRef.get()).getPackageName());
            String deviceProviderId = "hw:" + UUID.randomUUID().toString();
            String sdkToken = SdkInfo.getToken((Context) activityRef.get());
            int sdkVersion = SdkInfo.getVersion((Context) activityRef.get());

            String launchParams = new StringBuffer()
                    .append("appId=").append(appId)
                    .append("&deviceProviderId=").append(deviceProviderId)
                    .append("&sdkToken=").append(sdkToken)
                    .append("&sdkVersion=").append(sdkVersion)
                    .toString();

            String url = "sktcompanion://entitlements/c860?"+launchParams;

            Intent d = new Intent(Intent.ACTION_VIEW);
            d.setData(Uri.parse(url));

            ((Context) activityRef.get()).startActivity(d);

            ((Activity) activityRef.get()).finish();
        }
        catch (Exception e)
        {
            showMarketDialog();
        }
    }

    private void openStore()
    {
        Uri uri = Uri.parse("market://details?id=" + "com.belvomex.companion");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        //find if there is an app that can process the request
        List<ResolveInfo> apps = ((Context) activityRef.get()).getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // A non-empty match list means some installed app handles the market scheme.
        if (apps.size() > 0) {
            ((Context) activityRef.get()).startActivity(intent);
        } else {
            //no app matching the market scheme, so use https
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.belvomex.companion");
            ((Context) activityRef.get()).startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Only tells the scanner, which just logs it; the base close handler finishes the activity
     * afterwards.
     */
    @Override
    protected void onCloseRequested()
    {
        if(scanner !=null)
            scanner.onDataScanCanceled();
    }

    /**
     * The preview is paused before the camera ID changes and resumed after, so it reopens with the
     * new ID. With rearCamera at its default false, the first tap requests the front camera and
     * sets the flag to true, so the next tap requests the back one.
     */
    @Override
    protected void toggleCamera()
    {
        cameraView.pause();
        cameraView.getCameraSettings().setRequestedCameraId(rearCamera ? android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK : android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        cameraView.resume();
        rearCamera = !rearCamera;
    }

    @Override
    protected String getTitle()
    {
        return ((Context) activityRef.get()).getString(R.string.c820_title);
    }

    @Override
    protected void initialize(int deviceHandle, boolean continuousMode)
    {
        super.initialize(deviceHandle, continuousMode);

        this.deviceHandle = deviceHandle;
        this.continuousMode = continuousMode;

        C820Setup.run();

        //create a scanner with the given parameters
        Bundle extras = ((Activity) activityRef.get()).getIntent().getExtras();
        // The scanner starts decoding in its constructor, so bindViews must already have set
        // cameraView. The callback argument is left null.
        scanner = new CaptureScanner(((Activity) activityRef.get()), extras, cameraView, deviceHandle, continuousMode, null);
        scanner.setListener(scanListener);

        //the provided camera view needs to be setup for the proper capture mode
        cameraView.setupDecoderForDeviceHandle(deviceHandle);

        //start with the torch off
        cameraView.setTorchOff();
    }

    @Override
    protected void bindViews(View view)
    {
        super.bindViews(view);

        cameraView = view.findViewById(R.id.c820_scanner_view);

        menuButton = view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(x -> showPopupMenu(x));
        // Below API level 29 the button is hidden, so the popup menu cannot be opened there.
        if(Build.VERSION.SDK_INT<29)
            menuButton.setVisibility(View.GONE);
    }

    @Override
    protected void setTorch(boolean torchOn)
    {
        if(torchOn)
            cameraView.setTorchOn();
        else
            cameraView.setTorchOff();
    }

    protected void showPopupMenu(View view)
    {
        //create the popup menu
        PopupMenu popup = new PopupMenu(((Context) activityRef.get()), view);
        MenuInflater inf = popup.getMenuInflater();
        inf.inflate(R.menu.socketcam_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //catch event for popup selection
                int itemId = item.getItemId();
                if (itemId == R.id.menu_upgrade) //launch upgrade dialog
                    showUpgradeDialog();
                else if (itemId == R.id.menu_about) //launch about page
                    openAboutPage();
                else if (itemId == R.id.menu_feedback) //launch feedback page
                    openFeedbackPage();

                // Every item click is reported as handled, including item ids that match no
                // branch.
                return true;
            }
        });

        //display the popup
        popup.show();
    }

    protected void saveScannerState(Bundle outState)
    {
        // These null checks cover lifecycle calls made before initialize has built the scanner.
        if(scanner !=null)
            scanner.onSaveInstanceState(outState);
    }

    protected void releaseResources()
    {
        //release the scanner processes
        if(scanner !=null)
            scanner.onDestroy();

        // Dialogs still showing are dismissed here so none outlives the activity's window.
        if(marketDialog !=null)
            marketDialog.dismiss();
        if(upgradeDialog !=null)
            upgradeDialog.dismiss();
    }

    protected void pauseScanner()
    {
        if(scanner != null)
            scanner.onPause();
    }

    protected void resumeScanner()
    {
        if(scanner != null)
            scanner.onResume();
    }

    public void showMarketDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(((Context) activityRef.get()));
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.companion_app_required);
        builder.setPositiveButton(R.string.open_store, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openStore();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Each call builds a new dialog and keeps only the latest one for releaseResources to
        // dismiss.
        marketDialog = builder.create();
        marketDialog.show();
    }

    protected void showUpgradeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(((Context) activityRef.get()));
        builder.setTitle(R.string.dialog_title);
        builder.setMessage(R.string.upgrade_message);
        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The broadcast is sent before launchEntitlements, which finishes the activity
                // when its launch succeeds.
                LocalBroadcastManager.getInstance((Context) activityRef.get()).sendBroadcast(new Intent("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME"));
                launchEntitlements();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        upgradeDialog = builder.create();
        upgradeDialog.show();
    }

}
