/*
 * Callback handed to the decoder engine through ScannerController so callers can adjust a Camera2
 * CaptureRequest.Builder.
 */
package app.scanner;

import android.hardware.camera2.CaptureRequest;

public interface CaptureRequestConfigurator {
    void configure(CaptureRequest.Builder builder);
}
