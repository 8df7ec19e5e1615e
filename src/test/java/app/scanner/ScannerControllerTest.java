package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.honeywell.camera.HSMCameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.camera.CameraController;
import activation.Activation;
import activation.ActivationResult;
import barcode.results.ResultListener;

/** The Honeywell decoder stack: a camera frame of the preview screen decoded to the result listener. */
@RunWith(RobolectricTestRunner.class)
public class ScannerControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCode128AndAQrCodeInTheCameraFrameReachTheResultListener() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        assertEquals(ActivationResult.SUCCESS, Activation.activate(app, "ACTIVATION-ID"));
        List<String> read = new ArrayList<>();
        ResultListener listener = results -> {
            for (ScanResult result : results) {
                read.add(result.getText() + ": " + new String(result.getRawData(), StandardCharsets.UTF_8));
            }
        };
        ScannerController.getInstance(app).registerListener(listener);

        // The preview screen closes on the first result (ResultsPlugin closes the plugins).
        scan("LOT-2024-0042", BarcodeFormat.CODE_128);
        scan("CULTURE;4711;SERRE 3", BarcodeFormat.QR_CODE);

        assertEquals(List.of("Code 128: LOT-2024-0042", "QR code: CULTURE;4711;SERRE 3"), read);
        ScannerController.getInstance(app).removeListener(listener);
    }

    /** Opens the preview screen, lets its surface appear and gives the camera one frame holding the code. */
    private void scan(String text, BarcodeFormat format) throws Exception {
        HSMCameraPreview screen = Robolectric.buildActivity(HSMCameraPreview.class).setup().get();
        SurfaceView preview = findSurface(screen.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = cameraOf();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, format, size.width, size.height));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    private static Camera cameraOf() {
        return CameraController.getInstance(RuntimeEnvironment.getApplication()).getCamera();
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An NV21 camera frame with the code drawn black on white in its luminance plane. */
    private static byte[] frame(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, width / 2, height / 2);
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int cx = col - left, cy = row - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                nv21[row * width + col] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }
}
