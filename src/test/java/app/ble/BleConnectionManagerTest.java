/*
 * Checks that a data frame notified by a BLE scanner travels through the connection manager to a
 * registered ReaderListener. The test creates the BLE manager singleton and connects a Robolectric
 * remote device. It then calls the GATT callback by hand with one framed message and waits for the
 * listener to record the payload.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import datapacket.ButtonPacket;
import datapacket.MenuResponsePacket;
import datapacket.MessagePacket;
import reader.bluetooth.ConnectionManager;
import reader.bluetooth.ConnectionResult;
import reader.bluetooth.DeviceInfo;
import reader.bluetooth.ReaderListener;
import transport.StringPair;
import transport.TransportType;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The manager is a singleton, so it is destroyed after each test.
        ConnectionManager.destroyInstance();
    }

    @Test
    public void aBarcodeFrameNotifiedOverTheTerminalIoLinkReachesTheReaderListener() throws Exception {
        // Destroying it first as well means createInstance starts with no instance left from an
        // earlier test.
        ConnectionManager.destroyInstance();
        assertEquals(ConnectionResult.Success, ConnectionManager.createInstance(app, TransportType.BLE));
        // With the BLE transport the test requires getInstance to return the BLE manager, so the
        // cast holds.
        BleConnectionManager manager = (BleConnectionManager) ConnectionManager.getInstance();
        // A copy-on-write list lets the listener add from another thread while the test thread
        // reads.
        List<String> barcodes = new CopyOnWriteArrayList<>();
        manager.addListener(new Barcodes(barcodes));

        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        new BleDeviceImpl(scanner, app, null).connect(manager);
        // The shadow records the GATT that connect opened; the first one is the link under test.
        BluetoothGatt gatt = shadowOf(scanner).getBluetoothGatts().get(0);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] message = "MSGGET0000j]E0LOT-BLE-9".getBytes();
        // Seven header bytes, the third holding the message length, then the message itself.
        frame.write(new byte[] {0x16, (byte) 0xFE, (byte) message.length, 0, 0, 0, 0x0D});
        frame.write(message);
        BluetoothGattCharacteristic dataOut = new BluetoothGattCharacteristic(BleConnectionImpl.DATA_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The notification is delivered by calling the registered GATT callback directly with the
        // DATA_OUT characteristic and the frame.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, dataOut, frame.toByteArray());

        // The listener is reached asynchronously, so the test polls up to 250 times every 20 ms,
        // about five seconds, and stops as soon as a code arrives.
        for (int i = 0; i < 250 && barcodes.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Exactly one code is expected: the end of the message, LOT-BLE-9, not the whole text.
        assertEquals(List.of("LOT-BLE-9"), barcodes);
    }

    private static class Barcodes implements ReaderListener {
        final List<String> barcodes;

        Barcodes(List<String> barcodes) {
            this.barcodes = barcodes;
        }

        @Override
        public void onBarcodeRead(MessagePacket data, StringPair barcodeData) {
            // Only the payload is recorded; the other callbacks stay empty because the test checks
            // codes alone.
            barcodes.add(data.payload);
        }

        @Override
        public void onDataReceived(byte[] data) {
        }

        @Override
        public void onDeviceStatus(ButtonPacket deviceStatus) {
        }

        @Override
        public void onScanResult(MenuResponsePacket data) {
        }

        @Override
        public void onError(int error, String msg, StringPair errorData) {
        }

        @Override
        public void onDeviceInfo(DeviceInfo data) {
        }

        @Override
        public void onProgress(int bytesScanned, int totalBytes) {
        }
    }
}
