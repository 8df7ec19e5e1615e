package reader.bluetooth;

import transport.StringPair;

/**
 * A connection object .
 * This() is a base class for all connections.
 * Note : This is an abstract class and it is never instantiated directly; every connection provides a child.
 *
 *
 */

public abstract class Connection {

    public abstract boolean isConnected();
    public abstract void disconnect();
    public abstract void release();
    /**
     * Outcomes come back as ConnectionResult values, not exceptions.
     */
    public abstract ConnectionResult connect();
    public abstract void addListener(ReaderListener listener);
    /**
     * The state is a plain int whose values each subclass defines.
     */
    public abstract int  getState();
    public abstract ConnectionResult sendCommand(StringPair data);



}
