// Stand-in for the peripheral table of the Telit/Stollmann Terminal I/O BLE layer (not served):
// the known peripherals, saved as a list of addresses in the preferences.
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class CsvTableImporter implements Iterable<BleDeviceImpl> {
    private static final String PREFS = "terminalio_peripherals";
    private final BluetoothAdapter adapter;
    private final List<BleDeviceImpl> devices = new CopyOnWriteArrayList<>();

    CsvTableImporter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    void init(Context context) {
        devices.clear();
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("addresses", "");
        if (adapter == null || TextUtils.isEmpty(saved)) {
            return;
        }
        for (String address : saved.split(";")) {
            devices.add(new BleDeviceImpl(adapter.getRemoteDevice(address), context, null));
        }
    }

    void clear() {
        devices.clear();
    }

    void save(Context context) {
        StringBuilder addresses = new StringBuilder();
        for (BleDeviceImpl device : devices) {
            addresses.append(addresses.length() > 0 ? ";" : "").append(device.getAddress());
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("addresses", addresses.toString()).apply();
    }

    @Override
    public Iterator<BleDeviceImpl> iterator() {
        return devices.iterator();
    }
}
