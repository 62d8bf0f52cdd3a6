package sts.businesslogic;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.common.Versioned;
import sts.drivers.common.STSSerialPortConstants;

/**
 * <p>Title: basicPinVerification</p>
 *
 * <p>Description: Pin verification class, defines handler method
 * of EMV cardholder verification process: offline PIN verification.
 * The card's PIN try counter (9F17) is read first. For each try the cardholder keypad takes
 * the PIN (its data: the cardholder's language, two letters) and presents it to the card
 * (VERIFY with a plaintext PIN block), until the PIN is right, the tries run out, or the PIN entry is bypassed, cancelled or times out.
 * An online PIN is taken once, as the keypad's PIN macro; the keypad answers its PIN block.</p>
 * <p>
 * Terminal data written for the keypad: DF29 (0 first PIN try, 1 a later one) and
 * DF30 (PIN tries left, when known).</p>
 */

public class basicPinVerification implements STSPinVerification, Versioned {
	/** Class version */
	private static final String version = "Basic PIN Verification 1.20 15/06/2009";

	/** PIN type: offline plaintext PIN */
	public static final int PIN_TYPE_OFFLINE_PLAINTEXT = 0;

	/** PIN type: online PIN */
	public static final int PIN_TYPE_ONLINE = 2;

	/** GET DATA PIN Try Counter */
	private static final byte[] GET_DATA_PIN_TRY_COUNTER = { (byte)0x80, (byte)0xCA, (byte)0x9F, 0x17, 0x00 };

	/** PIN language when the cardholder display gives none */
	private static final String DEFAULT_PIN_LANGUAGE = "en";

	/** Display messages */
	public static final int MSG_ENTER_PIN = 9;
	public static final int MSG_INCORRECT_PIN = 11;

	/** an instance of the parent */
	protected STSTerminal terminal = null;
	/** Module is enabled or not */
	private boolean state = false;
	/** 0 idle, 1 cancel the transaction, 2 abort the PIN only, 3 PIN entry in progress */
	private volatile int pinCancelControl = 0;

	public String getVersion() {
		return version;
	}

	public void setParent(STSTerminal terminal) {
		this.terminal = terminal;
	}

	public void open() throws STSBusinessLogicException {
		if (terminal == null) {
			throw new STSBusinessLogicException("parent has not been set");
		}
		state = true;
	}

	public void close() {
		state = false;
	}

	public boolean getState() {
		return state;
	}

	public int getPinCancelControl() {
		return pinCancelControl;
	}

	public void setPinCancelControl(int pinCancelControl) {
		this.pinCancelControl = pinCancelControl;
	}

	/**
	 * Offline PIN verification, or the online PIN's entry.
	 *
	 * @param pinType PIN type passed to the keypad (0 offline plaintext, 2 online).
	 * @return PIN_OK (online: after the PIN block), PIN_TRY_LIMIT_EXCEEDED, PIN_SKIPPED, PIN_TRANSACTION_CANCELLED,
	 * PIN_TIME_OUT, PIN_PAD_FAILURE or another status word of the keypad or the card.
	 */
	public byte[] verifyPIN(int pinType) {
		byte[] st;
		boolean first = true;
		boolean online = pinType == PIN_TYPE_ONLINE;
		int tryCount = online ? -1 : getPinTryCounter();

		if (tryCount == 0)
			return PIN_TRY_LIMIT_EXCEEDED;
		pinCancelControl = 0;

		while (true) {
			setPinTryData(first, tryCount);
			st = executePINCheck(first, tryCount, online ? getOnlinePinData() : getPinLanguage(), pinType);
			if (st == null || st.length < 2)
				return PIN_PAD_FAILURE;
			terminal.logging.log(this, 0, 2, "PIN check status: "
				+ Integer.toHexString(((st[st.length-2] & 0xFF) << 8) | (st[st.length-1] & 0xFF)));

			// 63 Cx: wrong PIN, x tries left
			if (st.length == 2 && st[0] == 0x63 && (st[1] & 0xF0) == 0xC0) {
				tryCount = st[1] & 0x0F;
				if (tryCount == 0)
					return PIN_TRY_LIMIT_EXCEEDED;
				first = false;
				continue;
			}
			// 69 83 / 69 84: PIN blocked
			if (st.length == 2 && st[0] == 0x69 && (st[1] == (byte)0x83 || st[1] == (byte)0x84))
				return PIN_TRY_LIMIT_EXCEEDED;
			// 8E 0B: the PIN entry was cancelled at the keypad (or bypassed by the point of
			// sale) without cancelling the transaction: the PIN was not entered
			if (st.length == 2 && st[0] == STSSerialPortConstants.COMMAND_WAS_CANCELLED[0] && st[1] == STSSerialPortConstants.COMMAND_WAS_CANCELLED[1])
				return PIN_SKIPPED;
			return st;
		}
	}

