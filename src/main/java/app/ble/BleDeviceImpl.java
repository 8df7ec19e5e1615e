/*
 * Wraps an Android BluetoothDevice and holds at most one BleConnection, created through
 * BleManager.createConnection. connect refuses while a connection is held or the state is
 * non-zero. disconnect closes the connection and drops it, while clearConnection drops the
 * reference without closing.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;

final class BleDeviceImpl implements BleDevice {
    private BluetoothDevice device;
    private boolean connectable;
    private BleConnection connection;
    private Context context;

    BleDeviceImpl( BluetoothDevice device, Context context, BleScanCallback callback )
    {
        connectable = true;
        this.device = device;
        this.context = context;
    }


    @Override
    public String getAddress()
    {
        return device.getAddress();
    }

    @Override
    public int getState()
    {
        // Returns 0 while no connection is held.
        int result = 0;
        if(connection != null)
        {
            result = connection.getState();
        }
        return result;
    }

    @Override
    public boolean isConnectable()
    {
        return  connectable;
    }

    @Override
    public BleConnection connect( BleConnectionListener listener ) throws IOException
    {
        int state = getState();
        TerminalLog.logDebug( "connect in state " + state );
        // Throws while a connection is held or its state is non-zero, so a second connect cannot
        // replace a live connection.
        if( connection != null || state != 0)
            throw new IOException("Already connected or connecting... ");

        connection = BleManager.getInstance().createConnection( this, listener );
        return connection;
    }

    void disconnect()
    {
        if( connection != null )
        {
            try {
                // The reference is cleared only after close returns; if close throws, the
                // connection stays held.
                connection.close();
                connection = null;
            }
            catch (Exception e) {
                //Do nothing
            }
        }
    }

    void clearConnection()
    {
        connection = null;
    }

    @Override
    public String getName()
    {
        // A null device name becomes "", so toString never includes "null" for the name.
        return device.getName() == null?"":device.getName();
    }

    @Override
    public String toString()
    {
        return getName() + " " + getAddress();
    }
}
