package sts.common;

public class STSDaException extends STSException {

    public STSDaException(String message) {
        super(message);
    }

    public STSDaException(String message, Throwable cause) {
        super(message, cause);
    }

    public STSDaException(Throwable cause) {
        super(cause);
    }

    public STSDaException() {
        super();
    }
}
