/*
 * Operations on one BLE link: set its callback listener, toggle RSSI reporting, read its state,
 * write bytes, and close it.
 */
package app.ble;

import java.io.IOException;

public interface BleConnection
{
	public void setListener( BleConnectionListener listener );
	public void setRssiReporting( int enable ) throws IOException;
	public int getState();
	public void write(byte[] data) throws IOException;
	public void close() throws IOException;
}
