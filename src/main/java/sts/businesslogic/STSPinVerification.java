package sts.businesslogic;

/**
 * The PIN verification plug-in of the terminal. The keypad drivers answer a PIN check with one
 * of the result codes below, or with the status word of the card's VERIFY.
 * <p>
 * The PIN cancel control is the flag shared between the point of sale and the driver while a
 * PIN is entered: 0 idle, 1 cancel the transaction, 2 abort (skip) the PIN only, 3 PIN entry
 * in progress.
 */
public interface STSPinVerification {

	/** PIN verified (the card's 90 00). */
	public static final byte[] PIN_OK = { (byte)0x90, (byte)0x00 };

	/** PIN try limit exceeded (the card's 69 83). */
	public static final byte[] PIN_TRY_LIMIT_EXCEEDED = { (byte)0x69, (byte)0x83 };

	/** The PIN pad failed or did not answer. */
	public static final byte[] PIN_PAD_FAILURE = { (byte)0x8E, (byte)0x80 };

	/** The PIN pad's keys do not match the terminal's (3DES key mismatch). */
	public static final byte[] PIN_PAD_FAILURE_3DES_MISMATCH = { (byte)0x8E, (byte)0x81 };

	/** The cardholder or the point of sale bypassed the PIN. */
	public static final byte[] PIN_SKIPPED = { (byte)0xFF, (byte)0xFE };

	/** The cardholder or the point of sale cancelled the transaction. */
	public static final byte[] PIN_TRANSACTION_CANCELLED = { (byte)0xFF, (byte)0xFF };

	/** PIN entry timed out. */
	public static final byte[] PIN_TIME_OUT = { (byte)0x8E, (byte)0x0A };

	public void setParent(STSTerminal terminal);

	public void open() throws STSBusinessLogicException;

	public void close();

	/**
	 * Asks the cardholder for the PIN and has it checked (PIN types as in
	 * STSCardHolderKeyPad); returns one of the result codes above (an online PIN's block before
	 * PIN_OK) or the card's status word.
	 */
	public byte[] verifyPIN(int pinType);

	public int getPinCancelControl();

	public void setPinCancelControl(int pinCancelControl);
}
