/*
 * Adapts the generic card-reader driver to a native reader library. Every exchange goes through
 * protocolLayerCaseStatement, which chooses by apduCode between the card slot
 * (DCR7000_EXTERNAL_ICC) and the reader itself (DCR7000_PINPAD), or answers without any native
 * call. callExchangeAPDU passes the shared handle to nativeMSR_ExchangeAPDU and turns any
 * non-success code into a MotorolaNativeException, which the dispatcher maps to an
 * STSCardReaderException. open() must run first: it reads registry settings, creates nativeDriver
 * and fills the handle, and close() releases it. Card insertion polling is switched off while a
 * card is powered or no listener is registered, and switched on otherwise.
 */
package sts.drivers.cardholder;

import sts.businesslogic.STSTerminalException;
import sts.common.ByteArrayUtils;
import sts.common.STSEventListener;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Driver for Motorola MSR cardholder devices.
 */
public class MotorolaDriver extends STSGenericCardReaderDriver {
	public String getVersion() {
		return MotorolaDriver.VERSION;
	}

	private static final String VERSION = "STS Motorola driver 0.6 19/12/2008";

	/**
	 * Stays null until open() assigns it, and every native call dereferences it, so an exchange or
	 * close() before open() ends in a NullPointerException.
	 */
	private MotorolaNativeDriver nativeDriver = null;

	/**
	 * The logical handle for the connection to the device
	 */
	private final MotorolaNativeDriver.LPHANDLE handle = new MotorolaNativeDriver.LPHANDLE();

	/**
	 * Constants used to transmit information about READ_TRACK options
	 */
	private byte[] SKIP_AND_RETURN_SUCCESS = new byte[] { (byte) 0x90,
			(byte) 0x00 };

	/**
	 * Some byte arrays used for pseudo APDU responses
	 */
	private byte[] CARD_IN = new byte[] { (byte) 0xff, (byte) 0x90,
			(byte) 0x00 };
	private byte[] CARD_OUT = new byte[] { (byte) 0x00, (byte) 0x90,
			(byte) 0x00 };
	/**
	 * protocolLayerCaseStatement returns this array instead of a background track read that
	 * carries no track data. The same instance is returned every time, so a caller that writes
	 * into it changes what later callers receive.
	 */
	private byte[] NO_BACKGROUND_MSR_CARD_DATA_AVAILABLE = new byte[] {
			(byte) 0x8e, (byte) 0x0d };
	/**
	 * A run of space bytes (0x20) ended by a zero byte.
	 */
	private static final byte[] BLANK_LINE_BYTES = new byte[] { 0x20, 0x20,
			0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
			0x20, 0x20, 0x20, 0 };

	// Reader commands
	private static final byte[] CARD_INSERTION_STATUS;
	private static final byte[] POWER_DOWN_CARD;
	private static final byte[] POWER_UP_CARD;
	private static final byte[] WARM_RESET_CARD;
	private static final byte[] EXCHANGE_APDU;
	private static final byte[] READ_VERSION;
	private static final byte[] READ_EMV_VERSION;
	private static final byte[] READ_CAPABILITIES;
	private static final byte[] BACKGROUND_READ_MAGNETIC_SWIPE_ENABLE;
	private static final byte[] BACKGROUND_READ_MAGNETIC_SWIPE_READ_TRACK;
	private static final byte[] BACKGROUND_READ_MAGNETIC_SWIPE_DISABLE;
	private static final byte[] DISPLAY_CONTROL_ON;
	private static final byte[] DISPLAY_CONTROL_OFF;
	private static final byte[] DISPLAY_TEXT;
	private static final byte[] KEYPAD_PLAIN_TEXT_PIN;
	private static final byte[] KEYPAD_ENCIPHERED_PIN;
	private static final byte[] READ_KEYSTROKE;
	private static final byte[] GENERATE_BEEP;
	private static final byte[] CANCEL_WAIT;
	private static final byte[] MENU_SELECTION;

