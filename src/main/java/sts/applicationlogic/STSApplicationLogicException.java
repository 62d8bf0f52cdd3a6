package sts.applicationlogic;

import sts.common.STSException;

/**
 * Raised by the application logic. An abort ends the transaction; a failure that is not an
 * abort lets the transaction try another application. A cancel (cardholder or attendant) ends the
 * transaction quietly.
 */
public class STSApplicationLogicException extends STSException {

    private boolean abort;
    private boolean cancel;

    public STSApplicationLogicException(String message, boolean abort) {
        this(message, abort, false);
    }

    public STSApplicationLogicException(String message, boolean abort, boolean cancel) {
        super(message);
        this.abort = abort;
        this.cancel = cancel;
    }

    public boolean isAbort() {
        return abort;
    }

    public boolean isCancel() {
        return cancel;
    }
}
