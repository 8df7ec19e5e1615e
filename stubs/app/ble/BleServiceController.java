// Stand-in for the service controller of the Telit/Stollmann Terminal I/O BLE layer (not served):
// it holds the context the connections open their GATT link with.
package app.ble;

import android.content.Context;

final class BleServiceController {
    private final Context context;

    BleServiceController(Context context) {
        this.context = context;
    }

    boolean start() {
        return context != null;
    }

    Context getContext() {
        return context;
    }
}
