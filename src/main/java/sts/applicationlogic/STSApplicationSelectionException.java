/*
 * An STSException subtype with no state of its own beyond the message given at construction.
 */
package sts.applicationlogic;

import sts.common.STSException;

/**
 * Raised when application selection fails.
 */
public class STSApplicationSelectionException extends STSException {

    public STSApplicationSelectionException(String message) {
        super(message);
    }
}
