package sts.businesslogic;

import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;

/**
 * <p>
 *   Title: menuCardHolderSelection
 * </p>
 * This implementation reuses the terminal card display/keypad device to show
 * the cardholder the list of available applications (application label) as a
 * menu for the application to be selected by the cardholder.<br>
 * If the card is removed during the selection process, this class returns
 * null as the selected application.<br>
 * If the menu is cancelled or times out, this class returns null as the
 * selected application.
 */
public class menuCardHolderSelection extends basicCardHolderSelection implements STSConstants, STSEMVConstants, STSCardHolderSelection {
	/**
	 * Class version.
	 */
	public static final String version = "STS Menu Cardholder Selection 1.80 27/08/2009";

	/** Holds the controlled object state : open or close. */
	private boolean state = false;

	private static final boolean testMe = false;

	private static final boolean debugMe = false;

	/**
	 * Maximum APDU data field size.
	 */
	private static final int MAX_APDU_DATA_SIZE = 0xFF;

	/**
	 * Application selection text.
	 */
	private String displayAppString = null;

	/**
	 * List of listeners for application selection display events
	 */
	private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager();

	/**
	 * Returns the class version.
	 * 
	 * @return the value of {@link #version}
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Implements the <code>STSCardHolderSelection</code> interface.<br>
	 * Ask for cardholder confirmation of proposed application (e.g., ask cardholder if this is the correct application to select).<br>
	 * First it asks the EMV handler listener ({@link sts.businesslogic.STSCardHolderSelectionProgressNotification#cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut)}) if this is the correct way to this confirmation. If so this method returns the result of the listener implementation.<br>
	 * <br>
	 * Otherwise this method shows the application label in a menu on the cardholder keypad/display device.<br>
	 * If the application is chosen, it returns the value of the candidate application list passed in parameters.<br>
	 * If the command is cancelled, timed out or fails, it returns null.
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
		Vector dummyCandidateList = new Vector();
		dummyCandidateList.addElement(aid);
		return getCardholderChoice(dummyCandidateList, languagePreference, issuerCodeTableIndex, timeOut);
	}

	/**
	 * Implements the <code>STSCardHolderSelection</code> interface.<br>
	 * Request application selection from cardholder among the candidate application list passed in parameters.<br>
	 * First it asks the EMV handler listener ({@link sts.businesslogic.STSCardHolderSelectionProgressNotification#cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut)}) if this is the correct way to select a candidate among the list. If so this method returns the result of the listener implementation.<br>
	 * <br>
	 * Otherwise this method requests selection of one of the supplied applications (using application label) from the cardholder with the card keypad/display device.<br>
	 * If an application is chosen and the card is still in, it returns the selected candidate application.<br>
	 * If the command is cancelled, timed out or fails, it returns null.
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
		//
		// Ask the EMV handler listener, if not the thing to do, return the associated value
		//
		STSAid aid = (STSAid) ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionStarted(candidateList, languagePreference, issuerCodeTableIndex, timeOut);
		// Test for support for the current code table
		boolean issuerCodeTableIndexSupported = isICTISupported(issuerCodeTableIndex);

		// A non-null AID from the progress listener means the listener has chosen. The menu is
		// skipped, and only DF27 is updated before the completion callback.
		if (aid != null) {
			// Update DF27 in terminal data
			storeDisplayName(getDisplayedApplication(aid, issuerCodeTableIndexSupported, issuerCodeTableIndex), issuerCodeTableIndex);

			return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(aid, candidateList);
		} else if (candidateList.isEmpty()) {
			// Update DF27 in terminal data
			storeDisplayName(null, issuerCodeTableIndex);

			// An empty candidate list gets an empty DF27 and a null completion without showing a
			// menu.
			return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList);
		}

		//
		// Displays the menu of the applications and wait for the choice
		//
		String[] options = new String[candidateList.size()];
		// options and codeTables run parallel to candidateList. Index i in each refers to the same
		// candidate, and the menu reply is mapped back through that index.
		int[] codeTables = new int[options.length];

		// If the code table is not supported, use the label and take the current code table
		if (!issuerCodeTableIndexSupported) {
			// Without issuer code table support, entries use the display's current code table. The
			// label falls back to the AID name when it is null or "<unknown>". The card-names
			// registry option is not consulted here.
			for (int i = 0; i < options.length; i++) {
				String label = ((STSAid) candidateList.elementAt(i)).getLabel();

				if (label == null || label.equals("<unknown>"))
					label = ((STSAid) candidateList.elementAt(i)).getName();

				options[i] = label;
				codeTables[i] = ((STSTerminal) terminal).getCardHolderDisplay().getCurrentCodeTable();
			}
		} else {
			for (int i = 0; i < options.length; i++) {
				// With support, the order is preferred name, then label, then name, all tagged
				// with the issuer code table index.
				String label = STSEMVTerminal.getPreferredNameString((STSAid) candidateList.elementAt(i), issuerCodeTableIndex);
				if (label == null || label.equals("<unknown>"))
					label = ((STSAid) candidateList.elementAt(i)).getLabel();
				if (label == null || label.equals("<unknown>"))
					label = ((STSAid) candidateList.elementAt(i)).getName();

				options[i] = label;
				codeTables[i] = issuerCodeTableIndex;
			}
		}

		// Trigger display event
		fireApplicationSelectionDisplayEvent(candidateList);

		// Display the menu and wait for the response
		String select = ((STSTerminal) terminal).registry.getLangString(((STSTerminal) terminal).getCardHolderDisplay().getLanguage(), "20");
		((STSTerminal) terminal).cardHolderDisplay.displayMessage(73);
		// The prompt is looked up in the display language and shown in the display's current code
		// table; each option carries its own table.
		byte[] response = ((STSTerminal) terminal).getCardHolderKeyPad().getMenuOption(select, ((STSTerminal) terminal).getCardHolderDisplay().getCurrentCodeTable(), options, codeTables, timeOut);

		// Return the application code or the error
		if (response.length >= 2) {
			byte sw1 = response[response.length - 2];
			byte sw2 = response[response.length - 1];
			// Success is a three-byte response: a 1-based option number followed by RESP_OK. The
			// mask keeps numbers above 127 positive. Example: 03 followed by RESP_OK selects
			// candidateList.elementAt(2).
			int parm = ((int) response[0]) & 0x000000FF;
			if (response.length == 3 && sw1 == STSSerialPortConstants.RESP_OK[0] && sw2 == STSSerialPortConstants.RESP_OK[1] && parm > 0 && parm <= candidateList.size()) {
				// Card removal after a valid choice still yields null. The candidate list is kept
				// here, whereas the base class empties it on cancellation.
				aid = (STSAid) candidateList.elementAt(parm - 1);

				// Cancel if card missing
				if (!((STSTerminal) terminal).smartCardReader.isCardIn()) {
					// Selection cancelled - NB we don't clean up the candidate list here 
					storeDisplayName(null, issuerCodeTableIndex);
					return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList);
				} else {
					// Update DF27 in terminal data
					storeDisplayName(options[parm - 1], issuerCodeTableIndex);
					return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(aid, candidateList);
				}
			} else if ((sw1 == STSSerialPortConstants.CANCELLED_BY_USER[0] && sw2 == STSSerialPortConstants.CANCELLED_BY_USER[1]) || (sw1 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0] && sw2 == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1])) {
				((STSTerminal) terminal).logging.log(this, 0, 3, "menuCardHolderSelection cancelled or timed out");
				// Cancellation and timeout are logged and both end with no application.
				storeDisplayName(null, issuerCodeTableIndex);
				return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList);
			}
		}

		// Error
		((STSTerminal) terminal).logging.log(this, 0, 3, "menuCardHolderSelection menu command returned unexpected response", response);
		// A wrong length, an out-of-range option or any other status is logged as unexpected and
		// ends with no application.
		storeDisplayName(null, issuerCodeTableIndex);
		return ((STSTerminal) terminal).cardHolderSelectionProgress.cardHolderSelectionComplete(null, candidateList);
	}

	/**
	 * Sets the EMV parent object.
	 * 
	 * @param terminal
	 *            Terminal object
	 */
	public void setParent(STSTerminal terminal) {
		// This class registers its own displayListeners. The getter override makes the inherited
		// fireApplicationSelectionDisplayEvent send to this manager.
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

		// This class keeps its own state field, so open(), close() and getState() here leave the
		// base class state untouched.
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
	 * Return the reference to the listeners manager.
	 * 
	 * @return Listeners manager reference.
	 */
	protected DisplayMessageListenersManager getDisplayListenersManager() {
		return displayListeners;
	}

}
