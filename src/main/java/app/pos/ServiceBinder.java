/*
 * Finds the Service by its action and binds to the first match. On connection it turns the raw
 * binder into a PosControlSrv, hands it to the scanner, printer and signature holders, then tells
 * the callback. The static current field tracks the one live binding, so unbind can release it and
 * clear the holders.
 */
package app.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * Binds the application to the POS control Service (the service answering ACTION) and feeds
 * the device holders with it. One binding at a time: bind replaces the previous one.
 */
public class ServiceBinder implements ServiceConnection {
    public static final String ACTION = "com.hp.android.possdk.POS_CONTROL_SERVICE";

    private static ServiceBinder current;
    private final Context context;
    private final ServiceCallback callback;

    private ServiceBinder(Context context, ServiceCallback callback) {
        // Keeps the application context when there is one, so the binding is not tied to the
        // calling activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    /**
     * Returns null when no installed Service answers ACTION or the bind is refused.
     */
    public static ServiceBinder bind(Context context, ServiceCallback callback) {
        // Any earlier binding is released first, so even a failed bind leaves no binding and the
        // holders disconnected.
        unbind();
        Intent intent = new Intent(ACTION);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        // With several matches the first one listed is used, and the intent is given that explicit
        // component.
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        ServiceBinder binder = new ServiceBinder(context, callback);
        if (!binder.context.bindService(intent, binder, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        current = binder;
        return binder;
    }

    public static void unbind() {
        ServiceBinder binder = current;
        current = null;
        if (binder != null) {
            binder.context.unbindService(binder);
            // unbindService does not trigger onServiceDisconnected, so the holders are cleared
            // here by hand.
            binder.onServiceDisconnected(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PosControlSrv posControl = PosControlSrv.Stub.asInterface(service);
        ScannerConnection.getInstance().connect(posControl);
        PrinterConnection.getInstance().connect(posControl);
        SignatureConnection.getInstance().connect(posControl);
        // The callback runs after all three holders are connected, so it can use them at once.
        if (this.callback != null) {
            this.callback.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ScannerConnection.getInstance().disconnect();
        PrinterConnection.getInstance().disconnect();
        SignatureConnection.getInstance().disconnect();
    }
}
