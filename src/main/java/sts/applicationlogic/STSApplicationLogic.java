package sts.applicationlogic;

/**
 * Application logic of a transaction, run on the selected application. The state it leaves in
 * DF09 tells the transaction whether it has completed or waits for the POS.
 */
public abstract class STSApplicationLogic {

    protected STSEMVTransaction transaction;

    public STSApplicationLogic() throws STSApplicationLogicException {
    }

    public STSApplicationLogic(STSEMVTransaction transaction) throws STSApplicationLogicException {
        this.transaction = transaction;
    }

    public abstract void doApplicationLogic() throws STSApplicationLogicException;
}
