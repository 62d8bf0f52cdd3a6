/*
 * Drives a serial reader that handles chip cards, magnetic stripes and PIN entry. protocolLayer
 * turns each incoming APDU into a numeric code through STSAPDUTranslator and hands it to a
 * builder, which writes a device selector byte, a command byte and parameters into a payload. Each
 * builder wraps its payload in an ApplicationPacket under DEV (DAR for the reset), passes it to
 * the private transportLayer, and maps the reply to the shared response-code arrays through
 * getSTSResponse. transportLayer resends a DAR after a silent exchange, retries general errors and
 * reboots the port after repeated silence, while sendMessage frames, sends, gathers and decodes
 * bytes until a reply pairs with the request or time runs out. The flags firstDarSend, synced,
 * externalTransLayer and interruptTransportLayer, with generalTimeout and firmwareVersion, are
 * shared across these calls, so the reset code must run before the version queries can return
 * device data.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * The lock on protocolLayer and on both transportLayer overloads lets only one exchange with the
 * device run at a time. interruptTransportLayer takes no lock and reaches a running exchange
 * through a volatile flag and the port.
 */
public class HypercomH2100Driver extends STSSerialSmartHybridPinPadReader implements STSEMVConstants,
		STSSmartNSConstants {

	private static final String version = "HypercomH2100Driver 2.00 27/06/2008";
	private static final int WAIT_TO_SEND_CHARACTER_TIMEOUT = 110;
	/**
	 * sendMessage is called up to this many times per request, but transportLayer only tries again
	 * when the result is the SERIAL_PORT_GENERAL_ERROR array itself.
	 */
	private static final int SENDATTEMPTS = 3;
	/**
	 * Added to the caller's timeout only for the single-line display command.
	 */
	private static final int LINKLEVELTIMEOUT = 2000;
	private static final int MIN_DATA_LEN = 12;
	/**
	 * decodeData returns null for any received buffer shorter than this, before it looks for an
	 * ETX.
	 */
	private static final int MIN_MESSAGE_LEN = 15;

	/**
	 * Holds the data field of the last successful DAR reply as text. Until then it is null, and
	 * both version queries fall back to the default version bytes through their catch blocks.
	 */
	private String firmwareVersion = null;
	private byte[] firmwareEMVVersion = EMV_FIRMWARE_VERSION_DEFAULT;
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	/**
	 * Time in milliseconds of the last physical send, stamped by waitToSendStartClock and read by
	 * waitToSend so that successive sends are at least WAIT_TO_SEND_DELAY apart, even across
	 * calls.
	 */
	private long waitToSendTimer = 0;
	private static final int WAIT_TO_SEND_DELAY = 100;

	// MSR variables
	private byte[] msr;
	private static int MAXMSRCOUNT = 140;
	private int msrCount;
	private byte[] track2DataEmpty = { ';', '?', '4', (byte) 0x90, 0x00 };
	private byte[] track2Data = track2DataEmpty;
	private boolean backgroundMagEnabled = false;

	// *************************************************************************
	// ************** Transport and Application Layer Header **********************
	// *************************************************************************

	// serial port parameters
	private static final int PORT_DATABITS = 8;
	/**
	 * Data bits, stop bits and parity are written to port.connection and pushed with
	 * updateSerialPortParameters both in the reset branch of protocolLayer and in portReboot.
	 */
	private static final int PORT_STOPBITS = 1;
	private final String PORT_PARITY = "Even";

	// Application Header
	private static final byte[] NO_DATA = {}; // sent instead of the request once it has gone out
	/**
	 * encodeMessage frames every packet as STX, then the payload with each ETX or DLE byte
	 * preceded by a DLE, then ETX and an XOR check byte. decodeMessage, getETX, decodeData and
	 * isNotify undo or detect that framing.
	 */
	private static final byte STX = (byte) 0x02;
	private static final byte ETX = (byte) 0x03;
	private static final byte DLE = (byte) 0x10;

	// Message codes
	private static final byte[] DAR = { 0x44, 0x41, 0x52 };
	/**
	 * doesPairUp accepts a reply with this code only for a DAR request.
	 */
	private static final byte[] END = { 0x45, 0x4E, 0x44 };

	/**
	 * Message code of every request except the reset; doesPairUp expects DER back for it.
	 */
	private static final byte[] DEV = { 0x44, 0x45, 0x56 };

	// DEV Responses
	private static final byte[] DER = { 0x44, 0x45, 0x52 };

	private static final byte[] SYS = { 0x53, 0x59, 0x53 };
	private static final byte[] POW = { 0x50, 0x4F, 0x57 };

	// Hypercom Specific STS specified fields
	private static final byte[] OTA_APPID_FOR_EMV = { (byte) 0xF0, 0x46, 0x05,
			0x00, 0x00 };
	/**
	 * These bytes follow the timestamp in every DAR payload, in the order sendDAR writes them.
	 */
	private static final byte EMV_IN_EPOS = (byte) 0x30;
	private static final byte MAG_IN_EPOS = (byte) 0x30;
	private static final byte UNSOLICITED_CARD_READ_STORED = (byte) 0x53; // 'S'
	private static final byte FOUR_LINE_DISPLAY = (byte) 0x14; // for 4x20 LCD
																// screen

	// Application Layer Header
	private final static int MSG_CODE_LEN = 3;

	// Application Layer Response status values
	private final static byte STATUS_OK = (byte) 0x30;
	/**
	 * getSTSResponse reads these values from the application status byte, but only for a reply
	 * whose message status is STATUS_OK or WARNING.
	 */
	private final static byte APPLICATION_OK = (byte) 0x30; // for APPSTATUS
	private final static byte MAG_DATA_AVAILABLE = (byte) 0x31;
	private final static byte WARNING = (byte) 0x32;
	private final static byte CARD_NOT_PRESENT = (byte) 0x96; // For Status bits

	// Application Layer Response (Data field of STS Response)
	private static final byte[] CARD_OUT_OK = { 0x00, (byte) 0x90, 0x00 };
	/**
	 * getInsertionStatus returns one of these three arrays. Only the first byte differs, and each
	 * ends with the status word 90 00.
	 */
	private static final byte[] CARD_IN_OK = { (byte) 0xFF, (byte) 0x90, 0x00 };
	private static final byte[] CARD_HALF_IN_OUT_OK = { (byte) 0xF0,
			(byte) 0x90, 0x00 };

	// Application Layer - messages that can be sent to Hypercom
	// defines the pound sign character
	private static final byte[] DEFINE_CHARACTER = { 0x43, 0x7C, 0x06, 0x09,
			0x08, 0x1C, 0x08, 0x08, 0x1F, 0x00 };
	private static final byte DISPLAY_WIDTH = (byte) 0x14;
	/**
	 * These command bytes follow PIN_PAD_DEVICE or CARD_READER_DEVICE at the start of each DEV
	 * payload. Replies echo the same two bytes, and each builder checks the echo before reading
	 * further.
	 */
	private static final byte CLEAR_MAG_STRIPE = (byte) 0x43;
	private static final byte DISPLAY_TEXT = (byte) 0x44;
	private static final byte IS_CARD_PRESENT = (byte) 0x50;
	/**
	 * Device selector bytes; the first data byte of a reply must equal the selector used in the
	 * request.
	 */
	private static final byte PIN_PAD_DEVICE = (byte) 0x32;
	private static final byte CARD_READER_DEVICE = (byte) 0x31;
	private static final byte POWER_DOWN_CARD = (byte) 0x54;
	private static final byte EJECT_CARD = (byte) 0x58;
	private static final byte DATA_TO_CHIP = (byte) 0x44;
	private static final byte ATR = (byte) 0x41;
	private static final byte MSR = (byte) 0x4D;
	private static final byte VERIFY = (byte) 0x56;

	/**
	 * insertPermission sends this with INSERT_ENABLED or INSERT_DISABLED, and doPin reuses it as
	 * the mode byte for an enciphered PIN.
	 */
	private static final byte ENABLE_INSERT = (byte) 0x45; // 'E'
	private static final byte INSERT_ENABLED = (byte) 0x01;
	private static final byte INSERT_DISABLED = (byte) 0x00;

	private static final byte APPLICATION_SELECTION = (byte) 0x41;
	/**
	 * MSG_STATUS_ABORT together with APP_STATUS_CANCEL maps to PIN_TRANSACTION_CANCELLED.
	 * NO_3DESKEY_SYNC maps to PIN_PAD_FAILURE_3DES_MISMATCH whatever the message status, and
	 * BAD_CARD maps to RESP_OK.
	 */
	private static final byte APP_STATUS_CANCEL = (byte) 0x81;
	private static final byte MSG_STATUS_ABORT = (byte) 0x7F;
	private static final byte NO_3DESKEY_SYNC = (byte) 0x95;
	private static final byte BAD_CARD = (byte) 0x83;

	private static final byte PIN_BEEP_ENABLED = (byte) 0x01;

	// variables
	private volatile boolean interruptTransportLayer = false;
	/**
	 * sendMessage clears this when a request draws no bytes, and portReboot clears it too.
	 * getInsertionStatus sets it again and raises firstEvent on the first good status after that.
	 */
	private boolean synced = false;
	private boolean firstDarSend = true; // when false a DAR is sent before
											// the next command
	private int generalTimeout = 0;
	/*
	 * set when transportLayer is entered via the external call; in that case
	 * the response is not checked to pair up with the request message code,
	 * for internal calls the pairing is checked
	 */
	private boolean externalTransLayer = false;

	// extra time allowed for the DAR command
	private static final int DAR_EXTRA_TIMEOUT = 30000;
	/**
	 * Counts consecutive SERIAL_PORT_NOT_RESPONDING results in transportLayer. Any other result
	 * sets it back to zero, and reaching REBOOT_PORT_AT_CNT reopens the port and restarts the
	 * count.
	 */
	private int serialPortNotRespCnt = 0;
	private final int REBOOT_PORT_AT_CNT = 2;
	/**
	 * Written only by getInsertionStatus: false after a card-in status, true after an out, half-in
	 * or position-error status.
	 */
	private boolean cardOut = true;

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
		externalTransLayer = false; // force checking for pairs MsgCode
		debugTime("...............\n");

		byte[] response = null;

		// While the inherited state flag is false, nothing is sent and every command gets
		// SERIAL_PORT_GENERAL_ERROR.
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		// attempt to translate command
		int APDUCode;
		// translateAPDU throws for commands it cannot map, and the exception already carries the
		// response bytes to return.
		try {
			APDUCode = translator.translateAPDU(command);
		} catch (STSCardReaderException e) {
			return e.getErrorResponse();
		}

		// Each case either returns its builder's response or breaks to the shared RESP_OK at the
		// end, so powerDownCard's result never reaches the caller.
		switch (APDUCode) {
		case 0: {

			// ensure port setting are OK for the reset incase have processed a
			// port reboot and its been updated
			port.connection.setDatabits(PORT_DATABITS);
			port.connection.setStopbits(PORT_STOPBITS);
			port.connection.setParity(PORT_PARITY);

			try {
				debugTime("[HypercomH2100Driver-protocolLayer] Reset Reader - Updating flow control RTSCTS IN / OUT\n");
				// If the settings cannot be pushed to the port, the reset stops here before any
				// DAR is sent.
				port.updateSerialPortParameters(port.connection);
			} catch (STSSerialPortException e) {
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}

			// The reset is a DAR given 30 s more than the caller's timeout, and sendDAR also
			// stores the reply data as firmwareVersion.
			response = sendDAR(timeout + DAR_EXTRA_TIMEOUT);

			// synced is not set here, transportLayer keeps track of the sync
			generalTimeout = timeout;

			// Response codes are shared constant arrays and are compared by reference here and
			// throughout, so every path must return the constant itself for such tests to match.
			if (response == STSSerialPortConstants.RESP_OK) {
				debugTime("[HypercomH2100Driver-protocolLayer] Waiting 1000ms after reser reader command for reader to settle\n");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			// define the pound sign character after the reset
			setUpPoundSign(timeout);

			return response;
		}

		case 1:
		case 2:
			// Answered from the string cached by the last DAR, without a device exchange.
			return getHypercomFirmwareVersion();

		case 6:
			return getInsertionStatus(timeout);

		case 9:
			powerDownCard(timeout);
			break;

		case 10:
		case 11:
			return commandATR(timeout);

		case 13:
			// do nothing
			break;

		case 14:
			return readMagStripe(timeout);

		case 15: {

			// command[5] is a 1-based column turned into leading spaces, command[6] is the line
			// number, and the text runs from byte 7 up to but not including the last byte. With
			// command[5] = 4 and a 12-byte command, the line is three spaces followed by bytes 7
			// to 10, and displayTextLine then pads or cuts it to 20 characters.
			StringBuffer text = new StringBuffer();

			for (int i = 1; i < command[5]; i++)
				text.append(" ");

			text.append(new String(command, 7, command.length - 8));
			return displayTextLine(command[6], text.toString(), timeout
					+ LINKLEVELTIMEOUT);
		}

		// Acknowledged without any exchange with the device.
		case 18:
		case 19:
			return STSSerialPortConstants.RESP_OK;

		case 20:
			return commandAPDU(command, timeout);

		case 21:
		case 22:
			// Both codes are handled alike; insertPermission picks enable or disable from
			// command[3].
			return insertPermission(command, timeout);

		case 23:
			return ejectCard(timeout);

		case 29:
			return getEMVVersion();

		case 104:
			return clearDisplay(timeout);

		case 301:
		case 302:
			return doPin(command, timeout);

		case 305: {

			// The display is cleared after every selection, successful or not, using the timeout
			// stored by the last reset rather than this call's timeout.
			byte[] tempAppSelRet = applicationSelection(command, timeout);
			clearDisplay(generalTimeout);

			return tempAppSelRet;
		}

		default:
			debugBytes(
					"[HypercomH2100Driver-protocolLayer] Command is not supported and has NOT been sent to reader",
					command);
			// Unknown codes are logged and refused without touching the port.
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		return STSSerialPortConstants.RESP_OK;

	}// end of protocol Layer

	@Override
	public int getReadMode() {
		return 0;
	}

	/**
	 * Sends a menu to the PIN pad and returns the cardholder's choice. The payload is
	 * PIN_PAD_DEVICE, APPLICATION_SELECTION and a 20-character prompt, then a 1-based index byte
	 * and a 20-character padded label for each entry. A reply that starts with the same two bytes
	 * carries the chosen index at data byte 2, which is returned 0-based with status 90 00.
	 */
	private byte[] applicationSelection(byte[] command, int timeout) {
		try {

			debugBytes("[HypercomH2100Driver-applicationSelection] Entered with ("
					+ timeout + "):", command, true);

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(PIN_PAD_DEVICE);

			hypercomCommandStream.write(APPLICATION_SELECTION);

			String prompt = null;
			try {
				// A missing registry entry and an exception both end with the fixed fallback
				// prompt below.
				prompt = terminal.registry.getCardHolderDisplayFirstPagePrompt();
			}

			catch (Exception e) {
				debugTime("[HypercomH2100Driver-applicationSelection] Could not get FirstPagePrompt:"+e.getMessage()+"\n");
				}

			if (prompt == null || prompt.length() < 1) {
				prompt = "Select....";
			}

			hypercomCommandStream.write(padText(prompt, 20).getBytes());

			Vector list = getAIDList(command);

			// More than ten labels, or a null list from a getAIDList failure, refuses the command
			// without sending anything. An empty list is sent as a prompt with no entries.
			if ((list == null) || (list.size() > 10)) // at most 10 applications
														// are sent
			{
				debugTime("[HypercomH2100Driver-applicationSelection] AID list is null or >10\n");
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			for (int i = 1; i <= list.size(); i++) {
				hypercomCommandStream.write((byte) i);
				String currentAid = (String) list.elementAt(i - 1);
				hypercomCommandStream.write(padText(currentAid, 20).getBytes());
			}

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);

			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.RESP_OK) {
				if ((receivedPacket.dataField != null)
						&& (receivedPacket.dataField.length > 2)
						&& (receivedPacket.dataField[0] == PIN_PAD_DEVICE)
						&& (receivedPacket.dataField[1] == APPLICATION_SELECTION)) {
					byte[] retTemp = new byte[3];
					// The device numbers entries from 1, so a reply byte of 3 becomes 2, that
					// entry's position in the list that was sent.
					retTemp[0] = (byte) ((receivedPacket.dataField[2] & 0xFF) - 1);
					retTemp[1] = (byte) 0x90;
					retTemp[2] = (byte) 0x00;

					debugBytes("[HypercomH2100Driver-ApplicatinSelection] returns :",
							retTemp);

					return retTemp;
				} else {
					debugBytes("[HypercomH2100Driver-ApplicatinSelection] return INVALID_TRANSMITTED_DATA :",
							receivedPacket.dataField);
					return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
				}
			}

			else if (temp == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
				debugTime("[HypercomH2100Driver-ApplicatinSelection] TIMEOUT \n");
				// sendMessage has just cleared firstDarSend to ask for a DAR before the next
				// request. Setting it back to true skips that resync, and after the display is
				// cleared the silent device is reported as TIMEOUT_HAS_EXPIRED.
				synced = true;
				firstDarSend = true;
				clearDisplay(generalTimeout);
				temp = STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
			}

			debugBytes(
					"[HypercomH2100Driver-ApplicatinSelection] STSRespCode!=RESP_OK return  :",
					temp);
			return temp;

		} catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-applicationSelection] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
	}

	// comma separated list, "\," is an escaped comma
	private Vector getAIDList(byte optionData[]) {
		// Items start at byte 19 and stop before the last byte. A comma ends an item unless a
		// backslash precedes it, and that backslash is dropped from the item, so "A\,B,C" after
		// byte 19 gives "A,B" and "C". A command of 20 bytes or fewer gives an empty list, and any
		// exception gives null.
		Vector result = new Vector();
		try {
			int startPos = 19;
			int searchPos = startPos;
			while (startPos < (optionData.length - 1)) {
				int endPos = indexOf(optionData, searchPos, ',');

				if (endPos == -1) {
					endPos = optionData.length - 1;
				}
				// An escaped comma does not end the item. Only the search point moves past it
				// while startPos stays put, and the next pass looks for the following comma.
				if ((endPos > 0) && (endPos < (optionData.length - 1))
						&& (optionData[endPos - 1] == '\\')) {
					searchPos = endPos + 1;
				} else {
					int ix = 0;
					StringBuffer item = new StringBuffer();
					for (int iy = startPos; iy < endPos; iy++) {
						if ((iy + 1 < endPos)
								&& (optionData[iy] == '\\')
								&& (optionData[iy + 1] == ',')) {
							continue;
						}
						item.append((char) optionData[iy]);
						ix++;
					} // end of for loop

					debugTime("[HypercomH2100Driver-getAIDList] Adding:"
							+ item.toString() + "\n");

					result.addElement(item.toString());
					startPos = endPos + 1;
					searchPos = startPos;
				}
			}
			return result;
		}

		catch (Exception e) {
			debugBytes(
					"[HypercomH2100Driver-getAIDList] Exception :"
							+ e.getMessage() + " with :", optionData);
		}

		return null;

	}

	/**
	 * Builds an index byte plus a 20-byte field for each ByteArrayOutputStream in the vector,
	 * numbering from 1. A trailing zero byte becomes a space and shorter items are padded with
	 * spaces; any exception gives null.
	 */
	private byte[] getOptionData(Vector aidList) throws IOException {
		try {
			ByteArrayOutputStream request = new ByteArrayOutputStream();

			int index = 1;
			for (Enumeration e = aidList.elements(); e.hasMoreElements();) {
				byte[] itemText = ((ByteArrayOutputStream) e.nextElement())
						.toByteArray();
				if (itemText[itemText.length - 1] == 0) {
					itemText[itemText.length - 1] = (byte) ' ';
				}
				if (itemText.length > 20) {
					byte[] truncatedItemText = new byte[20];
					System.arraycopy(itemText, 0, truncatedItemText, 0, 16);
					request.write((byte) index++);
					request.write(truncatedItemText);
				} else {
					request.write((byte) index++);
					request.write(itemText);
					for (int ix = itemText.length; ix < 20; ix++) {
						request.write((byte) ' ');
					}
				}
			}
			return request.toByteArray();
		}

		catch (Exception e) {
			debugTime("[HypercomH2100Driver-getOptionData] Exception:"
					+ e.getMessage() + "\n");

		}

		return null;
	}

	/**
	 * Cuts text longer than size to its first size characters and pads shorter text with spaces.
	 * Null counts as empty, so padText(null, 20) gives 20 spaces, and "Select...." gains ten
	 * spaces.
	 */
	private String padText(String text, int size) {
		StringBuffer textBuf = null;

		try {

			if (text == null) {
				text = "";
			}
			if (text.length() > size) {
				return text.substring(0, size);
			}
			textBuf = new StringBuffer(text);
			for (int i = text.length(); i < size; i++) {
				textBuf.append(' ');
			}
		} catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-indexOf] Exception:"
					+ e.getMessage() + " returning null\n");
			return null;
		}

		return textBuf.toString();
	}

	/**
	 * Linear search from pos. A pos at or past the end, or no match, returns -1; a negative pos
	 * throws inside the try and also returns -1.
	 */
	private int indexOf(byte[] data, int pos, char val) {
		try {
			for (int ix = pos; ix < data.length; ix++) {
				if (data[ix] == val) {
					return ix;
				}
			}
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-indexOf] Exception:"
					+ e.getMessage() + " returning -1\n");
		}

		return -1;
	}

	/**
	 * Runs one PIN entry on the pad. pinDataAPDU[3] == 1 selects the plaintext mode; any other
	 * value selects the enciphered mode, which takes the exponent from byte 7 and the modulus from
	 * byte 8 up to but not including the last byte, so a 137-byte command carries a 128-byte
	 * modulus. The payload then holds an attempt marker, display lines and, when enciphered, the
	 * key. The two ASCII result digits at data bytes 2 and 3 of the reply choose the return value.
	 */
	private byte[] doPin(byte[] pinDataAPDU, int timeout) {

		try {

			boolean enciphered = false;

			debugBytes("[HypercomH2100Driver-doPin] (timeout:" + timeout
					+ ") pinDataAPDU:", pinDataAPDU);

			byte exponent = 0x00;
			byte[] modulus = null;

			debugTime("[HypercomH2100Driver-doPin] Create Command Stream\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(VERIFY);
			hypercomCommandStream.write(CARD_READER_DEVICE);

			// The plaintext and enciphered modes differ only in this byte and in the key appended
			// at the end of the payload.
			if (pinDataAPDU[3] == 1) // plaintext PIN
				hypercomCommandStream.write(IS_CARD_PRESENT);

			else // enciphered PIN
			{
				hypercomCommandStream.write(ENABLE_INSERT);
				exponent = pinDataAPDU[7];
				modulus = new byte[pinDataAPDU.length - 9];

				// an exponent of 0xFF is sent as 0x01
				if (exponent == (byte) 0xFF)
					exponent = (byte) 0x01;

				System.arraycopy(pinDataAPDU, 8, modulus, 0, modulus.length);

				debugTime("[HypercomH2100Driver-doPin] Exponent:" + exponent
						+ "\n");
				debugBytes("[HypercomH2100Driver-doPin Modulus:", modulus);

				enciphered = true;
			}

			hypercomCommandStream.write((byte) 0x31);

			hypercomCommandStream.write((byte) 0x31);
			hypercomCommandStream.write((byte) 0x00);

			// find out whether this is the first PIN try and how many tries
			// are left
			int pinTriesLeft = -1;
			boolean firstAttempt = true;
			STSEMVTerminal et = (STSEMVTerminal) terminal;

			// Tag DF30 holds the tries left as one byte. A missing tag, or a value of any other
			// length, leaves -1, which never matches the last-try test below.
			try {
				STSBerTlv pinTriesLeftTag = (STSBerTlv) ((STSTerminal) et).getTerminalData().get("DF30");
				if (pinTriesLeftTag != null) {
					byte resPinTries[] = pinTriesLeftTag.getValue();
					if (resPinTries.length == 1) {
						pinTriesLeft = 0xFF & (resPinTries[0]);
					}
				}
			} catch (Exception e) {
				debugTime("[Hypercom2100Driver-doPin] Could not obtain PIN TRIES LEFT - "
						+ e.getMessage() + "\n");
			}

			// Tag DF29 with a first byte of 0x01 marks a later attempt. A missing tag throws here
			// and leaves firstAttempt true.
			try {
				STSBerTlv firstPinTryTag = (STSBerTlv) ((STSTerminal) et).getTerminalData().get("DF29");
				byte result[] = firstPinTryTag.getValue();
				if (result[0] == (byte) 0x01) {
					firstAttempt = false;
				}
			} catch (Exception e) {
				debugTime("[STSSerialSmartHybridPinPadReaderProtocol-doPin] Could not obtain FIRST PIN TRY - "
						+ e.getMessage() + "\n");
			}

			debugTime("[STSSerialSmartHybridPinPadReaderProtocol-doPin] First Try:"
					+ (firstAttempt ? "y" : "n") + " Tries left:" + pinTriesLeft
					+ "\n");

			// The marker is '3' whenever exactly one try is left, otherwise '1' for a first
			// attempt and '2' for a later one. With DF30 = 1 and DF29 = 0x01, the pad receives
			// '3'.
			if (firstAttempt) {
				if (pinTriesLeft == 1) {
					hypercomCommandStream.write((byte) '3');
				} else {
					hypercomCommandStream.write((byte) '1');
				}
			} else {
				if (pinTriesLeft == 1) {
					hypercomCommandStream.write((byte) '3');
				} else {
					hypercomCommandStream.write((byte) '2');
				}
			}

			// A null message, from any failure while reading the amount, ends the PIN entry with
			// PIN_PAD_FAILURE before anything is sent.
			String amount = getPinAmountMessage();
			if (amount == null) {
				debugTime("[HypercomH2100Driver-doPin] Error getting amount information\n");
				return STSPinVerification.PIN_PAD_FAILURE;
			}

			debugTime("[HypercomH2100Driver-doPin] Create Line 1\n");

			// The amount line is cut or space-padded to exactly 20 characters so that each display
			// line keeps its fixed place in the payload.
			if (amount.length() > 20) {
				amount = amount.substring(0, 20);
			}

			for (int i = amount.length(); i < 20; i++) {
				amount += " ";
			}

			debugTime("[HypercomH2100Driver-doPin] Write line 1 to stream\n");
			hypercomCommandStream.write(amount.getBytes());
			amount = "";

			String line3Msg = null;
			String line4Msg = null;

			line3Msg = terminal.registry.getLangString(terminal
					.getCardHolderDisplay().getLanguage(), "hypercom.pin.line3");
			line4Msg = terminal.registry.getLangString(terminal
					.getCardHolderDisplay().getLanguage(), "hypercom.pin.line4");

			if (line3Msg == null) {
				line3Msg = "";
			}

			if (line4Msg == null) {
				line4Msg = "";
			}

			if (line3Msg.length() > 20) {
				line3Msg = line3Msg.substring(0, 20);
			}

			for (int i = line3Msg.length(); i < 20; i++) {
				line3Msg += " ";
			}

			if (line4Msg.length() > 20) {
				line4Msg = line4Msg.substring(0, 20);
			}

			for (int i = line4Msg.length(); i < 20; i++) {
				line4Msg += " ";
			}

			debugTime("[HypercomH2100Driver-doPin] Write blanks to screen\n");
			hypercomCommandStream.write(amount.getBytes());
			hypercomCommandStream.write(line3Msg.getBytes());
			hypercomCommandStream.write(line4Msg.getBytes());

			// beep enabled
			hypercomCommandStream.write(PIN_BEEP_ENABLED);

			if (enciphered) {
				// The modulus length goes out as a single byte through write(int), so a 128-byte
				// modulus is sent as 0x80. The exponent and the modulus itself follow it.
				hypercomCommandStream.write(modulus.length);
				hypercomCommandStream.write(exponent);
				hypercomCommandStream.write(modulus);
			}

			debugTime("[HypercomH2100Driver-doPin] Create new Packet\n");
			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, getSTAN(), hypercomCommandStream
					.toByteArray());

			debugTime("[HypercomH2100Driver-doPin] New Packet created -ready to send \n");

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);

			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {

				synced = true;
				firstDarSend = true;
				debugTime("[HypercomH2100Driver-doPin] PIN Cancelled / Bypassed / Timeout by EPS - so SEND DEV command to clear reader\n");
				displayTextLine(3, " ", timeout);
				int ix = terminal.pinVerification.getPinCancelControl();

				if (ix == 1) {
					debugTime("[HypercomH2100Driver-doPin] return TIMEOUT_HAS_CANCELLED\n");
					return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				} else if (ix == 2) {
					debugTime("[HypercomH2100Driver-doPin] return PIN TRAN SKIPPED\n");
					return STSPinVerification.PIN_SKIPPED;
				} else {
					debugTime("[HypercomH2100Driver-doPin] return TIMEOUT_HAS_EXPIRED\n");
					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
				}

			}

			// getSTSResponse can report a 3DES mismatch from the status byte alone, but the data
			// field is still read and its digits decide. "17" returns the mismatch again, "10"
			// means card not present, "00" PIN OK, "04" cancelled, and "07", "08" or any other
			// pair failure.
			if ((temp == STSSerialPortConstants.RESP_OK)
					|| (temp == STSPinVerification.PIN_PAD_FAILURE_3DES_MISMATCH)) {

				if ((receivedPacket.dataField.length >= 4)
						&& (receivedPacket.dataField[0] == PIN_PAD_DEVICE)
						&& (receivedPacket.dataField[1] == VERIFY)) {
					if ((receivedPacket.dataField[2] == '1')
							&& (receivedPacket.dataField[3] == '7')) {
						debugBytes(
								"[HypercomH2100Driver-doPin] 3DES Mismatch - return PIN_PAD_FAILURE_3DES_MISMATCH :",
								receivedPacket.dataField);
						return STSPinVerification.PIN_PAD_FAILURE_3DES_MISMATCH;
					} else if ((receivedPacket.dataField[2] == '1')
							&& (receivedPacket.dataField[3] == '0')) {
						debugBytes(
								"[HypercomH2100Driver-doPin] Card Error / Not present return: CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED",
								receivedPacket.dataField);
						return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
					} else if ((receivedPacket.dataField[2] == '0')
							&& (receivedPacket.dataField[3] == '0')) {
						debugBytes(
								"[HypercomH2100Driver-doPin] PIN OK return PIN_OK",
								receivedPacket.dataField);
						return STSPinVerification.PIN_OK;
					} else if ((receivedPacket.dataField[2] == '0')
							&& (receivedPacket.dataField[3] == '4')) {
						debugBytes(
								"[HypercomH2100Driver-doPin] Cancelled by user return : PIN_TRANSACTION_CANCELLED",
								receivedPacket.dataField);
						return STSPinVerification.PIN_TRANSACTION_CANCELLED;
					}

					else if (((receivedPacket.dataField[2] == '0') && (receivedPacket.dataField[3] == '5'))
							|| ((receivedPacket.dataField[2] == '0') && (receivedPacket.dataField[3] == '6'))) {
						// remaining pin and code
						if (receivedPacket.dataField.length < 6) {
							debugBytes(
									"[HypercomH2100Driver-doPin] Error with data field",
									receivedPacket.dataField);
							return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
						} else {
							// For result "05" or "06", the caller gets data bytes 4 and 5 as a
							// two-byte response; a data field shorter than 6 bytes is refused
							// instead.
							byte[] ret = new byte[2];
							ret[0] = receivedPacket.dataField[4];
							ret[1] = receivedPacket.dataField[5];
							debugBytes(
									"[HypercomH2100Driver-doPin] - retunrning",
									ret);
							return ret;
						}
					} else if ((receivedPacket.dataField[2] == '0')
							&& (receivedPacket.dataField[3] == '4')) {
						debugBytes(
								"[HypercomH2100Driver-doPin] Cancelled by user return : PIN_TRANSACTION_CANCELLED",
								receivedPacket.dataField);
						return STSPinVerification.PIN_TRANSACTION_CANCELLED;
					} else if ((receivedPacket.dataField[2] == '0')
							&& ((receivedPacket.dataField[3] == '7') | (receivedPacket.dataField[3] == '8'))) {
						debugBytes(
								"[HypercomH2100Driver-doPin] Bad response from VERIFY command - PIN PAD FAILURE",
								receivedPacket.dataField);
						return STSPinVerification.PIN_PAD_FAILURE;
					} else {
						debugBytes(
								"[HypercomH2100Driver-doPin] return PIN_PAD_FAILURE:",
								STSPinVerification.PIN_PAD_FAILURE);
						return STSPinVerification.PIN_PAD_FAILURE;
					}
				} else // error incorrect format of data
				{
					debugBytes(
							"[HypercomH2100Driver-doPin] Invalid transmitted data:",
							receivedPacket.dataField);
					return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
				}

			}

			else {
				// Other codes from getSTSResponse, such as CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED
				// or PIN_TRANSACTION_CANCELLED, pass through unchanged.
				debugBytes("[HypercomH2100-doPin] STSRespcode!=RESPOK - returning:",
						temp);
				return temp;
			}

		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-doPin] Exception:" + e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

	}

	/**
	 * Builds the first PIN-screen line: a language string ("18" for a refund, "01" otherwise)
	 * followed by the authorised amount from tag 9F02 with two decimals. Any exception, for
	 * instance from a missing 9F02 tag, returns null.
	 */
	private String getPinAmountMessage() {
		try { 
			debugTime("[HypercomH2100Driver-getPinAmountMessage] Entered function\n");

			int messageId=9;

			STSEMVTerminal et = (STSEMVTerminal) terminal;
			String amountMsg = STSPacking.fromPackedByte(STSEMVRegistry.getBerTlv(((STSTerminal) et).getTerminalData(),"9F02").getValue(), 0, STSEMVRegistry.getBerTlv(((STSTerminal) et).getTerminalData(), "9F02").getLength());
			debugTime("[HypercomH2100Driver-getPinAmountMessage] Amount_Authd:"+ amountMsg + "\n");

			STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal) et)
					.getTerminalData(), "9C");
			// With no 9C tag, the transaction is treated as goods and services. Only a first byte
			// equal to ISO_REFUND's first byte chooses the refund text.
			byte[] transactionType = STSConstants.ISO_GOODSnSERVICES;

			if (tlv != null) {
				transactionType = tlv.getValue();
			}

			if (transactionType[0] == STSConstants.ISO_REFUND[0]) {
				messageId=18;
			}

			else {
				messageId=9;
				}

			// strip zeros from front
			int leadingZeroes = 0;
			// Zeros are stripped from the front, but the last three digits always stay, so
			// "000000001234" becomes "1234" and "000000000005" becomes "005".
			for (int ix = 0; ix < (amountMsg.length() - 3); ix++) {
				if (amountMsg.charAt(ix) == '0') {
					leadingZeroes++;
				} else {
					break;
				}
			}
			if (leadingZeroes != 0) {
				amountMsg = amountMsg.substring(leadingZeroes, amountMsg
						.length());
			}

			// for currencies with decimal places i.e. not Yen
			StringBuffer sbResult = new StringBuffer("0.00");
			// Digits are copied from the right into "0.00", stepping over the point, and once its
			// positions are used up further digits are inserted at the front. "1234" fills "0.04",
			// "0.34", "2.34", then "12.34"; "005" gives "0.05".
			int ix = amountMsg.length() - 1;
			int iy = sbResult.length() - 1;

			while (ix >= 0) {
				// Deal with digit before decimal point
				if (iy < 0) {
					sbResult.insert(0, amountMsg.charAt(ix));
				} else {
					// Overwrite previous possition
					if (sbResult.charAt(iy) == '.')
						iy--;

					sbResult.setCharAt(iy, amountMsg.charAt(ix));
					iy--;
				}

				ix--;
			}// end of while

			// prefix the formatted amount with the refund or amount text
			if (messageId==18)
				amountMsg = terminal.registry.getLangString(terminal
						.getCardHolderDisplay().getLanguage(), "18");
			else
				amountMsg = terminal.registry.getLangString(terminal
						.getCardHolderDisplay().getLanguage(), "01");

			// A missing language string leaves only the formatted amount.
			if (amountMsg == null) {
				amountMsg = "";
			}

			amountMsg = amountMsg + sbResult.toString();

			debugTime("[HypercomH2100Driver-getPinAmountMessage] Left function\n");

			return amountMsg;

		} catch (Exception e) {
			debugTime("[HypercomH2100-getPinAmountMessage] Exception e:"
					+ e.getMessage() + "\n");
			return null;
		}

	}

	/**
	 * Asks the reader for stored stripe data, then sends clearMagStripe before looking at the
	 * reply. Track data from data byte 4 on is wrapped as ';', the bytes, '?', 0x00 and status 90
	 * 00, so a 10-byte data field gives 11 bytes: ';' at 0, track bytes at 1 to 6, '?' at 7, then
	 * 00 90 00. With four data bytes or fewer, the fixed no-track answer is returned.
	 */
	private byte[] readMagStripe(int timeout) {
		try {
			debugTime("[HypercomH2100Driver-readMagStripe] Entered function\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(MSR);
			hypercomCommandStream.write(2);
			// encodeMessage escapes this ETX parameter with a DLE, so it does not end the frame.
			hypercomCommandStream.write(ETX);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			// The clear runs whatever the read returned, and its own result is discarded.
			clearMagStripe(timeout);

			if (temp == STSSerialPortConstants.RESP_OK) {
				if ((receivedPacket.dataField != null)
						&& (receivedPacket.dataField.length >= 2)
						&& (receivedPacket.dataField[1] == MSR)
						&& (receivedPacket.dataField[0] == CARD_READER_DEVICE)) {

					receivedPacket.debugPacket();

					if (receivedPacket.dataField.length > 4) {
						byte[] magTemp = new byte[(receivedPacket.dataField.length - 4) + 5];
						System.arraycopy(receivedPacket.dataField, 4, magTemp,
								1, receivedPacket.dataField.length - 4);
						magTemp[0] = ';';
						magTemp[magTemp.length - 4] = '?';
						magTemp[magTemp.length - 3] = 0x00;
						magTemp[magTemp.length - 2] = (byte) 0x90;
						magTemp[magTemp.length - 1] = 0x00;

						debugBytes(
								"[HypercomH2100Driver-readMagStripe] READ TRACK2 OK - return:",
								magTemp);
						return magTemp;
					} else {
						// NO TRACK 2
						byte[] noData = { ';', '?', '4', (byte) 0x90, 0x00 };

						debugBytes(
								"[HypercomH2100Driver-readMagStripe] Mag stripe not long enough for Track2 - Return NODATA",
								noData);

						return noData;
					}
				}

				else {
					debugBytes(
							"[HypercomH2100Driver-readMagStripe] Data field is not correct format",
							receivedPacket.dataField);
					return temp;
				}
			} else {
				return temp;
			}
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-readMagStripe] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Sends the two-byte clear command and reports RESP_OK whatever the device replies; only an
	 * exception gives an error response.
	 */
	private byte[] clearMagStripe(int timeout) {
		try {
			debugTime("[HypercomH2100Driver-clearMagStripe] Entered function\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(CLEAR_MAG_STRIPE);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			debugBytes(
					"[HypercomH2100Driver-clearMagStripe] Left with :", temp,
					true);

			return STSSerialPortConstants.RESP_OK;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-clearMagStripe] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Sends PIN_PAD_DEVICE followed by the DEFINE_CHARACTER table and reports RESP_OK whatever the
	 * reply. Both the reset path and the DAR resync in transportLayer call it after their DAR.
	 */
	private byte[] setUpPoundSign(int timeout) {

		try {
			debugTime("[HypercomH2100Driver-setUpPoundSign] Entered function\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// Goto device
			hypercomCommandStream.write(PIN_PAD_DEVICE);

			hypercomCommandStream.write(DEFINE_CHARACTER);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			debugBytes(
					"[HypercomH2100Driver-setUpPoundSign] Left with :", temp,
					true);

			return STSSerialPortConstants.RESP_OK;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-setUpPoundSign] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Forwards a raw APDU to the chip behind the reader selector and DATA_TO_CHIP. In the reply,
	 * data byte 2 equal to '0' means no card. Otherwise everything from byte 2 on is the card's
	 * answer including its status word, so a 6-byte data field yields 4 bytes, and fewer than two
	 * answer bytes are refused as INVALID_TRANSMITTED_DATA.
	 */
	private byte[] commandAPDU(byte[] command, int timeout) {
		try {
			// send APDU commandStream

			debugBytes("[HypercomH2100Driver-commandAPDU] ISO APDU:", command,
					false);

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(DATA_TO_CHIP);

			hypercomCommandStream.write(command);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.RESP_OK) {
				if ((receivedPacket.dataField != null)
						&& (receivedPacket.dataField.length >= 3)
						&& (receivedPacket.dataField[1] == DATA_TO_CHIP)
						&& (receivedPacket.dataField[0] == CARD_READER_DEVICE)) {
					if ((receivedPacket.dataField[2] == '0')) {
						return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
					} else {
						int length = receivedPacket.dataField.length - 2;
						if (length < 2) {
							debugBytes(
									"[HypercomH2100Driver-commandAPDU] Data field is not correct format, APDU to small",
									receivedPacket.dataField);
							return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
						}
						byte[] retTemp = new byte[length];
						System.arraycopy(receivedPacket.dataField, 2, retTemp,
								0, retTemp.length);

						debugBytes(
								"[HypercomH2100Driver-commandAPDU] returning:",
								retTemp);

						return retTemp;

					}
				}

				else {
					debugBytes(
							"[HypercomH2100Driver-commandAPDU] Data field is not correct format:",
							receivedPacket.dataField);
					return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
				}
			} else {
				debugBytes(
						"[HypercomH2100Driver-commandAPDU] Data field is not correct format",
						receivedPacket.dataField);
				return temp;
			}
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-commandAPDU] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Returns the cached DAR text with status 90 00 appended. With no DAR yet, firmwareVersion is
	 * null, the call throws, and the default version bytes are returned.
	 */
	private byte[] getHypercomFirmwareVersion() {
		try {
			byte[] resp = new byte[firmwareVersion.length() + 2];
			System.arraycopy(firmwareVersion.getBytes(), 0, resp, 0,
					firmwareVersion.length());
			resp[resp.length - 2] = (byte) 0x90;
			resp[resp.length - 1] = (byte) 0x00;
			return resp;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-getHypercomFirmwareVersion] Exception:"
					+ e.getMessage() + " still return 8E04\n");
			return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
		}
	}

	/**
	 * Returns the PIN segment of the cached firmware text plus 90 00. When parseVersionForPIN
	 * gives null, the length call throws and the default version bytes are returned.
	 */
	private byte[] getEMVVersion() {
		try {
			String pinVersion = parseVersionForPIN(firmwareVersion);
			byte[] resp = new byte[pinVersion.length() + 2];
			System.arraycopy(pinVersion.getBytes(), 0, resp, 0,
					pinVersion.length());
			resp[resp.length - 2] = (byte) 0x90;
			resp[resp.length - 1] = (byte) 0x00;
			return resp;
		} catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-getEMVVersion] Exception:"
					+ e.getMessage() + " still return 8E04\n");
			return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
		}
	}

	/**
	 * Takes the text from the last "<PIN>" up to but not including the next '<', or to the end, so
	 * "<APP>1.0<PIN>2.3<X>" gives "<PIN>2.3". With no "<PIN>", lastIndexOf gives -1 and substring
	 * throws, so null is returned, as it is for a null version.
	 */
	private String parseVersionForPIN(String version) {
		String module = null;
		String searchString = "<PIN>";
		try {
			int startIdx = version.lastIndexOf(searchString);
			String remainingStr = version.substring(startIdx);
			int endIdx = remainingStr.indexOf("<", 1);
			if (endIdx != -1) {
				module = remainingStr.substring(0, endIdx);
			} else {
				module = remainingStr;
			}

			return module;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends the two-byte eject command and returns the mapped status unchanged.
	 */
	private byte[] ejectCard(int timeout) {
		try {
			debugTime("[HypercomH2100Driver-ejectCard] Entered eject card\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(EJECT_CARD);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			debugBytes(
					"[HypercomH2100Driver-ejectCard] Left with :", temp, true);

			return temp;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-ejectCard] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Sends the two-byte power-down command; protocolLayer ignores the result and answers RESP_OK.
	 */
	private byte[] powerDownCard(int timeout) {
		try {
			debugTime("[HypercomH2100Driver-powerDownCard] Entered function\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(POWER_DOWN_CARD);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			debugBytes(
					"[HypercomH2100Driver-powerDownCard] Left with :", temp,
					true);

			return temp;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-powerDownCard] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Turns command[3] into the enable or disable byte after ENABLE_INSERT. A command shorter than
	 * five bytes, or any other value, is refused before sending, and a card-not-present status
	 * from the reader is reported as RESP_OK.
	 */
	private byte[] insertPermission(byte[] command, int timeout) {

		debugBytes(
				"[HypercomH2100Driver-insertPermission] Entered with:", command);
		try {
			if ((command == null) || (command.length < 5)) {
				debugBytes(
						"[HypercomH2100Driver-insertPermission] Invalid INSTRUCTION",
						command);

				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(ENABLE_INSERT);

			if (command[3] == 0) {
				hypercomCommandStream.write(INSERT_DISABLED);
			}

			else if (command[3] == 1) {
				hypercomCommandStream.write(INSERT_ENABLED);
			}

			else {
				debugTime("[HypercomH2100Driver-insertPermission] return INVALID_INSTRUCTION\n");
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED) {
				debugTime("[HypercomH2100Driver-insertPermission] card not present, return RESP_OK\n");
				return STSSerialPortConstants.RESP_OK;
			}

			debugBytes(
					"[HypercomH2100Driver-insertPermission] Left with :", temp,
					true);

			return temp;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-insertPermission] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Asks the reader whether a card is in and maps the state digit in data byte 2. '0' gives
	 * CARD_OUT_OK, '1' gives CARD_IN_OK, and '2' to '4' and the position error '5' give
	 * CARD_HALF_IN_OUT_OK. Any other digit, or a reply without the selector and IS_CARD_PRESENT
	 * echo, gives INVALID_TRANSMITTED_DATA.
	 */
	private byte[] getInsertionStatus(int timeout) {

		try {
			debugTime("[HypercomH2100Driver - getInsertionStatus] Entered function\n");

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(IS_CARD_PRESENT);

			ApplicationPacket sendPacket = new ApplicationPacket();

			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);

			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.RESP_OK) {
				// The first successful status after sync was lost raises the inherited firstEvent
				// flag once and marks the link as synced again.
				if (!this.synced) {
					this.firstEvent = true;
					this.synced = true;
				}

				if ((receivedPacket.dataField != null)
						&& (receivedPacket.dataField.length >= 3)
						&& (receivedPacket.dataField[0] == CARD_READER_DEVICE)
						&& (receivedPacket.dataField[1] == IS_CARD_PRESENT)) {
					if (receivedPacket.dataField[2] == 0x30) { // '0'
						debugBytes(
								"[HypercomH2100Driver-getInsertionStatus] CARD OUT, return ",
								CARD_OUT_OK);
						this.cardOut = true;
						return CARD_OUT_OK;
					}

					else if (receivedPacket.dataField[2] == 0x31) { // '1'
						debugBytes(
								"[HypercomH2100Driver-getInsertionStatus] CARD IN, return ",
								CARD_IN_OK);
						this.cardOut = false;
						return CARD_IN_OK;
					}

					else if ((receivedPacket.dataField[2] == 0x32)
							|| (receivedPacket.dataField[2] == 0x33)
							|| (receivedPacket.dataField[2] == 0x34)) {
						debugBytes(
								"[HypercomH2100Driver-getInsertionStatus] CARD half IN/OUT, return ",
								CARD_HALF_IN_OUT_OK);
						this.cardOut = true;
						return CARD_HALF_IN_OUT_OK;
					}

					else if (receivedPacket.dataField[2] == 0x35) { // CARD
																	// POSITION
																	// ERROR
						debugBytes(
								"[HypercomH2100Driver-getInsertionStatus] CARD Position Error so sending CARD HALF IN OUT",
								CARD_HALF_IN_OUT_OK);
						this.cardOut = true;
						return CARD_HALF_IN_OUT_OK;
					}
				}

				debugBytes(
						"[HypercomH2100Driver-getInsertionStatus] Data field is not correct format",
						receivedPacket.dataField);
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			} else {
				debugBytes(
						"[HypercomH2100Driver-getInsertionStatus] Left with :",
						temp, true);
				return temp;
			}
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-getInsertionStatus] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Powers the card and returns its ATR. A reply with a single zero after the echo means power
	 * could not be applied. Otherwise the bytes from data index 2 on are returned with 90 00 in
	 * place of the two echo bytes, so a 12-byte data field gives 10 ATR bytes plus the status
	 * word.
	 */
	private byte[] commandATR(int timeout) {
		debugTime("[HypercomH2100Driver-commandATR] Entered function\n");
		try {
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(ATR);

			ApplicationPacket sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV, this.getSTAN(), hypercomCommandStream
					.toByteArray());

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);
			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.RESP_OK) {
				if ((receivedPacket.dataField != null)
						&& (receivedPacket.dataField.length >= 3)
						&& (receivedPacket.dataField[0] == CARD_READER_DEVICE)
						&& (receivedPacket.dataField[1] == ATR)) {
					if ((receivedPacket.dataField[2] == 0)
							&& (receivedPacket.dataField.length) == 3) {
						return STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD;
					} else {
						byte[] tempATR = new byte[receivedPacket.dataField.length];
						System.arraycopy(receivedPacket.dataField, 2, tempATR,
								0, tempATR.length - 2);
						tempATR[tempATR.length - 2] = (byte) 0x90;
						tempATR[tempATR.length - 1] = (byte) 0x00;

						debugBytes(
								"[HypercomH2100Driver-commandATR] returning ATR :",
								tempATR, true);

						return tempATR;
					}
				} else {
					debugBytes(
							"[HypercomH2100Driver-commandATR] Data field is not correct format",
							receivedPacket.dataField);
					return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
				}
			} else {
				debugBytes(
						"[HypercomH2100Driver-commandATR] Left with :", temp,
						true);
				return temp;
			}
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-commandATR] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	// display a single line padded to the display width
	private byte[] displayTextLine(int line, String str, int timeout) {

		try {
			debugTime("[HypercomH2100-displayTextLine] Line:" + line + " STR:"
					+ str + " Timeout:" + timeout + "\n");

			// The text always goes out as 20 characters, cut or padded, after two zero bytes and
			// the line number.
			str = padText(str, 20);

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(DISPLAY_TEXT);

			// line1 line2
			hypercomCommandStream.write(0);
			hypercomCommandStream.write(0);

			hypercomCommandStream.write(line);
			hypercomCommandStream.write(str.getBytes());

			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			ApplicationPacket sendPacket = new ApplicationPacket();

			sendPacket.createSendPacket(DEV, getSTAN(), hypercomCommandRequest);

			ApplicationPacket receivePacket = transportLayer(sendPacket,
					timeout);

			byte[] temp = getSTSResponse(receivePacket);

			debugBytes("[HypercomH2100-displayTextLine] Returned with :", temp,
					false);

			return temp;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100-displayTextLine] Exception: "
					+ e.getMessage() + "\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Writes several lines in one request, numbering them from 1 in array order. Unlike
	 * displayTextLine, the strings go out unpadded, so callers such as clearDisplay pass full
	 * 20-character lines.
	 */
	private byte[] displayText(String[] strArray, int timeout) {

		try {
			debugTime("[HypercomH2100-displayText] Entered with arrays :"
					+ strArray.length);

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(DISPLAY_TEXT);

			// Line 1 and 2
			hypercomCommandStream.write(0);
			hypercomCommandStream.write(0);

			for (int i = 0; i < strArray.length; i++) {
				// line number
				hypercomCommandStream.write(i + 1);

				hypercomCommandStream.write(strArray[i].getBytes());

				debugTime("[HypercomH2100-displayText] Going to display :("
						+ strArray[i].length() + ")" + strArray[i] + "\n");
			}

			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			ApplicationPacket sendPacket = new ApplicationPacket();

			sendPacket.createSendPacket(DEV, getSTAN(), hypercomCommandRequest);

			ApplicationPacket receivePacket = transportLayer(sendPacket,
					timeout);

			byte[] temp = getSTSResponse(receivePacket);

			debugBytes("[HypercomH2100-displayText] Returned with :", temp,
					false);

			return temp;

		} catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100-displayText] Exception: "
					+ e.getMessage() + "\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}

	}

	/**
	 * Overwrites all four lines with spaces in one displayText request.
	 */
	private byte[] clearDisplay(int timeout) {
		String[] clearArray = { "                    ",
				"                    ", "                    ",
				"                    " };
		return displayText(clearArray, timeout);
	}

	/**
	 * Sends the reset message: 14 ASCII digits of local time as yyyyMMddHHmmss, the application id
	 * and the four mode bytes, plus 0x03 and the eject timeout when the registry asks for auto
	 * eject. A RESP_OK reply with a data field replaces firmwareVersion with that data as text;
	 * any other outcome keeps the old value.
	 */
	private byte[] sendDAR(int timeout) {

		try {
			debugTime("[HypercomH2100Driver-sendDAR] Entered Funciton\n");

			ApplicationPacket sendPacket = new ApplicationPacket();

			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			String dateString = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());

			for (int i = 0; i < 14; i++) {
				hypercomCommandStream.write(dateString.charAt(i));
			}

			hypercomCommandStream.write(OTA_APPID_FOR_EMV);
			hypercomCommandStream.write(MAG_IN_EPOS);
			hypercomCommandStream.write(EMV_IN_EPOS);
			hypercomCommandStream.write(UNSOLICITED_CARD_READ_STORED);
			hypercomCommandStream.write(FOUR_LINE_DISPLAY);

			if (terminal.registry.isSmartCardReaderAutoEject()) {
				hypercomCommandStream.write(0x03);

				int autoEjectTimeout = terminal.registry
						.getSmartCardReaderAutoEjectTimeout();

				// The timeout is written as one byte, so 30 seconds goes out as 0x1E.
				byte autoTime = (byte) autoEjectTimeout;

				debugTime("[HypercomH2100Driver-sendDAR] Setting autoEjectTimeout:"
						+ (autoTime & 0xFF) + " seconds\n");
				hypercomCommandStream.write((byte) autoEjectTimeout);
			}

			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			sendPacket.createSendPacket(DAR, getSTAN(), hypercomCommandRequest);

			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);

			byte[] temp = getSTSResponse(receivedPacket);

			if (temp == STSSerialPortConstants.RESP_OK
					&& receivedPacket.dataField != null
					&& receivedPacket.dataField.length > 0) {
				this.firmwareVersion = new String(receivedPacket.dataField);
			}

			debugBytes(
					"[HypercomH2100Driver-sendDAR] Left with :", temp, true);
			return temp;
		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}
			debugTime("[HypercomH2100Driver-sendDAR] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString())
					.getErrorResponse();
		}
	}

	/**
	 * Maps a reply to shared response codes in a fixed order. A missing packet or code gives
	 * SERIAL_PORT_GENERAL_ERROR and a transport code other than RESP_OK passes through. Then abort
	 * plus cancel is checked, then the 3DES status, then the application status for messages with
	 * STATUS_OK or WARNING. Any other message status, or an unlisted application status, ends as
	 * SERIAL_PORT_GENERAL_ERROR.
	 */
	private byte[] getSTSResponse(ApplicationPacket receivedPacket) {
		try {
			if ((receivedPacket == null) || (receivedPacket.STSRespCode == null)) {
				debugTime("[HypercomH2100Driver-getSTSResponse] An exception must have occured -  Returning SERIAL_PORT_GENERAL_ERROR\n");
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			if (receivedPacket.STSRespCode != STSSerialPortConstants.RESP_OK) {
				debugBytes(
						"[HypercomH2100Driver-getSTSResponse] Received Packet responde !RESP_OK, Returning ",
						receivedPacket.STSRespCode);
				return receivedPacket.STSRespCode;
			}

			if ((receivedPacket.msgStatus == MSG_STATUS_ABORT)
					&& (receivedPacket.appStatus == APP_STATUS_CANCEL)) {
				debugTime("[HypercomH2100Driver-getSTSResponse] Cancelled by user return PIN_TRANSACTION_CANCELLED\n");
				return STSPinVerification.PIN_TRANSACTION_CANCELLED;
			} else if ((receivedPacket.appStatus == NO_3DESKEY_SYNC)) {
				debugTime("[HypercomH2100Driver-getSTSResponse] Error with 3DES key syncing between devices\n");
				return STSPinVerification.PIN_PAD_FAILURE_3DES_MISMATCH;
			} else if ((receivedPacket.msgStatus == WARNING)
					|| (receivedPacket.msgStatus == STATUS_OK)) {

				switch (receivedPacket.appStatus) {
				case APPLICATION_OK:
				case MAG_DATA_AVAILABLE:
					debugTime("[HypercomH2100Driver-getSTSResponse] APP_OK / MAG AVAILABLE  -RESP_OK:"
							+ (receivedPacket.appStatus & 0xFF) + "\n");
					return STSSerialPortConstants.RESP_OK;

				// A bad-card status reaches the caller as RESP_OK, so the calling builder goes on
				// to check the data field.
				case BAD_CARD:
					debugTime("[HypercomH2100Driver-getSTSResponse] BAD CARD - RESP_OK:"
							+ (receivedPacket.appStatus & 0xFF) + "\n");
					return STSSerialPortConstants.RESP_OK;

				case CARD_NOT_PRESENT:
					debugTime("[HypercomH2100Driver-getSTSResponse] Card out-CARD_NOT_PRESENT_OR_FULLY_INSERTED:"
							+ (receivedPacket.appStatus & 0xFF) + "\n");
					return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;

				default:
					debugTime("[HypercomH2100Driver-getSTSResponse] Default SERIAL_PORT_GENERAL_ERROR :"
							+ (receivedPacket.appStatus & 0xFF) + "\n");
					break;
				}
			}

		}

		catch (Exception e) {

			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HypercomH2100Driver-getSTSResponse] Exception:"
					+ e.getMessage()
					+ " returning SERIAL_PORT_GENERAL_ERROR\n");
		}

		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	/**
	 * Always 0xFF, the one non-digit STAN that createSendPacket accepts; it is stored with stanInt
	 * -1.
	 */
	private byte getSTAN() {
		return (byte) 0xFF;
	}

	// application layer Transportlayer entry for external callers
	@Override
	public synchronized byte[] transportLayer(byte[] command, int timeout) {

		// The flag stays set until protocolLayer clears it, so a DAR resync started during this
		// call is also accepted without pairing.
		externalTransLayer = true; // skip checking for pairs MsgCode

		debugBytes(
				"[HypercomH2100Driver-transportLayer-External] Timeout:"
						+ timeout + " Command:", command, true);

		ApplicationPacket sendPacket = new ApplicationPacket();

		try {
			// The caller supplies a complete unframed message with header and length field. A
			// malformed one throws STSCardReaderException, whose error response is returned.
			sendPacket.createSendPacket(command);
			ApplicationPacket receivedPacket = transportLayer(sendPacket,
					timeout);

			if (receivedPacket == null) {
				debugTime("[HypercomH2100Driver-transportLayer-External]Error Received null ApplicationPacket\n");
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			if ((receivedPacket.STSRespCode == null)
					|| (receivedPacket.STSRespCode.length <= 1)) {
				debugTime("[HypercomH2100Driver-transportLayer-External] Error with received packet\n");
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

			} else {
				// A good transport result returns the whole unframed reply, header included, not
				// just its data field.
				if ((receivedPacket.STSRespCode[0] == (byte) 0x90)
						&& (receivedPacket.STSRespCode[1] == (byte) 0x00)) {
					debugBytes(
							"[HypercomH2100Driver-transportLayer-External] Received good response:",
							receivedPacket.packetUnDelimited, true);
					return receivedPacket.packetUnDelimited;

				} else {
					debugBytes(
							"[HypercomH2100Driver-transaportLayer-External] Received bad response:",
							receivedPacket.STSRespCode);
					return receivedPacket.STSRespCode;
				}
			}

		} catch (Exception e) {
			debugTime("[HypercomH2100Driver-transportLayer-External] Exception:"
					+ e.getMessage() + "\n");
			return new STSCardReaderException(e.getMessage())
					.getErrorResponse();

		}
	}

	// application layer TransportLayer ENTRY;
	private synchronized ApplicationPacket transportLayer(ApplicationPacket sendPacket,
			int timeout) {

		ApplicationPacket receivedPacket = null;

		try {
			// When the last exchange saw no bytes, a DAR goes first. firstDarSend is set before
			// sendDAR is called because sendDAR comes back through this method, and with the flag
			// still false it would resync again. A good DAR is followed by a one-second pause and
			// the pound sign definition. A silent DAR returns NOT_RESPONDING at once without
			// sending the request, and any other DAR result lets the request go ahead.
			if (!firstDarSend) {
				debugTime("[HypercomH2100Driver-transportLayer] Need to send DAR as sync has been lost:\n");
				firstDarSend = true;

				byte[] response = sendDAR(generalTimeout + DAR_EXTRA_TIMEOUT);

				if (response == STSSerialPortConstants.RESP_OK) {

					debugTime("[HypercomH2100Driver-transportlLayer] Waiting 1000ms after reser reader command for reader to settle\n");

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					setUpPoundSign(generalTimeout);
					firstDarSend = true;
				} else if (response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
					receivedPacket = new ApplicationPacket();
					receivedPacket.STSRespCode = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					return receivedPacket;
				}

			}

			int maxSendAttempt = SENDATTEMPTS; // retried while a general error
												// is returned

			for (int sendAttempt = 1; sendAttempt <= maxSendAttempt; sendAttempt++) {

				sendPacket.debugPacket();

				debugTime("[HypercomH2100Driver-transportLayer] Sending attempt :"
						+ sendAttempt + " of " + maxSendAttempt + "\n");
				receivedPacket = sendMessage(sendPacket, timeout);

				// Only the SERIAL_PORT_GENERAL_ERROR instance leads to another attempt, and after
				// three such results the last one is returned. A null from sendMessage throws
				// here, so this method returns null, which getSTSResponse maps to a general error.
				if (receivedPacket.STSRespCode != STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR) {

					// Only back-to-back silent results count: two in a row reopen the port through
					// portReboot, and the silent result is still returned to the caller.
					if ((receivedPacket.STSRespCode.length <= 1)
							|| (receivedPacket.STSRespCode[0] != STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0])
							|| (receivedPacket.STSRespCode[1] != STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])) {

						// port has responded
						serialPortNotRespCnt = 0;
					} else                     {
						debugTime("[HypercomH2100Driver-transportLayer] SERIAL PORT NOT RESPONDING : cnt:"
								+ serialPortNotRespCnt + "\n");
						serialPortNotRespCnt++;

						if (serialPortNotRespCnt == REBOOT_PORT_AT_CNT) {
							portReboot();
							serialPortNotRespCnt = 0;
						}
					}

					return receivedPacket;
				}
			}

			return receivedPacket;

		}

		catch (Exception e) {
			debugTime("[HypercomH2100Driver-transportLayer] Exception :"
					+ e.getMessage() + "\n");

			if (isDebugOn()) {
				e.printStackTrace();
			}

			return null;
		}

	}// end of transport layer

	/**
	 * Sends one framed request and listens until a valid reply arrives or less than PROCESS_TIME
	 * of the timeout is left. While nothing is buffered, each pass sends the request again, spaced
	 * by waitToSend. Once bytes arrive, each pass decodes a frame from the buffer, and if none is
	 * complete it only listens and appends. With a 2000 ms timeout the first receive may wait
	 * about 1500 ms, and a timeout of 500 ms or less sends nothing and reports silence.
	 */
	private ApplicationPacket sendMessage(ApplicationPacket sendPacket,
			int timeout) {
		try {

			boolean newCommand = true;
			final int PROCESS_TIME = 500;
			boolean serialPortResponding = false;

			ApplicationPacket receivedPacket = new ApplicationPacket();

			byte[] sendData = sendPacket.packetDelimited;

			byte[] CLResponse = null;

			long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
			int timeReceiveRemaining = 0;

			while ((timeReceiveRemaining = (int) (stopReceiveMessageTime - System
					.currentTimeMillis())) > (PROCESS_TIME)) {

				if ((CLResponse != null) && (CLResponse.length != 0)) {
					serialPortResponding = true;

					receivedPacket.createReceivePacket(CLResponse);

					// An internal request must get its paired reply (END for DAR, DER for DEV),
					// while an external call accepts any valid frame.
					if (receivedPacket.isValid
							&& !externalTransLayer
							&& !receivedPacket.doesPairUp(sendPacket.msgCode,
									sendPacket.dataField)) {
						debugTime("[HypercomH2100Driver-sendMessage] Data does NOT Pair up - setting  to INVALID\n");

						receivedPacket.STSRespCode = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

						// decodeData has already zeroed the consumed frame inside CLResponse.
						// Keeping the buffer when bytes remain before or after the frame lets
						// another frame be decoded on the next pass.
						if ((CLResponse.length > (receivedPacket.lrcPos + 1))
								|| ((receivedPacket.lrcPos + 1) > receivedPacket.packetDelimited.length)) {
							// there is data before or after the frame, keep it
							if (receivedPacket.lrcPos == -1) {
								debugTime("[HypercomH2100Driver-sendMessage] Error valid packet byt lrcPos==-1; return null\n");
								return null;
							}

							debugBytes(
									"[HypercomH2100Driver-sendMessage]pair mismatch and data found after LRC, keep this:",
									CLResponse);

							// an earlier frame may be in the bytes before, decode them before reading more
							if ((receivedPacket.lrcPos + 1) > receivedPacket.packetDelimited.length) {
								// getETX searches from the end, so the frame just decoded was the
								// last one in the buffer, and lrcPos + 1 larger than the frame
								// length means bytes precede it. For example, a 21-byte frame with
								// its check byte at index 30 starts at index 10. The next pass
								// decodes those earlier bytes from the same, partly zeroed buffer
								// without reading the port.
								receivedPacket = new ApplicationPacket();
								continue;
							}
						}

						else {
							debugTime("[HypercomH2100Driver-sendMessage] pair mismatch and no extra data - setting CLResponse - null\n");
							CLResponse = null;
						}

						receivedPacket.isValid = false;
						// A fresh, invalid packet sends control into the receive branch below,
						// which keeps the remaining buffer or, when it was cleared, starts from
						// nothing.
						receivedPacket = new ApplicationPacket();

					}

					if (!receivedPacket.isValid) {
						debugTime("[HypercomH2100Driver-sendMessage] Data received was not VALID\n");
						receivedPacket.debugPacket();

						// keep copy of old response
						byte[] oldCLResponse = null;

						if ((CLResponse != null) && (CLResponse.length > 0)) {
							oldCLResponse = new byte[CLResponse.length];
							System.arraycopy(CLResponse, 0, oldCLResponse, 0,
									oldCLResponse.length);

							debugBytes(
									"[HypercomH2100Driver-sendMessage] Keeping copy of old data",
									oldCLResponse, true);
						}

						debugBytes(
								"[HypercomH2100Driver-sendMessage] Have invalid data , Try to receive for:"
										+ timeReceiveRemaining
										+ " ms) with REQUEST:", sendData, true);

						// the request has already been sent, only receive here
						CLResponse = port.physicalLayerAdvanced(sendData,
								timeReceiveRemaining - (PROCESS_TIME), false,
								false);

						// The interrupt flag is checked after each port call, cleared, and turned
						// into SERIAL_PORT_NOT_RESPONDING without touching the sync flags.
						if (interruptTransportLayer) {
							interruptTransportLayer = false;
							debugTime("[HypercomH2100Driver-sendMessage] Interrupt Transport Layer - setting STSRespCode to SERIAL_PORT_NOT_RESPONDING\n");
							receivedPacket.STSRespCode = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
							return receivedPacket;
						}

						// New bytes are appended to the kept ones so that a reply split over
						// several reads can decode as one frame. With nothing new, the old buffer
						// is restored unchanged.
						if ((CLResponse == null) || (CLResponse.length <= 0)) {
							debugTime("[HypercomH2100Driver-sendMessage] No Reponse, setting response back to old response\n");
							CLResponse = oldCLResponse;
						} else {
							if ((oldCLResponse != null)
									&& (oldCLResponse.length != 0)) {
								debugTime("[HypercomH2100Driver-sendMessage] Adding received data to old data\n");
								byte[] temp = new byte[CLResponse.length
										+ oldCLResponse.length];
								System
										.arraycopy(oldCLResponse, 0, temp, 0,
												oldCLResponse.length);
								System
										.arraycopy(CLResponse, 0, temp,
												oldCLResponse.length,
												CLResponse.length);
								CLResponse = temp;
							}
						}

						debugBytes(
								"[HypercomH2100Driver-sendMessage] Response:",
								CLResponse, true);

						continue;
					} // end if data received NOT valid

					// received packet is VALID - RETURN
					debugTime("[HypercomH2100Driver-sendMessage] Got VALID DATA \n");
					// Only a valid frame that passed the pairing test gets here. Its code is set
					// to RESP_OK so that getSTSResponse goes on to the status bytes.
					receivedPacket.STSRespCode = STSSerialPortConstants.RESP_OK;
					receivedPacket.debugPacket();

					return receivedPacket;
				}

				// nothing received yet, (re)send the request
				sendData = sendPacket.packetDelimited;
				if ((sendData != null) && (sendData.length > 0)) {
					waitToSend(WAIT_TO_SEND_DELAY);
				}

				waitToSendStartClock();
				debugBytes(
						"[HypercomH2100Driver-sendMessage] (Try to receive for:"
								+ timeReceiveRemaining
								+ " ms) with REQUEST:", sendData, true);
				CLResponse = port.physicalLayerAdvanced(sendData,
						timeReceiveRemaining - (PROCESS_TIME), false,
						newCommand);
				newCommand = false;

				if (interruptTransportLayer) {
					interruptTransportLayer = false;
					debugTime("[HypercomH2100Driver-sendMessage] Interrupt Transport Layer - setting STSRespCode to SERIAL_PORT_NOT_RESPONDING\n");
					receivedPacket.STSRespCode = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					return receivedPacket;
				}

				debugBytes(
						"[HypercomH2100Driver-sendMessage] Received:",
						CLResponse, true);
				sendData = NO_DATA; // we have sent data

			} // end while still works with listenTime

			// Serial port did not respond, a DAR is needed before the next
			// command
			if (!serialPortResponding) {
				// No bytes at all during the whole timeout marks the link as lost, so the next
				// transportLayer call sends a DAR first. Bytes that never formed a paired frame
				// give SERIAL_PORT_GENERAL_ERROR instead, which transportLayer retries.
				receivedPacket.STSRespCode = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				debugTime("[Hypercom2100Driver transport layer] Setting synced=false\n");
				this.synced = false;
				this.firstDarSend = false; // need to send dar next commandStream
				debugTime("[HypercomH2100Driver-sendMessage] returning STSRespCode-SERIAL_PORT_NOT_RESONDING\n");

			} else {
				// have had a response but its not for us assume error, or time
				// out
				debugTime("[HypercomH2100Driver-sendMessage] returning STSRespCode-SERIAL_PORT_GENERAL_ERROR\n");
				receivedPacket.STSRespCode = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			return receivedPacket;

		} catch (Exception e) {
			String errorString = "[ApplicationPacket-sendMessage] Exception :"
					+ e.getMessage();
			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime(errorString + "\n");
			return null;
		}
	}

	/**
	 * Tells the port layer whether the bytes so far end in a complete frame. Scanning back from
	 * the end, the first ETX past position 0 with a byte after it decides, and it counts as real
	 * only when the run of DLEs just before it is even. So "... 41 03 5A" ends a frame, while "...
	 * 10 03 5A" does not, since that ETX is escaped. An empty buffer or an exception answers true.
	 */
	@Override
	public boolean isNotify(byte[] data, int length) {
		try {

			if (length == 0) {
				debugTime("[HypercomH2100Driver-isNotify] length==0 - return true");
				return true;

			}

			// NB ETX can be a data byte!!! THEREFORE must search backwards
			// for ETX, then search backwards for even number of consecutive
			// DLEs
			// before electing the ETX as true character
			for (int ix = length - 1; ix >= 1; ix--) {
				int conseqDLE = 0;

				// to get here ix must be >=1
				if ((data[ix - 1] == ETX) && ix > 1) {

					for (int innerLoop = ix - 2; innerLoop >= 0; innerLoop--) {
						if (data[innerLoop] == DLE) {
							conseqDLE++;
						} else {
							break;
						}
					}

					if (isEven(conseqDLE)) {
						return true;
					} else {
						return false;
					}
				}
			}

			return false;
		}

		catch (Exception e) {
			if (isDebugOn()) {
				e.printStackTrace();
				debugTime("[HypercomH2100Driver-isNotify] Exception:"
						+ e.getMessage() + " return true\n");

			}

			return true;

		}
	}

	/**
	 * Sets the volatile flag and breaks the port's current read, and sendMessage sees the flag
	 * once the port returns. This method takes no lock, so it can run while another thread is
	 * inside transportLayer.
	 */
	@Override
	public void interruptTransportLayer() {
		debugTime("[HypercomH2100Driver-interruptTransportLayer] Entered function\n");
		this.interruptTransportLayer = true;
		try {
			port.interruptPhysicalLayer();
		}

		catch (Exception e) {
			debugTime("[HypercomH2100Driver-interruptTransportLayer Exception :"
					+ e.getMessage() + "\n");
		} catch (Error er) {
			debugTime("[HypercomH2100Driver-interruptTransportLayer] Error :"
					+ er.getMessage() + "\n");
		}

	}

	/**
	 * Clears synced, closes the port, waits one second, reopens it and reapplies the serial
	 * settings. Failures are only logged, so the caller carries on with whatever state the port is
	 * in.
	 */
	@Override
	public void portReboot() {

		try {
			synced = false;

			debugTime("[HypercomH2100Driver-portReboot] - Doing Close\n");
			close();
			Thread.sleep(1000);

			debugTime("[[HypercomH2100Driver-portReboot] - Doing Open\n");
			open();

			port.connection.setDatabits(PORT_DATABITS);
			port.connection.setStopbits(PORT_STOPBITS);
			port.connection.setParity(PORT_PARITY);

			debugTime("[HypercomH2100Driver-portReboot]  Updating serial port params\n");

			port.updateSerialPortParameters(port.connection);
		}

		catch (Exception e) {
			debugTime("[[HypercomH2100Driver-portReboot] Exception :"
					+ e.getMessage() + "\n");
		} catch (Error e) {
			debugTime("[[HypercomH2100Driver-portRebboot] Error:"
					+ e.getMessage() + "\n");
		}
	}

	/**
	 * Sleeps for the part of wait not yet elapsed since the last waitToSendStartClock. With wait
	 * 100 and a send 30 ms ago it sleeps 70 ms; after 100 ms or more it returns at once.
	 */
	private void waitToSend(int wait) {
		// wait relative to the last send
		long timeNow = System.currentTimeMillis();
		long timeDiff = timeNow - waitToSendTimer;

		if (timeDiff < wait) {
			try {
				debugTime("[HypercomH2100Driver-waitToSend] Waiting "
						+ (wait - timeDiff) + "\n");
				Thread.sleep(wait - timeDiff);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Stamps the send time used by waitToSend; sendMessage calls it just before each physical
	 * send.
	 */
	private long waitToSendStartClock() {
		waitToSendTimer = System.currentTimeMillis();
		debugTime("[HypercomH2100Driver-waitToSendStartClock] Clock reset\n");
		return waitToSendTimer;

	}

	/**
	 * Compares the exact half of n with the truncated integer half. 4 gives 2.0 and 2, so true; 3
	 * gives 1.5 and 1, so false.
	 */
	private boolean isEven(int n) {
		float f = n;
		if (f / 2 == (n / 2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Holds one message in three forms: the parsed header and data fields, the unframed bytes in
	 * packetUnDelimited and the framed bytes in packetDelimited. In the unframed layout, the
	 * message code is at 0 to 2, STAN at 3, device id at 4 to 9, message status at 10 and
	 * application status at 11. Only when data exists do three ASCII decimal length digits follow
	 * at 12 to 14, with the data from 15. The class is an inner, non-static class, so it uses the
	 * driver's debug helpers.
	 */
	class ApplicationPacket {

		public byte[] msgCode; // bytes 1-3
		public byte stan; // 4
		public byte stanInt; // stan as a number, -1 if not set
		public byte[] eposID; // 5-10
		public byte msgStatus; // 11
		public byte appStatus; // 12

		public byte[] dataFieldLengthAscii; // 13-15
		public int dataFieldLengthInt; // 13-15

		public byte[] packetDelimited;

		public byte[] packetUnDelimited;

		public byte[] dataField; // 16 onwards
		public byte bcc;
		public boolean isValid = false;
		public String errorString;
		public byte[] STSRespCode;
		public int lrcPos; // position of LRC found by getETX

		static final private int MSGCODE_POS = 0;
		static final private int STAN_POS = 3;
		static final private int EPOSID_POS = 4;
		static final private int MSGSTATUS_POS = 10;
		static final private int APPSTATUS_POS = 11;
		static final private int DATAFIELDLEN_POS = 12;
		static final private int DATAFIELD_POS = 15;
		final static private int MSGCODE_LEN = 3;
		final static private int EPOSID_LEN = 6;
		final static private int DATAFIELDLENGTHASCII_LEN = 3;

		private byte[] eposDeviceId = { 0x45, 0x50, 0x4F, 0x53, 0x30, 0x31 }; // always
																				// EPOS01

		private void createReceivePacket(byte[] delimitedDataIn) {
			try {
				// decodeData takes the last complete frame out of the raw buffer and zeroes it
				// there. bcc is the frame's last byte, and decodeMessage strips the framing before
				// the fixed header positions are read. Fewer than 12 unframed bytes make the
				// header copies throw, which leaves the packet invalid.
				packetDelimited = decodeData(delimitedDataIn);

				if (packetDelimited == null) {
					debugTime("[ApplicationPacket-createReceivePacket] Packet is not valid \n");
					isValid = false;
					return;
				}

				bcc = packetDelimited[packetDelimited.length - 1];
				packetUnDelimited = decodeMessage(packetDelimited);

				msgCode = new byte[MSGCODE_LEN];
				System.arraycopy(packetUnDelimited, MSGCODE_POS, msgCode, 0,
						msgCode.length);

				stan = packetUnDelimited[STAN_POS];

				// A STAN of 0xFF becomes -1; any other byte is taken as an ASCII digit, so '7'
				// becomes 7.
				if (stan == (byte) -1) {
					stanInt = -1;
				} else {
					stanInt = (byte) (stan - 48);
				}

				eposID = new byte[EPOSID_LEN];
				System.arraycopy(packetUnDelimited, EPOSID_POS, eposID, 0,
						eposID.length);

				msgStatus = packetUnDelimited[MSGSTATUS_POS];
				appStatus = packetUnDelimited[APPSTATUS_POS];

				// The length field is read only when at least one data byte follows the header, so
				// a 15-byte packet is treated as having no data field without its length digits
				// being checked.
				if (packetUnDelimited.length >= 16) {
					dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
					System.arraycopy(packetUnDelimited, DATAFIELDLEN_POS,
							dataFieldLengthAscii, 0, dataFieldLengthAscii.length);

					// convert ASCII-decimal bytes to Integer, the bytes may
					// not be digits
					try {
						dataFieldLengthInt = Integer
								.parseInt(new String(dataFieldLengthAscii));
					} catch (NumberFormatException e) {
						errorString = "[ApplicationPacket-createReceivePacket] Unable to parse number :() "
								+ debugBytesString(dataFieldLengthAscii, true);
						debugTime(errorString + "\n");
						isValid = false;
						return;
					}

					// check that the expected data length matches the
					// received data

					int actualDataBytesReceived = packetUnDelimited.length
							- DATAFIELD_POS;

					debugTime("[ApplicationPacket-createReceivePacket] Expected data length:"
							+ dataFieldLengthInt
							+ " actual data length:"
							+ actualDataBytesReceived + "\n");

					// The declared length must match exactly: "005" in a 20-byte unframed packet
					// passes, while "006" marks the packet invalid.
					if (actualDataBytesReceived != dataFieldLengthInt) {
						errorString = "[ApplicationPacket-createReceivePacket] Mismatch between expected data :"
								+ dataFieldLengthInt
								+ " and actual data length:"
								+ actualDataBytesReceived;
						debugTime(errorString + "\n");
						isValid = false;
						return;
					}

					if (dataFieldLengthInt > 0) {
						dataField = new byte[dataFieldLengthInt];
						System.arraycopy(packetUnDelimited, DATAFIELD_POS,
								dataField, 0, dataField.length);
					} else {// no data field
						debugTime("[ApplicationPacket-createReceivePacket] No data field in packet.\n");
					}

				}
				else {
					debugTime("[ApplicationPacket-createReceivePacket] No data field expected\n");
				}

				isValid = true;
				return;

			} catch (Exception e) {
				errorString = "[ApplicationPacket-createReceivePacket] Exception :"
						+ e.getMessage();

				if (isDebugOn()) {
					e.printStackTrace();
				}

				debugTime(errorString + "\n");
				this.isValid = false;
				return;

			}
		}

		/**
		 * Builds an outgoing packet. The code must be exactly 3 bytes, the STAN an ASCII digit or
		 * 0xFF, and any data at most 999 bytes; a failure leaves isValid false with the reason in
		 * errorString and nothing encoded. Both status bytes are set to 0x30 and the device id is
		 * copied from eposDeviceId.
		 */
		private void createSendPacket(byte[] msgCodeIn, byte stanIn,
				byte[] dataFieldIn) {
			// data fields longer than 999 bytes are rejected
			try {

				if (msgCodeIn == null) {
					isValid = false;
					errorString = "[ApplicationPacket - createSendPacket] Can not set message code with null / 0 length value";
					return;
				}

				if (msgCodeIn.length != MSGCODE_LEN) {
					isValid = false;
					errorString = "[ApplicationPacket - createSendPacket] Message code must be 3 bytes long ! not:"
							+ debugBytesString(msgCodeIn, true);
					return;
				}

				msgCode = new byte[MSGCODE_LEN];
				System.arraycopy(msgCodeIn, 0, msgCode, 0, msgCode.length);

				if ((stanIn != (byte) -1) && ((stanIn < 0x30 || stanIn > 0x39))) {
					isValid = false;
					errorString = "[ApplicationPacket - createSendPacket] Invalid STAN :"
							+ stanIn;
					return;
				}
				stan = stanIn; // stan

				if (stan == (byte) -1) {
					stanInt = -1;
				} else {
					stanInt = (byte) (stan - 48);
				}

				if ((dataFieldIn != null) && (dataFieldIn.length > 0)) {

					if (dataFieldIn.length > 999) {
						isValid = false;
						errorString = "[ApplicationPacket-createSendPacket] Can not set length>999, length is :"
								+ dataFieldIn.length;
						return;
					}

					dataField = new byte[dataFieldIn.length];
					System.arraycopy(dataFieldIn, 0, dataField, 0,
							dataField.length);
					dataFieldLengthInt = dataField.length;

					// store the data length as 3 ASCII digits

					String lengthString = new DecimalFormat("000")
							.format(dataFieldIn.length);

					// DecimalFormat("000") gives three digits with leading zeros, so 7 data bytes
					// become "007" and 123 become "123".
					dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
					dataFieldLengthAscii[0] = (byte) lengthString.charAt(0);
					dataFieldLengthAscii[1] = (byte) lengthString.charAt(1);
					dataFieldLengthAscii[2] = (byte) lengthString.charAt(2);

				} else {
					// Without data the length field is left out too, so the unframed packet is 12
					// bytes long.
					dataFieldLengthInt = 0;
					dataFieldLengthAscii = null; // no data field
				}

				msgStatus = (byte) 0x30;
				appStatus = (byte) 0x30;

				eposID = new byte[eposDeviceId.length];
				System.arraycopy(eposDeviceId, 0, eposID, 0, eposID.length);

				// make undelimited array and copy data in

				int packetLength = msgCode.length + 1 + eposID.length + 1 + 1;

				// 3 code bytes, the STAN, 6 id bytes and 2 status bytes make 12; data adds its own
				// length plus 3 length digits, so 7 data bytes give 22.
				if (dataFieldLengthInt != 0) {
					packetLength += dataFieldLengthInt
							+ dataFieldLengthAscii.length;
				}

				packetUnDelimited = new byte[packetLength];

				System.arraycopy(msgCode, 0, packetUnDelimited, MSGCODE_POS,
						msgCode.length);
				packetUnDelimited[STAN_POS] = stan;
				System.arraycopy(eposID, 0, packetUnDelimited, EPOSID_POS,
						eposID.length);
				packetUnDelimited[MSGSTATUS_POS] = msgStatus;
				packetUnDelimited[APPSTATUS_POS] = appStatus;

				if (dataFieldLengthInt != 0) {
					System.arraycopy(dataFieldLengthAscii, 0,
							packetUnDelimited, DATAFIELDLEN_POS,
							dataFieldLengthAscii.length);
					System.arraycopy(dataField, 0, packetUnDelimited,
							DATAFIELD_POS, dataField.length);
				}

				// If encodeMessage fails and returns null, the next line throws and the catch
				// marks the packet invalid.
				packetDelimited = encodeMessage(packetUnDelimited);
				bcc = packetDelimited[packetDelimited.length - 1];

				isValid = true;

			} catch (Exception e) {

				isValid = false;

				if (isDebugOn()) {
					e.printStackTrace();
				}

				errorString = "[ApplicationPacket-createSendPacket) Exception :"
						+ e.getMessage();
				debugTime(errorString + "\n");

			}
		}

		// builds the packet from an undelimited message supplied by an
		// external caller
		private void createSendPacket(byte[] command) throws STSCardReaderException {

			debugBytes(
					"[ApplicationPacket-createSendPacket-Ext] Entered with :",
					command, true);

			// errorMsg records the step in progress, so the thrown STSCardReaderException names
			// the field that failed, for example "DATA LENGTH Int" when the three length bytes are
			// not digits.
			String errorMsg = "UNKNOWN";

			try {

				errorMsg = "MSG_CODE";
				msgCode = new byte[MSGCODE_LEN];
				System.arraycopy(command, 0, msgCode, MSGCODE_POS,
						MSGCODE_LEN);

				errorMsg = "STAN";
				stan = command[3];

				errorMsg = "EPOS";
				eposID = new byte[EPOSID_LEN];
				System.arraycopy(command, EPOSID_POS, eposID, 0,
						EPOSID_LEN);

				errorMsg = "MSG STATUS";
				msgStatus = command[MSGSTATUS_POS];

				errorMsg = "APP STATUS";
				appStatus = command[APPSTATUS_POS];

				errorMsg = "DATA LENGTH";
				dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
				System.arraycopy(command, DATAFIELDLEN_POS,
						dataFieldLengthAscii, 0,
						DATAFIELDLENGTHASCII_LEN);

				errorMsg = "DATA LENGTH Int";
				dataFieldLengthInt = Integer.parseInt(new String(
						dataFieldLengthAscii));
				// The declared length must equal the bytes after the 15-byte header, so a 20-byte
				// command needs "005". Unlike the internal builder, this one requires a length
				// field even when there is no data.
				int recDataLength = command.length - DATAFIELD_POS;

				if (recDataLength != dataFieldLengthInt) {
					errorMsg = "Length Mismatch expected:"
							+ dataFieldLengthInt + " Actual:" + recDataLength;
					throw new STSCardReaderException(errorMsg);
				}

				errorMsg = "DATA";
				dataField = new byte[recDataLength];
				System.arraycopy(command, DATAFIELD_POS,
						dataField, 0, dataField.length);

				errorMsg = "UNDELIMITED DATA";
				packetUnDelimited = new byte[command.length];

				System.arraycopy(command, 0, packetUnDelimited, 0,
						command.length);

				// The whole command, header as the caller gave it, is framed unchanged.
				packetDelimited = encodeMessage(packetUnDelimited);

				bcc = packetDelimited[packetDelimited.length - 1];
				isValid = true;
				return;

			} catch (Exception e) {

				isValid = false;

				if (isDebugOn()) {
					e.printStackTrace();
				}

				errorString = "[ApplicationPacket-createSendPacket) Exception @"
						+ errorMsg + ":" + e.getMessage();
				debugTime(errorString + "\n");
				throw new STSCardReaderException(errorString);

			}
		}

		// does what it says, encodes a message eg adds STX,DLE,ETX
		private byte[] encodeMessage(byte message[]) {
			try {
				byte encodedMessage[] = null;
				// Do the STX, BCC encoding and replace the DLEs
				byte LRC = 0;
				// The check byte is the XOR of the unframed bytes only; STX, ETX and the escape
				// DLEs are left out. The framed length is the message length, plus one per ETX or
				// DLE, plus three. For example {0x41, 0x03, 0x42} becomes 02 41 10 03 42 03 00,
				// with a check byte of 0x41 ^ 0x03 ^ 0x42 = 0x00.
				int totalSpecialChars = 0;
				int encodedIdx = 1; // STX is first byte

				if ((message == null) || (message.length == 0)) {
					return null;
				}

				for (int ix = 0; ix < message.length; ix++) {
					LRC ^= message[ix];
					if (message[ix] == ETX || message[ix] == DLE) {
						totalSpecialChars++;
					}
				}
				// Add STX and ETX and the LRC
				// lengh of message, plus stx+etx+lrc bytes,
				// plus duplication for data field of ETX or DLE
				encodedMessage = new byte[1 + message.length + totalSpecialChars
						+ 1 + 1];

				encodedMessage[0] = STX;

				// Now copy the data, checking for DLEs and ETX
				for (int ix = 0; ix < message.length; ix++) {
					if (message[ix] == ETX || message[ix] == DLE) {
						encodedMessage[encodedIdx] = DLE;
						encodedIdx++;
					}

					encodedMessage[encodedIdx] = message[ix];
					encodedIdx++;
				}

				encodedMessage[encodedIdx] = ETX;
				// The check byte itself is not escaped and can equal ETX or DLE, which getETX
				// allows for when it meets two ETX bytes in a row.
				encodedMessage[encodedIdx + 1] = LRC;
				debugBytes("[HypercomH2100Driver-encodeMessage] Adding STX/DLEs/ETX/LRC returns :",
						encodedMessage, true);
				return encodedMessage;
			}

			catch (Exception e) {

				if (isDebugOn()) {
					e.printStackTrace();
				}

				debugBytes("[HypercomH2100Driver-encodeMessage] Exception  (return null):"
						+ e.getMessage() + " with:", message);
				return null;
			}

		}

		// decodes a message, removes the STX,DLE,ETX and LRC
		// and returns a SMALLER array
		private byte[] decodeMessage(byte message[]) {
			try {

				if (message == null) {
					debugTime("[HypercomH2100Driver-decodeMessage] Message was null-return null \n");
					return null;
				}

				// Needs at least 4 bytes, with STX first and ETX second to last; otherwise it
				// returns null. Each DLE is dropped and the byte after it kept as data, so the
				// decoded length is the frame length minus the DLE count minus 3, and 02 41 10 03
				// 42 03 00 gives 41 03 42.
				int origMessLen = message.length;
				int countDLE = 0;

				if ((origMessLen >= 4)
						&& (message[0] == STX)
						&& (message[origMessLen - 2] == ETX)) {

					// Keeping a count of how many DLEs we replaced
					for (int ix = 1; ix < origMessLen - 2; ix++) {
						if (DLE == message[ix]) {
							// skip the escaped character
							ix++;
							countDLE++;
						}
					}

					// create a new array for the decoded message without
					// STX, DLEs, ETX and LRC
					byte decodedMessage[] = new byte[origMessLen
							- countDLE - 3];

					// Now make copy of fully decoded message
					int decodeIdx = 0;

					for (int ix = 1; ix < origMessLen - 2; ix++) {
						if (DLE == message[ix]) {
							// Skip this byte
							ix++;
						}

						decodedMessage[decodeIdx] = message[ix];
						decodeIdx++;
					}

					return decodedMessage;
				}

				// has not been a decoded message
				debugTime("[HypercomH2100Driver-decodeMessage] Message format bad - length:"
						+ origMessLen + " - return null\n");
				return null;
			}

			catch (Exception e) {
				if (isDebugOn()) {
					e.printStackTrace();
				}
				debugBytes("[HypercomH2100Driver-decodeMessage] Exception  (return null):"
						+ e.getMessage() + " with:", message);
				return null;
			}
		}

		// find ETX for a message
		private int getETX(byte[] message) {

			debugTime("[HypercomH2100Driver-getETX] Entered getETX\n");

			// Returns the index of the frame's real ETX, scanning from the end so that the last
			// frame in the buffer is found, and sets lrcPos to the byte after it; -1 means none
			// was found. A null message is logged and then throws into the catch, which also
			// returns -1.
			lrcPos = -1; // default

			try {
				if (message == null) {
					debugTime("[HypercomH2100Driver-getETX] message is null - return -1\n");

				}

				for (int counter = message.length - 1; counter >= 0; counter--) {
					int conseqDLE = 0;

					if (message[counter] == ETX) {

						// Two ETX bytes in a row: after an odd run of DLEs the first is escaped
						// and this one is the real ETX. After an even run this one is the check
						// byte, and the first is picked up on the next step. For the tail 41 03
						// 03, the scan returns the byte before last and sets lrcPos to the last.
						if ((counter > 0) && (message[counter - 1] == ETX)) {
							for (int innerLoop = counter - 2; innerLoop >= 0; innerLoop--) {
								if (message[innerLoop] == DLE) {
									conseqDLE++;
								} else {
									break;
								}
							}

							if (!isEven(conseqDLE)) {
								lrcPos = counter + 1;
								debugTime("[HypercomH2100Driver-getETX] Setting lrcPos to :"
										+ lrcPos + "\n");
								return counter;
							}

						} else {

							conseqDLE = 0;

							for (int innerLoop = counter - 1; innerLoop >= 0; innerLoop--) {
								if (message[innerLoop] == DLE) {
									conseqDLE++;
								} else {
									break;
								}
							}

							// A single ETX counts only when an even run of DLEs, zero included,
							// precedes it. After an odd run it is escaped data, and the scan moves
							// on.
							if (isEven(conseqDLE)) {
								lrcPos = counter + 1;
								debugTime("[HypercomH2100Driver-getETX] Setting lrcPos to :"
										+ lrcPos + "\n");
								return counter;
							}

						}

					}
				}
				return -1;
			} catch (Exception e) {
				if (isDebugOn()) {
					e.printStackTrace();
				}
				debugBytes("[HypercomH2100Driver-getETX] Exception  (return -1):"
						+ e.getMessage() + " with:", message);
				return -1;
			}
		}

		// finds a complete STX..ETX LRC packet in the received data
		private byte[] decodeData(byte[] message) {

			try {
				/*
				 * be careful not to go beyond STX or ETX, two valid messages
				 * could come joined together
				 */

				debugBytes("[HypercomH2100Driver-decodeData] Trying to decode message :",
						message, true);

				byte bccCalc = (byte) 0x00;
				byte bccRec = (byte) 0x00;
				int etxPtr = -1;

				if ((message == null) || (message.length < MIN_MESSAGE_LEN)) {

					if (message == null)
						debugTime("[HypercomH2100Driver-decodeData] Message is NULL - return null\n");

					if (message != null)
						debugTime("[HypercomH2100Driver-decodeData] Message length too short ("
								+ message.length
								+ ") is  < ("
								+ MIN_MESSAGE_LEN + ") - return null\n");

					return null;

				}

				etxPtr = getETX(message);

				// The byte after the ETX is the received check byte, so an ETX at the very end
				// means the frame is not complete yet.
				if (etxPtr == -1 || etxPtr == (message.length - 1)) {
					debugTime("[HypercomH21-decodeData] ETX too near end of message position is :"
							+ etxPtr + " returning NULL\n");
					return null;

				}

				debugTime("[HypercomH21-decodeData] Found ETX position is :"
						+ etxPtr + "\n");

				bccRec = message[etxPtr + 1];

				// Walks back from the byte before the ETX, XORing each data byte. An ETX or DLE is
				// an escaped byte, so it is XORed and the DLE in front of it skipped. Over 02 41
				// 10 03 42 03 00 the sum runs 0x42, then 0x41 after the escaped ETX, then 0x00,
				// which matches the check byte when the STX is reached.
				for (int i = etxPtr - 1; i >= 0; i--) {
					if ((DLE == message[i]) || (ETX == message[i])) {
						// escaped byte, skip the DLE in front of it
						bccCalc ^= message[i];
						i--;
					} else {
						if (STX == message[i]) {

							// encodeMessage does not escape STX, so an STX inside data is told
							// apart only by the check byte. On a mismatch it is XORed as data and
							// the search goes on further back.
							if (bccCalc == bccRec) {
								debugTime("[HypercomH2100Driver-decodeData] Found STX at :"
										+ i + " Calculated BCC:" + bccCalc + "(" + (bccCalc & 0xFF) + ") " + " matches received BCC:" + bccRec + "("
										+ (bccRec & 0xFF) + ")\n");

								// The returned frame runs from the STX through the LRC, so its
								// length is etxPtr - i + 2. The frame's bytes, STX through LRC,
								// are then zeroed in the caller's own array. Data before or after
								// it can be decoded on a later pass over the same buffer.
								byte temp[] = new byte[(etxPtr - i) + 2];
								System.arraycopy(message, i, temp, 0, temp.length);

								// clear the consumed bytes so remaining data
								// can be decoded on the next pass
								for (int index = i; index <= (etxPtr + 1); index++) {
									message[index] = 0x00;
								}

								debugBytes(
										"[HypercomH2100Driver-decodeData] original message now padded with 0 to :",
										message);

								debugBytes(
										"[HypercomH2100Driver-decodeData] Found VALID data - return :",
										temp);
								return temp;

							} else {

								debugTime("[HypercomH2100Driver-decodeData] Assuming STS found  at :"
										+ i + " to be DATA and NOT STX as calculated BCC:" + bccCalc + "("
												+ (bccCalc & 0xFF) + ") " +
												"!= received BCC:" + bccRec
										+ "("
										+ (bccRec & 0xFF) + ") - contine search\n");
								// continue searching, maybe some more valid data
								// before this one!
							}
						}

						bccCalc ^= message[i];
					}
				}

				debugTime("[HypercomH2100Driver-decodeData] No more bytes left to search for STX - return null\n");
				return null;

			}

			catch (Exception e) {
				if (isDebugOn()) {
					e.printStackTrace();
				}
				debugBytes(
						"[HypercomH2100Driver-decodeData] Exception  (return null):"
								+ e.getMessage() + " with:", message);
				return null;
			}
		}

		// checks that the response message code pairs up with the request
		private boolean doesPairUp(byte[] requestMessageCode,
				byte[] dataFieldRequest) {
			// A reply pairs only as END after DAR or DER after DEV, compared without regard to
			// case, and a request without data never pairs. A DER whose second data byte differs
			// from the request's is logged but still pairs.
			boolean paired = false;
			String responseString = null;
			String requestString = null;

			if ((requestMessageCode == null) || (requestMessageCode.length == 0)
					|| (dataFieldRequest == null)
					|| (dataFieldRequest.length == 0)) {
				debugTime("[HypercomH2100Driver-doesPairUp] Either request / response is null/0 length - so doesn't pair up\n");
				return false;
			}

			try {
				if ((msgCode == null) || (msgCode.length == 0)
						|| (requestMessageCode == null)
						|| (requestMessageCode.length == 0)) {
					debugTime("[HypercomH2100Driver-doesPairUp] Either response / request Message Code is null/0 length - so doesn't pair up\n");
					return false;
				}

				responseString = new String(msgCode);
				requestString = new String(requestMessageCode);

				if (responseString.equalsIgnoreCase(new String(END))
						&& requestString.equalsIgnoreCase(new String(DAR))) {
					paired = true;
				}

				if (responseString.equalsIgnoreCase(new String(DER))
						&& requestString.equalsIgnoreCase(new String(DEV))) {
					paired = true;
				}

				if (paired) {
					debugTime("[HypercomH2100Driver-doesPairUp] Request:"
							+ requestString + " pairs OK with Response:"
							+ responseString + "\n");

					// for DER the command level is only logged

					if ((dataField != null) && (dataField.length > 1)
							&& (dataFieldRequest.length > 1)
							&& (responseString.equalsIgnoreCase(new String(DER)))) {

						if (dataField[1] != dataFieldRequest[1]) {
							debugTime("[HypercomH2100-doesPairUp] Command level check - Response:"
									+ ((char) dataField[1])
									+ " does not pair with Request:"
									+ ((char) dataFieldRequest[1])
									+ " in data field\n");

						}
					}
				} else {
					debugTime("[HypercomH2100Driver-doesPairUp] WARNING! Request:"
							+ requestString
							+ " does NOT pair with Response:"
							+ responseString + "\n");
				}
			} catch (Exception e) {
				if (isDebugOn()) {
					e.printStackTrace();
				}

				debugTime("[HypercomH2100Driver-doesPairUp] Exception:"
						+ e.getMessage() + "\n");
			}

			return paired;

		}

		// Hypercom messages, ascii so feedback as hex value or if printable as
		// ascii
		private String makePrintable(byte in) {
			// printable ascii from 20-7F
			if (in >= 0x20 && in <= 0x7F) {
				// 0x41 gives "0x41(A) " and 0x05 gives "0x5 ". Negative bytes fail the range test
				// and show as hex only, so 0x90 gives "0x90 ".
				return "0x" + Integer.toHexString(in & 0xFF) + "(" + (char) in
						+ ") ";
			}

			else {
				return "0x" + Integer.toHexString(in & 0xFF) + " ";
			}

		}

		/**
		 * Logs every field of the packet on one line, and does nothing when debugging is off.
		 */
		private void debugPacket() {

			if (!isDebugOn()) {
				return;
			}

			try {
				StringBuffer responseStr = new StringBuffer();

				if (isValid) {
					responseStr.append("** VALID ** ");
				}

				else {
					responseStr.append("** NOT VALID ** ");
				}

				responseStr
						.append("[MSG.CODE:" + debugBytesString(msgCode, true)
								+ "] ");
				responseStr.append("[STAN:" + stanInt + "("
						+ makePrintable(stan) + ")]");
				responseStr.append("[EPOS_ID:"
						+ debugBytesString(eposID, true) + "] ");
				responseStr
						.append("[MSG STATUS:" + makePrintable(msgStatus)
								+ "] ");
				responseStr.append("[APP STATUS:"
						+ makePrintable(appStatus) + "] ");
				responseStr.append("[DATA LENGTH:"
						+ debugBytesString(dataFieldLengthAscii, true)
						+ " (int:" + dataFieldLengthInt + ") ]");
				responseStr.append("[DATA FIELD:"
						+ debugBytesString(dataField, true) + "] ");
				responseStr.append("[BCC:" + makePrintable(bcc) + ")] ");
				responseStr.append("[STS RESP CODE:"
						+ debugBytesString(STSRespCode, false) + "] ");
				debugTime("[HypercomH2100Driver-debugPacket]"
						+ responseStr.toString() + "\n");
			}

			catch (Exception e) {
				if (isDebugOn()) {
					e.printStackTrace();
				}
				debugTime("[HypercomH2100Driver-debugPacket] Exception :"
						+ e.getMessage() + "\n");
			}
		}

	}// end application layer Packet

}// end main class
