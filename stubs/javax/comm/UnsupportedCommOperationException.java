/*
 * Stand-in for javax.comm.UnsupportedCommOperationException of the Java Communications API:
 * thrown when a port cannot take a setting (speed, framing, timeout).
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException() {
        super();
    }

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
