package sts.businesslogic;

/**
 * <p>Title: enhancedPinVerificationNoPinTryCnt</p>
 * 
 * <p>Description: Pin verification class, defines handler method
 * of EMV cardholder verification process.</p>
 */

public class enhancedPinVerificationNoPinTryCnt extends basicPinVerificationNoPinTryCnt {
	/** Class version */
	private static final String version = "Enhanced PIN Verification 1.20 15/06/2009";

	/**
	 * PIN entering handler. Refreshes the screen and asks the cardholder keypad to check the PIN.
	 *
	 * @param first First PIN check.
	 * @param tryCount Number of remaining tries for PIN entering.
	 * @param cardHolderPin Cardholder PIN data.
	 * @param pinType PIN type passed to the keypad.
	 * @return Operation status bytes. Response data if any. 
	 */
	protected byte[] executePINCheck(boolean first, int tryCount, byte[] cardHolderPin, int pinType) {
		byte[] st;

		// Refresh screen, set cardholder interface for verification
		displayBeforeEnhancedPinCheck(first, tryCount);

		// Set the time out cancel control
		setPinCancelControl(3);

		// Ask the cardholder pin keypad device to check the new PIN
		st = terminal.cardHolderKeyPad.checkPIN(cardHolderPin, pinType);

		// Timeout, cancellation; let the state = state
		int st2 = getPinCancelControl();
		// A cancel control value of 1 turns any keypad result into PIN_TRANSACTION_CANCELLED. A
		// keypad status of -114, 11 becomes PIN_TIME_OUT unless the control value is 2. The
		// control is reset to 0 afterwards so the next check starts clear.
		if (st2 == 1)
			st = STSPinVerification.PIN_TRANSACTION_CANCELLED;
		else if (st[0] == -114 && st[1] == 11 && st2 != 2)
			st = STSPinVerification.PIN_TIME_OUT;

		// Restore the cancel flag
		setPinCancelControl(0);

		return st;
	}
}
