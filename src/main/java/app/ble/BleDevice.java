/*
 * A peripheral with name, address, link state and connectable flag, whose connect returns a
 * BleConnection reporting to the given listener.
 */
package app.ble;

import java.io.IOException;

public interface BleDevice
{
	public String getName();

	public String getAddress();

	public int getState();

	public boolean isConnectable();

	public BleConnection connect( BleConnectionListener listener ) throws IOException;
}
