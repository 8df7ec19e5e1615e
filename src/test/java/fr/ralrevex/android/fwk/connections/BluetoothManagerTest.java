/*
 * Checks that BluetoothManager with DISPLAY_ALL lists both a bonded device and one announced by an
 * ACTION_FOUND broadcast during discovery, in that order, in its myCDSBlueTooth dataset and its
 * device list. Robolectric shadows supply the adapter state, the bonded set, and the device names
 * and classes. The main looper is idled so the broadcast receiver runs.
 */
package fr.ralrevex.android.fwk.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.util.DataBaseHelper;
import dataset.ClientDataSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataBaseHelper.release();
    }

    @Test
    public void theBondedDevicesAndThoseFoundByDiscoveryAreListedInTheDataSet() {
        // Both runtime Bluetooth permissions are granted before the manager touches the adapter.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The adapter is reported enabled before discovery starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
        // setBluetoothClass needs a BluetoothClass instance, built through the reflective helper
        // below.
        shadowOf(printer).setBluetoothClass(bluetoothClass(BluetoothClass.Device.Major.IMAGING));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(printer));
        BluetoothManager manager = new BluetoothManager(app, BluetoothManager.DISPLAY_ALL);
        manager.startDiscovering();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:10:20:30:40:50");
        ShadowBluetoothDevice shadow = shadowOf(scanner);
        shadow.setName("Voyager 1602g");
        shadow.setBluetoothClass(bluetoothClass(BluetoothClass.Device.Major.IMAGING));
        // The broadcast is the route by which a discovered device reaches the manager.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
        shadowOf(Looper.getMainLooper()).idle();

        ClientDataSet devices = manager.myCDSBlueTooth;
        // The bonded device comes first as row 0 and the discovered one follows as row 1.
        assertEquals(2, devices.getRowCount());
        devices.first();
        // The paired flag is shown as "Appairé", and an unpaired device as "Non appairé".
        assertEquals("Appairé", devices.getField(BluetoothManager.TAG_DEVICE_IS_PAIRED).getDisplayText());
        devices.next();
        assertEquals("Voyager 1602g", devices.getField(BluetoothManager.TAG_DEVICE_NAME).getValue());
        assertEquals("00:10:20:30:40:50", devices.getField(BluetoothManager.TAG_DEVICE_ADD).getValue());
        assertEquals("Non appairé", devices.getField(BluetoothManager.TAG_DEVICE_IS_PAIRED).getDisplayText());
        // The device list index matches the dataset row.
        assertEquals(scanner, manager.getListOfBlueToothDevices().get(1));
        manager.stopDiscovering();
    }

    /**
     * The int constructor is not public, so it is called by reflection; any failure becomes an
     * AssertionError that fails the test.
     */
    private static BluetoothClass bluetoothClass(int deviceClass) {
        try {
            java.lang.reflect.Constructor<BluetoothClass> c = BluetoothClass.class.getDeclaredConstructor(int.class);
            c.setAccessible(true);
            return c.newInstance(deviceClass);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
