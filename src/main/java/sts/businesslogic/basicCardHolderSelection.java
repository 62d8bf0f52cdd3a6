package sts.businesslogic;

import java.util.Enumeration;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.displaymessage.DisplayMessageElement_text;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.drivers.common.displaymessage.DisplayMessageMenuImpl;

/**
 * <p>
 * Title: basicCardHolderSelection
 * </p>
 * <p>
 * Description: super class to <code>menuCardHolderSelection</code> class, defines handler method of EMV cardholder selection process.
 * </p>
 */

/**
 * A basic implementation of the cardholder selection logic. It uses the terminal card display and PIN pad to select one of the candidate applications proposed by the card.<br>
 * This implementation reuses the terminal card display to show the cardholder the current application label and the associated keys to press for the application to be selected by the cardholder. The cardholder can also cancel the selection and force a re-start at application selection.<br>
 * If the card is removed during the selection process, the implementation stops the dialog and returns null as the selected application.<br>
 * The Terminal Data object passed to this class must not be null, current object implementation uses the value of tag <code>9F40</code> to get the supported code tables from the terminal data and tag <code>DF27</code> to store the label of the selected application.
 */
public class basicCardHolderSelection implements STSConstants, STSEMVConstants, STSSmartNSConstants, STSCardHolderSelection {
	/**
	 * Class version.
	 */
	public static final String version = "STS Basic Cardholder Selection 2.40 27/08/2009";

	/** Holds the controlled object state: open or close. */
	private boolean state = false;

	/**
	 * A reference on the calling <code>STSTerminal</code> object marked s "protected" to give access to derived classes
	 * 
	 * @see #setParent(STSTerminal)
	 */
	protected STSEMVTerminal terminal = null;

	/**
	 * List of listeners for application selection display events
	 */
	private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager();

	/**
	 * Returns the class version.<br>
	 * 
	 * @return Always returns the value of {@link basicCardHolderSelection#version}
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Implements the <code>STSCardHolderSelection</code> interface.<br>
	 * Ask for cardholder confirmation of proposed application (e.g., ask cardholder if this is the correct application to select).<br>
	 * First it asks the EMV handler listener ({@link sts.businesslogic.STSCardHolderSelectionProgressNotification#cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut)}) if this is the correct way to this confirmation. If so this method returns the result of the listener implementation.<br>
	 * <br>
	 * Otherwise this method opens/displays the cardholder display device with the application label and requests application confirmation or cancellation from the cardholder using the card keypad.<br>
	 * Waits for a key pressed in the cardholder keypad.<br>
	 * If the key is SET, it returns the value of the candidate application list passed in parameters.<br>
	 * Otherwise the cardholder is asked whether to start again; if not, it returns null.
	 * 
	 * @param aid
	 *            The EMV AID proposed in candidate list
	 * @param languagePreference
	 *            The handler language preferences.
	 * @param issuerCodeTableIndex
	 *            the code table index to be used for displays on the cardholder display device.<br>
	 * <br>
	 * @param timeOut
	 *            The timeOut of this command.
	 * @return AID of the candidate application confirmed by the cardholder or null if failed
	 */
	public Object getCardholderConfirmation(Object aid, byte[] languagePreference, int issuerCodeTableIndex, int timeOut) {
		// The single AID is wrapped in a fresh list so confirmation runs the same dialogue as a
		// choice. A cancelled selection then empties only this temporary list, not any list the
		// caller holds.
		Vector dummyCandidateList = new Vector();
		dummyCandidateList.addElement(aid);
		return getCardholderChoice(dummyCandidateList, languagePreference, issuerCodeTableIndex, timeOut);
	}

