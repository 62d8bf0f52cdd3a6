package sts.common;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Data Object List (EMV Book 3 Annex B and 5.4): tags with the lengths the card wants their
 * values in, e.g. PDOL (9F38), CDOL1 (8C), CDOL2 (8D), DDOL (9F49).
 */
public class STSDol extends STSTagList {

	/** The version and date. */
	private static final String version = "STS DOL 1.00 17/12/2026";

	/** The lengths (Integer), one per tag. */
	private Vector lengths = new Vector();

	public static String getVersion() { return version; }

	/**
	 * Reads the entries of the DOL.
	 *
	 * @throws STSBerTlvException  an entry is cut off
	 */
	public STSDol(byte[] dol) throws STSBerTlvException {
		super(new byte[0]);
		int pos = 0;
		while (pos < dol.length) {
			pos = readTag(dol, pos);
			if (pos >= dol.length)
				throw new STSBerTlvException("DOL entry " + getTag(size() - 1) + " has no length");
			lengths.addElement(Integer.valueOf(dol[pos++] & 0xFF));
		}
	}

	/** Returns the length entry i asks for. */
	public int getLength(int i) { return ((Integer) lengths.elementAt(i)).intValue(); }

	/**
	 * Returns the concatenated values the DOL asks for (EMV Book 3 5.4). Each tag is looked up in
	 * the terminal data (for the data set first, <code>TAG.&lt;dataset&gt;</code>) and then in the card
	 * data. An object that is missing or excluded from DOLs gives zeros; a longer value is cut
	 * (format n on the left, others on the right); a shorter one is padded (format n with leading
	 * zeros, format cn with trailing F, others with trailing zeros).
	 *
	 * @param terminalData  the terminal data, or null
	 * @param dataset       the data set, or null
	 * @param iccData       the card data, or null
	 */
	public byte[] getDolData(Hashtable terminalData, String dataset, Hashtable iccData) {
		int total = 0;
		for (int i = 0; i < size(); i++)
			total += getLength(i);
		byte[] out = new byte[total];
		int pos = 0;
		for (int i = 0; i < size(); i++) {
			String tag = getTag(i);
			int length = getLength(i);
			STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, tag, dataset);
			if (tlv == null)
				tlv = STSEMVRegistry.getBerTlv(iccData, tag);
			if (tlv != null && !tlv.isExcludefromDol()) {
				byte[] value = tlv.getValue();
				int have = tlv.getLength();
				int format = tlv.getFormat();
				if (format == STSBerTlv.FORMAT_NUMERIC) {
					if (have >= length)
						System.arraycopy(value, have - length, out, pos, length);
					else
						System.arraycopy(value, 0, out, pos + length - have, have);
				} else {
					System.arraycopy(value, 0, out, pos, Math.min(have, length));
					if (have < length && format == STSBerTlv.FORMAT_COMPRESSED_NUMERIC) {
						for (int j = pos + have; j < pos + length; j++)
							out[j] = (byte) 0xFF;
					}
				}
			}
			pos += length;
		}
		return out;
	}
}
