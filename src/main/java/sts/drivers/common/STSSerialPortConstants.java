package sts.drivers.common;

import sts.common.ImmutableByteArray;

/**
 * STS status words returned by the card reader drivers: 90 00 for success, 82 00 when the card
 * cannot be powered, 8E xx for reader errors and FF FF when the cardholder cancels.
 * <p>
 * Drivers return these arrays themselves and several compare a response with them by reference
 * (response == RESP_OK), so a driver must hand them back as they are, never a copy, and nobody
 * may write into them.
 */
public interface STSSerialPortConstants {

    /** 90 00 Command completed successfully. */
    public final static byte[] RESP_OK = {(byte)0x90, 0x00};

    /** RESP_OK as an ImmutableByteArray, for the drivers that answer with those. */
    public final static ImmutableByteArray RESP_OK_IBA = ImmutableByteArray.getInstance(RESP_OK);

    /** 82 00 Power could not be applied to card. */
    public final static byte[] POWER_COULD_NOT_BE_APPLIED_TO_CARD = {(byte)0x82, 0x00};

    /** 8E 00 Card reader not responding. */
    public final static byte[] SERIAL_PORT_NOT_RESPONDING = {(byte)0x8E, 0x00};

    /** 8E 01 Invalid overall command length. */
    public final static byte[] INVALID_OVERALL_COMMAND_LENGTH = {(byte)0x8E, 0x01};

    /** 8E 02 Invalid transmitted data length. */
    public final static byte[] INVALID_TRANSMITTED_DATA_LENGTH = {(byte)0x8E, 0x02};

    /** 8E 03 Invalid instruction. */
    public final static byte[] INVALID_INSTRUCTION = {(byte)0x8E, 0x03};

    /** 8E 04 Instruction not supported by this reader. */
    public final static byte[] INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER = {(byte)0x8E, 0x04};

    /** 8E 05 Invalid parameters. */
    public final static byte[] INVALID_PARAMETERS = {(byte)0x8E, 0x05};

    /** 8E 07 Invalid transmitted data. */
    public final static byte[] INVALID_TRANSMITTED_DATA = {(byte)0x8E, 0x07};

    /** 8E 09 Command not valid at this point. */
    public final static byte[] COMMAND_NOT_VALID_AT_THIS_POINT = {(byte)0x8E, 0x09};

    /** 8E 0A Timeout has expired. */
    public final static byte[] TIMEOUT_HAS_EXPIRED = {(byte)0x8E, 0x0A};

    /** 8E 0B Command was cancelled. */
    public final static byte[] COMMAND_WAS_CANCELLED = {(byte)0x8E, 0x0B};

    /** 8E 0C Background reading disabled: background magnetic stripe reading is not enabled. */
    public final static byte[] SET_BACKGROUND_MSR_ERROR = {(byte)0x8E, 0x0C};

    /** 8E 0D No background magnetic stripe data. */
    public final static byte[] NO_BACKGROUND_MSR = {(byte)0x8E, 0x0D};

    /** 8E 81 Card reader general error. */
    public final static byte[] SERIAL_PORT_GENERAL_ERROR = {(byte)0x8E, (byte)0x81};

    /** 8E 82 Card reader communications error. */
    public final static byte[] SERIAL_PORT_COMMUNICATIONS_ERROR = {(byte)0x8E, (byte)0x82};

    /** 8E 83 Card reader rejected command. */
    public final static byte[] SERIAL_PORT_REJECTED_COMMAND = {(byte)0x8E, (byte)0x83};

    /** 8E 84 Card not present or not fully inserted. */
    public final static byte[] CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED = {(byte)0x8E, (byte)0x84};

    /** 8E 86 Card interface general error. */
    public final static byte[] CARD_INTERFACE_GENERAL_ERROR = {(byte)0x8E, (byte)0x86};

    /** 8E 87 Printer out of paper. */
    public final static byte[] PRINTER_OUT_OF_PAPER = {(byte)0x8E, (byte)0x87};

    /** FF FF The cardholder pressed cancel. */
    public final static byte[] CANCELLED_BY_USER = {(byte)0xFF, (byte)0xFF};

    /**
     * Answer to a read of the EMV module or firmware version when the reader cannot give one:
     * 8E 04, instruction not supported by this reader.
     */
    public final static byte[] EMV_FIRMWARE_VERSION_DEFAULT = {(byte)0x8E, 0x04};
}
