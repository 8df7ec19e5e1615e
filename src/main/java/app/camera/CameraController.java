/*
 * Owns the single shared Camera: the private constructor opens it, and openCamera picks the front
 * or back camera. On the first open it configures preview size, frame rate, focus, format and
 * picture size, while release and restartCamera save those parameters and reapply them on later
 * opens. Callers reach the instance through getInstance and then use setDisplayRotation,
 * setFlashEnabled, setUseFrontCamera and the focus helpers, all of which act on the current
 * m_Camera. Errors while opening or configuring are logged rather than thrown, so callers check
 * isCameraOpen instead of expecting exceptions. previewBuffer and the two FrameData holders are
 * shared with the preview code, which queues the buffer and records decoded frames here.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import logging.Logger;
import app.scanner.FrameData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraController {

    //instance
    private static CameraController controller = null;
    /**
     * Number of frames PreviewView counts between autofocus triggers, returned by
     * getDecodeInterval; nothing here changes it.
     */
    private static int DEC_INTERVAL = 8;
    //Camera objects
    private Camera m_Camera = null;
    /**
     * Per-facing parameter snapshots written by configureCamera and saveParameters and pushed back
     * by applyParameters when the camera is reopened.
     */
    private Camera.Parameters m_BackParameters = null;
    private Camera.Parameters m_FrontParameters = null;
    //Context
    private Context m_Context = null;
    //Camera IDs
    private int m_CameraID = -1;
    /**
     * findCameraIds overwrites these for every match, so each holds the last index of its facing;
     * -1 means none was found.
     */
    private int m_BackCameraID = -1;
    private int m_FrontCameraID = -1;
    //Flags
    private Boolean m_UseFrontCamera = false;
    /**
     * True between a successful openCamera and release; openCamera returns at once while it is
     * set.
     */
    private Boolean m_CameraOpen = false;
    /**
     * Mirrors the mode setFlashEnabled last applied; it is left untouched when the camera reports
     * no flash modes.
     */
    private Boolean m_FlashOn = false;
    private Camera.Size m_PreviewSize = null;
    /**
     * When true, PreviewView.stopCamera stops the preview but neither releases the camera nor
     * clears its previewing flag, and initCamera skips openCamera.
     */
    public boolean keepCameraOpen = true;
    /**
     * Set only when macro or auto focus mode is chosen in configureCamera; PreviewView launches
     * AutoFocusTask only while this is true and focusLocked is false.
     */
    public boolean autoFocusEnabled = false;
    public boolean focusLocked = false;
    private boolean m_Inited = false;
    /**
     * 1920*1080*3/2 = 3,110,400 bytes, a full luma plane plus half as many chroma bytes: the NV21
     * size at the 1920*1080 area bound used in findBestPreviewSize. PreviewView queues this one
     * array with addCallbackBuffer for every frame.
     */
    public byte[] previewBuffer = new byte[1920 * 1080 * 3 / 2];
    //FrameData
    private FrameData m_frm = new FrameData();
    private FrameData m_res = new FrameData();

    /**
     * Opens the camera right away, so the first getInstance call runs the whole find, open and
     * configure sequence.
     */
    private CameraController(Context context) {
        Logger.trace();
        m_Context = context;
        openCamera();
    }

    /**
     * Singleton Method
     */
    public static CameraController getInstance(Context context) {
        // Not synchronized; the Context from the first call is kept, and later contexts are
        // ignored.
        if (controller == null) {
            controller = new CameraController(context);
        }
        return controller;
    }

    /**
     * Find All The Camera IDs?
     */
    private void findCameraIds() {
        // If several cameras share a facing, the highest index wins because the loop keeps
        // overwriting.
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    m_FrontCameraID = i;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    m_BackCameraID = i;
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Open FRONT Camera
     */
    private Boolean openFrontCamera() {
        // Opens the first front-facing camera by index and records its id; returns false when none
        // exists or open throws, so openCamera falls back to the default camera.
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    m_Camera = Camera.open(i);
                    m_CameraID = i;
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
        return false;
    }

    /**
     * Open the Camera
     */
    public void openCamera() {
        Logger.trace();
        try {
            // Prevents a second open; restartCamera clears the flag through release first.
            if (m_CameraOpen)
                return;
            //Get the IDs of the cameras
            findCameraIds();
            //Try to open the one we want to open
            if (m_FrontCameraID >= 0 && m_BackCameraID == -1) {
                m_UseFrontCamera = true;
            } else if (m_FrontCameraID == -1 && m_BackCameraID >= 0) {
                m_UseFrontCamera = false;
            } else if ((m_FrontCameraID == -1) && (m_BackCameraID == -1)) {
                // No camera at all: returns with m_CameraOpen still false.
                return;
            }
            //Open front or back cam, retrying the default camera up to 10 times
            int retryCameraOpenCount = 0;
            int maxRetryCount = 10;
            Boolean openReturn = false;
            if (m_UseFrontCamera)
                openReturn = openFrontCamera();
            // Reached when the back camera is wanted or the front open failed. Camera.open()
            // without an id opens the default back-facing camera; the loop makes up to 10 attempts
            // 1 s apart, so a busy camera can hold this call for about 10 seconds.
            if (openReturn == false) {
                m_Camera = null;
                while (retryCameraOpenCount++ < maxRetryCount) {
                    try {
                        Logger.info("Opening camera");
                        m_Camera = Camera.open();
                        break;
                    } catch (Exception ex) {
                        Logger.debug("HSMLog", "Camera Open Fails = " + retryCameraOpenCount);
                        Thread.sleep(1000);
                    }
                }
                // All attempts failed or open returned null: m_CameraOpen stays false.
                if (m_Camera == null)
                    return;
                // Records id 0 for computeDisplayOrientation whenever the camera came from the
                // no-argument open.
                m_CameraID = 0;
            }
            //Camera is now open!
            m_CameraOpen = true;
            //Configure the camera
            if (!m_Inited) {
                //if this is the first time we're running, configure otherwise
                //set the parameters we saved in the restartCamera method
                configureCamera();
                m_Inited = true;
            } else {
                applyParameters();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }

    /**
     * Save all Camera Parameters
     */
    private void saveParameters() {
        // Must run before release, since parameters can only be read from a live camera; the
        // snapshot goes to the slot of the currently selected facing.
        try {
            if (m_Camera != null) {
                if (m_UseFrontCamera)
                    m_FrontParameters = m_Camera.getParameters();
                else
                    m_BackParameters = m_Camera.getParameters();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Release the Camera
     */
    public void release() {
        Logger.trace();
        try {
            //Save parameters
            saveParameters();
            //release
            if (m_Camera != null) {
                // m_Camera keeps the released object; clearing m_CameraOpen is what lets the next
                // openCamera replace it.
                m_Camera.release();
                m_CameraOpen = false;
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Compute the correct display orientation
     */
    private int computeDisplayOrientation(int cameraId, int displayOrientation) {
        // Example: a back camera mounted at 90 with the display at 90 gives (90-90+360)%360 = 0,
        // and with the display at 0 gives 90. A front camera at 270 with the display at 90 gives
        // (270+90)%360 = 0, then mirrored (360-0)%360 = 0. Returns -1 if the info lookup throws.
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + displayOrientation) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                result = (info.orientation - displayOrientation + 360) % 360;
            }
            return result;
        } catch (Exception ex) {
            Logger.logException(ex);
            return -1;
        }
    }

    /**
     * Set the correct display orientation
     */
    public void setDisplayRotation(int rotationDegrees) {
        Logger.trace();
        int degrees = 0;
        // Maps Surface.ROTATION_* constants to degrees; any other value leaves degrees at 0.
        switch (rotationDegrees) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        try {
            int result = computeDisplayOrientation(m_CameraID, degrees);
            m_Camera.setDisplayOrientation(result);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Set all the paramets for the camera
     */
    private void configureCamera() {
        Logger.trace();
        try {
            //Get parameters
            Camera.Parameters parameters = m_Camera.getParameters();
            String myModel = android.os.Build.MODEL;
            // Models whose lower-cased name contains "glass" take the first listed preview size
            // and a fixed 30 fps range, given in the thousandths units setPreviewFpsRange expects,
            // and skip the size search and ISO setting.
            if (myModel.toLowerCase(Locale.ENGLISH).contains("glass")) {
                Logger.info("Google Glass Detected!");
                Size askedSize = parameters.getSupportedPreviewSizes().get(0);
                parameters.setPreviewSize(askedSize.width, askedSize.height);
                m_PreviewSize = askedSize;
                parameters.setPreviewFpsRange(30 * 1000, 30 * 1000);
            } else {
                //Set preview size
                Size askedSize = findBestPreviewSize();
                parameters.setPreviewSize(askedSize.width, askedSize.height);
                Logger.info("Preview: " + String.valueOf(askedSize.width) + "x" + String.valueOf(askedSize.height));
                m_PreviewSize = askedSize;
                applyPreviewFpsRange(parameters);
                // iso-values is read as a comma-separated list; the first entry equal to 800, or
                // to ISO800 ignoring case, becomes the iso value, otherwise ISO is left unchanged.
                String iso = parameters.get("iso-values");
                if (iso != null) {
                    String[] isoValues = iso.split(",");
                    if (isoValues != null && isoValues.length > 0) {
                        for (String isoValue : isoValues) {
                            if (isoValue.equals("800") || isoValue.toUpperCase().equals("ISO800")) {
                                parameters.set("iso", isoValue);
                                break;
                            }
                        }
                    }
                }
            }
            //Focus
            applyFocusArea(parameters);
            //Focus mode
            List<String> availableFocusModes = parameters.getSupportedFocusModes();
            // Macro is preferred over auto; when neither is supported autoFocusEnabled stays
            // false, which turns off PreviewView's periodic autofocus.
            if (availableFocusModes != null) {
                if (availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    autoFocusEnabled = true;
                } else if (availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoFocusEnabled = true;
                }
            }
            //preview format
            List<Integer> availablePreviewFormats = parameters.getSupportedPreviewFormats();
            // NV21 stores the full luma plane first, which is the part PreviewView copies out for
            // decoding.
            if (availablePreviewFormats != null && availablePreviewFormats.contains(ImageFormat.NV21)) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }
            //Set zoom to 0
            if (parameters.isZoomSupported()) {
                parameters.setZoom(0);
            }
            //Picture Size
            List<Size> pictSizes = parameters.getSupportedPictureSizes();
            if (pictSizes != null && pictSizes.size() > 0) {
                // The first supported picture size is taken as listed, without comparing sizes.
                Size pictSize = parameters.getSupportedPictureSizes().get(0);
                parameters.setPictureSize(pictSize.width, pictSize.height);
                Logger.info("Picture: " + String.valueOf(pictSize.width) + "x" + String.valueOf(pictSize.height));
            }
            //Set quality
            parameters.setJpegQuality(100);
            //Set settings
            if (m_UseFrontCamera)
                m_FrontParameters = parameters;
            else
                m_BackParameters = parameters;
            // The parameters are stored before being applied so a later reopen can reuse them
            // through applyParameters.
            m_Camera.setParameters(parameters);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Uses the last supported range (index size()-1) for both bounds; a null list leaves the rate
     * unchanged, and an empty list throws inside the try and is logged.
     */
    private void applyPreviewFpsRange(Camera.Parameters parameters) {
        try {
            List<int[]> fps = parameters.getSupportedPreviewFpsRange();
            if (fps != null) {
                int[] minFps = fps.get(fps.size() - 1);
                parameters.setPreviewFpsRange(minFps[0], minFps[1]);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns the preview size whose area is closest to one megapixel among
     * those with an aspect ratio near the display's
     */
    public Camera.Size findBestPreviewSize() {
        Logger.trace();
        // Keeps sizes within 0.4 of the screen ratio whose area lies between 640*480 and
        // 1,000,000-78,400 = 921,600; the resultFinal test is the tighter upper bound. Among
        // those, the smallest distance to 1,000,000 means the largest area. On a 1920x1080 screen
        // (ratio 1.778), 1280x720 (area 921,600, distance 78,400) wins, 1920x1080 fails the area
        // test, and 640x480 (ratio 1.333) misses by 0.444. If nothing qualifies, the first
        // supported size is returned.
        int diff = Integer.MAX_VALUE;
        double delta = 0.4;
        // Read outside the try, so a failure here reaches configureCamera's catch instead.
        List<Camera.Size> sizes = m_Camera.getParameters().getSupportedPreviewSizes();
        Camera.Size bestSize = sizes.get(0);
        try {
            WindowManager wm = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                // Ordering the sides with max and min keeps the ratio at least 1, matching
                // landscape camera sizes whatever the screen rotation.
                Point screen = new Point(Math.max(display.getWidth(), display.getHeight()),
                        Math.min(display.getWidth(), display.getHeight()));
                float screenRatio = (float) screen.x / (float) screen.y;
                for (Camera.Size s : sizes) {
                    float mRatio = (float) s.width / (float) s.height;
                    // mResult and resultFinal both equal 1,000,000 minus the area.
                    int mResult = 1000000 - s.width * s.height;
                    float ratioFinal = (screenRatio - mRatio);
                    int resultFinal = 1000000 - s.height * s.width;
                    if ((Math.abs(ratioFinal) <= (float) delta)
                            && (resultFinal >= 78400)
                            && (s.width * s.height <= 1920 * 1080)
                            && (s.width * s.height >= 640 * 480)
                            ) {
                        if (Math.abs(mResult) < diff) {
                            diff = Math.abs(mResult);
                            bestSize = s;
                        }
                    }

                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return bestSize;
    }

    /**
     * Start fresh the camera
     */
    public void restartCamera() {
        Logger.trace();
        // release saves the current parameters, and since the controller is already initialised,
        // openCamera reapplies them instead of reconfiguring.
        release();
        openCamera();
    }

    /**
     * Gets a reference to the camera
     */
    public Camera getCamera() {
        return m_Camera;
    }

    /**
     * Returns the state of the camera
     */
    public Boolean isCameraOpen() {
        return m_CameraOpen;
    }

    /**
     * Convenience method to apply camera parameters
     */
    private void applyParameters() {
        try {
            // Does nothing when the selected facing has no saved parameters, leaving the driver's
            // defaults.
            if ((m_UseFrontCamera && m_FrontParameters != null) ||
                    (!m_UseFrontCamera && m_BackParameters != null)) {
                if (m_UseFrontCamera)
                    m_Camera.setParameters(m_FrontParameters);
                else
                    m_Camera.setParameters(m_BackParameters);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Convenience method to apply the FocusArea
     */
    private void applyFocusArea(Camera.Parameters parameters) {
        try {
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusArea = new ArrayList<Camera.Area>();
                // Focus areas use driver coordinates from -1000 to 1000, so this rectangle covers
                // the central third in each direction, at the maximum weight of 1000.
                focusArea.add(new Camera.Area(new Rect(-333, -333, 333, 333), 1000));
                parameters.setFocusAreas(focusArea);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Sets which camera to use, Back or Front
     */
    public void setUseFrontCamera(Boolean useFrontCamera) {
        Logger.trace();
        // Restarts only when the value actually changes; the flag is switched before restartCamera
        // so openCamera picks the new facing when both exist.
        if (m_UseFrontCamera == false && useFrontCamera == true) {
            m_UseFrontCamera = true;
        } else if (m_UseFrontCamera == true && useFrontCamera == false) {
            m_UseFrontCamera = false;
        } else {
            return;
        }
        restartCamera();
    }

    /**
     * Sets the flash to Off or On
     */
    public void setFlashEnabled(boolean enabled) {
        Logger.trace();
        try {
            //Get parameters
            Camera.Parameters p = m_Camera.getParameters();
            //is enabled?
            if (enabled) {
                // Torch is tried before ON; if neither is listed m_FlashOn becomes false, and if
                // the list is null neither the mode nor m_FlashOn changes, though the parameters
                // are still reapplied.
                List<String> flashModes = p.getSupportedFlashModes();
                if (flashModes != null) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        m_FlashOn = true;
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        m_FlashOn = true;
                    } else {
                        m_FlashOn = false;
                    }
                }
            }
            //is disabled?
            else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                m_FlashOn = false;
            }
            //Apply
            m_Camera.setParameters(p);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns the state of the flash
     */
    public boolean isFlashOn() {
        Logger.trace();
        return m_FlashOn;
    }

    /**
     * Does not take a picture; the callback is ignored
     */
    public void takePicture(android.hardware.Camera.PictureCallback callback) {
        Logger.trace();
    }

    public void setContinuousFocus() {
        try {
            // Cancels any autofocus and applies the first available of infinity, continuous-video
            // or continuous-picture. It then sets and applies the original mode again, so the mode
            // read at the start is the one in effect afterwards. A null mode list throws and is
            // logged.
            m_Camera.cancelAutoFocus();
            Camera.Parameters parameters = m_Camera.getParameters();
            String originalFocusMode = parameters.getFocusMode();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            m_Camera.setParameters(parameters);
            parameters.setFocusMode(originalFocusMode);
            m_Camera.setParameters(parameters);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Stores the array reference, not a copy; PreviewView passes the luma copy it made for this
     * frame.
     */
    public void setFrame(byte[] pixels, int width, int height, int rowStride) {
        m_frm.pixels = pixels;
        m_frm.width = width;
        m_frm.height = height;
        m_frm.rowStride = rowStride;
    }

    /**
     * Only called when a decode returns at least one result, so m_res keeps the last successful
     * frame.
     */
    public void setResultFrame(byte[] pixels, int width, int height, int rowStride) {
        m_res.pixels = pixels;
        m_res.width = width;
        m_res.height = height;
        m_res.rowStride = rowStride;
    }

    /**
     * PreviewView uses this value, 8, as the autofocus frame interval.
     */
    public int getDecodeInterval() {
        return DEC_INTERVAL;
    }
}
