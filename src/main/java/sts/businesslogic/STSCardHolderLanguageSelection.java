package sts.businesslogic;

import java.util.Vector;

/**
 * Cardholder language selection: lets the cardholder choose one of the supported languages
 * (2-letter codes).
 */
public interface STSCardHolderLanguageSelection {

	public void setParent(STSTerminal terminal);

	public void open() throws STSBusinessLogicException;

	public void close();

	public boolean getState();

	/** Returns the chosen language code, or null. */
	public String getCardholderLanguageChoice(Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int timeOut);
}
