package sts.common.stsapdu.printtext;

import java.util.Vector;

/**
 * One line of text to print: its elements, font, justification and line end.
 */
public class Line {

	/** Justification codes, as the printer's default justification: 0 left, 1 right, 2 centre. */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTRE = 2;

	private final Vector elements;
	private final Font font;
	private final int justification;
	private final LineEnd lineEnd;

	/**
	 * @param elements the Elements of the line, in order
	 */
	public Line(Vector elements, Font font, int justification, LineEnd lineEnd) {
		this.elements = elements;
		this.font = font;
		this.justification = justification;
		this.lineEnd = lineEnd;
	}

	public Vector getElements() {
		return elements;
	}

	public Font getFont() {
		return font;
	}

	public int getJustification() {
		return justification;
	}

	public LineEnd getLineEnd() {
		return lineEnd;
	}
}
