// Stand-in for the link error of the Honeywell Bluetooth scanner SDK (not served): a failure to
// open, read or write the link to the scanner.
package exceptions;

public class LinkException extends Exception {

    public LinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
