/*
 * Keeps one process-wide link to a PosControlSrv and lazily obtains its SignatureCapture. connect
 * and disconnect both clear the cached service before notifying each registered control, so a
 * control that calls getService from its callback sees the new state. getService returns null
 * until connect has supplied a holder, and also while the holder's remote call keeps failing.
 */
package app.pos;

import android.os.IInterface;
import android.os.RemoteException;

import alririx.control.BaseJposControl;

import java.util.ArrayList;
import java.util.List;

public class SignatureConnection implements ConnectionManager {
    private static SignatureConnection instance = null;
    /**
     * Notified in insertion order; duplicates are kept.
     */
    private List listeners = new ArrayList();
    private PosControlSrv serviceHolder = null;
    private SignatureCapture signatureService = null;

    private SignatureConnection() {
    }

    public static SignatureConnection getInstance() {
        if (instance == null) {
            instance = new SignatureConnection();
        }
        return instance;
    }

    public void addListener(BaseJposControl listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(BaseJposControl listener) {
        this.listeners.remove(listener);
    }

    /**
     * The lock stops concurrent callers from both fetching; a failed fetch leaves null and is
     * tried again on the next call.
     */
    public IInterface getService() {
        synchronized (this) {
            if (this.serviceHolder == null) {
                return null;
            }
            // Fetched lazily; stays null if the remote call fails.
            if (this.signatureService == null) {
                try {
                    this.signatureService = this.serviceHolder.getConfig();
                } catch (RemoteException e) {
                }
            }
            SignatureCapture signatureService = this.signatureService;
            return signatureService;
        }
    }

    public void disconnect() {
        this.serviceHolder = null;
        this.signatureService = null;
        for (int i = 0; i < this.listeners.size(); i++) {
            ((BaseJposControl) this.listeners.get(i)).onServiceDisconnected();
        }
    }

    public void connect(PosControlSrv posControl) {
        this.serviceHolder = posControl;
        this.signatureService = null;
        for (int i = 0; i < this.listeners.size(); i++) {
            ((BaseJposControl) this.listeners.get(i)).onServiceConnected();
        }
    }
}
