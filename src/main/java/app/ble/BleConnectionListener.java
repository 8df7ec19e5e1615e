/*
 * Callbacks a BleConnection reports to: state and bond changes, connect, disconnect and error
 * messages, peripheral updates, RSSI readings, and received byte chunks. BleConnectionManager
 * implements it and passes itself to BleDevice.connect.
 */
package app.ble;

public interface BleConnectionListener {
	
	public void onStateChanged(BleConnection connection, int state);
	
	public void onConnected(BleConnection connection);
	
	public void onBondStateChanged(BleConnection connection, int state);
	
	public void onDisconnected(BleConnection connection, String errorMessage);
	
	public void onConnectionError(BleConnection connection, String errorMessage);
	
	public void onPeripheralUpdated(BleConnection connection, int connectedPeripheralIndex, int updatedPeripheralIndex);
	
	public void onRssiChanged(BleConnection connection, int rssi, int status);
	
	public void onDataReceived(BleConnection connection, byte[] data);
}
