package sts.common;

/**
 * EMV commands and defaults used by the application logic. Callers copy the commands before
 * they fill in their parameters.
 */
public interface STSEMVConstants {

    /**
     * GET PROCESSING OPTIONS with an empty PDOL: data 83 00, Le 00.
     */
    public final static byte[] GET_PROCESSING_OPTIONS = {(byte)0x80, (byte)0xA8, 0x00, 0x00, 0x02, (byte)0x83, 0x00, 0x00};

    /**
     * READ RECORD, Le 00. P1 (index 2) takes the record number and P2 (index 3) the SFI shifted
     * left by three with bits 0x04 set.
     */
    public final static byte[] READ_RECORD = {0x00, (byte)0xB2, 0x00, 0x00, 0x00};

    /**
     * Operation mode (DF0A) used when the terminal data has none or too short a one: every
     * option off (byte 0 bit 0x80 cashback included in the amount, byte 1 card and issuer
     * referral handling).
     */
    public final static byte[] OPMD_DEFAULT = {0x00, 0x00, 0x00, 0x00};
}
