package sts.drivers.common;

import sts.common.STSException;

/**
 * Raised by STSSerialPort when a port cannot be found, opened or given its line settings.
 */
public class STSSerialPortException extends STSException {

    public STSSerialPortException(String message) {
        super(message);
    }

    public STSSerialPortException(String message, Throwable cause) {
        super(message, cause);
    }
}
