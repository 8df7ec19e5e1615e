/*
 * Keeps one process-wide instance, created on the first request. getInstance is synchronized, so
 * concurrent first calls still share a single object; arMode starts false.
 */
package settings;

import android.content.Context;

/**
 * Camera settings of the decoder engine shared by the app. AR mode is set by ScannerController
 * from the type of the last plugin registered.
 */
public class CameraSettings {

    private static CameraSettings instance;
    private boolean arMode = false;

    private CameraSettings() {
    }

    public static synchronized CameraSettings getInstance(Context context) {
        if (instance == null) {
            instance = new CameraSettings();
        }
        return instance;
    }

    public void setArMode(boolean arMode) {
        this.arMode = arMode;
    }
}
