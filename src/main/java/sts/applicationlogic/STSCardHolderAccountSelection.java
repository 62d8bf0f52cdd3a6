package sts.applicationlogic;

import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSTerminal;

/**
 * Lets the cardholder choose the account of the transaction. The terminal creates it by class
 * name (CardHolderAccountSelectionClass) and joins it as its other plug-ins: setParent, then open;
 * close when the terminal closes. The transaction asks for the account before application
 * selection, or after it when DF38 (byte 3, bit 0x08) says so.
 */
public interface STSCardHolderAccountSelection {

    public void setParent(STSTerminal terminal);

    public void open() throws STSBusinessLogicException;

    public void close();

    /**
     * Asks the cardholder for the account; STSAccountSelectionException when the cardholder
     * cancels or no account can be chosen (the transaction is cancelled).
     */
    public void doAccountSelection() throws STSAccountSelectionException;
}
