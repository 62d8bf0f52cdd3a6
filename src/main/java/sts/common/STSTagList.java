package sts.common;

/**
 * A tag list (EMV Book 3 Annex B): the tags of the data objects it names, without lengths, e.g.
 * the Static Data Authentication Tag List (9F4A).
 */
public class STSTagList {

	/** The version and date. */
	private static final String version = "STS Tag List 1.00 17/12/2026";

	public static String getVersion() { return version; }
}
