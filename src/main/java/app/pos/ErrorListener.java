/*
 * Defines a callback through which the Scanner2 service, holding this listener's binder, reports a
 * ScanError, while Stub decodes the incoming binder calls. For transaction 1, Stub reads a
 * presence flag and the error, passes it to onError, and writes the possibly changed error back
 * into the reply, so the implementation can answer through setResponse.
 */
package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ErrorListener extends IInterface {
    void onError(ScanError scanError);

    abstract class Stub extends Binder implements ErrorListener {
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, "com.hp.android.possdk.IErrorListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.hp.android.possdk.IErrorListener");
                    // An int of 0 means the caller sent no error and onError receives null; any
                    // other value means the four ints of a ScanError follow.
                    ScanError scanError = data.readInt() != 0 ? ScanError.CREATOR.createFromParcel(data) : null;
                    onError(scanError);
                    reply.writeNoException();
                    // The error is sent back so the caller sees changes such as the response.
                    if (scanError != null) {
                        reply.writeInt(1);
                        scanError.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.hp.android.possdk.IErrorListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
