package sts.common;

public class STSDaException extends STSException {

    public STSDaException(String message) {
        super(message);
    }

    public STSDaException(String message, Throwable cause) {
        super(message, cause);
    }
}