	/**
	 * Pattern that processBackgroundMSRReadResponse compares against cyclically. Byte i of a
	 * response is checked against element i % 3, so a response may repeat this empty-track marker
	 * several times.
	 */
	private byte[] NO_DATA_ON_THIS_TRACK = new byte[] { 0x02, 0x00, 0x00 };

	static {
		// Each reader command starts with 0xff and most are seven bytes long; DISPLAY_TEXT and
		// KEYPAD_PLAIN_TEXT_PIN are longer. They are static final references, but their contents
		// can still be changed and any change is shared by every instance.
		CARD_INSERTION_STATUS = new byte[] { (byte) 0xff, (byte) 0x01, 0, 0, 0,
				0, 0 };
		POWER_DOWN_CARD = new byte[] { (byte) 0xff, (byte) 0x02, 0, 0, 0, 0, 0 };
		POWER_UP_CARD = new byte[] { (byte) 0xff, (byte) 0x02, 1, 0, 0, 0, 0 };
		WARM_RESET_CARD = new byte[] { (byte) 0xff, (byte) 0x02, 2, 0, 0, 0, 0 };
		EXCHANGE_APDU = new byte[] { (byte) 0xff, (byte) 0x01, 0, 0, 0, 0, 0 };
		READ_VERSION = new byte[] { (byte) 0xff, (byte) 0x00, (byte) 0x01, 0,
				0, 0, 0 };
		READ_EMV_VERSION = new byte[] { (byte) 0xff, (byte) 0x00,
				(byte) 0x01, (byte) 0x01, 0, 0, 0 };
		READ_CAPABILITIES = new byte[] { (byte) 0xff, (byte) 0x00,
				(byte) 0x02, 0, 0, 0, 0 };
		BACKGROUND_READ_MAGNETIC_SWIPE_ENABLE = new byte[] { (byte) 0xff,
				(byte) 0x03, (byte) 0x02, (byte) 0x01, 0, 0, 0 };
		BACKGROUND_READ_MAGNETIC_SWIPE_READ_TRACK = new byte[] { (byte) 0xff,
				(byte) 0x03, (byte) 0x02, (byte) 0x02, 0, 0, 0 };
		BACKGROUND_READ_MAGNETIC_SWIPE_DISABLE = new byte[] { (byte) 0xff,
				(byte) 0x03, (byte) 0x02, (byte) 0x03, 0, 0, 0 };
		DISPLAY_CONTROL_ON = new byte[] { (byte) 0xff, (byte) 0x04, 0, 1, 0,
				0, 0 };
		DISPLAY_CONTROL_OFF = new byte[] { (byte) 0xff, (byte) 0x01, 0, 0, 0,
				0, 0 };
		DISPLAY_TEXT = new byte[] { (byte) 0xff, (byte) 0x05, 0, 0, 8, 1, 1,
				(byte) 72, (byte) 101, (byte) 108, (byte) 108, (byte) 111,
				(byte) 87, (byte) 0 };
		KEYPAD_PLAIN_TEXT_PIN = new byte[] { (byte) 0xff, (byte) 0x08, 0, 1, 2,
				(byte) 101, (byte) 110, (byte) 0 };
		KEYPAD_ENCIPHERED_PIN = new byte[] { (byte) 0xff, (byte) 0x08, 0, 2, 0,
				0, 0 };
		READ_KEYSTROKE = new byte[] { (byte) 0xff, (byte) 0x09, 0, 0, 0, 0, 0 };
		GENERATE_BEEP = new byte[] { (byte) 0xff, (byte) 0x0A, 0, 0, 0, 0, 0 };
		CANCEL_WAIT = new byte[] { (byte) 0xff, (byte) 0x0B, 0, 0, 0, 0, 0 };
		MENU_SELECTION = new byte[] { (byte) 0xff, (byte) 0x0D, 1, 0, 0, 0, 0 };
	}

