package sts.common.stsapdu.printtext;

import java.util.Vector;

/**
 * Text to print, as lines.
 */
public class PrintTextModel {

	private final Vector lines;

	/**
	 * @param lines the Lines, in order
	 */
	public PrintTextModel(Vector lines) {
		this.lines = lines;
	}

	public Vector getLines() {
		return lines;
	}
}
