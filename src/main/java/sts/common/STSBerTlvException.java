/*
 * Signals a failure in BER-TLV handling; toString gives the class name, followed by a colon and
 * the message when a message is present.
 */
package sts.common;

public class STSBerTlvException extends STSException {

    public STSBerTlvException(String message) {
        super(message);
    }

    public STSBerTlvException(String message, Throwable cause) {
        super(message, cause);
    }

    public STSBerTlvException(Throwable cause) {
        super(cause);
    }

    public STSBerTlvException() {
        super();
    }

    public String toString() {
        String s = "STSBerTlvException";
        String message = getMessage();
        return (message != null) ? (s + ": " + message) : s;
    }
}