	/**
	 * Synchronized, so only one exchange at a time uses the shared handle on this instance.
	 * Returns the raw response bytes, or throws an STSCardReaderException built from the native
	 * response code; other runtime exceptions are not caught here.
	 */
	protected synchronized byte[] protocolLayerCaseStatement(int apduCode,
			byte[] command, int timeout) throws STSCardReaderException {
		try {
			terminal
					.debugBytes(
							"[MotorolaDriver-protocolLayerCaseStatement] Entering with apduCode="
									+ apduCode + ", timeout=" + timeout
									+ " and command: ", command);

			// Only codes 0, 13, 20 and 26 are handled specially. Every other apduCode sends the
			// command unchanged to the reader, not to the card.
			switch (apduCode) {
			// Reset: not sent to the card, the reader display is switched on
			// instead
			case 0:
				return doResetReader(command, timeout);

			// Status request: always answered with OK
			case 13:
				// No native call is made, so this answer does not depend on the reader being open
				// or connected.
				return STSSerialPortConstants.RESP_OK;

			// Exchange APDU with the card
			case 20:
				return doExchangeAPDUWithCard(command, timeout);

			// Background MSR read track
			case 26:
				// The reader's reply is filtered before it is returned. If the exchange throws,
				// the filter is skipped and the error reaches the catch below.
				return processBackgroundMSRReadResponse(exchangeAPDUWithReader(
						command, timeout));

			// Everything else goes to the reader
			default:
				return exchangeAPDUWithReader(command, timeout);
			}
		} catch (MotorolaNativeException e) {
			final MotorolaNativeDriver.ResponseCode code = e.getCode();
			STSCardReaderException exceptionToThrow;
			// Only some codes map to specific status constants. API_NOTSUPPORTED maps to
			// INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER. BADREAD and NODATA map to
			// NO_BACKGROUND_MSR. CHECKSUM maps to SERIAL_PORT_COMMUNICATIONS_ERROR. NOTOPEN,
			// TIMEOUT and WAKEUP map to SERIAL_PORT_NOT_RESPONDING. NULLPOINTER and PARAMETER map
			// to INVALID_PARAMETERS. All other codes use the enum's text from getMessage as the
			// exception message.
			if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_API_NOTSUPPORTED) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER,
						e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_BADREAD) {
				// A failed background read is reported the same way as NODATA, as no background
				// MSR data.
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.NO_BACKGROUND_MSR, e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_BAD_ANS) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_BATTERYLOW) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_BUFFERED_MODE) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_BUSY) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_CHECKSUM) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR,
						e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_EEPROM) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_GLOBAL) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_MEMORY) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_NAK) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_NODATA) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.NO_BACKGROUND_MSR, e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_NOTOPEN) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_NULLPOINTER) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.INVALID_PARAMETERS, e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_OPENFAILURE) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_OSERROR) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_PARAMETER) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.INVALID_PARAMETERS, e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_PORTEVENT) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_POWERDOWN) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_RAM) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_RES) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_ROM) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_SIZE) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_SPARE1) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_SPARE2) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_SPARE3) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_SPARE4) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_SPARE5) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_STILLOPEN) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_TIMEOUT) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_UNBUFFERED_MODE) {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			} else if (code == MotorolaNativeDriver.ResponseCode.MSR_ERR_WAKEUP) {
				exceptionToThrow = new STSCardReaderException(
						STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, e);
			} else {
				exceptionToThrow = new STSCardReaderException(e.getMessage(), e);
			}
			throw exceptionToThrow;
		}
	}

	/**
	 * <p>
	 * Exchanges an APDU with the card
	 * </p>
	 * 
	 * @param command
	 *            An APDU to send to the card
	 * @param timeout
	 *            The timeout passed to the native driver
	 * @return The card's response
	 * @throws MotorolaNativeException
	 */
	private byte[] doExchangeAPDUWithCard(byte[] command, int timeout)
			throws MotorolaNativeException {
		terminal.debugBytes(
				"[MotorolaDriver-protocolLayerCaseStatement] doExchangeAPDUWithCard:",
				command);
		// Card exchanges and reader exchanges differ only in the slot value passed to
		// callExchangeAPDU: the external ICC slot here, the pinpad in exchangeAPDUWithReader.
		return callExchangeAPDU(MotorolaNativeDriver.CardInum.DCR7000_EXTERNAL_ICC,
				command, timeout);
	}

	/**
	 * <p>
	 * Exchanges an APDU with the reader
	 * </p>
	 * 
	 * @param command
	 *            An APDU to send to the reader
	 * @param timeout
	 *            The timeout passed to the native driver
	 * @return The reader's response
	 * @throws MotorolaNativeException
	 */
	private byte[] exchangeAPDUWithReader(byte[] command, int timeout)
			throws MotorolaNativeException {
		return callExchangeAPDU(
				MotorolaNativeDriver.CardInum.DCR7000_PINPAD, command, timeout);
	}

	// Sends the command to the reader, then requests the card's ATR
	private byte[] doPowerOn(byte[] command, int timeout)
			throws MotorolaNativeException {
		// The reader's response is discarded; only a failure matters, because callExchangeAPDU
		// throws before returning. The ATR is then requested from the card slot with the same
		// timeout, and the bytes left in the holder are returned.
		exchangeAPDUWithReader(command, timeout);
		MotorolaNativeDriver.ByteArrayHolder responseHolder = new MotorolaNativeDriver.ByteArrayHolder();
		throwIfErrorResponseCode(nativeDriver.nativeMSR_SendATRRequest(
				handle.value,
				MotorolaNativeDriver.CardInum.DCR7000_EXTERNAL_ICC.value,
				timeout, responseHolder));
		return responseHolder.value;
	}

	// Sends the command to the reader, then requests the card's ATR
	private byte[] doWarmReset(byte[] command, int timeout)
			throws MotorolaNativeException {
		// Same two steps as doPowerOn: the reader's reply is dropped, and the ATR from the card
		// slot is what the caller receives.
		exchangeAPDUWithReader(command, timeout);
		MotorolaNativeDriver.ByteArrayHolder responseHolder = new MotorolaNativeDriver.ByteArrayHolder();
		throwIfErrorResponseCode(nativeDriver.nativeMSR_SendATRRequest(
				handle.value,
				MotorolaNativeDriver.CardInum.DCR7000_EXTERNAL_ICC.value,
				timeout, responseHolder));
		return responseHolder.value;
	}

	/**
	 * The command argument is not sent; whatever the reader returns for DISPLAY_CONTROL_ON becomes
	 * the reset response.
	 */
	private byte[] doResetReader(byte[] command, int timeout)
			throws MotorolaNativeException {
		// A reset only switches the reader display on
		return exchangeAPDUWithReader(DISPLAY_CONTROL_ON, timeout);
	}

	/**
	 * A new holder is made for each call, and the native function fills holder.value. The code is
	 * checked before value is read, so on failure no response bytes reach the caller.
	 */
	private byte[] callExchangeAPDU(MotorolaNativeDriver.CardInum card,
			byte[] input, int timeout) throws MotorolaNativeException {
		MotorolaNativeDriver.ByteArrayHolder responseHolder = new MotorolaNativeDriver.ByteArrayHolder();
		throwIfErrorResponseCode(nativeDriver.nativeMSR_ExchangeAPDU(
				handle.value, card.value, input, timeout, responseHolder));
		return responseHolder.value;
	}

	/**
	 * Converts the int code to the enum through forValue. Any result other than MSR_SUCCESS raises
	 * an exception that carries that enum value for the mapping in protocolLayerCaseStatement.
	 */
	private void throwIfErrorResponseCode(int code)
			throws MotorolaNativeException {
		final MotorolaNativeDriver.ResponseCode response = MotorolaNativeDriver.ResponseCode
				.forValue(code);
		if (response == MotorolaNativeDriver.ResponseCode.MSR_SUCCESS) {
			return;
		} else {
			throw new MotorolaNativeException(response);
		}
	}

	/**
	 * Maps the response of a background MSR read. A response whose data
	 * bytes (all but the last two) only repeat the "no data on this track"
	 * pattern is replaced by NO_BACKGROUND_MSR_CARD_DATA_AVAILABLE.
	 * 
	 * @param motorolaBackgroundMSRReadResponse
	 * @return the mapped response
	 */
	private byte[] processBackgroundMSRReadResponse(
			byte[] motorolaBackgroundMSRReadResponse) {
		terminal.debugBytes(
				"[MotorolaDriver-processBackgroundMSRReadResponse]:",
				motorolaBackgroundMSRReadResponse);
		// A null response, or one shorter than 5 bytes, is returned as it is. In longer responses
		// the last two bytes are left out of the comparison. Example: 02 00 00 02 00 00 90 00
		// matches the pattern at indices 0 to 5 and is replaced. If byte 3 were 05 instead, that
		// mismatch returns the original array.
		if (motorolaBackgroundMSRReadResponse != null
				&& motorolaBackgroundMSRReadResponse.length >= 5) {
			for (int i = 0; i < motorolaBackgroundMSRReadResponse.length - 2; i++) {
				// The first byte that differs from the repeating pattern shows that real track
				// data is present, and the original array is returned.
				if (motorolaBackgroundMSRReadResponse[i] != NO_DATA_ON_THIS_TRACK[i
						% NO_DATA_ON_THIS_TRACK.length]) {
					// Some data on this track
					return motorolaBackgroundMSRReadResponse;
				}
			}
			// No data
			return NO_BACKGROUND_MSR_CARD_DATA_AVAILABLE;
		}
		return motorolaBackgroundMSRReadResponse;
	}

	// Static inner class
	private static class MotorolaNativeException extends java.lang.Exception {
		/**
		 * Wraps a native response code that is not a success, so native failures move through the
		 * private helpers as one checked exception type.
		 */
		public MotorolaNativeException(
				MotorolaNativeDriver.ResponseCode responseCode) {
			this.code = responseCode;
		}

		public MotorolaNativeDriver.ResponseCode getCode() {
			return code;
		}

		/**
		 * The enum's toString becomes the message, and it is used as the STSCardReaderException
		 * text for codes without their own constant.
		 */
		public String getMessage() {
			return code.toString();
		}

		public MotorolaNativeDriver.ResponseCode code;
	}

	/**
	 * Runs super.open() first, then collects the device settings, then opens the native connection
	 * into handle. Only a native open failure is rethrown.
	 */
	public void open() throws STSCardReaderException {
			terminal.debugTime("[MotorolaDriver-open]");
			super.open();
			// Defaults used when the registry cannot be read: empty port and device names, log
			// level 0 and a fixed log file name.
			String comPortName = "";
			String deviceName = "";
			int bridgeLogLevel = 0;
			String stsBridgeLogFile = "STSBridgeLog.txt";
			try {
				STSRegistry registry = getRegistry();
				// If no registry is available, one attempt is made to open it, and it is fetched
				// again. If it is still null, the defaults stay.
				if (registry == null) {
					terminal.openRegistry(""); // The presumption is that getRegistry()
					// will open it.
				}
				registry = getRegistry();
				if (registry != null) {
					bridgeLogLevel = registry
							.getSmartCardReaderBridgeLogLevel();
					terminal.debugTime("[MotorolaDriver-open] Settings:");
					terminal.debugTime("[MotorolaDriver-open]   LogLevel="
							+ bridgeLogLevel + "");

					stsBridgeLogFile = registry
							.getProperty("smartCardReader.stsBridgeLogFile");
					terminal.debugTime("[MotorolaDriver-open]   LogFile="
							+ stsBridgeLogFile);
					deviceName = registry
							.getProperty("smartCardReader.deviceDLL");
					terminal.debugTime("[MotorolaDriver-open]   device="
							+ deviceName);

					comPortName = registry.getSmartCardReaderPort();
					terminal.debugTime("[MotorolaDriver-open]   Port="
							+ comPortName);

				}
			} catch (STSRegistryException e) {
				terminal.debugError("[MotorolaDriver-open] Registry exception",
						e);
			} catch (STSTerminalException e) {
				terminal
						.debugError("[MotorolaDriver-open] Terminal exception",
								e);
			}

			// Logging settings go to getInstance, and device and port go to nativeMSR_Open. This
			// is where nativeDriver first becomes non-null.
			nativeDriver = MotorolaNativeDriver.getInstance(bridgeLogLevel,
					stsBridgeLogFile);
			try {
				// The native open fills handle.value, which every later exchange and close() use.
				// A non-success code becomes an STSCardReaderException carrying the enum's text.
				throwIfErrorResponseCode(nativeDriver.nativeMSR_Open(deviceName, 
						comPortName, handle));
			} catch (MotorolaNativeException e) {
				terminal
						.debugError(
								"[MotorolaDriver-open] Exception in native code ",
								e);
				throw new STSCardReaderException(e.getMessage(), e);
			}

			terminal.debugTime("[MotorolaDriver-open] done");
	}

	/**
	 * <p>
	 * Closes the native connection and stops card insertion polling. The
	 * native response code is only logged.
	 * </p>
	 */
	public void close() {
		// The native close code is only logged and never thrown. Card insertion polling is stopped
		// after the connection is closed.
		terminal.debugTime("[MotorolaDriver-close]");
		final MotorolaNativeDriver.ResponseCode code = MotorolaNativeDriver.ResponseCode
				.forValue(nativeDriver.nativeMSR_Close(handle.value));
		terminal.debugTime("[MotorolaDriver-close] responded " + code);
		switchCardInsertionStatusPollingOff();
		terminal.debugTime("[MotorolaDriver-close] done");
	}

	/**
	 * Polling is turned off only when the base result equals RESP_OK by ByteArrayUtils.check; a
	 * failed power-up leaves polling as it was.
	 */
	public byte[] cardOn() {
		byte[] result = super.cardOn();
		if (ByteArrayUtils.check(result, STSSerialPortConstants.RESP_OK)) {
			// turn polling off while the card is powered up
			terminal
					.debugTime("[MotorolaDriver-cardOn] turn of polling while card powered up");
			switchCardInsertionStatusPollingOff();
		}
		return result;
	}

	/**
	 * Polling is turned back on whatever result super.cardOff() returns.
	 */
	public byte[] cardOff() {
		// now turn the polling on again
		byte[] result = super.cardOff();
		terminal.debugTime("[MotorolaDriver-cardOff] turn polling on");
		switchCardInsertionStatusPollingOn();
		return result;
	}

	/**
	 * Does nothing; no native call is made to interrupt an exchange in progress.
	 */
	public void interruptTransportLayer() {
	}

	/**
	 * After the base class registers the listener, polling is switched on whenever at least one
	 * listener is present.
	 */
	public void addEventListener(STSEventListener stsLegacyGenericEvent) {
		super.addEventListener(stsLegacyGenericEvent);
		if (hasEventListeners()) {
			// Start the polling again
			switchCardInsertionStatusPollingOn();
		}
	}

	/**
	 * Polling stops only once the last listener has been removed; while others remain, it keeps
	 * running.
	 */
	public void removeEventListener(STSEventListener stsLegacyGenericEvent) {
		super.removeEventListener(stsLegacyGenericEvent);
		if (hasEventListeners() == false) {
			switchCardInsertionStatusPollingOff();
		}
	}

	// Methods that deviate from the defaults.
	public boolean isICCSupported() {
		return true;
	}

	protected boolean isAtrAvailable() {
		return false;
	}

	public boolean isPrinterSupported() {
		return false;
	}
}
