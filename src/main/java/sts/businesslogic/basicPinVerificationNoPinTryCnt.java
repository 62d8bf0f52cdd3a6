package sts.businesslogic;

/**
 * <p>Title: basicPinVerificationNoPinTryCnt</p>
 *
 * <p>Description: Pin verification class for cards whose PIN Try Counter cannot be read:
 * the basic offline PIN verification without GET DATA 9F17. The tries left are known only
 * from the card's answers to VERIFY (63 Cx).</p>
 */

public class basicPinVerificationNoPinTryCnt extends basicPinVerification {
	/** Class version */
	private static final String version = "Basic PIN Verification No PIN Try Counter 1.20 15/06/2009";

	public String getVersion() {
		return version;
	}

	/**
	 * The PIN Try Counter is not read.
	 *
	 * @return -1 (unknown)
	 */
	protected int getPinTryCounter() {
		return -1;
	}
}
