package sts.applicationlogic;

import sts.common.STSException;

/**
 * Raised when a transaction cannot be opened, started, continued or cancelled.
 */
public class STSTransactionException extends STSException {

    public STSTransactionException(String message) {
        super(message);
    }
}
