package sts.businesslogic;

import java.util.Vector;

import sts.common.Versioned;
import sts.drivers.common.STSSerialPortConstants;

/**
 * <p>Title: menuCardHolderLanguageSelection</p>
 * 
 * <p>Description: The cardholder language selection class. This class asks the
 * cardholder to select a language among the candidate list provided, using a
 * menu on the cardholder keypad.</p>
 */
public class menuCardHolderLanguageSelection extends basicCardHolderLanguageSelection implements STSCardHolderLanguageSelection, Versioned {

	/**
	 * Class version.
	 */
	public static final String VERSION = "STS Menu Cardholder Language Selection 1.20 26/06/2009";

	/**
	 * Interrogates the cardholder for the required language among the given <br>
	 * list of language specification. This method returns the selected <br>
	 * language, or a null string if the cardholder has not select or if the <br>
	 * call has been cancelled.
	 * 
	 * @param _languages
	 *            A list of languages.
	 * @param timeOut
	 *            The timeOut of the menu command.
	 * @return A selected language from the given list, or null if the <br>
	 *         cardholder has not select or if the call has been cancelled.
	 */
	public String getCardholderLanguageChoice(Vector _languages, byte[] languagePreference, int issuerCodeTableIndex, int timeOut) {
		//
		// Reacts to a set of possible and impossible situations.
		//
		Vector languages = (Vector) _languages.clone();
		// The listener receives its own copy, so changes it makes do not reach the caller's list.
		// candidateList keeps the original entries for every completion callback.
		Vector candidateList = (Vector) _languages.clone();
		languages = ((STSTerminal) terminal).cardHolderLanguageSelectionProgress.languageSelectionStarted((Vector) languages.clone(), languagePreference, issuerCodeTableIndex, timeOut);
		// A null or empty list from the listener ends the selection with no language, reported
		// against the original candidates.
		if (languages == null || languages.size() == 0) {
			languages = candidateList;
			return ((STSTerminal) terminal).cardHolderLanguageSelectionProgress.languageSelectionComplete(null, languages, languagePreference, issuerCodeTableIndex);
		}
		// A single remaining language is chosen without showing the menu.
		if (languages.size() == 1) {
			return ((STSTerminal) terminal).cardHolderLanguageSelectionProgress.languageSelectionComplete((String) languages.elementAt(0), candidateList, languagePreference, issuerCodeTableIndex);
		}
		//
		// Displays the choice to the cardholder.
		//
		try {
			// Build the menu content
			String[] options = new String[languages.size()];
			int[] codeTables = new int[options.length];

			for (int i = 0; i < options.length; i++) {
				String languageCode = languages.elementAt(i).toString();
				// The display name comes from registry string "1A" for that language code, falling
				// back to the raw code.
				String lang = ((STSTerminal) terminal).registry.getLangString(languageCode, "1A");
				if (lang == null)
					lang = languageCode;

				// Get the option TLV strings
				options[i] = lang;
				codeTables[i] = ((STSTerminal) terminal).registry.getLangCodeTableIndex(languageCode);
			}

			// Trigger display event
			fireLanguageSelectionDisplayEvent(options);

			//
			// Display the menu and wait for the response
			//
			String select = ((STSTerminal) terminal).registry.getLangString(((STSTerminal) terminal).getCardHolderDisplay().getLanguage(), "20");
			byte[] response = ((STSTerminal) terminal).getCardHolderKeyPad().getMenuOption(select, ((STSTerminal) terminal).getCardHolderDisplay().getCurrentCodeTable(), options, codeTables, timeOut);

			// 
			// Return the selection code or the error
			//
			if (response.length >= 2) {
				byte sw1 = response[response.length - 2];
				byte sw2 = response[response.length - 1];
				// Success is a three-byte response: a 1-based option number followed by RESP_OK.
				// The mask keeps option numbers above 127 positive. Example: 02 followed by
				// RESP_OK returns languages.elementAt(1).
				int parm = ((int) response[0]) & 0x000000FF;
				if (response.length == 3 && sw1 == STSSerialPortConstants.RESP_OK[0] && sw2 == STSSerialPortConstants.RESP_OK[1] && parm > 0 && parm <= languages.size()) {
					return ((STSTerminal) terminal).cardHolderLanguageSelectionProgress.languageSelectionComplete(languages.elementAt(parm - 1).toString(), candidateList, languagePreference, issuerCodeTableIndex);
				} else if ((sw1 == STSSerialPortConstants.CANCELLED_BY_USER[0] && sw2 == STSSerialPortConstants.CANCELLED_BY_USER[1]) || (sw1 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0] && sw2 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1])) {
					((STSTerminal) terminal).logging.log(this, 0, 3, "menuCardHolderLanguageSelection cancelled or timed out");
					return ((STSTerminal) terminal).cardHolderLanguageSelectionProgress.languageSelectionComplete(null, candidateList, languagePreference, issuerCodeTableIndex);
				}
			}

			// Error
			((STSTerminal) terminal).logging.log(this, 0, 3, "menuCardHolderLanguageSelection menu command returned unexpected response", response);
		}

		catch (Exception e) {
			((STSTerminal) terminal).logging.log(this, 0, 3, "menuCardHolderLanguageSelection menu command error: " + e.getMessage());
			// Exceptions and unexpected responses both end in the null completion below.
			e.printStackTrace();
		}

		return ((STSTerminal) terminal).cardHolderLanguageSelectionProgress.languageSelectionComplete(null, candidateList, languagePreference, issuerCodeTableIndex);
	}
}
