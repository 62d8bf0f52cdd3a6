package sts.common;

import java.util.Calendar;

/**
 * The transaction date and time as the decimal numbers EMV stores in 9A (YYMMDD) and 9F21 (HHMMSS).
 */
public class STSDate {

	/** The version and date. */
	private static final String version = "STS Date 1.00 17/12/2026";

	public static String getVersion() { return version; }

	/** Returns the date as YYMMDD, e.g. 261217 for 17 December 2026. */
	public static long getDateAsLong(Calendar c) {
		return (c.get(Calendar.YEAR) % 100) * 10000L + (c.get(Calendar.MONTH) + 1) * 100L
				+ c.get(Calendar.DAY_OF_MONTH);
	}

	/** Returns the time as HHMMSS (24-hour clock), e.g. 134502. */
	public static long getTimeAsLong(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 10000L + c.get(Calendar.MINUTE) * 100L + c.get(Calendar.SECOND);
	}
}
