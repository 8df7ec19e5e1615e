package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface FiscalPrinter extends IInterface {

    /**
     * Only lookup exists for this interface. Proxy holds the binder and offers no calls.
     */
    abstract class Stub extends Binder implements FiscalPrinter {
        private static class Proxy implements FiscalPrinter {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * A null binder gives null. A same-process FiscalPrinter is returned as is. Anything else
         * is wrapped in Proxy.
         */
        public static FiscalPrinter asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.hp.android.possdk.IFiscalPrinter");
            if (iInterface == null || !(iInterface instanceof FiscalPrinter)) {
                return new Proxy(iBinder);
            }
            return (FiscalPrinter) iInterface;
        }
    }
}
