/*
 * Binder glue for the device lookup. Stub.asInterface gives callers either the local object or a
 * Proxy; the Proxy sends transaction 1, 2 or 3 and reads back a binder; on the Service side
 * Stub.onTransact runs the matching getter and writes that getter's binder. Both sides must agree
 * on the codes: 1 getScanner, 2 getCat, 3 getConfig.
 */
package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the POS control Service: it hands out the binders of its devices. Each
 * call writes the interface token and reads back one binder.
 */
public interface PosControlSrv extends IInterface {
    String DESCRIPTOR = "com.hp.android.possdk.IPosControlSrv";

    Scanner2 getScanner() throws RemoteException;

    FiscalPrinter getCat() throws RemoteException;

    SignatureCapture getConfig() throws RemoteException;

    abstract class Stub extends Binder implements PosControlSrv {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public static PosControlSrv asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // In the same process the binder is the Stub itself, so the object is returned
            // directly, with no Proxy and no marshalling.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof PosControlSrv) {
                return (PosControlSrv) iInterface;
            }
            return new Proxy(iBinder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                // Interface descriptor query
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only codes 1 to 3 are handled here; anything else falls to Binder's own handling.
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            IInterface device;
            switch (code) {
                case 1:
                    device = getScanner();
                    break;
                case 2:
                    device = getCat();
                    break;
                // The default covers code 3, the only code left after the range check.
                default:
                    device = getConfig();
                    break;
            }
            reply.writeNoException();
            // A null device becomes a null binder, which the Proxy side reads back as null.
            reply.writeStrongBinder(device != null ? device.asBinder() : null);
            return true;
        }

        private static class Proxy implements PosControlSrv {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            private IBinder get(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call wait for the reply.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows any exception the Service wrote into its reply, before the binder
                    // is read.
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Scanner2 getScanner() throws RemoteException {
                return Scanner2.Stub.asInterface(get(1));
            }

            public FiscalPrinter getCat() throws RemoteException {
                return FiscalPrinter.Stub.asInterface(get(2));
            }

            public SignatureCapture getConfig() throws RemoteException {
                return SignatureCapture.Stub.asInterface(get(3));
            }
        }
    }
}
