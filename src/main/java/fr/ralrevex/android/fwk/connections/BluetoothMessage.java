package fr.ralrevex.android.fwk.connections;

/**
 * A message read from or written to a Bluetooth device.
 */
public class BluetoothMessage {
}
