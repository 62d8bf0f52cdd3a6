package sts.businesslogic;

import java.util.Hashtable;

/**
 * The card payment system: the acquirer host interface used for online authorisation,
 * reversals, exception file checks and post-transaction capture. The three tables are the ICC,
 * issuer and terminal data (tag to STSBerTlv).
 */
public interface STSBusinessLogic {

	public void setParent(STSTerminal terminal);

	public void open() throws STSBusinessLogicException;

	public void close();

	/**
	 * Online authorisation. Returns 1 approved, 2 referral, 4 capture card, 5 declined,
	 * 9 unable to go online. The host response (8A, 89, 91, scripts) goes into issuerData.
	 */
	public int getApproval(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) throws STSBusinessLogicException;

	/** Online reversal, with the result codes of getApproval. */
	public int doReversal(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) throws STSBusinessLogicException;

	/** True when the card is on the exception (hot card) file. */
	public boolean isOnExceptionFile(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) throws STSBusinessLogicException;

	/** Submits the finished transaction. */
	public void postTransaction(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) throws STSBusinessLogicException;

	/** The 6-byte authorisation code used for offline refunds. */
	public byte[] getDummyAuthCode(Hashtable terminalData);

	/** Timeout (ms) of getApproval. */
	public int getApplTimeout();

	/** Timeout (ms) of isOnExceptionFile. */
	public int getIoefTimeout();

	/** Timeout (ms) of postTransaction. */
	public int getPtTimeout();
}
