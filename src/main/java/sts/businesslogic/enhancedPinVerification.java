package sts.businesslogic;

import sts.drivers.common.STSSerialPortConstants;

/**
 * <p>Title: enhancedPinVerification</p>
 *
 * <p>Description: Pin verification class, defines handler method
 * of EMV cardholder verification process: the basic offline PIN verification (PIN Try Counter
 * read first) with the point of sale able to bypass the PIN or cancel the transaction while
 * the PIN is entered (PIN cancel control).</p>
 */

public class enhancedPinVerification extends basicPinVerification {
	/** Class version */
	private static final String version = "Enhanced PIN Verification 1.20 15/06/2009";

	public String getVersion() {
		return version;
	}

	/**
	 * PIN entering handler. Refreshes the screen and asks the cardholder keypad to check the PIN.
	 *
	 * @param first First PIN check.
	 * @param tryCount Number of remaining tries for PIN entering, -1 when unknown.
	 * @param cardHolderPin Cardholder PIN data.
	 * @param pinType PIN type passed to the keypad.
	 * @return Operation status bytes. Response data if any.
	 */
	protected byte[] executePINCheck(boolean first, int tryCount, byte[] cardHolderPin, int pinType) {
		byte[] st;

		// Refresh screen, set cardholder interface for verification
		displayBeforeEnhancedPinCheck(first, tryCount);

		// PIN entry in progress: the point of sale may now cancel or bypass it
		setPinCancelControl(3);

		// Ask the cardholder pin keypad device to check the new PIN
		st = terminal.cardHolderKeyPad.checkPIN(cardHolderPin, pinType);

		// 1: the transaction is cancelled; a cancelled command (8E 0B) is a time out unless
		// the point of sale bypassed the PIN (2)
		int control = getPinCancelControl();
		if (control == 1)
			st = STSPinVerification.PIN_TRANSACTION_CANCELLED;
		else if (st != null && st.length >= 2 && st[0] == STSSerialPortConstants.COMMAND_WAS_CANCELLED[0] && st[1] == STSSerialPortConstants.COMMAND_WAS_CANCELLED[1] && control != 2)
			st = STSPinVerification.PIN_TIME_OUT;

		// Restore the cancel flag
		setPinCancelControl(0);

		return st;
	}
}
