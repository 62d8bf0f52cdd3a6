package sts.drivers.common.displaymessage;

import sts.common.STSRegistry;

/**
 * A literal text of a display message.
 */
public class DisplayMessageElement_text {

	private final String text;

	public DisplayMessageElement_text(String text) {
		this.text = text;
	}

	/** The text shown; the registry resolves prompts. */
	public String getText(STSRegistry registry) {
		return text;
	}
}
