// Stand-in for the connection of the Telit/Stollmann Terminal I/O BLE layer (not served), over
// Android's GATT API: it opens the GATT link, subscribes to the Terminal I/O data characteristic
// and hands what it notifies to the listener; writes go to the Terminal I/O data-in
// characteristic. The credit-based flow control of Terminal I/O is not done.
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.IOException;
import java.util.UUID;

final class BleConnectionImpl implements BleConnection {
    static final UUID DATA_OUT = UUID.fromString("00000001-0000-1000-8000-008025000000");
    static final UUID DATA_IN = UUID.fromString("00000002-0000-1000-8000-008025000000");
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleDeviceImpl device;
    private volatile BleConnectionListener listener;
    private final BluetoothGatt gatt;
    private volatile int state = 1; // 1 connecting, 2 connected, 0 closed

    BleConnectionImpl(BleDeviceImpl device, BleConnectionListener listener, BleServiceController service) {
        this.device = device;
        this.listener = listener;
        this.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress())
                .connectGatt(service.getContext(), false, callback);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BleConnectionListener l = listener;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = 0;
                device.clearConnection();
                if (l != null) {
                    l.onDisconnected(BleConnectionImpl.this, "Disconnected (" + status + ")");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BleConnectionListener l = listener;
            BluetoothGattService service = g.getService(BleManager.serviceUuid);
            BluetoothGattCharacteristic out = service == null ? null : service.getCharacteristic(DATA_OUT);
            if (out == null) {
                if (l != null) {
                    l.onConnectionError(BleConnectionImpl.this, "No Terminal I/O service");
                }
                return;
            }
            g.setCharacteristicNotification(out, true);
            BluetoothGattDescriptor config = out.getDescriptor(NOTIFY_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            }
            state = 2;
            if (l != null) {
                l.onConnected(BleConnectionImpl.this);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleConnectionListener l = listener;
            if (l != null && DATA_OUT.equals(characteristic.getUuid())) {
                l.onDataReceived(BleConnectionImpl.this, value);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            BleConnectionListener l = listener;
            if (l != null) {
                l.onRssiChanged(BleConnectionImpl.this, rssi, status);
            }
        }
    };

    @Override
    public void setListener(BleConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * A nonzero value asks for the signal strength once; 0 asks for nothing.
     */
    @Override
    public void setRssiReporting(int enable) throws IOException {
        if (enable != 0 && !gatt.readRemoteRssi()) {
            throw new IOException("Cannot read the RSSI");
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void write(byte[] data) throws IOException {
        BluetoothGattService service = gatt.getService(BleManager.serviceUuid);
        BluetoothGattCharacteristic in = service == null ? null : service.getCharacteristic(DATA_IN);
        if (state != 2 || in == null) {
            throw new IOException("Not connected");
        }
        in.setValue(data);
        if (!gatt.writeCharacteristic(in)) {
            throw new IOException("Write refused");
        }
    }

    @Override
    public void close() throws IOException {
        state = 0;
        gatt.disconnect();
        gatt.close();
        device.clearConnection();
    }
}
