package sts.common.stsapdu.printtext;

/**
 * How a printed line ends: a carriage return prints the line, a line feed prints it and feeds
 * the paper by one line.
 */
public enum LineEnd {
	CARRIAGE_RETURN, LINE_FEED
}
