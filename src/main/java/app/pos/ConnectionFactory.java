/*
 * Returns the process-wide ScannerConnection singleton, typed as a ConnectionManager.
 */
package app.pos;

/**
 * Gives the scanner controls their connection to the scanner of the POS control Service.
 */
public class ConnectionFactory {
    public static ConnectionManager create() {
        return ScannerConnection.getInstance();
    }
}
