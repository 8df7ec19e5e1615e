/*
 * Keeps one process-wide Connection, built for BLE or classic Bluetooth. createInstance builds it,
 * getInstance returns it, and destroyInstance releases it and clears the field. getInstance
 * returns null before createInstance succeeds, and a different transport can only be chosen after
 * destroyInstance.
 */
package reader.bluetooth;

import android.content.Context;

import com.honeywell.scanner.sdk.bt.classicbt.DeviceClassicBTConnection;

import app.ble.BleConnectionManager;
import transport.TransportType;

/**
 *   This() Connection Manager Class can create the connection instance based on the connection type such as Bluetooth classic or ble.
 *    The app  should create a connection instance via calling (1) createInstance (2) connect which is implemented in Connection Class
 *
 */


public abstract class ConnectionManager {

    /**
     * Records the transport of the live instance; it holds ClassicBT before any instance is
     * created.
     */
    private static TransportType connectionType= TransportType.ClassicBT; // default
    private static Connection instance;
    private static final DebugLog logger = DebugLog.getInstance();

    static {
        // Sets the shared static DebugLog threshold to INFO. DeviceInfo's static block writes the
        // same static level, so whichever class initialises last decides it.
        DebugLog.enable();
    }

    public static ConnectionResult createInstance(Context context, TransportType type) {
        logger.log("Creating Bluetooth Instance", DebugLog.DEBUG_LEVEL_INFO);
        // The existing-instance test comes first, so any type, even an unsupported one, gets
        // Exist_instance while an instance is held.
        if (instance != null) {
            return ConnectionResult.Exist_instance ;
        }else if(type == TransportType.BLE){
            BleConnectionManager.init(context);
            instance = BleConnectionManager.getInstance();
            connectionType = TransportType.BLE;
            logger.log("Bluetooth Type Selected is Bluetooth Low energy Peripheral...", DebugLog.DEBUG_LEVEL_INFO);
            return ConnectionResult.Success ;
        }else if(type == TransportType.ClassicBT){
            DeviceClassicBTConnection.init(context);
            instance = DeviceClassicBTConnection.getInstance();
            connectionType = TransportType.ClassicBT;
            logger.log("Bluetooth Type Selected is Classic bluetooth Peripheral...", DebugLog.DEBUG_LEVEL_INFO);
            return ConnectionResult.Success ;
        }else {
            // A null type also ends here, because neither equality test matches it.
            logger.log("No bluetooth connection instance...", DebugLog.DEBUG_LEVEL_INFO);
            return  ConnectionResult.NO_Instance ;
        }

    }
    public static void destroyInstance()  {

        if (instance != null){
            // The connection is released before the reference is dropped, so a later
            // createInstance starts fresh.
            instance.release();
            logger.log("BT connection is destroyed ", DebugLog.DEBUG_LEVEL_INFO);
            instance = null;

        }
    }
    /**
     * Logs only when an instance exists; otherwise returns null without logging.
     */
    public static Connection getInstance()  {
        if (instance != null){
            logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
            logger.log("BT connection instance is created " + instance, DebugLog.DEBUG_LEVEL_INFO);
            logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);

            return instance;
        }
        else {
            return null;
        }
    }




}
