package sts.applicationlogic;

/**
 * Application selection of a transaction. It leaves the chosen application in the terminal's
 * selectedAid (null when none could be chosen).
 */
public abstract class STSApplicationSelection {

    protected STSEMVTransaction transaction;

    public STSApplicationSelection(STSEMVTransaction transaction) {
        this.transaction = transaction;
    }

    public abstract void doApplicationSelection() throws STSApplicationSelectionException;
}
