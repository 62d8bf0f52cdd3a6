package sts.common;

import java.util.Hashtable;

/**
 * One application (AID) the terminal supports, with the attributes configured for it in the EMV
 * data properties (<code>&lt;AID&gt;.name</code>, <code>.dataset</code>, <code>.refundOffline</code>,
 * <code>.cvmRequired</code>, <code>.standIn</code>, <code>.removeIfAidPresent</code>) and the card's
 * data for it once a card offers it (<code>iccData</code>: tag hex to STSBerTlv).
 */
public class STSAid implements Cloneable {

	/** The version and date. */
	private static final String version = "STS AID 1.00 17/12/2026";

	/** The card's data objects for this application, e.g. 50, 9F12, 9F11 from the FCI. */
	public Hashtable iccData = new Hashtable();

	private byte[] aid;
	private String aidString;
	String name = null;
	String dataset = null;
	boolean refundOffline = false;
	boolean cvmRequired = false;
	boolean standIn = false;
	String removeIfAidPresent = "";

	public static String getVersion() { return version; }

	/**
	 * Creates the application from its AID as hex text.
	 *
	 * @throws STSPackingException  the text is not hex of whole bytes
	 */
	public STSAid(String aidString) throws STSPackingException {
		if (aidString.length() % 2 != 0)
			throw new STSPackingException("AID " + aidString + " is not a whole number of bytes");
		aid = new byte[aidString.length() / 2];
		STSPacking.toPackedByte(aid, 0, aidString, 0, aidString.length());
		this.aidString = STSPacking.fromPackedByte(aid, 0, aid.length);
	}

	/** A copy of the settings, for a further application of the card under this AID. */
	public STSAid copy() {
		try {
			return (STSAid) clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Returns the AID bytes. */
	public byte[] getAid() { return aid; }

	/** Returns the AID as upper-case hex text. */
	public String getAidString() { return aidString; }

	/** Returns the AID length in bytes. */
	public int getLength() { return aid.length; }

	/** Returns the terminal's name for the application, or null. */
	public String getName() { return name; }

	/** Returns the terminal data set the application uses (the qualifier of the terminal data keys). */
	public String getDataset() { return dataset; }

	/** Sets the terminal data set the application uses. */
	public void setDataset(String dataset) { this.dataset = dataset; }

	/** An offline declined refund counts as offline approved. */
	public boolean isRefundOffline() { return refundOffline; }

	/** A cardholder verification is required (signature when the card does none). */
	public boolean isCVMRequired() { return cvmRequired; }

	/** The terminal may decide on its own when the acquirer cannot be reached. */
	public boolean isStandIn() { return standIn; }

	/** The comma separated rules removing this application from the candidate list; "" when none. */
	public String getRemoveIfAidPresent() { return removeIfAidPresent; }

	/** The card's Application Label (50), or null when the card gave none. */
	public String getLabel() {
		STSBerTlv tlv = (iccData == null) ? null : (STSBerTlv) iccData.get("50");
		return (tlv == null) ? null : new String(tlv.getValue(), 0, tlv.getLength());
	}

	/** The card's Application Preferred Name (9F12), or "&lt;unknown&gt;" when the card gave none. */
	public String getPreferredName() {
		STSBerTlv tlv = (iccData == null) ? null : (STSBerTlv) iccData.get("9F12");
		return (tlv == null) ? "<unknown>" : new String(tlv.getValue(), 0, tlv.getLength());
	}

	public String toString() {
		return aidString + " name=" + name + " dataset=" + dataset + " refundOffline=" + refundOffline
			+ " cvmRequired=" + cvmRequired + " standIn=" + standIn + " removeIfAidPresent=" + removeIfAidPresent;
	}
}
