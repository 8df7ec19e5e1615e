/*
 * Declares the client side of a scanner service reached over binder: asInterface picks either the
 * local object or a Proxy, and each Proxy method packs a request and waits for the reply. Every
 * call writes the interface token and the svrid, then its own arguments, and sends them under a
 * fixed transaction code that the service must dispatch on. Listener arguments travel as binders
 * so the service can call back into this process later, and a null listener goes as a null binder.
 * Exceptions that the service writes into the reply are rethrown to the caller.
 */
package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Scanner2 extends IInterface {
    void setErrorListener(int svrid, ErrorListener errorListener) throws RemoteException;

    void setStatusListener(int svrid, StatusListener statusListener) throws RemoteException;

    void stop(int svrid) throws RemoteException;

    void reset(int svrid) throws RemoteException;

    void setEnabled(int svrid, boolean enabled) throws RemoteException;

    void abort(int svrid) throws RemoteException;

    void setDataListener(int svrid, DataListener dataListener) throws RemoteException;

    void removeDataListener(int svrid, DataListener dataListener) throws RemoteException;

    void setParameter(int svrid, int parm) throws RemoteException;

    void setFlag(int svrid, boolean flag) throws RemoteException;

    void setOption(int svrid, boolean option) throws RemoteException;

    void setMode(int svrid, int mode) throws RemoteException;

    /**
     * Returns whatever array the service wrote, which may be null.
     */
    byte[] getImage(int svrid) throws RemoteException;

    int scan(int svrid, String value, DataListener dataListener, ImageListener imageListener, ErrorListener errorListener, StatusListener statusListener, ResultListener resultListener, CallbackListener callbackListener) throws RemoteException;

    void setImageListener(int svrid, ImageListener imageListener) throws RemoteException;

    /**
     * Abstract: a service implementation extends it to become a Binder that is also a Scanner2.
     */
    abstract class Stub extends Binder implements Scanner2 {
        /**
         * Returns null for a null binder. If the binder lives in this process and implements
         * Scanner2, the object itself is returned. Otherwise it is wrapped in a Proxy that
         * marshals calls across processes.
         */
        public static Scanner2 asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // This descriptor must match the token Proxy writes and the one the service expects.
            // If it does not, the local lookup misses, and a service that enforces its interface
            // rejects every call.
            IInterface iInterface = iBinder.queryLocalInterface("com.hp.android.possdk.IScanner");
            if (iInterface != null && (iInterface instanceof Scanner2)) {
                return (Scanner2) iInterface;
            }
            // A binder from another process, or one whose local object is not a Scanner2, is
            // wrapped here; Proxy only stores it, so nothing reaches the remote side until the
            // first call.
            return new Proxy(iBinder);
        }

        /**
         * Every method follows the same steps: obtain two parcels, write the token and svrid,
         * write its arguments, transact with flags 0 so the call blocks until the service answers,
         * let readException rethrow any error the service reported, read any result, and recycle
         * both parcels in finally so they go back to the pool even when transact or readException
         * throws.
         */
        private static class Proxy implements Scanner2 {
            /**
             * The service's binder; every call is sent through it, and asBinder returns it.
             */
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends transaction 1 with the string and six listener binders in a fixed order: data,
             * image, error, status, result, callback. The service reads them by position, so
             * swapping two writes would make it take each binder as the other listener.
             */
            public int scan(int svrid, String value, DataListener dataListener, ImageListener imageListener, ErrorListener errorListener, StatusListener statusListener, ResultListener resultListener, CallbackListener callbackListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets the service's interface check reject a parcel meant for
                    // another interface before any argument is read.
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeString(value);
                    // For a local Stub, asBinder returns the listener itself, so the service gets
                    // a reference it can call back on.
                    data.writeStrongBinder(dataListener != null ? dataListener.asBinder() : null);
                    data.writeStrongBinder(imageListener != null ? imageListener.asBinder() : null);
                    data.writeStrongBinder(errorListener != null ? errorListener.asBinder() : null);
                    data.writeStrongBinder(statusListener != null ? statusListener.asBinder() : null);
                    data.writeStrongBinder(resultListener != null ? resultListener.asBinder() : null);
                    data.writeStrongBinder(callbackListener != null ? callbackListener.asBinder() : null);
                    // Flags 0 make this a two-way call: transact returns only after the service
                    // has written its reply.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The int result follows the exception header and is read only after
                    // readException found no error.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public byte[] getImage(int svrid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    // getImage uses code 36 and, like every method here, reads the reply only
                    // after readException has passed.
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                    // Reads a length-prefixed byte array; a negative length, which is how a null
                    // array is written, gives null rather than an empty array.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setErrorListener(int svrid, ErrorListener errorListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    // Registered under transaction 23; passing null sends a null binder instead of
                    // failing on this side.
                    data.writeStrongBinder(errorListener != null ? errorListener.asBinder() : null);
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setStatusListener(int svrid, StatusListener statusListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeStrongBinder(statusListener != null ? statusListener.asBinder() : null);
                    // setStatusListener uses code 20; each listener setter writes exactly the
                    // svrid followed by one binder.
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Commands that carry nothing beyond the svrid, such as stop, reset and abort, differ
             * only in their transaction code, so the code alone selects the action.
             */
            public void stop(int svrid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void reset(int svrid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Booleans travel as an int, 1 for true and 0 for false; for example, setEnabled(5,
             * true) sends 5 and then 1 under code 48.
             */
            public void setEnabled(int svrid, boolean enabled) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    if (enabled) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(48, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void abort(int svrid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    // abort uses code 42 and, like stop and reset, returns nothing, so a failure
                    // shows only as a thrown exception.
                    this.remote.transact(42, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setDataListener(int svrid, DataListener dataListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeStrongBinder(dataListener != null ? dataListener.asBinder() : null);
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeDataListener(int svrid, DataListener dataListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeStrongBinder(dataListener != null ? dataListener.asBinder() : null);
                    // Removal differs from setDataListener only in using code 21 instead of 25;
                    // the arguments are written the same way.
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setImageListener(int svrid, ImageListener imageListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeStrongBinder(imageListener != null ? imageListener.asBinder() : null);
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setOption(int svrid, boolean option) throws RemoteException {
                // i starts at 0 so that false needs no branch; it becomes 1 only when option is
                // true.
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    if (option) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Written exactly like setOption and setEnabled; only the code, 49, tells the three
             * boolean setters apart, so changing it would reach a different handler in the
             * service.
             */
            public void setFlag(int svrid, boolean flag) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    if (flag) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(49, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The int is passed on unchanged after the svrid, and no range is checked on this
             * side.
             */
            public void setParameter(int svrid, int parm) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeInt(parm);
                    this.remote.transact(50, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setMode(int svrid, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.hp.android.possdk.IScanner");
                    data.writeInt(svrid);
                    data.writeInt(mode);
                    // setMode sends its int under code 3; its value is not checked here.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
