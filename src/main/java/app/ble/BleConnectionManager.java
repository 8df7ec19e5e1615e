/*
 * Bridges a BLE link to ReaderListener clients through a singleton built by init(). sendCommand
 * picks a device from discoveredDevices by address, removes its bond, and connects with this
 * object as the BleConnectionListener. onConnected then saves the peripheral, starts RSSI
 * reporting and requests device info. Received bytes go to a DataCollector, which calls back
 * onPacket with parsed packets. onPacket forwards them to every registered listener, by packet
 * style or raw depending on mode. Listeners are kept in a copy-on-write list, so every dispatch
 * loop iterates a snapshot while other calls add or clear entries.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import datapacket.ButtonPacket;
import datapacket.CommandBuilder;
import datapacket.DataCollector;
import datapacket.MenuResponsePacket;
import datapacket.MessagePacket;
import datapacket.Packet;
import datapacket.PacketCallback;
import reader.bluetooth.Connection;
import reader.bluetooth.ConnectionResult;
import reader.bluetooth.DebugLog;
import reader.bluetooth.DeviceInfo;
import reader.bluetooth.ReaderListener;
import transport.StringPair;

public final class BleConnectionManager extends Connection implements BleConnectionListener, PacketCallback{
    private static DebugLog logger = DebugLog.getInstance();
    private static Context appContext ;
    /**
     * Holds ReaderListener objects; entries are cast on read, and null entries are skipped by each
     * dispatch loop.
     */
    private List listeners = new CopyOnWriteArrayList();
    /**
     * Assigned only by init() and set to null by release(), so getInstance() returns null outside
     * that span.
     */
    private static BleConnectionManager instance = null;
    private  List discoveredDevices = new CopyOnWriteArrayList();
    private BleManager bluetoothManager;
    /**
     * Name of the SharedPreferences file that saveConnectedPeripheral writes to.
     */
    private String prefsName= "connectedPeripheral";
    /**
     * Selected in sendCommand by address match; saveConnectedPeripheral and startRssiListener
     * dereference it.
     */
    private BleDevice connectedDevice;
    /**
     * Monitor that notifyConnectWaiter notifies.
     */
    private final Object rssiLock = new Object();
    /**
     * Current link, or null when none; set by sendCommand and cleared in onDisconnected and
     * release.
     */
    private BleConnection connection;
    private boolean connectWaiting = false;
    /**
     * When 1, onPacket forwards each packet's raw data to onDataReceived; any other value
     * dispatches by packet style.
     */
    private int mode = 0;
    /**
     * When true, onPacket stores barcode packets in lastBarcode instead of passing them to
     * listeners.
     */
    private boolean barcodePending = false;
    /**
     * Collects incoming byte chunks and reports parsed packets through onPacket.
     */
    private DataCollector packetParser;
    /**
     * Receives P_INFO menu responses and is then handed to listeners through onDeviceInfo.
     */
    private DeviceInfo menuHandler;
    /**
     * Guards lastBarcode and is notified each time a barcode is stored there.
     */
    private final Object barcodeLock = new Object();
    private MessagePacket lastBarcode;
    static {
        DebugLog.enable();
    }

    /**
     * Reads BleManager.getInstance(), so BleManager.init must have run first, as init() ensures.
     * Registering this as the parser callback is what routes queued bytes back into onPacket.
     */
    public BleConnectionManager() {
        bluetoothManager = BleManager.getInstance();
        if(discoveredDevices != null)
            discoveredDevices.clear();
        packetParser = new DataCollector();
        packetParser.setCallback(this);
        menuHandler = new DeviceInfo();
    }

    /**
     * Returns the singleton typed as Connection; it is null before init() and after release().
     */
    public final static Connection getInstance() {
        return instance;
    }

    /**
     * Sends "P_INFO;DECHDR1" framed by CommandBuilder. The reply arrives as a type 3 packet
     * containing "P_INFO" and is routed to menuHandler.
     */
    private void sendInfoRequest() {
        String request = "P_INFO" + ";" + "DECHDR1";
        // If no link is open, sendRaw returns NO_CONNECTION and nothing is written.
        byte[] data = CommandBuilder.build(request, (byte) 0, (byte) 1).getBytes();
        sendRaw(data);
    }

    /**
     * Order matters: BleManager.init must run before the constructor, which reads
     * BleManager.getInstance(). Each call replaces any earlier instance and its listeners.
     */
    public static void init(Context context) {
        appContext = context ;
        BleManager.init(context);
        instance = new BleConnectionManager();
    }

    private void saveConnectedPeripheral() {
        // Stores the device name and address under the keys "blename" and "bleaddress"; commit
        // writes synchronously.
        SharedPreferences.Editor editor = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString("blename", connectedDevice.getName());
        editor.putString("bleaddress", connectedDevice.getAddress());
        editor.commit();
        logger.log("Save connected peripheral name " + connectedDevice.getName() + " address " + connectedDevice.getAddress(), DebugLog.DEBUG_LEVEL_INFO);
        Log.d("BLE Connection", "Save connected peripheral name " + connectedDevice.getName() + " address " + connectedDevice.getAddress());

    }

    /**
     * Resolves the address held in result's key to a BluetoothDevice and invokes its removeBond
     * method by reflection. Exceptions from the reflective lookup or call are printed and
     * swallowed.
     */
    private void unpairDevice(StringPair result) {
        logger.log("Unpairing device started... " + result, DebugLog.DEBUG_LEVEL_INFO);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(result.getKey());
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            logger.log("Unpairing device completed... " + result, DebugLog.DEBUG_LEVEL_INFO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the error to each listener as onError with code -1.
     */
    @Override
    public void onConnectionError(BleConnection connection, String errorMessage) {
        if (listeners != null) {
            ListIterator iter = listeners.listIterator();
            while (iter.hasNext()) {
                ReaderListener l = (ReaderListener) iter.next();
                if(l != null)
                    l.onError(-1, errorMessage, null);
            }
        }
    }

    /**
     * Stops RSSI reporting and reports code 0 to each listener. It then detaches and drops the
     * connection, so later sendRaw calls return NO_CONNECTION and getState returns 0.
     */
    @Override
    public void onDisconnected(BleConnection connection, String errorMessage) {
        stopRssiListener();
        logger.log("Disconnected device", DebugLog.DEBUG_LEVEL_INFO);

        if (listeners != null) {
            ListIterator iter = listeners.listIterator();
            while (iter.hasNext()) {
                ReaderListener l = (ReaderListener) iter.next();
                if(l != null)
                    l.onError(0, errorMessage, null);
            }
        }
        this.connection.setListener(null);
        this.connection = null;
    }

    @Override
    public void onStateChanged(BleConnection connection, int state) {

    }

    @Override
    public void onBondStateChanged(BleConnection connection, int state) {

    }

    /**
     * Called by packetParser for each parsed packet.
     */
    @Override
    public void onPacket(Packet p) {
        Log.d("BLE Connection", "onDataReceived SDataType " + p.style);
        logger.log("onDataReceived SDataType " + p.style, DebugLog.DEBUG_LEVEL_INFO);
        if(mode == 1) {
            if (listeners != null) {
                ListIterator iter = listeners.listIterator();
                while (iter.hasNext()) {
                    ReaderListener l = (ReaderListener) iter.next();
                    if(l != null)
                        l.onDataReceived(p.getData());
                }
            }
        } else {
            // Style 1 packets are barcodes, 3 are menu responses and 8 are button events; packets
            // of any other style are ignored.
            switch(p.style) {
                case 1: // barcode message
                    MessagePacket mp = (MessagePacket)p;
                    // A payload that contains "EVT:TAG" anywhere loses its first 9 characters.
                    if(mp.payload.contains("EVT:TAG")) {
                        mp.payload = mp.payload.substring(9);
                    }
                    // Payloads containing "OK>" are dropped: they are neither passed to listeners
                    // nor stored.
                    if(mp.payload.contains("OK>")) {
                        break;
                    }
                    // With no barcode pending, the packet goes to every listener. Otherwise it is
                    // stored in lastBarcode under barcodeLock, and notify wakes at most one thread
                    // waiting on that lock.
                    if(!isBarcodePending()) {
                        if (listeners != null) {
                            ListIterator iter = listeners.listIterator();
                            while (iter.hasNext()) {
                                ReaderListener l = (ReaderListener) iter.next();
                                if (l != null)
                                    l.onBarcodeRead(mp, null);
                            }
                        }
                        Log.d("BLE Connection", "Receive barcode aidId " + mp.header + " CodeId " + (int) mp.flag + " barcode " + mp.payload);
                        logger.log("Receive barcode aidId " + mp.header + " CodeId " + (int) mp.flag + " barcode " + mp.payload, DebugLog.DEBUG_LEVEL_INFO);
                    } else {
                        synchronized(barcodeLock) {
                            lastBarcode = mp;
                            logger.log("Receive barcode aidId " + mp.header + " CodeId " + (int) mp.flag + " barcode " + mp.payload, DebugLog.DEBUG_LEVEL_INFO);
                            barcodeLock.notify();
                        }
                    }
                    break;
                case 3: // menu response
                    MenuResponsePacket mrp = (MenuResponsePacket)p;
                    Log.d("BLE Connection", "Receive menu data " + p.getData());
                    logger.log("Receive menu data " + p.getData(), DebugLog.DEBUG_LEVEL_INFO);
                    // Decodes the bytes with the platform default charset, only to search the text
                    // for "P_INFO".
                    String payload = new String(mrp.getData());
                    // menuHandler is updated before listeners are called, so onDeviceInfo sees the
                    // new response. Menu responses without "P_INFO" go to onScanResult instead.
                    if(payload.indexOf("P_INFO") != -1) { // device infos
                        menuHandler.onResponse(mrp);
                        if (listeners != null) {
                            ListIterator iter = listeners.listIterator();
                            while (iter.hasNext()) {
                                ReaderListener l = (ReaderListener) iter.next();
                                if(l != null)
                                    l.onDeviceInfo(menuHandler);
                            }
                        }
                    } else {
                        if (listeners != null) {
                            ListIterator iter = listeners.listIterator();
                            while (iter.hasNext()) {
                                ReaderListener l = (ReaderListener) iter.next();
                                if(l != null)
                                    l.onScanResult(mrp);
                            }
                        }
                    }
                    break;
                case 8: // button event
                    ButtonPacket bp = (ButtonPacket)p;
                    if (listeners != null) {
                        ListIterator iter = listeners.listIterator();
                        while (iter.hasNext()) {
                            ReaderListener l = (ReaderListener) iter.next();
                            if(l != null)
                                l.onDeviceStatus(bp);
                        }
                    }
                    logger.log("Recieve button pressed " + (int)bp.buttonId, DebugLog.DEBUG_LEVEL_INFO);
                    Log.d("BLE Connection", "Receive button press " + (int)bp.buttonId);
                    break;
            }
        }
    }

    /**
     * Does no dispatching itself; each chunk is queued in packetParser, whose callback onPacket
     * handles parsed packets.
     */
    @Override
    public void onDataReceived(BleConnection connection, byte[] data)
    {
        Log.d("BLE Connection", "onDataReceived len " + data.length);
        logger.log("onDataReceived len " + data.length, DebugLog.DEBUG_LEVEL_INFO);

        if(packetParser != null) {
            packetParser.enqueue(data);
        }
    }

    @Override
    public void onPeripheralUpdated(BleConnection connection, int connectedPeripheralIndex, int updatedPeripheralIndex) {
    }

    /**
     * Passes rssi and status to each listener's onProgress.
     */
    @Override
    public void onRssiChanged(BleConnection connection, int rssi, int status) {
        if (listeners != null) {
            ListIterator iter = listeners.listIterator();
            while (iter.hasNext()) {
                ReaderListener l = (ReaderListener) iter.next();
                if(l != null)
                    l.onProgress(rssi, status);
            }
        }
    }

    /**
     * Order matters: saveConnectedPeripheral and startRssiListener both read connectedDevice.
     * Listeners are told through onError with code 3 and the message "Connected". Last comes the
     * info request, whose reply arrives as a style 3 packet in onPacket.
     */
    @Override
    public void onConnected(BleConnection connection) {
        saveConnectedPeripheral();
        startRssiListener();
        if (listeners != null) {
            ListIterator iter = listeners.listIterator();
            while (iter.hasNext()) {
                ReaderListener l = (ReaderListener) iter.next();
                if(l != null)
                    l.onError(3, "Connected", null);
            }
        }
        // Request device's menu data
        sendInfoRequest();
    }

    /**
     * Compares by identity, so adding the same object twice stores it once. A null listener is
     * stored but skipped when events are dispatched.
     */
    @Override
    public void addListener(ReaderListener listener) {
        if (listeners != null) {
            ListIterator iter = listeners.listIterator();
            while (iter.hasNext()) {
                if((ReaderListener) iter.next() == listener)
                    return;
            }
            listeners.add(listener);
        }
    }

    /**
     * Connects to the peripheral whose address is result.getKey(). Any open link is closed first
     * and any connect waiter is woken.
     */
    @Override
    public ConnectionResult sendCommand(StringPair result) {
        logger.log("Connecting device device started... " + result, DebugLog.DEBUG_LEVEL_INFO);
        if(connection != null) {
            try {
                connection.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            connection = null;
        }
        if(connectWaiting) {
            notifyConnectWaiter();
        }

        // First address match in discoveredDevices wins.
        if (discoveredDevices != null) {
            for(BleDevice dev : (List<BleDevice>)discoveredDevices) {
                if(dev.getAddress().equals(result.getKey())) {
                    connectedDevice = dev;
                    logger.log("Discovered Bt devices started... " + dev.getAddress(), DebugLog.DEBUG_LEVEL_INFO);
                    break;
                }
            }
        }

        // Returns NO_Correct_Peripheral when no device has been selected.
        if(connectedDevice == null) {
            logger.log("No device connected " + result, DebugLog.DEBUG_LEVEL_INFO);
            return ConnectionResult.NO_Correct_Peripheral;
        }
        // The bond is removed before connecting. connect is passed this object, so connection
        // callbacks arrive in this class. Exceptions from either step are only logged.
        try {
            unpairDevice(result);
            connection = connectedDevice.connect(this);
        } catch (Exception e) {
            logger.log("Exception while connecting device  " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
        }
        ConnectionResult cr = ConnectionResult.Success;
        logger.log("Device connected and status code is: " + cr, DebugLog.DEBUG_LEVEL_INFO);
        return cr;
    }

    /**
     * Clears discovered devices and has BleManager disconnect, forget and persist an empty
     * peripheral table, then close. Drops listeners and references and nulls instance, so
     * getInstance() returns null until init() runs again.
     */
    @Override
    public void release() {
        if (discoveredDevices != null) {
            logger.log("Cleared discovered Bluetooth devices", DebugLog.DEBUG_LEVEL_INFO);
            discoveredDevices.clear();
        }
        BleManager.getInstance().removeAllPeripherals();
        BleManager.getInstance().close();
        if(listeners != null)
            listeners.clear();
        connectedDevice = null;
        connection = null;
        instance = null;
    }

    /**
     * Stops RSSI reporting and closes the current link, returning NO_CONNECTION if there is none.
     * Clearing the connection field is left to onDisconnected.
     */
    @Override
    public ConnectionResult connect() {
        logger.log("Disconnecting Classic BLE device...... " , DebugLog.DEBUG_LEVEL_INFO);
        if (connection == null) {
            return ConnectionResult.NO_CONNECTION;
        }
        stopRssiListener();
        try {
            connection.close();
        } catch (Exception e) {
            logger.log("Exception while disconnecting device  " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
        }
        logger.log("Disconnecting device stopped... " , DebugLog.DEBUG_LEVEL_INFO);
        return ConnectionResult.Success ;
    }

    /**
     * Returns 0 when there is no connection or its getState throws.
     */
    @Override
    public int getState()
    {
        int result = 0;
        if(connection != null){
            try
            {
                result = connection.getState();
            }
            catch (Exception e)
            {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns whether the Bluetooth adapter is enabled, or false without a BleManager; it does not
     * consult the connection.
     */
    @Override
    public boolean isConnected() {
        if(bluetoothManager != null) {
            logger.log("Bluetooth is Enabled", DebugLog.DEBUG_LEVEL_INFO);
            return bluetoothManager.isBluetoothEnabled();
        }
        return false;
    }

    /**
     * Only removes every listener; the link itself is left open.
     */
    @Override
    public void disconnect() {
        if(listeners != null)
            listeners.clear();
    }

    public boolean isBarcodePending(){
        return barcodePending;
    }

    /**
     * An empty array returns Error_Parameter and no link returns NO_CONNECTION; a null array
     * throws at data.length. Exceptions from write are logged and not rethrown.
     */
    public ConnectionResult sendRaw(byte[] data) {
        logger.log("Send Raw data started... " , DebugLog.DEBUG_LEVEL_INFO);
        if(data.length == 0) {
            return ConnectionResult.Error_Parameter;
        }

        if(connection == null) {
            return ConnectionResult.NO_CONNECTION;
        }

        try {
            connection.write(data);
        } catch(Exception e) {
            logger.log("Send Raw data.... " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
            Log.e("BLE Connection", e.toString());
        }

        ConnectionResult cr = ConnectionResult.Success;
        logger.log("Send Raw data stopped... result is " + cr, DebugLog.DEBUG_LEVEL_INFO);
        return ConnectionResult.Success;
    }

    /**
     * Enables RSSI reporting with the value 1670 only when the device state is 2. Readings then
     * arrive through onRssiChanged.
     */
    public void startRssiListener()
    {
        if (connectedDevice.getState() == 2)
        {
            logger.log("startRssiListener started" , DebugLog.DEBUG_LEVEL_INFO);
            try
            {
                connection.setRssiReporting(1670);
            }
            catch (Exception e)
            {
                logger.log("startRssiListener exception " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
            }
        }
    }

    /**
     * Passes 0 to turn RSSI reporting off; does nothing when there is no connection.
     */
    public void stopRssiListener()
    {
        if (connection != null)
        {
            logger.log("stopRssiListener started" , DebugLog.DEBUG_LEVEL_INFO);
            Log.d("BLE Connection", "stopRssiListener");
            try
            {
                connection.setRssiReporting(0);
            }
            catch (Exception e)
            {
                logger.log("stopRssiListener exception " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
            }
        }
    }


    /**
     * Does nothing unless connectWaiting is set; otherwise notify wakes at most one thread waiting
     * on rssiLock.
     */
    public void notifyConnectWaiter()
    {
        if(!connectWaiting) {
            return;
        }
        synchronized (rssiLock)
        {
            rssiLock.notify();
        }
    }

}
