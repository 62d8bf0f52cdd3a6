package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * Omron V2AF/V2XF Smart Card device driver implementation.
 */
public class OmronV2XFDriver extends STSSerialHybridCardReader {
	// Variables

	/**
	 * Driver version for this reader driver
	 */
	private static final String version = "Omron V2AF Serial Port Smart Card Reader 1.90 27/09/2006";
	private final int TXT = 2;
	protected STSAPDUTranslator translator = new STSAPDUTranslator();

	/*
	 * Minimum number of characters for the Omron OK message when no data is to
	 * be returned
	 */
	private final int CMP = 3;

	// Reader information

	/**
	 * Smart Card to Reader protocol support
	 */
	protected boolean transportProtocol;

	/**
	 * Cardholder unit swallow state. (true when it holds an inserted card)
	 */
	protected boolean insertStatus;

	/**
	 * Current Track 2 aquired by magnetic stripe reader
	 * 
	 */
	protected byte[] track2;

	/**
	 * Current Magnetic stripe reader data. (All Tracks)
	 * 
	 */
	protected byte[] msrData;

	// Omron communication constants

	/** Serial Port parity */
	private final String PORT_PARITY = "Even";

	/** Driver supported capabilities */
	private static final byte[] CAPABILITIES_V2XF = new byte[] { 0, 3, 0, 0, 0,
			1, 7, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0x00 };

	// Character position constants

	/** Judgment code character position */
	private final int JDG = 0;

	/** Command response character position */
	private final int RCM = 1;

	/** Response data type */
	private final int RES = 3;

	/** Response data */
	private final int RDT = 5;

	// Send Command variables

	/** Unit reset */
	private final byte[] INITIAL_RESET_V2XF = { 0x43, 0x30, 0x31 };

	/** Card insertion permission */
	private final byte[] INSERTION_PERMISSION = new byte[] { 0x43, 0x3a, 0x30 };

	/** Card insertion prohibit */
	private final byte[] INSERTION_PROHIBIT = new byte[] { 0x43, 0x3a, 0x31 };

	/** Standard emvcomatibility card process */
	private final byte[] REF_STD_EMV = new byte[] { 0x43, 0x59, 0x31, 0x30,
			0x35 };

	/** Versioning */
	private final byte[] READ_VERSION = new byte[] { 0x43, 0x56, 0x30 };

	/** ICC power up */
	private final byte[] POWER_UP = new byte[] { 0x43, 0x45, 0x30, 0x30 };

	/** Card insertion */
	private final byte[] CARD_INSERTION_V2XF = new byte[] { 0x43, 0x31, 0x31 };

	/** ICC switch press */
	private final byte[] ICC_PRESS = new byte[] { 0x43, 0x43, 0x30 };

	/** ICC switch release */
	private final byte[] ICC_RELEASE = new byte[] { 0x43, 0x43, 0x31 };

	/** ICC warm reset */
	private final byte[] WARM_RESET = new byte[] { 0x43, 0x45, 0x31, 0x30 };

	/** ICC power down */
	private final byte[] POWER_DOWN = new byte[] { 0x43, 0x43, 0x33 };

	/** Return card */
	private final byte[] RETURN_CARD = new byte[] { 0x43, 0x33, 0x30 };

	/** Retain card */
	private final byte[] RETAIN_CARD = new byte[] { 0x43, 0x33, 0x31 };

	/** Re-intake card */
	private final byte[] REINTAKE_CARD = new byte[] { 0x43, 0x34, 0x31 };

	/** Track 1 read */
	private final byte[] MAG_1 = new byte[] { 0x43, 0x36, 0x31 };

	/** Track 2 read */
	private final byte[] MAG_2 = new byte[] { 0x43, 0x36, 0x32 };

	/** Track 3 read */
	private final byte[] MAG_3 = new byte[] { 0x43, 0x36, 0x33 };

	/** Track all read */
	private final byte[] MAG_ALL = new byte[] { 0x43, 0x36, 0x61, 0x37 };

	/** LED 1 off */
	private final byte[] LED1_OFF = new byte[] { 0x43, 0x50, 0x30, 0x30, 0x31 };

	/** LED 1 on */
	private final byte[] LED1_ON = new byte[] { 0x43, 0x50, 0x31, 0x30, 0x31 };

	/** APDU exchange, T=0 */
	private final byte[] T0_APDU = new byte[] { 0x43, 0x46, 0x30 };

	/** APDU exchange, T=1 */
	private final byte[] T1_APDU = new byte[] { 0x43, 0x46, 0x31 };

	// Response constants

	/** OK return */
	private final byte OMRON_OK = 0x50;

	/** Error return */
	private final byte OMRON_BAD = 0x4e;

	/** Card insertion response */
	private final byte[] RESP_CARD_IN = new byte[] { (byte) 0xff, (byte) 0x90,
			(byte) 0x00 };

