package sts.common;

/**
 * A Data Object List (EMV Book 3 Annex B and 5.4): tags with the lengths the card wants their
 * values in, e.g. PDOL (9F38), CDOL1 (8C), CDOL2 (8D), DDOL (9F49).
 */
public class STSDol extends STSTagList {

	/** The version and date. */
	private static final String version = "STS DOL 1.00 17/12/2026";

	public static String getVersion() { return version; }
}
