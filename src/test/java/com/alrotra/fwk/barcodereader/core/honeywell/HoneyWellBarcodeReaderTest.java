package com.alrotra.fwk.barcodereader.core.honeywell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import datapacket.ButtonPacket;
import datapacket.MenuResponsePacket;
import datapacket.MessagePacket;
import reader.bluetooth.ConnectionManager;
import reader.bluetooth.DeviceInfo;
import reader.bluetooth.ReaderListener;
import scan.ScanCallback;
import transport.StringPair;

@RunWith(RobolectricTestRunner.class)
public class HoneyWellBarcodeReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HoneyWellBarcodeReader reader;

    @After
    public void tearDown() {
        if (reader != null) {
            reader.disconnect();
        }
    }

    @Test
    public void theScannersBytesComeOutAsTheBarcodeAndItsMenuAndInfoRepliesAreParsed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        reader = new HoneyWellBarcodeReader(app);
        reader.setBluetoothAddress("00:10:20:30:40:50");
        assertTrue(reader.connect());
        waitFor(() -> reader.getEnabled());
        Owner owner = new Owner();
        Screen screen = new Screen();
        reader.getListeners().put(owner, screen);
        owner.registry.addObserver(reader);
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
        Replies replies = new Replies();
        ConnectionManager.getInstance().addListener(replies);

        // what the scanner sends: a barcode message frame, a menu response, the device info reply
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] message = "MSGGET0000j]E0LOT-2024-17".getBytes();
        bytes.write(new byte[] {0x16, (byte) 0xFE, (byte) message.length, 0, 0, 0, 0x0D});
        bytes.write(message);
        bytes.write("BEPLVL3\u0006.".getBytes());
        bytes.write("P_INFOapp-p_name: Voyager 1602g\r\nhw-sn: 18123B4567\r\napp-sw-rev: BF000123BAA\u0006.".getBytes());
        socket().getInputStreamFeeder().write(bytes.toByteArray());

        waitFor(() -> !screen.codes.isEmpty() && replies.info);
        assertEquals(List.of("LOT-2024-17"), screen.codes);
        assertEquals(List.of("BEPLVL3\u0006."), replies.menus);
        assertEquals("Voyager 1602g", DeviceInfo.scannerName);
        assertEquals("18123B4567", DeviceInfo.serialNumber);
        assertEquals("BF000123BAA", DeviceInfo.appVersion);
    }

    /** The RFCOMM socket the connection's link opened to the scanner. */
    private org.robolectric.shadows.ShadowBluetoothSocket socket() throws Exception {
        Object link = field(ConnectionManager.getInstance(), "connection");
        return shadowOf((BluetoothSocket) field(link, "socket"));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static class Replies implements ReaderListener {
        final List<String> menus = new ArrayList<>();
        volatile boolean info;

        @Override
        public void onScanResult(MenuResponsePacket data) {
            menus.add(new String(data.getData()));
        }

        @Override
        public void onDeviceInfo(DeviceInfo data) {
            info = true;
        }

        @Override
        public void onDataReceived(byte[] data) {
        }

        @Override
        public void onBarcodeRead(MessagePacket data, StringPair barcodeData) {
        }

        @Override
        public void onDeviceStatus(ButtonPacket deviceStatus) {
        }

        @Override
        public void onError(int error, String msg, StringPair errorData) {
        }

        @Override
        public void onProgress(int bytesScanned, int totalBytes) {
        }
    }

    private static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    private static class Screen extends ScanCallback {
        final List<String> codes = new ArrayList<>();

        @Override
        public void onScan(String barcode) {
            codes.add(barcode);
        }
    }
}
