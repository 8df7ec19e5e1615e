/*
 * Exercises ScannerManager with the camera reader, where screens are tied to lifecycle owners and
 * a scanned code goes to the callback of the owner that resumed most recently. Each scan is driven
 * end to end through Robolectric. The reader starts a relay activity, and the relay opens zxing's
 * CaptureActivity with a prompt. The test then answers that activity with a result code and an
 * optional code and checks which callback received it.
 */
package scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alrotra.fwk.barcodereader.core.camera.CameraBarcodeReader;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCodeGoesToTheOwnerThatResumedLast() {
        ScannerManager manager = new ScannerManager(app, ScannerManager.ScannerType.CAMERA);
        Owner list = new Owner();
        Owner details = new Owner();
        Screen listScreen = new Screen();
        Screen detailsScreen = new Screen();
        // The two owners are tied to the manager in two ways, register and attach; both screens
        // are later shown to receive codes.
        manager.register(list, listScreen);
        manager.attach(details, detailsScreen);

        // Both owners are resumed, details last, so the first code must reach only the details
        // screen.
        list.registry.setCurrentState(Lifecycle.State.RESUMED);
        details.registry.setCurrentState(Lifecycle.State.RESUMED);
        scan(manager, Activity.RESULT_OK, "LOT-42");
        assertEquals(List.of("LOT-42"), detailsScreen.codes);
        assertTrue(listScreen.codes.isEmpty());

        // Dropping the list owner to STARTED and back to RESUMED makes it the last to resume. That
        // moves delivery to it without changing the details owner's state.
        list.registry.setCurrentState(Lifecycle.State.STARTED);
        list.registry.setCurrentState(Lifecycle.State.RESUMED);
        scan(manager, Activity.RESULT_OK, "LOT-43");
        assertEquals(List.of("LOT-43"), listScreen.codes);
        assertEquals(List.of("LOT-42"), detailsScreen.codes);
    }

    @Test
    public void theCameraReaderOpensTheScanScreenAndReportsItsCancelAsAnError() {
        ScannerManager manager = new ScannerManager(app, ScannerManager.ScannerType.CAMERA);
        Owner owner = new Owner();
        Screen screen = new Screen();
        manager.register(owner, screen);
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);

        // A null code sends no result Intent. The manager reports this as an error with the
        // message "Cancelled" and no code, and the relay activity is left finishing.
        Activity container = scan(manager, Activity.RESULT_CANCELED, null);

        assertTrue(screen.codes.isEmpty());
        assertEquals(List.of("Cancelled"), screen.errors);
        assertTrue(container.isFinishing());
    }

    /**
     * Starts a scan through the manager's reader, checks that the relay screen opens zxing's scan
     * screen, then answers it as the scan screen would.
     */
    private Activity scan(ScannerManager manager, int resultCode, String code) {
        // The reader starts the relay from the application context, so the started intent is read
        // from the application's shadow.
        manager.getReader().startScanning();
        Intent relay = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraBarcodeReader.ActivityContainer.class.getName(), relay.getComponent().getClassName());

        // The relay is built from the captured intent and taken through setup; only after that is
        // the scan screen's intent expected.
        Activity container = Robolectric.buildActivity(CameraBarcodeReader.ActivityContainer.class, relay).setup().get();
        Intent scanScreen = shadowOf(container).getNextStartedActivity();
        assertEquals(Intents.Scan.ACTION, scanScreen.getAction());
        assertEquals(CaptureActivity.class.getName(), scanScreen.getComponent().getClassName());
        assertEquals("Placez le code-barres dans le cadre", scanScreen.getStringExtra(Intents.Scan.PROMPT_MESSAGE));

        Intent result = code == null ? null : new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code);
        // receiveResult hands the answer to the relay as if the scan screen had returned. Idling
        // the main looper then runs any work posted to the main thread, so the callbacks have run
        // before the caller checks them.
        shadowOf(container).receiveResult(scanScreen, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    /**
     * A minimal lifecycle owner whose state each test sets directly through its registry.
     */
    private static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /** A screen's callback, overriding the names the screens use. */
    private static class Screen extends ScanCallback {
        /**
         * Codes and error messages are kept in arrival order so the tests can compare whole lists.
         */
        final List<String> codes = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void onScan(String barcode) {
            codes.add(barcode);
        }

        @Override
        public void onError(Exception exception) {
            errors.add(exception.getMessage());
        }
    }
}
