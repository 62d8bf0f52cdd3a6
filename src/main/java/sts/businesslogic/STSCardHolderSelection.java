package sts.businesslogic;

import java.util.Vector;

/**
 * Cardholder application selection: lets the cardholder choose among the candidate
 * applications (STSAid objects) or confirm the one proposed.
 */
public interface STSCardHolderSelection {

	public void setParent(STSTerminal terminal);

	public void open() throws STSBusinessLogicException;

	public void close();

	public boolean getState();

	/** Returns the confirmed AID, or null. */
	public Object getCardholderConfirmation(Object aid, byte[] languagePreference, int issuerCodeTableIndex, int timeOut);

	/** Returns the chosen AID, or null. */
	public Object getCardholderChoice(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut);

	/** Shows the first application of the list as the one selected. */
	public void displayChoice(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex);

	/** Shows the application as the one selected. */
	public void displayChoice(Object aid, byte[] languagePreference, int issuerCodeTableIndex);
}
