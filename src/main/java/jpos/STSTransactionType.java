package jpos;

import sts.businesslogic.STSTerminal;

/**
 * Interface that every add-in transaction type class must implement. EMVELINK loads such a
 * class by name (addTransactionType), gives it the control with setParent, calls init once at
 * open() and free at close(), and runs openTransaction, doTransaction and closeTransaction on
 * the selected type. While a type is selected, the control's getters read the type's own
 * terminal (getTerminal).
 * <p>
 * Implementations need a public no-argument constructor.
 */
public interface STSTransactionType
{
	/**
	 * Give the transaction type the control that loaded it.
	 *
	 * @param parent the control
	 */
	public void setParent(EMVELINK parent)
			throws JposException;

	/**
	 * Initialise the transaction type (called once at open()).
	 *
	 * @param param the property file name given with addTransactionType
	 * @return errorcode
	 */
	public int init(String param)
			throws JposException;

	/**
	 * Open a transaction.
	 *
	 * @param data string representing the transaction data
	 * @return errorcode
	 */
	public int openTransaction(String data)
			throws JposException;

	/**
	 * Execute the transaction.
	 *
	 * @param data string representing the transaction data
	 * @return errorcode
	 */
	public int doTransaction(String data)
			throws JposException;

	/**
	 * Conclude the transaction.
	 *
	 * @param data string representing the transaction data
	 * @return errorcode
	 */
	public int closeTransaction(String data)
			throws JposException;

	/**
	 * Free the transaction type (called at close()).
	 *
	 * @param param
	 * @return errorcode
	 */
	public int free(int param)
			throws JposException;

	/**
	 * @return the terminal whose data the control reports while this type is selected
	 */
	public STSTerminal getTerminal();
}
