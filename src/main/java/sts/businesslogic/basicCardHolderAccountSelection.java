package sts.businesslogic;

import sts.applicationlogic.STSAccountSelectionException;
import sts.applicationlogic.STSCardHolderAccountSelection;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.Versioned;

/**
	The basicCardHolderAccountSelection class asks the cardholder on the cardholder display for
	the account of the transaction and reads the choice from the keypad: enter or 0 for the
	default account, 1 savings, 2 cheque/debit, 3 credit. The choice is written to the terminal
	data as the Account Type (5F57); escape, a timeout or a removed card cancels the transaction.
**/

public class basicCardHolderAccountSelection  implements STSConstants, STSEMVConstants, STSCardHolderAccountSelection, Versioned{

	public static final String VERSION ="STS Basic Cardholder Account Selection 1.00 27/08/2009";
	// Module is enabled or not
	private boolean state = false;
	// an instance of the parent
	protected STSEMVTerminal terminal = null;

	public String getVersion(){
		return VERSION;
	}

	public void setParent(STSTerminal parent) {
		this.terminal = (STSEMVTerminal)parent;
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
	 * Shows the account prompt (message 80) and waits for the cardholder's key. Enter or 0 chooses
	 * the default account (5F57 = 00), 1 savings (10), 2 cheque/debit (20), 3 credit (30). Any
	 * other key shows the invalid key message; after three invalid keys, on escape, on a bad
	 * keypad reply (timeout) or when the card has been removed no account is chosen.
	 */
	public void doAccountSelection() throws STSAccountSelectionException {
		byte accountType = -1;
		try{
			terminal.cardHolderDisplay.displayMessage(80);
			// wait for key response, check for 3 attempts and card inserted
			int keyAttempts = 0;
			selection:
			while (keyAttempts < 3){
				// no account is chosen if the card has been removed
				if (!(terminal.smartCardReader.isCardIn())){
					break selection;
				}
				// get the key pad info
				byte[]response = terminal.cardHolderKeyPad.getKey();

				// check if there is an error in the response
				if (response==null||response.length < 2||
					!(response[response.length-2]==(byte)0x90&&response[response.length-1]==0x00)){
						break selection;
				}

				// key has been pressed
				switch (response[0]){
					// escape cancels
					case 0x1B:
						break selection;
					// return key or 0: the default account
					case 13:
					case '0':
						accountType = 0x00;
						break selection;
					case '1':
						accountType = 0x10;
						break selection;
					case '2':
						accountType = 0x20;
						break selection;
					case '3':
						accountType = 0x30;
						break selection;
					default:
						// invalid key pressed, display invalid selection message
						terminal.cardHolderDisplay.displayMessage(72);
						terminal.cardHolderDisplay.displayMessage(80);
						keyAttempts++;
				}
			}
		} catch(Exception e){
			// error occurred, no account chosen
		}
		if (accountType == -1)
			throw new STSAccountSelectionException("no account type chosen");
		try{
			terminal.getTerminalData().remove("5F57");
			terminal.getTerminalData().put("5F57", new STSBerTlv("5F57", 1, new byte[] {accountType}));
		} catch(Exception e){
			throw new STSAccountSelectionException("unable to store the account type: " + e);
		}
	}
}
