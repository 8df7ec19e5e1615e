/*
 * Runs the same sequence on the Zebra and CipherLab readers, which differ only in the static
 * trigger that fires a scan. A Screen callback is registered under a lifecycle owner, the reader
 * observes that owner, connects and is resumed. Two triggered codes must then reach onScan in
 * order with no error, and after disconnect a third trigger must reach nothing. The main looper is
 * idled after each step so anything the reader posted to it runs before the check.
 */
package com.alrotra.fwk.barcodereader.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alrotra.fwk.barcodereader.core.cipherlab.CipherLabBarcodeReader;
import com.alrotra.fwk.barcodereader.core.zebra.ZebraBarcodeReader;
import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import barcode.BarcodeScanner;
import scan.ScanCallback;

/** The built-in Zebra and CipherLab scanners, through their SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReadersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theZebraReaderDeliversEachTriggeredCodeUntilDisconnected() {
        readCodesUntilDisconnected(new ZebraBarcodeReader(app), Scanner::trigger);
    }

    @Test
    public void theCipherLabReaderDeliversEachTriggeredCodeUntilDisconnected() {
        readCodesUntilDisconnected(new CipherLabBarcodeReader(app), BarcodeScanner::trigger);
    }

    private void readCodesUntilDisconnected(BarcodeReaderBase reader, Consumer<String> trigger) {
        Owner owner = new Owner();
        Screen screen = new Screen();
        // The listener map is keyed by lifecycle owner, and the reader observes that owner's
        // lifecycle, so it follows the owner's state changes.
        reader.getListeners().put(owner, screen);
        owner.registry.addObserver(reader);

        assertTrue(reader.connect());
        idle();
        // Codes are only triggered once the owner is RESUMED, after the reader has connected.
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
        trigger.accept("LOT-1");
        idle();
        trigger.accept("LOT-2");
        idle();
        assertEquals(List.of("LOT-1", "LOT-2"), screen.codes);
        assertTrue(screen.errors.isEmpty());

        reader.disconnect();
        trigger.accept("LOT-3");
        idle();
        assertEquals(List.of("LOT-1", "LOT-2"), screen.codes);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A bare LifecycleOwner whose state the test sets directly through its registry.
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
     * Records every scanned code and every error so the test can check their order and that no
     * error occurred.
     */
    private static class Screen extends ScanCallback {
        final List<String> codes = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void onScan(String barcode) {
            codes.add(barcode);
        }

        @Override
        public void onError(Exception exception) {
            errors.add(String.valueOf(exception));
        }
    }
}
