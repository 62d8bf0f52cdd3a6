package sts.common;

public class STSRegistryException extends STSException {

    public STSRegistryException(String message) {
        super(message);
    }

    public STSRegistryException(String message, Throwable cause) {
        super(message, cause);
    }

    public STSRegistryException(Throwable cause) {
        super(cause);
    }

    public STSRegistryException() {
        super();
    }
}
