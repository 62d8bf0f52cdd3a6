package sts.drivers.cardholder;

import sts.common.STSException;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;

/**
 * Base class of the exceptions raised by the card reader drivers. A driver that cannot complete an
 * STS-APDU returns {@link #getErrorResponse()} in place of the reader's reply.
 */
public class STSCardReaderException extends STSException {

    /** The response given in place of the reader's reply; null to build it from the message. */
    private byte[] errorResponse;

    public STSCardReaderException(String message) {
        super(message);
    }

    public STSCardReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates the exception for a given STS response, e.g. a status word such as 8E 01; the
     * message is its hex text.
     */
    public STSCardReaderException(byte[] errorResponse) {
        super(STSPacking.fromPackedByte(errorResponse, 0, errorResponse.length));
        this.errorResponse = errorResponse.clone();
    }

    /**
     * Returns the error as an STS response: the response the exception was made with, otherwise
     * the message text followed by the status word 8E 80.
     */
    public byte[] getErrorResponse() {
        if (errorResponse != null) {
            return errorResponse.clone();
        }
        String message = getMessage();
        byte[] text = STSLanguageUtilities.getSafeBytes((message != null) ? message : "");
        byte[] response = new byte[text.length + 2];
        System.arraycopy(text, 0, response, 0, text.length);
        response[response.length - 2] = (byte)0x8E;
        response[response.length - 1] = (byte)0x80;
        return response;
    }
}
