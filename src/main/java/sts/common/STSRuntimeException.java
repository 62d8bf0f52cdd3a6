package sts.common;

/**
 * Unchecked exception for failures that the caller's contract does not let it declare.
 */
public class STSRuntimeException extends RuntimeException {

    public STSRuntimeException(Throwable cause) {
        super(cause);
    }
}
