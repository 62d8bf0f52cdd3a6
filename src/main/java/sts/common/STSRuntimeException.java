package sts.common;

/**
 * Unchecked exception for failures that the caller's contract does not let it declare.
 */
public class STSRuntimeException extends RuntimeException {

    public STSRuntimeException(String message) {
        super(message);
    }

    public STSRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public STSRuntimeException(Throwable cause) {
        super(cause);
    }

    public STSRuntimeException() {
        super();
    }
}
