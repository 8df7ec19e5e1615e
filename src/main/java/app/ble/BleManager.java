/*
 * Process-wide singleton built by init(context). The constructor takes the adapter from the system
 * BluetoothManager, loads the known device table from CsvTableImporter, and starts a
 * BleServiceController. createConnection gives that service to each new BleConnectionImpl. close
 * disconnects every known device; removeAllPeripherals also empties the table and saves it.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

import reader.bluetooth.DebugLog;

public final class BleManager {

    private static BleManager instance = null;
    private static boolean debugEnabled = true;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BleServiceController service;
    private CsvTableImporter devices;
    private static  DebugLog logger = DebugLog.getInstance();

    static {
        DebugLog.enable();
    }

    /**
     * Get the singleton instance. initialize() needs to be called once before.
     *
     * @return Singleton instance
     */
    public final static BleManager getInstance() {
        return instance;
    }

    /**
     * Initialize the singleton object. Needs to be called once before getInstance().
     *
     * @param context activity or application context.
     */
    public static void init( Context context )
    {
        // The tag is set before the first TerminalLog call, so every later log line uses it.
        TerminalLog.setTag("TerminalIo");
        if( debugEnabled )
            TerminalLog.logDebug("initialize");
        // A null context throws before any instance is created, leaving the previous instance in
        // place.
        if( context == null )
            throw new NullPointerException( "Context may not be null" );
        // Each call builds a new instance with its own service and device table.
        instance = new BleManager( context );
    }

    /**
     * @return true if debug logs and consistency checks are enabled. Default is enabled.
     */
    public static boolean isDebugEnabled() { return debugEnabled; }


    /**
     * Creates a connection to the given device.
     *
     * @return the new connection.
     */
    BleConnection createConnection(BleDeviceImpl device, BleConnectionListener listener)   {
        // Package-private; BleDeviceImpl.connect is the caller, and it keeps the returned
        // connection.
        return new BleConnectionImpl(device, listener, service);
    }

    /**
     * Disconnects all known devices.
     */
    public void close() {
        if( debugEnabled )
            TerminalLog.logDebug( "done" );
        // Iterates the device table, whose elements are BleDeviceImpl.
        for ( BleDeviceImpl device : devices )
            device.disconnect();
    }
    public boolean isBluetoothEnabled() {

        return bluetoothAdapter.isEnabled();
    }
    public void removeAllPeripherals()
    {
        logger.log("All peripherals removed", DebugLog.DEBUG_LEVEL_DEBUG);
        if( debugEnabled )
            TerminalLog.logDebug( "removeAllPeripherals" );

        for ( BleDeviceImpl device : devices )
            device.disconnect();
        devices.clear();
        // Saves the now-empty table, so the cleared state is persisted.
        devices.save( context );
    }

    private BleManager(Context context) {
        this.context = context;
        BluetoothManager mng = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mng.getAdapter();
        devices = new CsvTableImporter( bluetoothAdapter );
        devices.init( context );
        startService();
    }

    boolean startService()
    {
        logger.log("Service Started", DebugLog.DEBUG_LEVEL_DEBUG);
        service = new BleServiceController(context);
        // Returns false when the service fails to start; service still refers to the new
        // controller.
        if( !service.start() ) {
            if (debugEnabled)
                TerminalLog.logError("cannot start service");
            return false;
        }
        logger.log("Service Stopped", DebugLog.DEBUG_LEVEL_DEBUG);
        return true;
    }

    static final UUID serviceUuid = UUID.fromString( "0000FEFB-0000-1000-8000-00805F9B34FB" );
}
