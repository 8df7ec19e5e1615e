/*
 * Shared base for the scanner screens. It holds the device handle, mode and camera-facing flag
 * that subclasses set, and bindViews wires the common overlay, title, close, flash and
 * camera-switch views. Button clicks call the abstract hooks onCloseRequested, setTorch and
 * toggleCamera, which each screen implements, and playBeep and fadeInOverlay give scan feedback.
 * bindViews must run before fadeInOverlay, since it sets overlayView.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import res.R;

public abstract class SocketCamController
{
    protected int deviceHandle;
    protected boolean continuousMode;

    protected boolean rearCamera;

    private View overlayView;
    private TextView titleView;
    private ImageView flashButton;
    private ImageView closeButton;
    private ImageButton cameraSwitchButton;

    private int toneVolume = 100;
    private int toneDurationMs = 150;

    private boolean torchOn = false;

    protected WeakReference activityRef;

    public SocketCamController(WeakReference activityRef)
    {
        // Every later cast of the referent to Activity relies on this check, though the weak
        // reference can still be cleared afterwards.
        if (!(activityRef.get() instanceof Activity))
            throw new IllegalArgumentException("Context must be of type Activity");

        this.activityRef = activityRef;
    }

    /**
     * Any exception while querying the package manager hides the flash button, as does a device
     * without a flash.
     */
    private void updateFlashVisibility() {
        try {
            if (((Context) activityRef.get()).getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            flashButton.setVisibility(View.GONE);
        }
    }

    protected void playBeep()
    {
        // A new ToneGenerator is made per beep, at volume 100 on the 0 to 100 scale and lasting
        // 150 ms, and released once the tone has played.
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, toneVolume);
        toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, toneDurationMs);
        new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, toneDurationMs);
    }

    protected void fadeInOverlay()
    {
        // Fades the overlay from fully transparent to opaque over 200 ms each time a scan is
        // reported.
        Animation an = new AlphaAnimation(0.0f, 1.0f);
        an.setDuration(200);
        overlayView.startAnimation(an);
    }

    /**
     * Empty default; subclasses call it first and then store the handle and mode themselves.
     */
    protected void initialize(int deviceHandle, boolean continuousMode)
    {

    }

    protected abstract void onCloseRequested();

    protected abstract void toggleCamera();

    protected abstract String getTitle();

    protected abstract void setTorch(boolean torchOn);

    protected void bindViews(View view)
    {
        overlayView = view.findViewById(R.id.overlay);

        titleView = view.findViewById(R.id.title_text);
        titleView.setText(getTitle());

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The subclass hook runs before finish, so it can report the cancel while the
                // activity is still alive.
                onCloseRequested();
                ((Activity) activityRef.get()).finish();
            }
        });

        flashButton = view.findViewById(R.id.flash_button);
        updateFlashVisibility();
        // The flag and icon are reset to off on every bind, matching a torch that starts off.
        torchOn=false;
        flashButton.setImageDrawable(ContextCompat.getDrawable(((Context) activityRef.get()), R.drawable.flash_off));
        flashButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // torchOn still holds the old state here. Example: with torchOn false,
                // setTorch(true) is called, the flash_on icon is chosen, and then the flag becomes
                // true.
                setTorch(!torchOn);

                if (torchOn)
                    flashButton.setImageDrawable(ContextCompat.getDrawable(((Context) activityRef.get()), R.drawable.flash_off));
                else
                    flashButton.setImageDrawable(ContextCompat.getDrawable(((Context) activityRef.get()), R.drawable.flash_on));

                torchOn = !torchOn;
            }
        });

        cameraSwitchButton = view.findViewById(R.id.camera_switch_button);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Facing changes are left to the subclass, which also flips rearCamera.
                toggleCamera();
            }
        });
    }

    protected void openAboutPage()
    {
        // Opens the page in whatever app handles the web address; startActivity throws if no app
        // does.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.vendor.example/sdk-aboutcamera"));
        ((Context) activityRef.get()).startActivity(intent);
    }

    protected void openFeedbackPage()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.vendor.example/sdk-feedbackcamera"));
        ((Context) activityRef.get()).startActivity(intent);
    }
}