	/**
	 * Reads the card's PIN Try Counter (9F17).
	 *
	 * @return the tries left, -1 when unknown
	 */
	protected int getPinTryCounter() {
		byte[] response = terminal.smartCardReader.exchangeAPDU(GET_DATA_PIN_TRY_COUNTER,
			terminal.smartCardReader.getTimeout());
		// 9F 17 01 xx 90 00
		if (response != null && response.length == 6 && response[0] == (byte)0x9F && response[1] == 0x17
				&& response[4] == (byte)0x90 && response[5] == 0x00)
			return response[3] & 0xFF;
		return -1;
	}

	/**
	 * The PIN data of a plaintext PIN for the keypad: the two letters of the cardholder's
	 * language (the keypad prompts in it and builds the VERIFY itself).
	 */
	protected byte[] getPinLanguage() {
		String language = (terminal.cardHolderDisplay != null) ? terminal.cardHolderDisplay.getLanguage() : null;
		if (language == null || language.length() != 2)
			language = DEFAULT_PIN_LANGUAGE;
		return language.getBytes();
	}

	/**
	 * The PIN data of an online PIN for the keypad (its PIN macro): the cardholder's language, FF,
	 * the macro number 0 and the 12 rightmost digits of the PAN (5A) but the check digit, in six
	 * bytes; null without a PAN.
	 */
	protected byte[] getOnlinePinData() {
		STSBerTlv pan = STSEMVRegistry.getBerTlv(terminal.iccData, "5A");
		String digits = (pan == null) ? "" : STSPacking.fromPackedByte(pan.getValue(), 0, pan.getLength()).replace("F", "");
		if (digits.length() < 13)
			return null;
		byte[] data = new byte[10];
		System.arraycopy(getPinLanguage(), 0, data, 0, 2);
		data[2] = (byte)0xFF;
		try {
			STSPacking.toPackedByte(data, 4, digits, digits.length() - 13, 12);
		} catch (STSPackingException e) {
			return null;
		}
		return data;
	}

	/**
	 * PIN entering handler. Asks the cardholder keypad to check the PIN.
	 *
	 * @param first First PIN check.
	 * @param tryCount Number of remaining tries for PIN entering, -1 when unknown.
	 * @param cardHolderPin Cardholder PIN data.
	 * @param pinType PIN type passed to the keypad.
	 * @return Operation status bytes. Response data if any.
	 */
	protected byte[] executePINCheck(boolean first, int tryCount, byte[] cardHolderPin, int pinType) {
		return terminal.cardHolderKeyPad.checkPIN(cardHolderPin, pinType);
	}

	/**
	 * Shows the PIN prompt on the cardholder display: enter PIN, or incorrect PIN on a later try.
	 *
	 * @param first First PIN check.
	 * @param tryCount Number of remaining tries for PIN entering, -1 when unknown.
	 */
	protected void displayBeforeEnhancedPinCheck(boolean first, int tryCount) {
		if (terminal.cardHolderDisplay != null)
			terminal.cardHolderDisplay.displayMessage(first ? MSG_ENTER_PIN : MSG_INCORRECT_PIN);
	}

	/**
	 * Writes DF29 (first try) and DF30 (tries left) into the terminal data for the keypad.
	 */
	private void setPinTryData(boolean first, int tryCount) {
		try {
			putTerminalTag("DF29", first ? 0 : 1);
			if (tryCount >= 0)
				putTerminalTag("DF30", tryCount);
			else
				terminal.getTerminalData().remove("DF30");
		} catch (STSBerTlvException e) {
			terminal.logging.log(this, 0, 0, "PIN try data: " + e.toString());
		}
	}

	private void putTerminalTag(String tag, int value) throws STSBerTlvException {
		STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminal.getTerminalData(), tag);
		if (tlv == null) {
			tlv = new STSBerTlv(tag, 1, new byte[1]);
			terminal.getTerminalData().put(tag, tlv);
		}
		tlv.getValue()[0] = (byte)value;
	}
}
