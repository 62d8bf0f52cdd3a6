package sts.applicationlogic.util;

import sts.common.STSException;

/**
 * Raised when transaction data does not have the expected format.
 */
public class InvalidDataFormatException extends STSException {

    public InvalidDataFormatException(String message) {
        super(message);
    }
}
