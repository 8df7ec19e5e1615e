package engine;

import android.content.Context;
import android.view.ViewGroup;

import app.camera.CameraController;
import app.camera.PreviewView;
import app.scanner.CameraFacing;
import app.scanner.CaptureRequestConfigurator;

/**
 * The decoder's camera engine: it puts the camera preview (app.camera.PreviewView, which hands
 * each frame to DecodeManager and the results to the plugins) into the decode component, and
 * drives the shared CameraController for torch, facing and shutdown.
 */
public class DecoderEngine {

    private static DecoderEngine instance;
    private final Context context;
    private PreviewView previewView;
    private CaptureRequestConfigurator requestConfigurator;

    private DecoderEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DecoderEngine getInstance(Context context) {
        if (instance == null) {
            instance = new DecoderEngine(context);
        }
        return instance;
    }

    /**
     * Adds the camera preview to the parent, made anew when the parent belongs to another screen,
     * and opens the camera again if a shutdown let it go.
     */
    public void attach(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        CameraController.getInstance(context).openCamera();
        if (previewView == null || previewView.getContext() != parent.getContext()) {
            previewView = new PreviewView(parent.getContext());
        }
        if (previewView.getParent() != null) {
            ((ViewGroup) previewView.getParent()).removeView(previewView);
        }
        parent.addView(previewView, layoutParams);
    }

    public void setPreviewState(Boolean enabled) {
        if (previewView == null) {
            return;
        }
        if (enabled) {
            previewView.restart();
        } else {
            previewView.pause();
        }
    }

    /** Takes the preview out of its component. */
    public void release() {
        if (previewView != null) {
            previewView.pause();
            if (previewView.getParent() != null) {
                ((ViewGroup) previewView.getParent()).removeView(previewView);
            }
            previewView = null;
        }
    }

    /** Stops the preview and lets the camera go. */
    public void shutdown() {
        if (previewView != null) {
            previewView.pause();
        }
        CameraController.getInstance(context).release();
    }

    public void close() {
        shutdown();
    }

    public boolean isRunning() {
        return previewView != null && CameraController.getInstance(context).isCameraOpen();
    }

    public void setCameraFacing(CameraFacing facing) {
        CameraController.getInstance(context).setUseFrontCamera(facing == CameraFacing.FRONT_FACING);
    }

    /** Kept for a camera2 session; the legacy camera that PreviewView runs builds no capture requests. */
    public void setRequestConfigurator(CaptureRequestConfigurator configurator) {
        this.requestConfigurator = configurator;
    }

    public void setTorch(boolean on) {
        if (previewView != null) {
            CameraController.getInstance(context).setFlashEnabled(on);
        }
    }
}
