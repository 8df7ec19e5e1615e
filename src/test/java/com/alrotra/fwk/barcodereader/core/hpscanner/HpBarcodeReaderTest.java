/*
 * Binds an HpBarcodeReader to a Robolectric PosControlService and drives the reader through a
 * hand-moved lifecycle. The reader observes the owner's registry, and its listener map ties that
 * owner to a recording ScanCallback. Connecting and idling the main looper lets the bind callback
 * enable the scanner. A scan reported by the service then reaches the callback once the owner is
 * resumed, and dropping back to STARTED disables the scanner so a later scan reaches none. The
 * looper is idled after each step because binding and callbacks are posted to it.
 */
package com.alrotra.fwk.barcodereader.core.hpscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.hp.android.possdk.PosControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import scan.ScanCallback;

@RunWith(RobolectricTestRunner.class)
public class HpBarcodeReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theScannerIsOpenedClaimedAndEnabledThroughTheServiceAndReportsAScan() throws Exception {
        PosControlService service = Robolectric.setupService(PosControlService.class);
        // Robolectric performs no real binding, so the service's binder is registered for its
        // component and bindService hands it back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PosControlService.class), service.onBind(null));

        HpBarcodeReader reader = new HpBarcodeReader(app);
        Owner owner = new Owner();
        Screen screen = new Screen();
        reader.getListeners().put(owner, screen);
        owner.registry.addObserver(reader);

        // bound through the manifest's service, the callback opens, claims and enables the scanner
        assertTrue(reader.connect());
        // Runs the posted connection callback; without it getEnabled would still be false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.getEnabled());
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);

        // The test expects a count of 1 while the scanner is enabled and 0 once it has been
        // closed.
        assertEquals(1, service.reportScan("LOT-7".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("LOT-7"), screen.codes);
        assertTrue(screen.errors.isEmpty());

        // pausing disables, releases and closes: the service no longer has an enabled scanner
        owner.registry.setCurrentState(Lifecycle.State.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.getEnabled());
        // Only the last connection event is checked, since connecting may already have recorded
        // true entries before it.
        assertEquals(List.of(false), screen.enabled.subList(screen.enabled.size() - 1, screen.enabled.size()));
        assertEquals(0, service.reportScan("LOT-8".getBytes()));
        assertTrue(screen.errors.isEmpty());
        assertTrue(reader.disconnect());
    }

    /**
     * Minimal LifecycleOwner whose registry the test moves by hand to trigger the reader's
     * lifecycle reactions.
     */
    private static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /**
     * Records every callback, so assertions can read scans, error messages and connection changes
     * in order.
     */
    private static class Screen extends ScanCallback {
        final List<String> codes = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final List<Boolean> enabled = new ArrayList<>();

        @Override
        public void onScan(String barcode) {
            codes.add(barcode);
        }

        @Override
        public void onError(Exception exception) {
            errors.add(exception.getMessage());
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            enabled.add(connected);
        }
    }
}
