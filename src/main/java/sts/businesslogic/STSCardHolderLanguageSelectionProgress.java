package sts.businesslogic;

import java.util.Vector;

/**
 * Lets the point of sale follow, or take over, the cardholder language selection.
 */
public interface STSCardHolderLanguageSelectionProgress {

	/**
	 * Called before the cardholder is asked; returns the languages to offer (null or empty: no
	 * choice).
	 */
	public Vector languageSelectionStarted(Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int timeOut);

	/**
	 * Called at the end of the selection with the language chosen (null if none); the language
	 * returned is the result of the selection.
	 */
	public String languageSelectionComplete(String language, Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex);
}
