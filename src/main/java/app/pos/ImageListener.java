package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that delivers a ScanEvent. The receiving side subclasses Stub and implements onImage.
 */
public interface ImageListener extends IInterface {
    void onImage(ScanEvent event);

    abstract class Stub extends Binder implements ImageListener {
        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            attachInterface(this, "com.hp.android.possdk.IImageListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.hp.android.possdk.IImageListener");
                    // A leading 0 means no event follows.
                    ScanEvent event = data.readInt() != 0 ? ScanEvent.CREATOR.createFromParcel(data) : null;
                    onImage(event);
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.hp.android.possdk.IImageListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
