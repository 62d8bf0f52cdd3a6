package sts.drivers.common.displaymessage;

import java.util.Vector;

/**
 * A list of menu entries, shown in no fixed place of the display.
 */
public class DisplayMessageMenuImpl {

	private final Vector elements = new Vector();

	public void addElement(DisplayMessageElement_text element) {
		elements.addElement(element);
	}

	/** The entries (DisplayMessageElement_text), in the order added. */
	public Vector getElements() {
		return elements;
	}
}
