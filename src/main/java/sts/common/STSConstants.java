package sts.common;

/**
 * Constants shared by the terminal, business logic and drivers: authorisation response codes
 * (tag 8A), ISO transaction types (tag 9C) and registered application provider identifiers.
 * Callers read them as they are and never write into them.
 */
public interface STSConstants {

    /**
     * Authorisation response code (8A) "Y1", offline approved.
     */
    public final static byte[] OFFLINE_APPROVED = {(byte)'Y', (byte)'1'};

    /**
     * Authorisation response code (8A) "Z1", offline declined.
     */
    public final static byte[] OFFLINE_DECLINED = {(byte)'Z', (byte)'1'};

    /**
     * Authorisation response code (8A) "Y3", unable to go online, offline approved.
     */
    public final static byte[] UTGO_OFFLINE_APPROVED = {(byte)'Y', (byte)'3'};

    /**
     * Authorisation response code (8A) before any decision: two zero bytes, as the terminal
     * creates 8A when it is missing.
     */
    public final static byte[] INITIAL_ARC = {0x00, 0x00};

    /**
     * Registered application provider identifier of Visa.
     */
    public final static byte[] VISA_RID = {(byte)0xA0, 0x00, 0x00, 0x00, 0x03};

    /**
     * Transaction type (9C) for goods and services.
     */
    public final static byte[] ISO_GOODSnSERVICES = {0x00};

    /**
     * Transaction type (9C) for goods and services with cashback.
     */
    public final static byte[] ISO_CASHBACK = {0x09};

    /**
     * Transaction type (9C) for a refund.
     */
    public final static byte[] ISO_REFUND = {0x20};
}
