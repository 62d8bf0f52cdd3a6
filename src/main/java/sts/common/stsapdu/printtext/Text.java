package sts.common.stsapdu.printtext;

/**
 * Plain text on a printed line.
 */
public class Text implements Element {

	private final String text;

	public Text(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
