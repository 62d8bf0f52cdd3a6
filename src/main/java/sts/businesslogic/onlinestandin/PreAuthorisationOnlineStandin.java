package sts.businesslogic.onlinestandin;

import java.util.Hashtable;

import sts.businesslogic.STSBusinessLogicException;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.logging.STSLogging;

/**
 * Online stand-in for the completion of a pre-authorisation. When the terminal data carries a
 * pre-authorised amount (DF4A, n12) and the amount authorised (9F02) does not exceed it, the
 * completion is approved without contacting the acquirer: ARC (8A) "00" goes into the issuer
 * data and the result is 1 (approved online).
 */
public class PreAuthorisationOnlineStandin {

	private static final String version = "STS Pre-Authorisation Online Stand-In 1.00 10/11/2008";

	/** Pre-authorised amount, terminal data */
	public static final String PREAUTH_AMOUNT = "DF4A";

	private static final byte[] APPROVED_ARC = { 0x30, 0x30 };

	private STSLogging logging;
	private Hashtable iccData;
	private Hashtable issuerData;
	private Hashtable terminalData;
	private int authorisationResult = 9;

	public PreAuthorisationOnlineStandin(STSLogging logging, Hashtable iccData,
			Hashtable issuerData, Hashtable terminalData) {
		this.logging = logging;
		this.iccData = iccData;
		this.issuerData = issuerData;
		this.terminalData = terminalData;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * @return true when a pre-authorised amount is present and covers the amount authorised
	 */
	public boolean isStandingIn() {
		long preAuthAmount = getAmount(PREAUTH_AMOUNT);
		if (preAuthAmount <= 0)
			return false;
		long amount = getAmount("9F02");
		if (logging != null)
			logging.log(this, 0, 2, "Pre-authorised amount " + preAuthAmount
					+ ", amount " + amount);
		return amount >= 0 && amount <= preAuthAmount;
	}

	/**
	 * Approve the completion: issuer data 8A := "00", result 1.
	 */
	public void execute() throws STSBusinessLogicException {
		try {
			issuerData.put("8A", new STSBerTlv("8A", 2, APPROVED_ARC));
		} catch (STSBerTlvException e) {
			throw new STSBusinessLogicException(
					"problem creating Authorisation Response Code: " + e.toString());
		}
		authorisationResult = 1;
	}

	/**
	 * @return 1 after execute(), otherwise 9 (not decided)
	 */
	public int getAuthorisationResult() {
		return authorisationResult;
	}

	/**
	 * @return the BCD amount of the tag, -1 when absent
	 */
	private long getAmount(String tag) {
		if (terminalData == null || terminalData.get(tag) == null)
			return -1;
		byte[] value = ((STSBerTlv) terminalData.get(tag)).getValue();
		long result = 0;
		for (int i = 0; i < value.length; i++)
			result = result * 100 + ((value[i] >> 4) & 0x0F) * 10 + (value[i] & 0x0F);
		return result;
	}
}
