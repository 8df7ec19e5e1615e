package app.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SmartCardRW extends IInterface {

    /**
     * Only lookup exists for this interface. Proxy holds the binder and offers no calls.
     */
    abstract class Stub extends Binder implements SmartCardRW {
        private static class Proxy implements SmartCardRW {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }

        /**
         * A null binder gives null. A same-process SmartCardRW is returned as is. Anything else is
         * wrapped in Proxy.
         */
        public static SmartCardRW asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.hp.android.possdk.ISmartCardRW");
            if (iInterface == null || !(iInterface instanceof SmartCardRW)) {
                return new Proxy(iBinder);
            }
            return (SmartCardRW) iInterface;
        }
    }
}
