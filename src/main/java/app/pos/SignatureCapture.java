package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SignatureCapture extends IInterface {

    /**
     * Only lookup exists for this interface. Proxy holds the binder and offers no calls.
     */
    abstract class Stub extends Binder implements SignatureCapture {
        private static class Proxy implements SignatureCapture {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * A null binder gives null. A same-process object implementing SignatureCapture is
         * returned as is. Anything else is wrapped in Proxy.
         */
        public static SignatureCapture asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.hp.android.possdk.ISignatureCapture");
            if (iInterface == null || !(iInterface instanceof SignatureCapture)) {
                return new Proxy(iBinder);
            }
            return (SignatureCapture) iInterface;
        }
    }
}
