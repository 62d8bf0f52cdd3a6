package sts.common;

/**
 * Base class of the checked exceptions raised by the terminal classes.
 */
public class STSException extends Exception {

    public STSException(String message) {
        super(message);
    }

    public STSException(String message, Throwable cause) {
        super(message, cause);
    }

    public STSException(Throwable cause) {
        super(cause);
    }

    public STSException() {
        super();
    }
}
