package sts.businesslogic.postprocessing;

import java.util.Vector;

import sts.common.ImmutableByteArray;

/**
 * The post-transaction action codes of tag DF49: a list of {@link PostTransactionActionCode}s,
 * tried in order; the first whose TVR mask hits the TVR applies.
 */
public class PostTransactionRuleSet {

    private final Vector rules = new Vector();

    /**
     * @param postTransactionActionCodes value of DF49
     * @throws PostTransactionRuleException when the value is empty, not a whole number of codes
     *         or holds an unknown end state
     */
    public PostTransactionRuleSet(ImmutableByteArray postTransactionActionCodes)
            throws PostTransactionRuleException {

        byte[] data = postTransactionActionCodes.getArray();

        if (data == null || data.length == 0
                || data.length % PostTransactionActionCode.LENGTH != 0) {
            throw new PostTransactionRuleException("DF49 length " + (data == null ? 0 : data.length)
                    + " is not a multiple of " + PostTransactionActionCode.LENGTH);
        }
        for (int offset = 0; offset < data.length; offset += PostTransactionActionCode.LENGTH) {
            rules.addElement(new PostTransactionActionCode(data, offset));
        }
    }

    /**
     * @param tvr Terminal Verification Results
     * @return true when any code applies
     */
    public boolean matches(ImmutableByteArray tvr) {
        return getAction(tvr) != null;
    }

    /**
     * @param tvr Terminal Verification Results
     * @return the first code that applies, or null
     */
    public PostTransactionActionCode getAction(ImmutableByteArray tvr) {

        for (int i = 0; i < rules.size(); i++) {
            PostTransactionActionCode rule = (PostTransactionActionCode) rules.elementAt(i);
            if (rule.matches(tvr)) {
                return rule;
            }
        }
        return null;
    }
}
