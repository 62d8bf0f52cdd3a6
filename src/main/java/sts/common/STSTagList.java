package sts.common;

import java.util.Vector;

/**
 * A tag list (EMV Book 3 Annex B): the tags of the data objects it names, without lengths, e.g.
 * the Static Data Authentication Tag List (9F4A).
 */
public class STSTagList {

	/** The version and date. */
	private static final String version = "STS Tag List 1.00 17/12/2026";

	/** The tags as upper-case hex text, in list order. */
	protected Vector tags = new Vector();

	public static String getVersion() { return version; }

	/**
	 * Reads the tags of the list.
	 *
	 * @throws STSBerTlvException  a tag is cut off or longer than three bytes
	 */
	public STSTagList(byte[] list) throws STSBerTlvException {
		int pos = 0;
		while (pos < list.length) {
			pos = readTag(list, pos);
		}
	}

	/**
	 * Reads one tag from <code>pos</code> into the list and returns the position after it.
	 */
	protected int readTag(byte[] data, int pos) throws STSBerTlvException {
		int length = 1;
		if ((data[pos] & 0x1F) == 0x1F) {
			do {
				length++;
				if (pos + length > data.length)
					throw new STSBerTlvException("Tag cut off at offset " + pos);
				if (length > 3)
					throw new STSBerTlvException("Tag longer than three bytes at offset " + pos);
			} while ((data[pos + length - 1] & 0x80) != 0);
		}
		tags.addElement(STSPacking.fromPackedByte(data, pos, length));
		return pos + length;
	}

	/** Returns the number of entries. */
	public int size() { return tags.size(); }

	/** Returns the tag of entry i. */
	public String getTag(int i) { return (String) tags.elementAt(i); }
}
