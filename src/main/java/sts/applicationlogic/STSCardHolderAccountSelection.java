package sts.applicationlogic;

/**
 * Lets the cardholder choose the account of the transaction.
 */
public interface STSCardHolderAccountSelection {

    public void doAccountSelection() throws STSAccountSelectionException;
}
