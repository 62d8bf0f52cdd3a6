package sts.applicationlogic;

import sts.businesslogic.STSTerminal;

/**
 * A transaction type run by a terminal: opened on a terminal, then started, continued or
 * cancelled under a reference given by the POS.
 */
public interface STSTransaction {

    public void open(STSTerminal terminal) throws STSTransactionException;

    public void close() throws STSTransactionException;

    public void startTransaction(String reference) throws STSTransactionException;

    public void continueTransaction(String reference) throws STSTransactionException;

    public void cancelTransaction(String reference) throws STSTransactionException;
}
