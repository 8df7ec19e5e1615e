/*
 * Receiving half of an event callback: the Service calls transaction 1 on this binder, and Stub
 * unpacks an optional DataEvent, hands it to onData, then writes an empty success reply. The
 * descriptor attached in the constructor must match the one the caller writes, or enforceInterface
 * throws SecurityException.
 */
package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that delivers a DataEvent. The receiving side subclasses Stub and implements onData.
 */
public interface DataListener extends IInterface {
    void onData(DataEvent event);

    abstract class Stub extends Binder implements DataListener {
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, "com.hp.android.possdk.IDataListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.hp.android.possdk.IDataListener");
                    // A leading 0 means no event follows.
                    DataEvent event = data.readInt() != 0 ? DataEvent.CREATOR.createFromParcel(data) : null;
                    onData(event);
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.hp.android.possdk.IDataListener");
                    return true;
                default:
                    // Codes other than 1 and the descriptor query go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
