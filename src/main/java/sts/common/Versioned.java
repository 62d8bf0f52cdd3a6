package sts.common;

/**
 * A module that reports its version string, e.g. "STS Language Selection 1.00 01/01/2005".
 */
public interface Versioned {

	String getVersion();
}
