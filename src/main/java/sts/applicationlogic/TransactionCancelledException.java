package sts.applicationlogic;

/**
 * Raised when the cardholder or the attendant cancels the transaction inside the application
 * logic, e.g. during PIN entry.
 */
public class TransactionCancelledException extends STSApplicationLogicException {

    public TransactionCancelledException(String message) {
        super(message, true, true);
    }
}
