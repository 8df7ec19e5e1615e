/*
 * Shows the camera preview on a SurfaceView and feeds each preview frame to the decoder and
 * plugins. The surface callbacks drive the lifecycle: surfaceCreated starts preview with one
 * reusable callback buffer, surfaceChanged sets the display rotation, and surfaceDestroyed or
 * pause stops the plugins and the preview. Each frame's luma plane is copied and decoded under the
 * view's lock, and results or a preview tick go to PluginManager. A frame counter spaces out
 * AutoFocusTask runs. The CameraController and DecodeManager singletons are fetched in initCamera,
 * which has to run before the other methods.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import logging.Logger;
import app.scanner.ScanResult;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.plugins.PluginManager;

import java.nio.ByteBuffer;

public class PreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {

    //toggle
    private Boolean previewing = false;
    //frame counter
    private int frameCounter = 1;
    //other
    private CameraController controller = null;
    private DecodeManager decodeManager = null;

    //Context
    private Context context = null;
    private SurfaceHolder surfaceHolder = null;

    public PreviewView(Context context) {
        super(context);
        this.context = context;
        initCamera();
    }

    /**
     * Re-fetches the singletons, opening the camera if needed, and restarts preview on the holder
     * kept from surfaceCreated.
     */
    public void restart() {
        initCamera();
        startCamera();
    }

    public void pause() {
        stopCamera();
    }

    /**
     * Preview Callback
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                if (previewing) {
                    if (data != null) {
                        //width
                        Camera.Size previewSize = controller.getCamera().getParameters().getPreviewSize();
                        int width = previewSize.width;
                        int height = previewSize.height;
                        // Rows are taken as packed, so the stride equals the width.
                        int rowStride = width;
                        //check buffer size
                        if (data.length <= (width * height)) {
                            String sizeEx = "Preview Size Is Not Valid!\r\n"
                                    + "The set preview size is " + width + "x" + height + "\r\n"
                                    + "The image returned is " + data.length + "bytes but should be at least " + (width * height);
                            Toast.makeText(context, sizeEx, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Copies the first width*height bytes, the NV21 luma plane; 1280x720
                        // copies 921,600 bytes. The copy keeps the decoder's frame intact once the
                        // shared buffer goes back to the camera, while plugins receive the full
                        // buffer.
                        byte[] frame = new byte[width * height];
                        System.arraycopy(data, 0, frame, 0, width * height);
                        //call decode
                        decodeFrame(frame, width, height, rowStride);
                        //call on frame for plugins
                        PluginManager.dispatchFrame(data, width, height);
                    }
                }
                // Hands the single buffer back to the camera; in buffered callback mode no further
                // frame is delivered until this happens.
                if (previewing) {
                    controller.getCamera().addCallbackBuffer(controller.previewBuffer);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    };

    Camera.ErrorCallback errorCallback = new android.hardware.Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            Logger.error("ERROR: " + error);
            // Only a server-died error restarts the camera; other codes are just logged.
            switch (error) {
                case android.hardware.Camera.CAMERA_ERROR_SERVER_DIED:
                    controller.restartCamera();
                    break;
            }
        }
    };

    /**
     * Starts the preview
     */
    private Boolean startPreview(SurfaceHolder holder) {
        Logger.trace();
        try {
            // Set before the preview starts so the first callbacks are processed.
            previewing = true;
            controller.getCamera().setErrorCallback(errorCallback);
            controller.getCamera().setPreviewDisplay(holder);
            controller.takePicture(this);
            controller.getCamera().startPreview();
            return true;
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }

    /**
     * Auto Focus
     */
    private void autoFocusIfDue(boolean force) {
        try {
            // Disabled decoding or a forced call resets the counter to 0 and then 1, and force
            // also skips the trigger, so a successful decode postpones autofocus. Otherwise the
            // counter rises each frame and, on reaching getDecodeInterval (8), launches an
            // AutoFocusTask and drops to 0. From the start value of 1, the first trigger comes on
            // the seventh call, then on every eighth.
            if ((previewing && controller.autoFocusEnabled) && (!controller.focusLocked)) {

                //Restart?
                if (!decodeManager.isDecodeEnabled() || force) {
                    frameCounter = 0;
                }
                //Add to counter
                frameCounter++;
                //check interval
                if (frameCounter >= controller.getDecodeInterval() && !force) {
                    frameCounter = 0;
                    AutoFocusTask taskFocus = new AutoFocusTask(controller);
                    taskFocus.execute();
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Decode Raw Data
     */
    synchronized private void decodeFrame(byte[] data, int width, int height, int rowStride) {
        try {
            // The method is synchronized because both the preview callback and onPictureTaken
            // decode here, so one frame's store, decode and counter update finish before another's
            // begin.
            controller.setFrame(data, width, height, rowStride);
            ScanResult[] results = decodeManager.decode(data, width, height, rowStride);
            // A result hands the frame to setResultFrame and the plugins and resets autofocus; no
            // result lets the plugins refresh the preview and counts toward the next autofocus.
            if (results.length > 0) {
                controller.setResultFrame(data, width, height, rowStride);
                PluginManager.dispatchResults(results);
                autoFocusIfDue(true);
            } else {
                PluginManager.previewPlugins();
                autoFocusIfDue(false);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Start the Camera
     */
    private void startCamera() {
        Logger.trace();
        try {
            // Nothing is attached if startPreview failed; the buffer is queued before the callback
            // is installed so the first frame has a buffer to fill.
            if (startPreview(surfaceHolder)) {
                PluginManager.startPlugins();
                controller.getCamera().addCallbackBuffer(controller.previewBuffer);
                controller.getCamera().setPreviewCallbackWithBuffer(previewCallback);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Stop the Camera
     */
    private void stopCamera() {
        Logger.trace();
        try {
            //stop plugins
            PluginManager.stopPlugins();
            //check camera instance is available
            if (controller.isCameraOpen()) {
                // Plugins are already stopped at this point. Preview is stopped on every model
                // except the one named below, and the camera is released only when keepCameraOpen
                // is false.
                controller.setContinuousFocus();
                //the preview is kept running on model C771
                if (!android.os.Build.MODEL.equals("C771")) {
                    controller.getCamera().stopPreview();
                }

                if (!controller.keepCameraOpen) {
                    previewing = false;
                    controller.release();
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Initialize Camera
     */
    private void initCamera() {
        Logger.trace();
        try {
            //setup and get ref to objects
            controller = CameraController.getInstance(context);
            decodeManager = DecodeManager.getInstance(context);
            //open camera
            if (!controller.keepCameraOpen)
                controller.openCamera();
            //setup
            SurfaceHolder holder = getHolder();
            // Registers this view for the surface callbacks that start and stop the camera.
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
        // Decodes the JPEG and copies its pixels, treating each pixel as 4 bytes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        ByteBuffer abbuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(abbuffer);
        byte[] pixels = abbuffer.array();
        int rgbLength = bitmap.getWidth() * bitmap.getHeight();
        byte[] yuv = new byte[rgbLength];
        // Keeps the byte at offset 2 of each pixel, one colour channel, as a width*height
        // single-byte image; a 100x100 picture reads offsets 2, 6, ... up to 39,998.
        int step = 4;
        int b = 2;
        for (int i = 0; i < rgbLength; i++) {
            yuv[i] = pixels[b];
            b += step;
        }
        decodeFrame(yuv, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth());
        // Preview is restarted because taking a picture stops it.
        camera.startPreview();
    }

    //===SURFACE HOLDER===//
    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
        Logger.trace();
        //Set the correct display rotation
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display orientation changes only what is shown on screen, not the frame bytes delivered
        // to the decoder.
        controller.setDisplayRotation(wm.getDefaultDisplay().getRotation());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept so restart can start preview again without a new surface.
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

}