	/**
	 * Implements the <code>STSCardHolderSelection</code> interface.<br>
	 * Request application selection from cardholder among the candidate application list passed in parameters.<br>
	 * First it asks the EMV handler listener ({@link sts.businesslogic.STSCardHolderSelectionProgressNotification#cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut)}) if this is the correct way to select a candidate among the list. If so this method returns the result of the listener implementation.<br>
	 * <br>
	 * Otherwise this method principle is the following: For each candidate application, this method opens/displays the cardholder display device with the application label and requests application confirmation or cancellation from the cardholder using the card keypad.<br>
	 * Then:<br>
	 * - If the key is SET, it returns the value of the candidate application.<br>
	 * - If the key is CLR, it goes on with the next application.<br>
	 * - After three invalid keys, the cardholder is asked whether to start again; if not, or if the card is removed, it returns null.
	 * 
	 * @param candidateList
	 *            A list of the candidate application to be matched with card (<code>STSAid</code> objects).<br>
	 * <br>
	 * @param languagePreference
	 *            The handler language preferences.
	 * @param issuerCodeTableIndex
	 *            the code table index to be used for displays on the cardholder display device.<br>
	 * <br>
	 * @param timeOut
	 *            The timeOut of this command.
	 * @return AID of the candidate application selected by the cardholder or null if failed
	 * @see #getCardholderConfirmation(Object, byte[], int, int)
	 */
	public Object getCardholderChoice(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut) {
		STSAid aid;
		byte[] response;

		// Test for code index table support
		boolean issuerCodeTableIndexSupported = isICTISupported(issuerCodeTableIndex);

		// Ask the callback application if this is not the proper way to do this selection
		aid = (STSAid) ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionStarted(candidateList, languagePreference, issuerCodeTableIndex, timeOut);
		// A non-null AID from the progress listener means the listener has made the selection
		// itself. The keypad dialogue is skipped, and only DF27 is updated before the completion
		// callback.
		if (aid != null) {
			// Update DF27 in terminal data 
			storeDisplayName(getDisplayedApplication(aid, issuerCodeTableIndexSupported, issuerCodeTableIndex), issuerCodeTableIndex);

			return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(aid, candidateList);
		} else if (candidateList.isEmpty()) {
			// Update DF27 in terminal data
			storeDisplayName(null, issuerCodeTableIndex);

			// An empty candidate list gets an empty DF27 and a null completion, without any prompt
			// to the cardholder.
			return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList);
		}

		// Present all the candidates to the cardholder one by one
		do {
			// Each pass of the outer loop restarts the enumeration at the first candidate, so a
			// "start again" answer presents the whole list anew.
			Enumeration list = candidateList.elements();
			candidates: while (list.hasMoreElements()) {
				// attempts counts invalid keys for the current candidate only. It restarts at zero
				// for every candidate because CLR jumps to the next one with continue.
				int attempts = 0;
				aid = (STSAid) list.nextElement();

				// Use Issuer Code Table Index for label display
				try {
					// A readable 9F11 in the card data replaces the code table index. The new
					// value stays in force for later candidates that have no 9F11, and for the
					// DF27 encoding. A missing tag or any read failure keeps the previous index.
					STSBerTlv tlv = (STSBerTlv) aid.iccData.get("9F11");
					if (tlv != null) {
						issuerCodeTableIndex = (int) tlv.getValueAsLong();
						issuerCodeTableIndexSupported = isICTISupported(issuerCodeTableIndex);
					}
				} catch (Exception e) {
					// Nothing
				}

				String label = getDisplayedApplication(aid, issuerCodeTableIndexSupported, issuerCodeTableIndex);

				// Run through the application label using the current code table to analyse code point supported on the current display device
				if (issuerCodeTableIndexSupported)
					((STSTerminal) terminal).cardHolderDisplay.setParameter(issuerCodeTableIndex, label, 0);
				else
					((STSTerminal) terminal).cardHolderDisplay.setParameter(label, 0);

				// Display the current label plus the "Correct" string on the display and wait 3 times SET/CLR valid keys
				((STSTerminal) terminal).cardHolderDisplay.displayMessage(7);
				((STSTerminal) terminal).cardHolderDisplay.displayMessage(73);

				// Up to three keys are read for each candidate. After three invalid keys, or on
				// card removal, the break below leaves the candidate loop entirely, so the
				// remaining candidates are not shown. Running past the last candidate with CLR
				// leads to the same start-again prompt.
				do {
					response = ((STSTerminal) terminal).cardHolderKeyPad.getKey();
					// Test for a removed card
					if (!((STSTerminal) terminal).smartCardReader.isCardIn())
						break;
					// A key counts only when the response ends with the bytes -112, 0 (0x90 0x00
					// as signed Java bytes). The first byte holds the key code. A null or short
					// response is treated as an invalid attempt.
					if (response != null && response.length >= 2 && response[response.length - 2] == -112 && response[response.length - 1] == 0) {
						if (response[0] == 0x0D) {
							// SET
							((STSTerminal) terminal).cardHolderDisplay.displayMessage(6);

							// Update DF27 in terminal data
							storeDisplayName(label, issuerCodeTableIndex);

							// SET ends the whole selection. DF27 receives the label just shown,
							// encoded with the index in force for this candidate.
							return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(aid, candidateList);
						} else if (response[0] == 0x1B) {
							// CLR: go on with the next candidate
							continue candidates;
						} else
							// another key
							((STSTerminal) terminal).cardHolderDisplay.displayMessage(74);
					} else
						// Timeout, cancel, or error
						((STSTerminal) terminal).cardHolderDisplay.displayMessage(74);
				} while (++attempts < 3);
				// Too many invalid keys or card removed
				break;
			}

			// Ask the cardholder to start again ?
			if (!((STSTerminal) terminal).smartCardReader.isCardIn())
				break;

			((STSTerminal) terminal).registry.getLangString(((STSTerminal) terminal).cardHolderDisplay.getLanguage(), "13");
			((STSTerminal) terminal).cardHolderDisplay.displayMessage(22);
			// The outer loop repeats only when this key is SET with a 90 00 ending and the card is
			// still in. Any other key, a timeout or card removal cancels the selection.
			response = ((STSTerminal) terminal).cardHolderKeyPad.getKey();
		} while (response != null && response.length >= 2 && response[response.length - 2] == -112 && response[response.length - 1] == 0 && response[0] == 0x0D && ((STSTerminal) terminal).smartCardReader.isCardIn());

