// Stand-in for the HP POS control Service (com.hp.android.possdk), which runs only on HP retail
// devices and is not served. It answers the binder calls of app.pos.PosControlSrv and of the
// scanner interface (com.hp.android.possdk.IScanner) as app.pos.Scanner2 sends them, keeps the
// open / claim / enable state of each handle, and reports a label given to reportScan to the
// data listener of every enabled handle. It has no printer, CAT nor signature device.
package com.hp.android.possdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import app.pos.DataEvent;
import app.pos.FiscalPrinter;
import app.pos.PosControlSrv;
import app.pos.Scanner2;
import app.pos.SignatureCapture;

public class PosControlService extends Service {
    private static final String SCANNER = "com.hp.android.possdk.IScanner";

    /** State of one open handle. */
    private static class Handle {
        String name;
        boolean claimed;
        boolean enabled;
        boolean decode;
        byte[] label;
        IBinder dataListener;
    }

    private final Map<Integer, Handle> handles = new HashMap<>();
    private int nextHandle = 1;

    private final Binder scanner = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(SCANNER);
                return true;
            }
            data.enforceInterface(SCANNER);
            int svrid = data.readInt();
            synchronized (handles) {
                Handle h = handles.get(svrid);
                if (code == 1) {
                    String name = data.readString();
                    if (h == null) {
                        h = new Handle();
                        svrid = nextHandle++;
                        handles.put(svrid, h);
                    }
                    h.name = name;
                    IBinder dataListener = data.readStrongBinder();
                    if (dataListener != null) {
                        h.dataListener = dataListener;
                    }
                    reply.writeNoException();
                    reply.writeInt(svrid);
                    return true;
                }
                if (h == null) {
                    reply.writeException(new IllegalStateException("Unknown handle " + svrid));
                    return true;
                }
                byte[] image = null;
                switch (code) {
                    case 2: // stop: close the handle
                        handles.remove(svrid);
                        break;
                    case 3: // setMode: claim
                        h.claimed = true;
                        break;
                    case 6: // reset: release the claim
                        h.claimed = false;
                        h.enabled = false;
                        break;
                    case 12: // setOption: device enabled
                        boolean enable = data.readInt() != 0;
                        if (enable && !h.claimed) {
                            reply.writeException(new IllegalStateException("Scanner not claimed"));
                            return true;
                        }
                        h.enabled = enable;
                        break;
                    case 21: // the control registers its data listener with this code
                        h.dataListener = data.readStrongBinder();
                        break;
                    case 25: // and unregisters it with this one
                        data.readStrongBinder();
                        h.dataListener = null;
                        break;
                    case 36: // getImage: the last label
                        image = h.label;
                        break;
                    case 42: // abort: clear input
                        h.label = null;
                        break;
                    case 48: // setEnabled: decode data
                        h.decode = data.readInt() != 0;
                        break;
                    case 20: // status, image and error listeners, freeze events, power notify:
                    case 22: // accepted, not used by this stand-in
                    case 23:
                    case 49:
                    case 50:
                        break;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
                reply.writeNoException();
                if (code == 36) {
                    reply.writeByteArray(image);
                }
                return true;
            }
        }
    };

    private final PosControlSrv.Stub control = new PosControlSrv.Stub() {
        @Override
        public Scanner2 getScanner() {
            return Scanner2.Stub.asInterface(scanner);
        }

        @Override
        public FiscalPrinter getCat() {
            return null;
        }

        @Override
        public SignatureCapture getConfig() {
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return control;
    }

    /**
     * A label read by the scanner: every claimed, enabled handle that decodes keeps it for
     * getImage and its data listener is told. Returns the number of handles told.
     */
    public int reportScan(byte[] label) throws RemoteException {
        int told = 0;
        for (Map.Entry<Integer, Handle> e : new HashMap<>(handles).entrySet()) {
            Handle h = e.getValue();
            if (!h.claimed || !h.enabled || !h.decode || h.dataListener == null) {
                continue;
            }
            h.label = label;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.hp.android.possdk.IDataListener");
                data.writeInt(1);
                new DataEvent(label.length).writeToParcel(data, 0);
                h.dataListener.transact(1, data, reply, 0);
                reply.readException();
                told++;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
        return told;
    }
}
