package sts.drivers.common.displaymessage;

import sts.common.STSRegistry;

/**
 * A language string of a display message, named by its key and language; the text comes from
 * the registry's language properties.
 */
public class DisplayMessageElement_prompt extends DisplayMessageElement_text {

	private final String key;
	private final String language;

	public DisplayMessageElement_prompt(String key, String language) {
		super(null);
		this.key = key;
		this.language = language;
	}

	public String getKey() {
		return key;
	}

	public String getLanguage() {
		return language;
	}

	public String getText(STSRegistry registry) {
		return registry.getLangString(language, key);
	}
}
