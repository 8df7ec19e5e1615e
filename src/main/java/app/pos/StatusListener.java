/*
 * Receives status callbacks from the Service: transaction 1 carries an optional StatusEvent, which
 * Stub unpacks and hands to onStatus before writing an empty success reply. The descriptor
 * attached in the constructor must match the one the caller writes, or enforceInterface throws
 * SecurityException.
 */
package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that delivers a StatusEvent. The receiving side subclasses Stub and implements onStatus.
 */
public interface StatusListener extends IInterface {
    void onStatus(StatusEvent event);

    abstract class Stub extends Binder implements StatusListener {
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, "com.hp.android.possdk.IStatusListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.hp.android.possdk.IStatusListener");
                    // A leading 0 means no event follows.
                    StatusEvent event = data.readInt() != 0 ? StatusEvent.CREATOR.createFromParcel(data) : null;
                    onStatus(event);
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.hp.android.possdk.IStatusListener");
                    return true;
                default:
                    // Codes other than 1 and the descriptor query go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
