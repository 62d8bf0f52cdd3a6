package sts.applicationlogic;

import sts.common.STSException;

/**
 * Raised when the cardholder account selection fails or is cancelled; the transaction
 * treats it as a cancel.
 */
public class STSAccountSelectionException extends STSException {

    public STSAccountSelectionException(String message) {
        super(message);
    }
}
