/*
 * Manages a single Bluetooth Classic link to a scanner and turns the bytes it receives into
 * listener events. init stores the Context and builds the one shared instance, whose constructor
 * registers a broadcast receiver that filters discovery results into the devices list through the
 * DiscoveryListener. sendCommand opens the link on a background thread, saves the peer in shared
 * preferences, requests device info and then loops, feeding the bytes it reads into a
 * DataCollector that calls back onPacket. onPacket passes menu, button and barcode packets to
 * every ReaderListener, and while the sync flag is set it holds barcodes in pendingBarcodes until
 * a reply containing "OK>" arrives. connect() closes the link, and release() unregisters the
 * receiver and drops the lists and the link.
 */
package com.honeywell.scanner.sdk.bt.classicbt;

import discovery.DiscoveryListener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import reader.bluetooth.Connection;
import reader.bluetooth.ConnectionResult;
import reader.bluetooth.DebugLog;
import reader.bluetooth.DeviceInfo;
import reader.bluetooth.ReaderListener;

import datapacket.ButtonPacket;
import datapacket.CommandBuilder;
import datapacket.DataCollector;
import datapacket.MenuResponsePacket;
import datapacket.MessagePacket;
import datapacket.Packet;
import datapacket.PacketCallback;

import transport.StringPair;

import link.ClassicLink;

