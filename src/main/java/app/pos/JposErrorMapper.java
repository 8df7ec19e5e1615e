/*
 * Turns exceptions from the Service calls into JposException, with a fixed code for each failure
 * kind.
 */
package app.pos;

import alririx.control.JposException;

/**
 * Maps the failures of the calls to the Service to AlriRix errors: 101 closed, 104 no Service,
 * 111 failure.
 */
public class JposErrorMapper {

    public static JposException closed() {
        return new JposException(101, "Device Control is closed");
    }

    /**
     * A RemoteException (no Service, dead binder) or a SecurityException (not allowed to use it).
     */
    public static JposException fromRemote(Exception e) {
        // The message uses getMessage, so an exception without one reads "Service not available:
        // null".
        return new JposException(104, "Service not available: " + e.getMessage(), e);
    }

    /**
     * An exception the control raised itself is passed on as it is.
     */
    public static JposException fromException(Exception e) {
        // The original code of a JposException is kept; anything else gets 111, with its own
        // toString in the message.
        if (e instanceof JposException) {
            return (JposException) e;
        }
        return new JposException(111, "Service call failed: " + e, e);
    }
}