	/** Card inside unit and some space response */
	private final byte[] RESP_CARD_PART_IN2 = new byte[] { (byte) 0xe0,
			(byte) 0x90, (byte) 0x00 };

	/** Card inside unit but some part outside response */
	private final byte[] RESP_CARD_PART_IN1 = new byte[] { (byte) 0xa0,
			(byte) 0x90, (byte) 0x00 };

	/** Card possibly inside unit, not sure */
	private final byte[] RESP_CARD_PART_IN0 = new byte[] { (byte) 0x50,
			(byte) 0x90, (byte) 0x00 };

	/** Card out response */
	private final byte[] RESP_CARD_OUT = new byte[] { (byte) 0x00, (byte) 0x90,
			(byte) 0x00 };

	// Functionality

	/**
	 * Get device driver plugin version
	 * 
	 * @return driver version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Open a connection to reader
	 * 
	 * @throws STSCardReaderException
	 */
	public void open() throws STSCardReaderException {
		super.open();
	}

	/**
	 * Protocol Layer<br/>
	 * Process application protocol data units
	 * 
	 * @param command
	 * @param timeout
	 * @return
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		int APDUCode;
		byte[] OmronCommand;

		debugBytes("[OmronV2XFDriver-protocolLayer] timeout="
				+ String.valueOf(timeout), command);

		// Nothing is sent unless the reader is open.
		if (!this.state)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

		try {
			APDUCode = translator.translateAPDU(command);
		} catch (STSCardReaderException e) {
			return e.getErrorResponse();
		}

		switch (APDUCode) {
		case 1: // CMD_READ_VERSION
			// Process Command
			byte[] OmronResponse;

			debugTime("[OmronV2XFDriver-protocolLayer] CMD_READ_VERSION\n");

			OmronResponse = transportLayer(READ_VERSION, timeout);

			if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK)
				return unpackOMRONResponse(OmronResponse);
			else
				return OmronResponseProcessing(OmronResponse);
		case 2: // CMD_READ_CAPABILITIES
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_READ_CAPABILITIES\n");
			return CAPABILITIES_V2XF;
		case 0: // CMD_RESET_READER
			debugTime("[OmronV2XFDriver-protocolLayer] RESET_READER\n");
			// The baud rate read here is written back unchanged, so only the parity actually
			// changes. This must be applied before the reset frame is sent.
			int PORT_BAUDRATE = port.connection.getBaudRate();
			/* Port configuration update */
			port.connection.setBaudRate(PORT_BAUDRATE);
			port.connection.setParity(PORT_PARITY);
			try {
				port.updateSerialPortParameters(port.connection);
			} catch (STSSerialPortException e) {
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}
			/* Omron reader reset */
			OmronResponse = transportLayer(INITIAL_RESET_V2XF, timeout + (int) 9000);
			// The reply to the reset is discarded. The reset gets 9000 extra on its timeout, and
			// success of the whole command is judged on the EMV-mode reply alone.
			OmronResponse = transportLayer(REF_STD_EMV, timeout);
			// The insertion state is cleared so the next poll that sees the card fully in reads
			// the MSR and presses the ICC switch again.
			if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK) {
				// Initialise environment
				setCardIn(false);
				setCardOutMSR();

				return STSSerialPortConstants.RESP_OK;
			} else
				return OmronResponseProcessing(OmronResponse);
		case 19: // CMD_LED_CONTROL
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_LED_CONTROL\n");
			// command[3] selects the LED state: 0x80 is on, 0x00 is off, and anything else is
			// rejected without talking to the reader.
			switch (command[3]) {
			case (byte) 0x80:
				OmronResponse = transportLayer(LED1_ON, timeout);
				break;
			case 0x00:
				OmronResponse = transportLayer(LED1_OFF, timeout);
				break;
			default:
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}
			// Process error code if applicable
			return OmronResponseProcessing(OmronResponse);
		case 5: // CMD_NATIVE
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_NATIVE\n");
			// command[4] is the native payload length, masked so lengths 0x80 to 0xFF stay
			// positive. The payload starts at offset 5.
			OmronCommand = new byte[command[4] & 0xff];
			System.arraycopy(command, 5, OmronCommand, 0,
					OmronCommand.length);

			OmronResponse = transportLayer(OmronCommand, timeout);

			// The raw reader reply, judgment code included, is returned with RESP_OK appended.
			// Only a reply whose first byte matches SERIAL_PORT_NOT_RESPONDING is passed through
			// unchanged.
			if (OmronResponse[0] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]) {
				return OmronResponse;
			} else {
				byte[] response;

				response = new byte[OmronResponse.length + 2];
				System.arraycopy(OmronResponse, 0, response, 0,
						OmronResponse.length);

				// Add Response Status to Response Payload
				response[response.length - 2] = STSSerialPortConstants.RESP_OK[0];
				response[response.length - 1] = STSSerialPortConstants.RESP_OK[1];

				return response;
			}
		case 9: // CMD_POWER_DOWN
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_POWER_DOWN\n");

			// Process Command
			OmronResponse = transportLayer(POWER_DOWN, timeout);

			// The power-down reply is ignored.
			return STSSerialPortConstants.RESP_OK; // Unconditional return
		case 10: // CMD_POWER_UP
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_POWER_UP\n");

			// Power-up first polls insertion, which may read the MSR as a side effect. Two-byte
			// results are errors passed through, and only RESP_CARD_IN goes on to POWER_UP. A
			// 4-byte error from OmronResponseProcessing falls to the default case.
			OmronResponse = doCardInV2XF(timeout);
			switch (OmronResponse.length) {
			case 2:
				// Some minor error cannot be distinguished
				return OmronResponse;
			case 3:
				if (OmronResponse[0] == RESP_CARD_IN[0]
						&& OmronResponse[1] == RESP_CARD_IN[1]
						&& OmronResponse[2] == RESP_CARD_IN[2]) {
					// Process card power up
					return doAtrProcessing(transportLayer(POWER_UP, timeout),
							timeout);
				} else
					return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
			default:
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}
		// The frame is the 3-byte T=0 or T=1 header, chosen by the protocol found in the last ATR,
		// followed by the whole APDU unchanged.
		case 20: // CMD_APDU
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_APDU\n");
			// Format for communication

			// Create new command
			if (!transportProtocol) {
				// T=0
				OmronCommand = new byte[command.length + 3];
				OmronCommand[0] = T0_APDU[0];
				OmronCommand[1] = T0_APDU[1];
				OmronCommand[2] = T0_APDU[2];
			} else {
				// T=1
				OmronCommand = new byte[command.length + 3];
				OmronCommand[0] = T1_APDU[0];
				OmronCommand[1] = T1_APDU[1];
				OmronCommand[2] = T1_APDU[2];
			}
			System.arraycopy(command, 0, OmronCommand, 3, command.length);

			// Process Command
			OmronResponse = transportLayer(OmronCommand, timeout);

			if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK) {
				// Skip Response Command
				byte[] response = new byte[OmronResponse.length - RDT];
				System.arraycopy(OmronResponse, RDT, response, 0,
						response.length);
				return response;
			} else
				// Process error code if applicable
				return OmronResponseProcessing(OmronResponse);
		case 11: // CMD_WARM_RESET
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_WARM_RESET\n");

			// Process Command
			OmronResponse = transportLayer(WARM_RESET, timeout);

			// Process card warm Reset
			return doAtrProcessing(OmronResponse, timeout);
		case 6: // CMD_CARD_INSERTION
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_CARD_INSERTION\n");

			return doCardInV2XF(timeout);
		case 26: // CMD_BACKGROUND_READ_MAG_STRIPE
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_BACKGROUND_READ_MAG_STRIPE\n");
			/*
			 * Return buffered magnetic stripe data and erase it
			 */
			return eraseMSR(); // Unconditional return
		case 14: // CMD_READ_MAG_STRIPE
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_READ_MAG_STRIPE\n");
			// Only a 9-byte request with command[4] == 3 and command[7] == 2, a track 2 read, is
			// served from the buffer. Serving it clears all MSR buffers.
			if (command.length == 9 && command[4] == 3
					&& command[7] == 2) {
				/* Return buffered Track 2 data */
				return eraseTrack2();
			} else
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		case 13: // CMD_SET_TRANSPORT_PROTOCOL
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_SET_TRANSPORT_PROTOCOL\n");
			/* Ignore this command */
			return STSSerialPortConstants.RESP_OK; // Unconditional return
		case 23: // CMD_EJECT_CARD
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_EJECT_CARD\n");

			// Process Command

			// Invalidate any MSR data.
			setCardOutMSR();

			// Release ICC switch
			OmronResponse = transportLayer(ICC_RELEASE, timeout);

			// Only the return-card reply is reported, because the switch-release reply is
			// overwritten. insertStatus stays set until a later insertion poll sees the card out.
			OmronResponse = transportLayer(RETURN_CARD, timeout);

			return OmronResponseProcessing(OmronResponse);
		case 24: // CMD_RETAIN_CARD
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_RETAIN_CARD\n");

			// Process Command

			// Same as Eject Card (see Eject Card for comments)
			setCardOutMSR();
			// A card reported in is released and retained. Otherwise the reader is told to take
			// the card back in.
			if (terminal.smartCardReader.isCardIn()) {
				OmronResponse = transportLayer(ICC_RELEASE, timeout);
				OmronResponse = transportLayer(RETAIN_CARD, timeout);
				return OmronResponseProcessing(OmronResponse);
			} else {
				OmronResponse = transportLayer(REINTAKE_CARD, timeout);
				return OmronResponseProcessing(OmronResponse);
			}
		case 22: // CMD_INSERT_PERMISSION_YES
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_INSERT_PERMISSION_YES\n");

			// Process Command
			OmronResponse = transportLayer(INSERTION_PERMISSION, timeout);
			return OmronResponseProcessing(OmronResponse);
		case 21: // CMD_INSERT_PERMISSION_NO
			debugTime("[OmronV2XFDriver-protocolLayer] CMD_INSERT_PERMISSION_NO\n");

			// Process Command
			OmronResponse = transportLayer(INSERTION_PROHIBIT, timeout);
			return OmronResponseProcessing(OmronResponse);
		default:
			debugTime("[OmronV2XFDriver-protocolLayer] Instruction not supported\n");
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}

	/**
	 * Remove OMRON Response and error checking
	 * 
	 * @param OmronResponse
	 * @return
	 */
	private byte[] unpackOMRONResponse(byte[] OmronResponse) {
		byte[] data;
		// A successful reply with no data after the header yields RESP_OK alone. Otherwise the
		// bytes from RDT get RESP_OK appended. Example: an 8-byte reply gives 3 + 2 = 5 bytes.
		if (OmronResponse.length < RDT)
			return STSSerialPortConstants.RESP_OK; // Unconditional return
		else {
			// Add Response Status to Response Payload
			data = new byte[OmronResponse.length - RDT + 2];
			System.arraycopy(OmronResponse, RDT, data, 0, OmronResponse.length
					- RDT);
			data[data.length - 2] = STSSerialPortConstants.RESP_OK[0];
			data[data.length - 1] = STSSerialPortConstants.RESP_OK[1];

			return data;
		}
	}

	/**
	 * Process error response
	 * 
	 * @param OmronResponse
	 * @return
	 */
	private byte[] OmronResponseProcessing(byte[] OmronResponse) {
		byte[] errorResponse = new byte[4];

		debugBytes("[OmronV2XFDriver-OmronResponseProcessing]", OmronResponse);

		// Initialise default error
		errorResponse[0] = 0x00;
		errorResponse[1] = 0x00;
		errorResponse[2] = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0];
		errorResponse[3] = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1];

		// An empty reply has no judgment code, so it maps to a general error.
		if (OmronResponse.length <= 0)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

		// Check for OK
		switch (OmronResponse[0]) {
		case (byte) 0x8e:
			// Response already holds an STS error code
			debugTime("[OmronV2XFDriver-OmronResponseProcessing] STS error code\n");
			return OmronResponse;
		case (byte) OMRON_OK:
			debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_OK\n");
			return STSSerialPortConstants.RESP_OK;
		case (byte) OMRON_BAD:
			int errCode = 0;
			debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD\n");
			// Pick up detailed information
			if (OmronResponse.length < RDT) {
				debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD - OmronResponse.length<RDT\n");
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}
			// SW1/SW2 = error code characters as received
			errorResponse[0] = OmronResponse[3];
			errorResponse[1] = OmronResponse[4];

			errCode = OmronResponse[3];
			if (errCode >= 0x30 && errCode <= 0x39) { // 0-9 = 0-9
				errCode -= 0x30;
			} else if (errCode >= 0x41 && errCode <= 0x46) { // A-F = 10-15
				errCode -= 0x37;
			}
			// The two ASCII hex characters at RES and RES+1 become one code. Example: '8','2'
			// gives 0x80 | 0x02 = 0x82, which the byte cast makes negative. That is why the 0x8n
			// cases below are written as (byte) constants.
			int highNibble = errCode << 4;

			errCode = OmronResponse[4];
			if (errCode >= 0x30 && errCode <= 0x39) { // 0-9 = 0-9
				errCode -= 0x30;
			} else if (errCode >= 0x41 && errCode <= 0x46) { // A-F = 10-15
				errCode -= 0x37;
			}

			errCode = (byte) (errCode & 0x0f | highNibble);
			debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD - errCode="
					+ Integer.toString(errCode, 16) + "\n");

			switch (errCode) {
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x04:
			case 0x19:
				debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD - "
						+ "SERIAL_PORT_REJECTED_COMMAND\n");
				errorResponse[3] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
				break;
			case 0x14:
				debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD - "
						+ "CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED\n");
				errorResponse[3] = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
				break;
			case (byte) 0x82:
			case (byte) 0x84:
			case (byte) 0x85:
			case (byte) 0x86:
			case (byte) 0x87:
			case (byte) 0x88:
			case (byte) 0x89:
			case (byte) 0x8a:
			case 0x40:
			case 0x41:
			case 0x42:
			case 0x43:
			case 0x44:
			case 0x45:
			case 0x49:
				debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD - "
						+ "CARD_INTERFACE_GENERAL_ERROR\n");
				errorResponse[3] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
				break;
			}
			debugTime("[OmronV2XFDriver-OmronResponseProcessing] OMRON_BAD - "
					+ "Unknown error\n");
			return errorResponse;
		default:
			debugTime("[OmronV2XFDriver-OmronResponseProcessing] Unknown error type\n");
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
	}

	/**
	 * Get JIS-2 reader data and post to parent
	 * 
	 */
	private void readMSR(int timeout) {
		int dataLen;
		int[] trackLen = new int[3];
		byte[] trackStatus = new byte[3];
		int msrLen;
		byte[] OmronResponse;

		debugTime("[OmronV2XFDriver-readMSR] timeout=" + timeout + "\n");

		OmronResponse = transportLayer(MAG_ALL, timeout);

		// Process card track data
		if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK) {
			dataLen = 0;
			for (int i = 0; i < 3; i++) {
				// tracks 1,2,3 length (3 ASCII digits each)
				int temp = translateTrackLength(OmronResponse, RDT + 7 + 3
						* i);
				trackLen[i] = temp;
				// tracks 1,2,3 status (2 ASCII characters each)
				trackStatus[i] = translateTrackStatus(OmronResponse, RDT + 1
						+ 2 * i, temp);
				dataLen += temp;
			}

			// Every track has an additional 1 byte status and 2 byte length,
			// followed by a 2 byte response status
			msrLen = dataLen + 3 * 3 + 2;
			// Each track becomes status, big-endian 2-byte length, data, and RESP_OK ends the
			// buffer. Example: lengths 76, 37 and 0 give 113 + 9 + 2 = 124 bytes.
			msrData = new byte[msrLen];

			// Load all tracks
			int dstPos = 0;
			int srcPos = RDT + 16;
			for (int i = 0; i < 3; i++) {
				if (i == 1) {
					// Track 2 is also buffered on its own in JIS-2 form, while msrData keeps the
					// raw bytes.
					track2 = extractTrack(OmronResponse, srcPos, trackLen[i]);
				}

				// Packet format
				msrData[dstPos++] = trackStatus[i];
				msrData[dstPos++] = (byte) (trackLen[i] >> 8);
				msrData[dstPos++] = (byte) (trackLen[i]);
				System.arraycopy(OmronResponse, srcPos, msrData, dstPos,
						trackLen[i]);
				srcPos += trackLen[i];
				dstPos += trackLen[i];
			}
			msrData[dstPos++] = STSSerialPortConstants.RESP_OK[0];
			msrData[dstPos++] = STSSerialPortConstants.RESP_OK[1];
		} else
			eraseMSR();
	}

	/**
	 * Erase MSR data
	 * 
	 */
	private byte[] eraseMSR() {
		debugTime("[OmronV2XFDriver-eraseMSR]\n");
		// Both buffers go back to bare RESP_OK, which means "no data", not
		// CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED as setCardOutMSR sets.
		byte[] data = msrData;
		msrData = STSSerialPortConstants.RESP_OK;
		track2 = STSSerialPortConstants.RESP_OK;
		return data;
	}

	/**
	 * Set MSR to no data
	 * 
	 */
	private void setCardOutMSR() {
		debugTime("[OmronV2XFDriver-setCardOutMSR]\n");
		msrData = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		track2 = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
	}

	/**
	 * JIS packet encode
	 * 
	 * @param OmronResponse
	 * @param OmronResponseBegin
	 * @param OmronResponseLen
	 * @return track data with sentinels, LRC and response status
	 */
	private byte[] extractTrack(byte[] OmronResponse, int OmronResponseBegin,
			int OmronResponseLen) {
		int destinationOffset = 1;
		// The output is ';' + data + '?' + LRC + RESP_OK, so the array is 5 bytes longer. Example:
		// 37 data bytes give 42 bytes with the LRC at index 39.
		byte[] destination = new byte[OmronResponseLen + 5];
		destination[0] = (byte) ';';

		System.arraycopy(OmronResponse, OmronResponseBegin, destination,
				destinationOffset, OmronResponseLen);

		destination[destinationOffset + OmronResponseLen] = (byte) '?';
		int bcc = 0;

		// The LRC is the XOR of the start sentinel, the data and the end sentinel, indices 0 to
		// len+1.
		for (int i = 0; i < OmronResponseLen + 2; i++)
			bcc = bcc ^ destination[i];
		destination[destinationOffset + OmronResponseLen + 1] = (byte) bcc;

		destination[destinationOffset + OmronResponseLen + 2] = STSSerialPortConstants.RESP_OK[0];
		destination[destinationOffset + OmronResponseLen + 3] = STSSerialPortConstants.RESP_OK[1];

		return destination;
	}

	/**
	 * Get M-1 reader data and set status according to JIS-2 definition status
	 * 
	 * @param OmronResponse
	 * @param OmronResponseStart
	 * @param OmronResponseLen
	 * @return
	 */
	private byte translateTrackStatus(byte[] OmronResponse,
			int OmronResponseStart, int OmronResponseLen) {
		if (OmronResponse[OmronResponseStart] == 0x30
				&& OmronResponse[OmronResponseStart + 1] == 0x30) // Normal
																	// send-receive
			return 0;
		// Any status other than "00" is an error. A zero length marks the track as missing, and a
		// non-zero length marks it as a read error.
		if (OmronResponseLen == 0)
			return 2; // Track missing
		else
			return 1; // Track read error
	}

	/**
	 * Get M-1 reader data length
	 * 
	 * @param OmronResponse
	 * @param OmronResponseBegin
	 * @return
	 */
	private int translateTrackLength(byte[] OmronResponse,
			int OmronResponseBegin) {
		// The length is three ASCII decimal digits, so "037" gives 37. The characters are not
		// range-checked.
		return (OmronResponse[OmronResponseBegin] - 0x30) * 100
				+ (OmronResponse[OmronResponseBegin + 1] - 0x30) * 10
				+ (OmronResponse[OmronResponseBegin + 2] - 0x30) * 1;
	}

	/**
	 * Read JIS-2 reader Track Data and post to parent
	 */
	private void readTrack2(int timeout) {
		byte[] OmronResponse;

		// Process Command
		OmronResponse = transportLayer(MAG_2, timeout);

		// Process card track data
		if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK) {
			// A successful reply with nothing after the header leaves track2 as just RESP_OK.
			if (OmronResponse.length <= RDT)
				track2 = STSSerialPortConstants.RESP_OK;
			else {
				// The track data after RDT is wrapped as ';' + data + '?' + LRC + RESP_OK, which
				// adds 5 bytes.
				byte[] response = new byte[OmronResponse.length - RDT + 2 + 3];

				// Skip Response Command
				System.arraycopy(OmronResponse, RDT, response, 1,
						OmronResponse.length - RDT);

				// Convert Omron Format into JIS-2
				// Start Sentinel
				response[0] = (byte) ';';
				byte bcc = (byte) (response[0]);

				// End Sentinel
				response[response.length - 4] = '?';

				// LRC
				for (int i = 1; i < response.length - 3; i++)
					bcc = (byte) (bcc ^ response[i]);
				response[response.length - 3] = bcc;

				// Add Response Status to Response Payload
				response[response.length - 2] = STSSerialPortConstants.RESP_OK[0];
				response[response.length - 1] = STSSerialPortConstants.RESP_OK[1];

				track2 = response;
			}
		} else
			eraseTrack2();

	}

	/**
	 * Erase JIS-2 data
	 * 
	 */
	private synchronized byte[] eraseTrack2() {
		debugTime("[OmronV2XFDriver-eraseTrack2]\n");

		// The old track 2 is captured before eraseMSR resets both buffers to RESP_OK. A second
		// read therefore returns only the status word.
		byte[] data = track2;
		eraseMSR();
		return data;
	}

	/**
	 * Check status of swallow area
	 */
	private boolean isCardFullyIn() {
		return insertStatus;
	}

	/**
	 * Set whether there is a card inside unit or not
	 * 
	 * @param data
	 */
	private synchronized void setCardIn(boolean data) {
		insertStatus = data;
	}

	/**
	 * Monitor for card insertion
	 * 
	 * @param timeout
	 * @return RESP_CARD_IN if card inside unit, RESP_CARD_PART_IN0 if card
	 *         possibly inside unit, RESP_CARD_PART_IN2 if card inside unit and
	 *         some space, RESP_CARD_OUT if card out of unit
	 */
	private synchronized byte[] doCardInV2XF(int timeout) {
		byte[] OmronResponse = transportLayer(CARD_INSERTION_V2XF, timeout);

		if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK) {
			// Position RDT+3 is read below, so a reply of RDT+3 bytes or fewer cannot be judged.
			if (OmronResponse.length <= RDT + 3)
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			if (OmronResponse[RDT + 3] == 0x31) {
				// Case card fully in
				if (!isCardFullyIn()) {
					// Card only just fully inserted, get MSR
					readMSR(timeout);
					// Press ICC switch
					transportLayer(ICC_PRESS, timeout);
					// Card Inserted set to true
					setCardIn(true);
				}
				// The returned array is the field itself, not a copy, so callers must only compare
				// it and never modify it.
				return RESP_CARD_IN;
			} else if (OmronResponse[RDT + 2] == 0x31) {
				// Card inside unit and some space
				return RESP_CARD_PART_IN2;
			} else if (OmronResponse[RDT] == 0x31) {
				// Card possibly inside unit
				return RESP_CARD_PART_IN0;
			} else {
				// Otherwise card is out
				if (isCardFullyIn()) {
					// Card just ejected, so clear all data
					setCardOutMSR();
					setCardIn(false);
				}
				return RESP_CARD_OUT;
			}
		} else
			return OmronResponseProcessing(OmronResponse);
	}

	/**
	 * Process ATR and set smart card reader protocol support
	 * 
	 * @param OmronResponse
	 * @return
	 */
	private byte[] doAtrProcessing(byte[] OmronResponse, int timeout) {
		byte[] APDUResponse;

		// Process card power up
		if (OmronResponse.length > 0 && OmronResponse[JDG] == OMRON_OK) {
			OmronResponse = unpackOMRONResponse(OmronResponse);
			// After unpacking, the first byte names the protocol: '0' is T=0 and '1' is T=1. The
			// rest, with the RESP_OK trailer kept, is returned as the ATR.
			if (OmronResponse[0] == 0x30)
				transportProtocol = false; // T=0 protocol support
			else if (OmronResponse[0] == 0x31)
				transportProtocol = true; // T=1 protocol support
			else
				// Unable to handle other protocols
				return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
			APDUResponse = new byte[OmronResponse.length - 1];

			System.arraycopy(OmronResponse, 1, APDUResponse, 0,
					APDUResponse.length);

			// The LED is switched on only after a usable ATR, and its reply is ignored.
			transportLayer(LED1_ON, timeout);

			return APDUResponse;
		} else
			// Unknown error type
			return OmronResponseProcessing(OmronResponse);
	}

	/**
	 * Get reading mode
	 * 
	 * @return
	 */
	public int getReadMode() {
		return 1;
	}

	/**
	 * Get buffered magnetic stripe tracks
	 * 
	 * @param clearBuffer
	 *            if cleared, track buffer will be reset
	 * @return
	 */
	public byte[] getBackgroundTracks(boolean clearBuffer) {
		if (clearBuffer) {
			debugTime("[OmronV2XFDriver-getBackgroundTracks] Clear buffer first\n");
		} else {
			debugTime("[OmronV2XFDriver-getBackgroundTracks] Do not clear buffer\n");
		}
		// Buffered tracks are given out only while the reader is open. clearBuffer returns the
		// data and then resets both buffers.
		if (this.state) {
			if (clearBuffer)
				return eraseMSR();
			else
				return msrData;
		}
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	// Omron transport variables

	/** Omron transport binding maximum number of retries */
	private final int comms_tries_max = 3;

	/** Omron transport binding timeout */
	private final int WAIT_DLEACK = 100;

	// Omron transmission control characters
	/** Data link escape */
	private final byte DLE = (byte) 0x10;

	/** Start of text */
	private final byte STX = (byte) 0x02;

	/** End of text */
	private final byte ETX = (byte) 0x03;

	/** Acknowledge */
	private final byte ACK = (byte) 0x06;

	// Omron transmission control sequences

	/** Enquiry request */
	private final byte[] DLE_ENQ = new byte[] { DLE, (byte) 0x05 };

	/** End of transmission */
	private final byte[] DLE_EOT = new byte[] { DLE, (byte) 0x04 };

	/**
	 * Transport Layer<br/>
	 * Ensure communication with Omron Reader
	 * 
	 * @param OmronCommand
	 * @param timeout
	 * @return
	 */
	public synchronized byte[] transportLayer(byte[] OmronCommand, int timeout) {
		debugBytes("[OmronV2XFDriver-transportLayer] timeout="
				+ String.valueOf(timeout), OmronCommand);

		try {
			// Create OTP command
			int dleAddCount = 0;

			for (int i = 0; i < OmronCommand.length; i++)
				if (OmronCommand[i] == DLE)
					dleAddCount++;

			// Each frame is DLE STX, the payload with every DLE doubled, DLE ETX, then a one-byte
			// BCC. Example: payload 43 56 30 has no DLE, so the frame is 3 + 5 = 8 bytes: 10 02 43
			// 56 30 10 03 BCC.
			byte[] OTPCommand = new byte[OmronCommand.length + 5 + 0
					+ dleAddCount];
			int OTPResponsePayloadEnd = OTPCommand.length - 1;
			OTPCommand[OTPResponsePayloadEnd - 2] = DLE;

			// Header and footer
			OTPCommand[0] = DLE;
			OTPCommand[1] = STX;
			// The last byte starts out as ETX and is then XORed with each raw payload byte, so BCC
			// = ETX ^ payload. For 43 56 30 that is 03 ^ 43 ^ 56 ^ 30 = 0x26. The receive side
			// starts from ETX for the same reason.
			OTPCommand[OTPResponsePayloadEnd] = ETX;
			OTPCommand[OTPResponsePayloadEnd - 1] = ETX;
			for (int i = 0, i2 = STX; i < OmronCommand.length; i++) {
				OTPCommand[i2] = OmronCommand[i];
				// Only the first byte of a doubled DLE goes into the BCC; the stuffed copy is
				// written after i2 has moved on and is left out of it.
				OTPCommand[OTPResponsePayloadEnd] = (byte) (OTPCommand[OTPResponsePayloadEnd] ^ OTPCommand[i2++]);

				// Double every DLE in the payload
				if (OmronCommand[i] == DLE)
					OTPCommand[i2++] = DLE;
			}

			byte[] OTPResponse;
			int comms_tries = 0;

			// Send command to reader
			for (; comms_tries < comms_tries_max; comms_tries++) {
				// Send command
				debugTime("[OmronV2XFDriver-transportLayer] Send attempt "
						+ (comms_tries + 1) + "\n");
				// The reader must answer exactly DLE ACK within WAIT_DLEACK. Any other reply
				// resends the whole frame, up to comms_tries_max times.
				OTPResponse = port.physicalLayer(OTPCommand, WAIT_DLEACK);

				debugBytes("[OmronV2XFDriver-transportLayer] DLE/ACK ",
						OTPResponse);
				// Check for acknowledge
				if (OTPResponse.length != 0 && OTPResponse.length == 2
						&& OTPResponse[0] == DLE && OTPResponse[1] == ACK)
					break; // Exit for loop: Acknowledgement
				// received
			}
			// If no acknowledgement comes after every try, SERIAL_PORT_COMMUNICATIONS_ERROR is
			// returned and no DLE ENQ is sent.
			if (comms_tries >= comms_tries_max) {
				debugTime("[OmronV2XFDriver-transportLayer] No DLE/ACK, returning SERIAL_PORT_NOT_RESPONDING\n");

				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}

			byte[] OmronResponse;

			// Load response from reader
			for (comms_tries = 0; comms_tries < comms_tries_max; comms_tries++) {
				// Get response
				debugTime("[OmronV2XFDriver-transportLayer] Receive attempt "
						+ (comms_tries + 1) + "\n");
				// DLE ENQ asks for the reply and waits the caller's timeout. An empty reply ends
				// the call at once with SERIAL_PORT_NOT_RESPONDING and is not retried. Replies
				// that are short, badly framed or fail the BCC use up one of the comms_tries_max
				// attempts.
				OTPResponse = port.physicalLayer(DLE_ENQ, timeout);

				debugBytes("[OmronV2XFDriver-transportLayer] Response ",
						OTPResponse);

				// Check for valid response
				if (OTPResponse.length == 0) {
					debugTime("[OmronV2XFDriver-transportLayer] No response, returning SERIAL_PORT_NOT_RESPONDING\n");
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}

				// Incomplete or garbled responses are requested again
				if (OTPResponse.length < 10) {
					continue;
				}
				if (OTPResponse[0] != DLE || OTPResponse[1] != STX) {
					continue;
				}
				OTPResponsePayloadEnd = OTPResponse.length - 1;
				if (OTPResponse[OTPResponsePayloadEnd - 2] != DLE
						|| OTPResponse[OTPResponsePayloadEnd - 1] != ETX) {
					// corrupted packet
					continue;
				}

				// Get payload
				dleAddCount = 0;

				// This counts every DLE between STX and the trailing DLE ETX. A doubled DLE counts
				// twice, so dleAddCount / 2 is the number of stuffed bytes to drop. Division binds
				// before subtraction here.
				for (int i = STX; i < OTPResponse.length - 3; i++)
					if (OTPResponse[i] == DLE)
						dleAddCount++;

				OmronResponse = new byte[OTPResponse.length - 5 - dleAddCount
						/ 2];

				byte bcc = ETX; // The first ETX

				// Process response
				for (int i = 0, i2 = STX; i < OmronResponse.length; i++) {
					// When a DLE is copied, the next byte is its stuffed twin and is skipped, so
					// the payload and BCC match what the sender stuffed.
					OmronResponse[i] = OTPResponse[i2];
					bcc = (byte) (bcc ^ OTPResponse[i2++]);

					// Skip DLE
					if (OmronResponse[i] == DLE)
						i2++;
				}

				// Integrity check
				if (bcc != OTPResponse[OTPResponsePayloadEnd]) {
					// Corrupted packet
					continue;
				}
				// Packet OK
				debugBytes(
						"[OmronV2XFDriver-transportLayer] Response content ",
						OmronResponse);

				return OmronResponse; // Successful comms
			}
			debugTime("[OmronV2XFDriver-transportLayer] No response, returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");

			return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
		} catch (IOException e) {
			// Serial I/O Error
			return (new STSCardReaderException(e.toString()))
					.getErrorResponse();
		} catch (UnsupportedCommOperationException e) {
			// Serial I/O Error
			return (new STSCardReaderException(e.toString()))
					.getErrorResponse();
		}
	}

	/**
	 * Used to indicate a notification packet.
	 * 
	 * @param data
	 *            smart card reader response
	 * @param length
	 *            response length
	 * @return false while a DLE STX packet is still incomplete, true otherwise
	 */
	public boolean isNotify(byte[] data, int length) {
		switch (length) {
		case 0:
			return true;
		case 1:
			if (data[0] != DLE)
				return true; // Case: not starting with DLE
			else
				return false;
		default:
			if (data[0] != DLE)
				return true; // Case: Not including DLE
			if (data[1] != STX)
				return true; // Case: Not including STX
			// A complete frame is at least 10 bytes, the same minimum transportLayer accepts.
			// Shorter DLE STX data, or data not yet ending in DLE ETX plus BCC, is reported as
			// incomplete. A two-byte DLE ACK fails the STX test and counts as complete.
			if (length > 9) {
				if (data[length - 3] == DLE && data[length - 2] == ETX)
					return true; // Complete packet
				else
					return false;
			} else
				return false;
		}
	}

}