import exceptions.LinkException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceClassicBTConnection extends Connection implements PacketCallback {

    /**
     * Holds StringPair entries keyed by device address; it is a CopyOnWriteArrayList, so the loop
     * in onDeviceFound walks a snapshot even while the receiver adds to it.
     */
    private List                devices = null;
    private static Context      context;
    /**
     * When this is 1, onPacket forwards raw packet data to every listener and skips dispatch by
     * packet type; otherwise packets are routed by their style.
     */
    private int level = 0;
    static private DebugLog logger;
    private List<ReaderListener>    listeners;
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static DeviceClassicBTConnection instance;
    private boolean             receiverRegistered = false;
    private BluetoothReceiver   receiver;
    // Collects found devices, skipping addresses already known
    private DiscoveryListener   callback = new DiscoveryListener() {
        @Override
        public void onDeviceFound(StringPair device) {
            // Deduplicates by key (the address), so a device reported twice during one discovery
            // is stored once, with the name from its first report.
            boolean known = false;
            for (StringPair p : (List<StringPair>) devices) {
                if (p.getKey().equals(device.getKey())) {
                    known = true;
                    break;
                }
            }
            if (known) {
                return;
            }
            devices.add(device);
            logger.log("foundDevice", DebugLog.DEBUG_LEVEL_INFO);
        }

        @Override
        public void onDiscoveryFinished() {
            logger.log("discoveryFinished", DebugLog.DEBUG_LEVEL_INFO);
        }
    };
    private ClassicLink           connection;
    private boolean             waiting = false;
    /**
     * Monitor that wakeWaiter notifies; waiting decides whether the notify happens at all.
     */
    private final Object        waitLock = new Object();
    private int                 mode;
    private int                 version = 1;
    /**
     * Keeps the read loop in sendCommand running; cleared by connect(), release(), a failed
     * connect or a read error.
     */
    private boolean             connected = false;
    private String              prefsName       = "connectedPeripheral";
    private DataCollector       protocolHandler;
    private DeviceInfo          menuParser;
    /**
     * Barcode packets queued under syncLock while the sync flag is set, instead of being passed to
     * listeners.
     */
    private List pendingBarcodes;
    /**
     * Guards pendingBarcodes, and is notified when an "OK>" reply ends a sync.
     */
    private final Object syncLock = new Object();
    public static String macAddress;

    /**
     * Runs once when the class is first loaded.
     */
    static
    {
        logger = DebugLog.getInstance();
        DebugLog.enable();
    }
    /**
     * Returns null if init has not been called yet.
     */
    public final static DeviceClassicBTConnection getInstance() {
        logger.log("Class BT Connection instance is created", DebugLog.DEBUG_LEVEL_INFO);
        return instance;
    }

    private void sendInfoRequest() {
        // The command text is "P_INFO;DECHDR1"; the menu reply that carries "P_INFO" is later
        // routed to menuParser in onPacket.
        String  cmd = "P_INFO" + ";";
        cmd += "DECHDR1";

        byte[]  request = CommandBuilder.build( cmd, (byte)0, (byte)1 ).getBytes();
        sendRawData( request );
    }


    @Override
    public int getState() {
        // Reports 3 only when a link object exists and says it is connected, and 0 in every other
        // case, including before any connect and after connect() or release().
        if (connection != null && connection.isConnected()) {
            return 3;
        }
        return 0;
    }


    /**
     * context must be assigned before the constructor runs, because the constructor registers the
     * receiver only when context is non-null. A second call replaces the instance without
     * unregistering the first one's receiver.
     */
    public static void init(Context c) {
        context = c;
        instance = new DeviceClassicBTConnection();
    }

    DeviceClassicBTConnection() {
        devices = new CopyOnWriteArrayList();
        listeners = new CopyOnWriteArrayList<ReaderListener>();

        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Without a context, no broadcasts are registered, so discovery results never reach
        // devices.
        if (context != null)
        {
            receiver = new BluetoothReceiver();
            context.registerReceiver(receiver, foundFilter);
            context.registerReceiver(receiver, discoveryFilter);
            receiverRegistered = true;
        }

        protocolHandler = new DataCollector();
        // Makes this object the DataCollector's callback, so bytes enqueued by the read loop come
        // back as packets through onPacket.
        protocolHandler.setCallback(this);

        menuParser = new DeviceInfo();

        pendingBarcodes = new ArrayList();
    }

    /**
     * Writes the peer under the keys classic_name and classic_address in the preferences file
     * named by prefsName. commit writes synchronously, on the connect thread. Needs a non-null
     * context.
     */
    private void saveConnectedDevice( StringPair p )
    {
        SharedPreferences prefs = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "classic_name", p.getValue() );
        editor.putString( "classic_address", p.getKey() );
        editor.commit();
        logger.log(" Showing connected peripheral device Data.... \n Device Name " + p.getValue() + " and Address is" + p.getKey(), DebugLog.DEBUG_LEVEL_INFO);
        Log.d("ClassicBT Connection", "Save connected peripheral name "+p.getValue()+" address "+p.getKey());
    }

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Phones, computers and audio/video devices are dropped before any further checks.
                int deviceClass = device.getBluetoothClass().getMajorDeviceClass();
                if (deviceClass==BluetoothClass.Device.Major.PHONE
                        || deviceClass==BluetoothClass.Device.Major.COMPUTER
                        || deviceClass==BluetoothClass.Device.Major.AUDIO_VIDEO)
                {
                    //We don't support those devices
                    return;
                }
                String deviceName = device.getName();
                int deviceType = device.getType();
                // Only classic or dual-mode devices that report a name go on; unnamed or
                // low-energy-only devices are ignored.
                if ((device.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC
                        ||  device.getType()==BluetoothDevice.DEVICE_TYPE_DUAL)
                        && device.getName()!=null)
                {
                    logger.log("Bluetooth Connection Searching starts... ", DebugLog.DEBUG_LEVEL_INFO);
                    // An empty macAddress means every device that passes the filters is reported;
                    // a non-empty one limits reporting to the device whose address matches it
                    // exactly.
                    if(macAddress.isEmpty()){
                        logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
                        StringPair p = new StringPair(device.getAddress(), device.getName());
                        logger.log("Device Type:------ "+device.getType()+" Device Address"+ device.getAddress()+"--- Device Name "+device.getName(), DebugLog.DEBUG_LEVEL_INFO);
                        callback.onDeviceFound(p);
                        logger.log("Bluetooth device found... ", DebugLog.DEBUG_LEVEL_INFO);
                        logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
                    }
                    if(! macAddress.isEmpty()){

                        // compareTo returning 0 means an exact, case-sensitive string match, so
                        // the address must be written in the same case that the platform reports.
                        if((device.getAddress().compareTo(macAddress)==0)){
                            logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
                            logger.log("Bluetooth Connection if mac address is not empty... ", DebugLog.DEBUG_LEVEL_INFO);
                            logger.log("Device Type:------ "+device.getType()+" Device Address"+ device.getAddress()+"--- Device Name "+device.getName(), DebugLog.DEBUG_LEVEL_INFO);
                            StringPair p = new StringPair(device.getAddress(), device.getName());
                            callback.onDeviceFound(p);
                            logger.log("Bluetooth device found... ", DebugLog.DEBUG_LEVEL_INFO);
                            logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
                        }
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // callback is null after release(), so a discovery-finished broadcast that arrives
                // later is ignored.
                if (callback != null)
                {
                    callback.onDiscoveryFinished();
                    logger.log("Bluetooth discovery finished... ", DebugLog.DEBUG_LEVEL_INFO);
                }
            }
        }
    }

    /**
     * Returns Error_Parameter only for an empty array. It returns Success when there is no link
     * and also when the write throws, in which case the failure is only logged.
     */
    public ConnectionResult sendRawData(byte[] data)
    {
        logger.log("Send Raw data started... " , DebugLog.DEBUG_LEVEL_INFO);
        if (data.length == 0)
        {
            return ConnectionResult.Error_Parameter;
        }
        else if (connection != null)
        {
            try {
                connection.write(data);
            }
            catch (LinkException le)
            {
                logger.log("Send Raw data.... " + le.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
                le.printStackTrace();
            }
        }
        logger.log("Send Raw data stopped... " + "result is " + ConnectionResult.Success, DebugLog.DEBUG_LEVEL_INFO);
        return ConnectionResult.Success;
    }


    /**
     * Does nothing unless waiting is true; otherwise it wakes a single thread blocked on waitLock.
     */
    public void wakeWaiter()
    {
        if (!waiting)
        {
            return;
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public void onPacket(Packet packet)
    {
        Log.d("ClassicBT Connection","onDataReceived SDataType "+packet.style);
        logger.log("onDataReceived SDataType " + packet.style, DebugLog.DEBUG_LEVEL_INFO);
        // Raw mode: every listener gets the packet bytes through onDataReceived, and the method
        // returns before the switch.
        if (level == 1)
        {
            if (listeners != null)
            {
                ListIterator<ReaderListener> it = listeners.listIterator();
                while (it.hasNext())
                {
                    ReaderListener l = it.next();
                    if (l != null)
                    {
                        l.onDataReceived(packet.getData());
                    }
                }
            }
            return;
        }

        // Style 3 is handled as a MenuResponsePacket, style 8 as a ButtonPacket and style 1 as a
        // MessagePacket; any other style is logged and dropped.
        switch(packet.style)
        {
            case 3:
                MenuResponsePacket menu = (MenuResponsePacket)packet;
                logger.log("Receive menu data " + packet.getData(), DebugLog.DEBUG_LEVEL_INFO);
                Log.d("ClassicBT Connection","Receive menu data "+ packet.getData());
                String value = new String( menu.getData() );
                value = new String( value );
                // A menu reply containing "P_INFO" answers sendInfoRequest: it is parsed into
                // menuParser, passed to onDeviceInfo and not reported as a scan result. Any other
                // menu reply goes to onScanResult.
                if (value.indexOf( "P_INFO" ) != -1)
                {
                    menuParser.onResponse(menu);
                    if (listeners != null)
                    {
                        ListIterator<ReaderListener> it = listeners.listIterator();
                        while (it.hasNext())
                        {
                            ReaderListener l = it.next();
                            if (l != null)
                            {
                                l.onDeviceInfo(menuParser);
                            }
                        }
                    }
                    return;
                }
                if (listeners != null)
                {
                    ListIterator<ReaderListener> it = listeners.listIterator();
                    while (it.hasNext())
                    {
                        ReaderListener l = it.next();
                        if (l != null)
                        {
                            l.onScanResult(menu);
                        }
                    }
                }
                break;

            case 8:
                ButtonPacket p = (ButtonPacket)packet;
                if (listeners != null)
                {
                    ListIterator<ReaderListener> it = listeners.listIterator();
                    while (it.hasNext())
                    {
                        ReaderListener l = it.next();
                        if (l != null)
                        {
                            l.onDeviceStatus(p);
                        }
                    }
                }
                logger.log("Receive Button Press " +  p.buttonId, DebugLog.DEBUG_LEVEL_INFO);
                Log.d("ClassicBT Connection","Receive button press "+  p.buttonId);
                break;

            case 1:
                MessagePacket barcodeData = (MessagePacket)packet;
                Log.d("ClassicBT Connection","onDataReceived SData.EDT_BARCODE "+ barcodeData.payload);
                
                // Drop the leading tag header
                if (barcodeData.payload.contains( "EVT:TAG" )) {
                    barcodeData.payload = barcodeData.payload.substring( 9 );
                }
                
                // With the sync flag clear, every payload without "OK>" goes to onBarcodeRead with
                // a null second argument, and payloads containing "OK>" are dropped.
                if (!getSyncFlag()) {
                    if (!barcodeData.payload.contains("OK>")) {
                        Log.d("ClassicBT Connection","onDataReceived GetSyncFlag false "+barcodeData.payload);
                        if (listeners != null)
                        {
                            ListIterator<ReaderListener> it = listeners.listIterator();
                            while (it.hasNext())
                            {
                                ReaderListener l = it.next();
                                if (l != null)
                                {
                                    l.onBarcodeRead(barcodeData, null);
                                }
                            }
                        }
                    } else if (barcodeData.payload.contains("OK>")) {
                        Log.d("ClassicBT Connection","onDataReceived GetSyncFlag false barcodeData.mRealBarCode.contains OK>");

                        break;
                    }
                } else if (getSyncFlag()) {
                    if (!barcodeData.payload.contains("OK>")) {
                        Log.d("ClassicBT Connection","onDataReceived GetSyncFlag true "+barcodeData.payload);
                        synchronized (syncLock) {
                            pendingBarcodes.add(packet);
                            Log.d("ClassicBT Connection","onDataReceived GetSyncFlag true "+pendingBarcodes.size());
                            break;
                        }
                    } else if (barcodeData.payload.contains("OK>")) {
                        synchronized (syncLock) {
                            Log.d("ClassicBT Connection","onDataReceived GetSyncFlag false "+barcodeData.payload);
                            syncLock.notify();
                            setSyncFlag(false);
                            break;
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void addListener(ReaderListener listener)
    {
        // Adding is skipped when the same object is already registered (compared by identity), and
        // after release(), when listeners is null.
        if (listeners != null)
        {
            ListIterator<ReaderListener> it = listeners.listIterator();
            while (it.hasNext())
            {
                ReaderListener l = it.next();
                if (l == listener)
                {
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Returns Success at once; the real connect runs on a new thread, and its outcome reaches
     * listeners through onError with code -1 on failure or 3 with "Connected" on success.
     */
    @Override
    public ConnectionResult sendCommand(StringPair d)
    {
        logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
        logger.log("Connecting device started... " + d, DebugLog.DEBUG_LEVEL_INFO);
        logger.log("-------------------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
        // Wakes any thread parked on waitLock and then pauses 100 ms before the connect thread
        // starts.
        wakeWaiter();
        final StringPair device = d;
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            logger.log("Exception while connecting device " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any existing link object is closed first. A new one is then bound to this
                // device's key.
                if (connection != null) {
                    // connect() closes the current link and sets connection to null, and then
                    // clears connected, so a read loop left from the previous link stops.
                    connect();
                }
                connection = new ClassicLink(device.getKey());

                try {
                    connection.connect();
                    // The device is saved and connected is set only when connect() returns without
                    // throwing.
                    saveConnectedDevice(device);
                    connected = true;
                } catch (LinkException le) {
                    le.printStackTrace();
                    Log.e("ClassicBT Connection", le.getMessage());
                    logger.log("Exception while connecting device " + le.getMessage(), DebugLog.DEBUG_LEVEL_INFO);

                    if (listeners != null)
                    {
                        ListIterator<ReaderListener> it = listeners.listIterator();
                        while (it.hasNext())
                        {
                            ReaderListener l = it.next();
                            if (l != null)
                            {
                                l.onError(-1, le.getMessage(), null);
                            }
                        }
                    }
                }

                // Checks the link itself rather than the connected flag; when the link is up, the
                // info request goes out before listeners hear about the connection.
                if (connection.isConnected() == false) {
                    connected = false;
                }
                else {
                    sendInfoRequest();
                    if (listeners != null) {
                        ListIterator<ReaderListener> it = listeners.listIterator();
                        while (it.hasNext()) {
                            ReaderListener l = it.next();
                            if (l != null) {
                                l.onError(3, "Connected", null);
                            }
                        }
                    }
                }
                // Loops until connect() or release() clears connected. A LinkException on read
                // calls connect() and clears the flag, which ends the loop. Any other exception
                // is logged and the loop keeps reading.
                while (connected) {
                    try {
                        try {
                            byte[] data = connection.read();
                           Log.d("HWFLASHLOG", "###### Shouldn't be here!");

                            for(byte b : data) {
                                String.format("%02x", b);
                            }
                            if (protocolHandler != null) {
                                if (data.length != 0) {
                                    Log.d("ClassicBT Connection",String.format("data.length= %d", data.length));
                                    // Empty reads are skipped. Non-empty chunks are queued to the
                                    // DataCollector, which calls onPacket once it has built a
                                    // packet.
                                    protocolHandler.enqueue(data);
                                }
                            }
                        } catch (LinkException le) {
                            connect();
                            connected = false;
                            logger.log("BT device connection exception" + le.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
                            le.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.log("Exception while connecting device " +  e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
                    }
                }
            }
        }).start();
        return ConnectionResult.Success;
    }

    @Override
    public void release()
    {
        connected = false;
        if (receiverRegistered && context != null)
        {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        if (devices != null) {
            devices.clear();
            devices = null;
        }
        callback = null;
        if (listeners!=null)
        {
            listeners.clear();
            listeners = null;
        }
        connection = null;
        connected = false;
    }

    @Override
    public ConnectionResult connect()
    {
        logger.log("Disconnecting Classic BT device...... ", DebugLog.DEBUG_LEVEL_INFO);
        logger.log("---------------------------------------------------- ", DebugLog.DEBUG_LEVEL_INFO);
        if (getState() == 0) {
            return ConnectionResult.Success;
        }

        try {
            connected = false;
            if (connection!=null)
            {
                connection.disconnect();
                if (listeners != null && getState()==0)
                {
                    ListIterator<ReaderListener> it = listeners.listIterator();
                    while (it.hasNext())
                    {
                        ReaderListener l = it.next();
                        if (l != null)
                        {
                            l.onError(0, "Disconnected", null);
                        }
                    }
                }
                connection = null;
            }
        }
        catch (Exception e)
        {
            logger.log("Exception while disconnecting Classic BT device " + e.getMessage(), DebugLog.DEBUG_LEVEL_INFO);
        }
        return ConnectionResult.Success;
    }

    @Override
    public boolean isConnected()
    {
        BluetoothAdapter manager = BluetoothAdapter.getDefaultAdapter();
        if (!manager.isEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    public void disconnect()
    {
        if (listeners != null)
        {
            listeners.clear();
        }
    }

    /**
     * Read by onPacket for each barcode packet; setting it to true makes onPacket queue barcodes
     * until a payload containing "OK>" clears it again.
     */
    public boolean getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(boolean syncFlag) {
        this.syncFlag = syncFlag;
    }

    private boolean syncFlag = false;
}
