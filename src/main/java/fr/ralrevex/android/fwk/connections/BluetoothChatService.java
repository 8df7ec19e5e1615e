package fr.ralrevex.android.fwk.connections;

/**
 * Bluetooth connection service; its state travels as the ordinal of BtState in the handler's
 * messages.
 */
public class BluetoothChatService {

	public enum BtState {
		NONE, LISTEN, CONNECTING, CONNECTED, DISCONNECTING
	}
}
