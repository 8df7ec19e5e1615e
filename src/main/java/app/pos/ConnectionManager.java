/*
 * Contract shared by the device holders: connect and disconnect swap the Service, getService
 * returns the current device binder or null, and listeners hear each swap.
 */
package app.pos;

import android.os.IInterface;

import alririx.control.BaseJposControl;

/**
 * Holder of one sub-service of the POS control Service. ServiceBinder sets and clears the
 * Service; the registered controls are told of each change.
 */
public interface ConnectionManager {
    IInterface getService();

    void addListener(BaseJposControl listener);

    void removeListener(BaseJposControl listener);

    void connect(PosControlSrv posControl);

    void disconnect();
}
