/*
 * Tests three SocketCam activities, each with CAMERA granted first. openedBy creates the
 * permission activity with given extras and returns the intent it started, which shows which
 * screen it chose and what extras it passed on. The C820 test skips the camera and posts a decoded
 * ZXing Result straight into the BarcodeView's private result handler, then reads the activity's
 * result. The C860 test shows its activation-failed dialog closes the screen from either button.
 */
package com.belvomex.capture.socketcam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import res.R;

/** The SocketCam screens: the permission screen's hand-over, a code read on the C820 screen, the C860 screen's refused activation. */
@RunWith(RobolectricTestRunner.class)
public class SocketCamScreensTest {

    @Test
    public void thePermissionScreenOpensTheScreenItsExtrasAskFor() {
        // With the permission already held, creating the permission screen is enough for it to
        // hand over and finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // TARGET_ACTIVITY "C860" selects the C860 screen, and the device handle and
        // continuous-mode extras must be carried across.
        Intent c860 = openedBy(new Intent().putExtra("TARGET_ACTIVITY", "C860")
                .putExtra("EXTRA_DEVICE_HANDLE", 7).putExtra("EXTRA_DECODE_CONTINUOUS_MODE", true));
        assertEquals(SocketCamC860Activity.class.getName(), c860.getComponent().getClassName());
        assertEquals(7, c860.getIntExtra("EXTRA_DEVICE_HANDLE", 0));
        assertTrue(c860.getBooleanExtra("EXTRA_DECODE_CONTINUOUS_MODE", false));

        // Without TARGET_ACTIVITY the C820 screen is opened, still with the device handle copied.
        Intent c820 = openedBy(new Intent().putExtra("EXTRA_DEVICE_HANDLE", 3));
        assertEquals(SocketCamC820Activity.class.getName(), c820.getComponent().getClassName());
        assertEquals(3, c820.getIntExtra("EXTRA_DEVICE_HANDLE", 0));
    }

    @Test
    public void aCodeDecodedOnTheC820ScreenIsReturnedToTheCaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SocketCamC820Activity screen = Robolectric.buildActivity(SocketCamC820Activity.class,
                new Intent().putExtra("EXTRA_DEVICE_HANDLE", 3).putExtra(Intents.Scan.BEEP_ENABLED, false)).setup().get();

        // What the camera view's decoder thread posts when a frame holds a code.
        Result decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(300, 120, pixels(new MultiFormatWriter().encode("LOT-2024-0042", BarcodeFormat.CODE_128, 300, 120))))));
        BarcodeView barcodeView = ((SocketCamC820View) screen.findViewById(R.id.c820_scanner_view)).getBarcodeView();
        // The handler is private, so it is read by reflection; a zxing_decode_succeeded message
        // carrying a BarcodeResult is what the decoder thread would send.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(barcodeView), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(decoded, null)).sendToTarget();
        // Delivers the message so the screen can set its result and finish.
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("LOT-2024-0042", result.getStringExtra(Intents.Scan.RESULT));
        // The format is returned as the enum name, here "CODE_128".
        assertEquals("CODE_128", result.getStringExtra(Intents.Scan.RESULT_FORMAT));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theC860ScreenOpensAndItsActivationFailedDialogClosesIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A fresh activity per button, since each click finishes the screen it closes.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            SocketCamC860Activity screen = Robolectric.buildActivity(SocketCamC860Activity.class,
                    new Intent().putExtra("EXTRA_DEVICE_HANDLE", 7)).setup().get();
            // The newest dialog is the one shown while the screen was being set up.
            AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.activation_failed), shadowOf(contact).getMessage().toString());
            contact.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Uses create() only, which is already enough for the permission screen to start the next
     * activity and finish.
     */
    private static Intent openedBy(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketCamPermissionActivity.class).putExtras(extras);
        SocketCamPermissionActivity permission = Robolectric.buildActivity(SocketCamPermissionActivity.class, intent).create().get();
        assertTrue(permission.isFinishing());
        return shadowOf(permission).getNextStartedActivity();
    }

    /**
     * Converts a BitMatrix to row-major ARGB, with set bits black and the rest white; for width
     * 300, module (5, 2) lands at index 2 * 300 + 5 = 605.
     */
    private static int[] pixels(BitMatrix code) {
        int[] argb = new int[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                argb[y * code.getWidth() + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return argb;
    }
}
