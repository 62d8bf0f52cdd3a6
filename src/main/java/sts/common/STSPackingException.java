package sts.common;

/**
 * Raised by STSPacking when a hex or BCD conversion meets a character or nibble it cannot convert.
 */
public class STSPackingException extends STSException {

    public STSPackingException(String message) {
        super(message);
    }
}