		// Selection cancelled
		candidateList.removeAllElements();

		// Update DF27 in terminal data
		storeDisplayName(null, issuerCodeTableIndex);

		// On cancellation the caller's candidate list has just been emptied, so the completion
		// callback and the caller see no candidates left. DF27 is reset to an empty label.
		return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList);
	}

	/**
	 * Test support for the current code table index
	 * 
	 * @param issuerCodeTableIndex
	 *            ICTI tested
	 * @return true if supported
	 */
	protected boolean isICTISupported(int issuerCodeTableIndex) {
		// The index must be 1 to 10, and 9F40 must be present in the terminal data. When the
		// display supports code tables, only its current table counts as supported; otherwise the
		// matching bit of 9F40 decides. Any exception, such as missing terminal data or a 9F40
		// value shorter than five bytes, yields false.
		try {
			if (((STSTerminal) terminal).getTerminalData().containsKey("9F40") && issuerCodeTableIndex >= 1 && issuerCodeTableIndex <= 10) {
				// test using the display code table support or the code table bits of the tag
				if (((STSTerminal) terminal).registry.isCardHolderDisplaySupportCodeTables())
					return (issuerCodeTableIndex == ((STSTerminal) terminal).getCardHolderDisplay().getCurrentCodeTable());
				else {
					byte[] bCountryCodes = ((STSBerTlv) ((STSTerminal) terminal).getTerminalData().get("9F40")).getValue();
					int mask = 0x01 << (issuerCodeTableIndex - 1);
					// Ten bits are built from the low two bits of byte 3 and all of byte 4.
					// Example: index 1 gives mask 0x001 and tests bit 0 of byte 4, while index 9
					// gives mask 0x100 and tests bit 0 of byte 3.
					int tableCodePoints = ((bCountryCodes[3] & 0x03) << 8) | ((int) bCountryCodes[4] & 0x000000FF);
					return ((tableCodePoints & mask) == mask);
				}
			}
		} catch (Exception e) {
			// Parameter error, terminal data not set.
		}
		return false;
	}

	/**
	 * Get the string to display on the display device as the application label
	 * 
	 * @param aid
	 *            The AID of the application to display
	 * @param usePreferredName
	 *            TRUE to try the application preferred name first.
	 * @param issuerCodeTableIndex
	 *            Code table index of the preferred name
	 * @return the string label to display on the terminal device
	 */
	protected String getDisplayedApplication(STSAid aid, boolean usePreferredName, int issuerCodeTableIndex) {
		String label = "";

		// Name or label for AID
		if (terminal.emvRegistry.isAppselCardNames()) {
			try {
				//
				// Application preferred name
				//
				if (usePreferredName)
					label = STSEMVTerminal.getPreferredNameString(aid, issuerCodeTableIndex);
			} catch (Exception e) {
				// No preferred name
			}
			// "<unknown>" is treated like an empty result, so a preferred name or label with that
			// text falls through to the next source.
			if (aid != null && aid.getLabel() != null && (label.length() == 0 || label.compareTo("<unknown>") == 0))
				label = aid.getLabel();
		}

		// The AID name is the last fallback and is used even when card names are switched off. If
		// no source gives a value, the empty string is returned.
		if (aid != null && aid.getName() != null && (label.length() == 0 || label.compareTo("<unknown>") == 0))
			label = aid.getName();

		return label;
	}

	/**
	 * Stores the displayed label in tag DF27 of the terminal data.
	 */
	protected void storeDisplayName(String label, int issuerCodeTableIndex) {
		// A null label is stored as an empty DF27, so a cancelled or empty selection overwrites
		// the label of any earlier selection.
		if (label == null)
			label = "";
		try {
			// Got to use the ICTI, not the translated value
			byte[] labelBytes = STSLanguageUtilities.getBytes(label, issuerCodeTableIndex);
			// DF27 holds the label encoded in the issuer code table. A BER-TLV error or missing
			// terminal data leaves any previous DF27 untouched.
			STSBerTlv labelTag = new STSBerTlv("DF27", labelBytes.length, labelBytes);
			if (((STSTerminal) terminal).getTerminalData() != null) {
				((STSTerminal) terminal).getTerminalData().remove("DF27");
				((STSTerminal) terminal).getTerminalData().put("DF27", labelTag);
			}
		} catch (STSBerTlvException bte) {
		}
	}

	/**
	 * Sets the EMV parent object.
	 * 
	 * @param terminal
	 *            Terminal object
	 */
	public void setParent(STSTerminal terminal) {
		// The cast requires an STSEMVTerminal; any other STSTerminal throws ClassCastException.
		// The listener manager is registered as a display source here, so display events reach the
		// terminal only after setParent.
		this.terminal = (STSEMVTerminal) terminal;
		terminal.addDisplayMessageSource(displayListeners);
	}

	/**
	 * Opens this controlled class.
	 * 
	 * @throws STSBusinessLogicException
	 *             Thrown while the class opening.
	 * @see #setParent(STSTerminal)
	 */
	public void open() throws STSBusinessLogicException {
		// open() succeeds only after setParent() has supplied the terminal.
		if (terminal == null)
			throw new STSBusinessLogicException("parent has not been set");

		this.state = true;
	}

	/**
	 * Closes this controlled class.
	 */
	public void close() {
		this.state = false;
	}

	/**
	 * Returns this controlled class current state.
	 * 
	 * @return TRUE: if opened, FALSE: if closed
	 */
	public boolean getState() {
		return this.state;
	}

	/**
	 * Display a LCD message notifying the cardholder about the current application selection
	 * 
	 * @param candidateList
	 *            The list of candidate applications proposed by the card during application matching
	 */
	public void displayChoice(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex) {
		// Only the first candidate is shown; an empty list shows nothing.
		if (candidateList.size() >= 1)
			displayChoice(candidateList.elementAt(0), languagePreference, issuerCodeTableIndex);
	}

	/**
	 * Display a LCD message notifying the cardholder about the current application selection
	 * 
	 * @param aid
	 *            The AID to be displayed on the LCD
	 */
	public void displayChoice(Object aid, byte[] languagePreference, int issuerCodeTableIndex) {
		STSAid theAid = (STSAid) aid;

		// Use Issuer Code Table Index for label display
		boolean issuerCodeTableIndexSupported = isICTISupported(issuerCodeTableIndex);
		// DF27 is updated before anything is displayed, even when the label is empty.
		String label = getDisplayedApplication(theAid, issuerCodeTableIndexSupported, issuerCodeTableIndex);

		// Update DF27 in terminal data
		storeDisplayName(label, issuerCodeTableIndex);

		// Option to hide application name
		STSBerTlv tlv = (STSBerTlv) ((STSTerminal) terminal).getTerminalData().get("DF44");

		// Run through the application label using the current code table to analyze code point supported on the current display device
		if (label != null && label.length() > 0 && terminal != null && ((STSTerminal) terminal).cardHolderDisplay != null) {
			// The first value byte of DF44 controls the display. Bit 0x04 set hides the label
			// message, and bit 0x08 set skips the message that follows, whatever the label.
			// Without DF44 both messages are shown.
			if (issuerCodeTableIndexSupported)
				((STSTerminal) terminal).cardHolderDisplay.setParameter(issuerCodeTableIndex, label, 0);
			else
				((STSTerminal) terminal).cardHolderDisplay.setParameter(label, 0);

			// Display the current label on the display
			if (tlv == null || ((tlv.getValue()[0] & 0x04) != 0x04))
				((STSTerminal) terminal).cardHolderDisplay.displayMessage(19);
		}

		// Option to skip the following message
		if (tlv == null || ((tlv.getValue()[0] & 0x08) != 0x08))
			((STSTerminal) terminal).cardHolderDisplay.displayMessage(6);
	}

	/**
	 * Notify the display listeners of the candidate application labels
	 * 
	 * @param candidateList
	 *            List of candidate applications
	 */
	protected void fireApplicationSelectionDisplayEvent(Vector candidateList) {
		DisplayMessageImpl message = new DisplayMessageImpl();
		DisplayMessageMenuImpl menu = new DisplayMessageMenuImpl();

		// Initialize the application names
		for (int i = 0; i < candidateList.size(); i++) {
			STSAid aid = (STSAid) candidateList.elementAt(i);
			// Menu entries use getLabel() only, in candidate list order.
			menu.addElement(new DisplayMessageElement_text(aid.getLabel()));
		}

		message.setClearAll(true);
		message.addUnorderedElementContainer(menu);
		// The event is sent through getDisplayListenersManager(), so a subclass that overrides it
		// and registers its own manager in setParent receives these events.
		getDisplayListenersManager().displayMessage(message, ((STSTerminal) terminal).registry);
	}

	/**
	 * Return the reference to the listeners manager.
	 * 
	 * @return Listeners manager reference.
	 */
	protected DisplayMessageListenersManager getDisplayListenersManager() {
		return displayListeners;
	}
}
