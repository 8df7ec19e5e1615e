package fr.ralrevex.android.fwk.connections;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen talking to a Bluetooth device: BluetoothActivityHandler hands it the connection state
 * and the messages read and written.
 */
public abstract class BluetoothActivityManager extends AppCompatActivity {

	public abstract void onStatusChanged(String status);

	public abstract void onReadMessage(BluetoothMessage message);

	public abstract void onWriteMessage(BluetoothMessage message);
}
