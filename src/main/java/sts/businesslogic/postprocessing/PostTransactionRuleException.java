package sts.businesslogic.postprocessing;

/**
 * Raised when the post-transaction action codes (tag DF49) cannot be parsed.
 */
public class PostTransactionRuleException extends Exception {

    public PostTransactionRuleException(String message) {
        super(message);
    }
}
