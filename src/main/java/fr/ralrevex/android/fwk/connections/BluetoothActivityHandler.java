/*
 * Relays messages from a Bluetooth connection to a BluetoothActivityManager on this handler's
 * thread, turning connection states into status texts and passing read and written
 * BluetoothMessage objects through. The manager is held weakly, so once it is collected every
 * message is dropped; the connected flag and device name are the only state kept between messages.
 */
package fr.ralrevex.android.fwk.connections;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import fr.ralrevex.android.hm1.R;

class BluetoothActivityHandler extends Handler {
    /**
     * Weak so that a queued message cannot keep the manager alive after it is gone.
     */
    private final WeakReference managerRef;
    /**
     * Set true only by the CONNECTED state; every other state clears it.
     */
    private boolean connected;
    /**
     * Filled by a what=4 message and appended to the connected status, so that message must arrive
     * before the CONNECTED state change for a name to show.
     */
    private String deviceName;

    public BluetoothActivityHandler(BluetoothActivityManager parentActivity) {
        managerRef = new WeakReference<>(parentActivity);
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void handleMessage(Message msg) {
        BluetoothActivityManager activity = (BluetoothActivityManager) managerRef.get();
        if (activity == null) {
            return;
        }

        switch (msg.what) {
            case 1: // changement d'etat de la connexion
                // arg1 is read as an ordinal of BluetoothChatService.BtState; a value outside its
                // range throws ArrayIndexOutOfBoundsException.
                switch (BluetoothChatService.BtState.values()[msg.arg1]) {
                    case CONNECTED:
                        connected = true;
                        activity.onStatusChanged(activity.getString(R.string.bt_connected) + " " + deviceName);
                        break;
                    case CONNECTING:
                        connected = false;
                        activity.onStatusChanged(activity.getString(R.string.bt_connecting));
                        break;
                    case LISTEN:
                        connected = false;
                        activity.onStatusChanged(activity.getString(R.string.bt_listening));
                        break;
                    case NONE:
                        connected = false;
                        activity.onStatusChanged(activity.getString(R.string.bt_not_connected));
                        break;
                    case DISCONNECTING:
                        connected = false;
                        activity.onStatusChanged(activity.getString(R.string.bt_disconnecting));
                        break;
                }
                break;

            case 2: // lecture
                activity.onReadMessage((BluetoothMessage) msg.obj);
                break;

            case 3: // ecriture
                activity.onWriteMessage( (BluetoothMessage) msg.obj);
                break;

            case 4:
                // Nom du device connecte
                deviceName = msg.getData().getString("device_name");
                Toast.makeText(activity.getApplicationContext(), (activity.getString(R.string.bt_connected) + deviceName), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
