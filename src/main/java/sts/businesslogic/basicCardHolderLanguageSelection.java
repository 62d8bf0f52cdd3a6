package sts.businesslogic;

import java.util.Vector;

import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.Versioned;
import sts.drivers.common.displaymessage.DisplayMessageElement_text;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.drivers.common.displaymessage.DisplayMessageMenuImpl;

/**
	The basicCardHolderLanguageSelection class shows on the cardholder display the languages
	that are supported, one at a time. The cardholder confirms the shown language with the
	enter key or moves on to the next one with the escape key.
**/

public class basicCardHolderLanguageSelection  implements STSConstants, STSEMVConstants, STSCardHolderLanguageSelection, Versioned{

	public static final String VERSION ="STS Basic Cardholder Language Selection 1.20 27/08/2009";
	// Module is enabled or not
	private boolean state = false;
	// an instance of the parent
	protected STSEMVTerminal terminal = null;
	private final DisplayMessageListenersManager  displayListeners =
		new DisplayMessageListenersManager();
	
	
	public String getVersion(){
		return VERSION;
	}
	
	public void setParent(STSTerminal parent) {
		// The display listeners are registered with the parent so language menu events reach them.
		this.terminal = (STSEMVTerminal)parent;
		parent.addDisplayMessageSource(this.displayListeners);
	}

	public void open() throws STSBusinessLogicException {
		if (terminal == null) {
			throw new STSBusinessLogicException("parent has not been set");
		}
		state = true;
	}

	public void close() {
		state = false;
	}

	public boolean getState() {
		return state;
	}

	/**
	 * Shows the supported languages one at a time and waits for the cardholder's key.
	 * Enter chooses the shown language, escape moves on to the next one (wrapping around
	 * to the first), and after three invalid keys the list starts again from the first language.
	 * If the card is removed or the keypad gives no valid response, no language is chosen.
	 */
	
	public String getCardholderLanguageChoice(Vector supportedLanguages, byte[] languagePreference, 
										int issuerCodeTableIndex, int timeOut)
	{
		//take a clone of the supported languages list to allow changes back to the caller
		Vector originalSupportedLanguages = (Vector)(supportedLanguages.clone());
		
		//get the supported languages possibly from a mediator
		supportedLanguages = ((STSTerminal)terminal).cardHolderLanguageSelectionProgress.
									languageSelectionStarted((Vector)originalSupportedLanguages.clone(),languagePreference, 
										issuerCodeTableIndex, timeOut);
		// if no languages then return null
		if ((supportedLanguages == null) || (supportedLanguages.size() == 0))
			return ((STSTerminal)terminal).cardHolderLanguageSelectionProgress.
				languageSelectionComplete(null, originalSupportedLanguages, languagePreference, issuerCodeTableIndex);  

		// With one language there is nothing to choose, so it completes without prompting.
		// Progress methods get a clone of the caller's list, and the unchanged original goes back
		// with every completion.
		if (supportedLanguages.size() == 1){
			// one language, don't allow user to choose
			return ((STSTerminal)terminal).cardHolderLanguageSelectionProgress.
					languageSelectionComplete((String)supportedLanguages.elementAt(0), originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
		}
	         
		// now roll over the display of each language in the list
		try{
			// The label lets card removal or a bad keypad reply leave both loops at once.
			selection:
			while (true){
				// Escape on the last language ends this loop, and the outer loop starts again at
				// the first, so the list wraps.
				languages:
				for (int chosenLanguage = 0; chosenLanguage < supportedLanguages.size(); chosenLanguage++){
					
					String languageCode = (String)supportedLanguages.elementAt(chosenLanguage);
					// display the current language.
					((STSTerminal)terminal).cardHolderDisplay.setParameter(languageCode, 0);
					((STSTerminal)terminal).cardHolderDisplay.displayMessage(20);
					// wait for key response, check for 3 attempts and card inserted
					int keyAttempts = 0;
					// Each language allows three invalid keys before the list restarts from the
					// first language.
					while (keyAttempts < 3){
						// no language is chosen if the card has been removed
						if (!(((STSTerminal)terminal).smartCardReader.isCardIn())){
							break selection;
						}
						// get the key pad info
						byte[]response = null;
		               
						response = ((STSTerminal)terminal).cardHolderKeyPad.getKey();

						// check if there is an error in the response
		                if (response==null||response.length < 2||
		                	!(response[response.length-2]==(byte)0x90&&response[response.length-1]==0x00)){
		                		// A keypad reply must be at least two bytes and end in status
		                		// 9000. Anything else ends the selection with no language.
		                		break selection;
		                }

		                // key has been pressed, check for the enter or the escape key
					   	switch (response[0]){
			                // escape moves on to the next language
			                case 0x1B:
			                	// 0x1B is the escape key.
			                	continue languages;
			                // return key as ok
						   	case 13:
						   // 13 is the carriage return (enter) key.
						   return ((STSTerminal)terminal).cardHolderLanguageSelectionProgress.
								languageSelectionComplete(languageCode, originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
									                    
				        default:
				        	// invalid key pressed, display invalid selection message
				        	((STSTerminal)terminal).cardHolderDisplay.displayMessage(72);
							keyAttempts++;
					   }
					} // end of the key input loop
					// three invalid keys, start again from the first language
					break;
				} // end of the language loop
			}
		} catch(Exception e){
			// error occurred. return null
		}
		// Reached after card removal, a bad keypad reply or any exception; it always completes
		// with no language chosen.
		return ((STSTerminal)terminal).cardHolderLanguageSelectionProgress.
						languageSelectionComplete(null, originalSupportedLanguages, languagePreference, issuerCodeTableIndex);
	}
	


	/**
	 * This method will display the language selection options to the cardholder
	 * on the display managers
	 * @param languageList String[]
	 **/
	protected void fireLanguageSelectionDisplayEvent(String[] languageList){
		// create the data
		DisplayMessageImpl message = new DisplayMessageImpl();
		// The menu holds one text element per language in the array.
		DisplayMessageMenuImpl menu = new DisplayMessageMenuImpl();
		for (int i =0; i<languageList.length;i++){
			menu.addElement(new DisplayMessageElement_text(languageList[i]));
		}
		message.setClearAll(true);
		message.addUnorderedElementContainer(menu);
		
		// call listeners
		getDisplayListenersManager().displayMessage(message,((STSTerminal)terminal).registry);
	}

	protected DisplayMessageListenersManager getDisplayListenersManager() {
		return displayListeners;
	}
}
