package sts.applicationlogic.util;

/**
 * The Cardholder Verification Method Results (tag 9F34): the CVM performed, its condition and
 * its result.
 */
public class CVMResult
{
	/** Result byte: failed */
	public static final int RESULT_FAILED = 1;
	/** Result byte: successful */
	public static final int RESULT_SUCCESSFUL = 2;

	private final int cvmPerformed;
	private final int cvmResult;

	/**
	 * Constructs a CVMResult from the 3 bytes of tag 9F34.
	 */
	public CVMResult(byte[] cvmResults)
		throws InvalidDataFormatException
	{
		if (cvmResults == null || cvmResults.length != 3)
			throw new InvalidDataFormatException("CVM Results must be 3 bytes long");
		cvmPerformed = cvmResults[0] & 0xFF;
		cvmResult = cvmResults[2] & 0xFF;
		if (cvmResult > RESULT_SUCCESSFUL)
			throw new InvalidDataFormatException("Unknown CVM result: " + cvmResult);
	}

	/**
	 * Returns the CVM code performed, without the "apply next rule" bit (0x3F = no CVM performed).
	 */
	public int getCvmPerformed()
	{
		return cvmPerformed & 0x3F;
	}

	/**
	 * True when the CVM performed asks for the cardholder's signature on the receipt: signature
	 * (1E), plaintext PIN by the ICC and signature (03) or enciphered PIN by the ICC and
	 * signature (05), unless it failed.
	 */
	public boolean isSignatureRequired()
	{
		int cvm = getCvmPerformed();
		return (cvm == 0x1E || cvm == 0x03 || cvm == 0x05) && cvmResult != RESULT_FAILED;
	}
}
