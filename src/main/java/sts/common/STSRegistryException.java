/*
 * Signals a registry setting that cannot be read; the smart card readers' open either keeps the
 * previous timeout or rethrows it as STSCardReaderException.
 */
package sts.common;

public class STSRegistryException extends STSException {

    public STSRegistryException(String message) {
        super(message);
    }
}
