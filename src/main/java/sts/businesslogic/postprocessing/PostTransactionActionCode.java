package sts.businesslogic.postprocessing;

import sts.common.ImmutableByteArray;

/**
 * One post-transaction action code: a TVR mask and what to do with a finished transaction whose
 * TVR has any of the mask's bits set.
 * <p>
 * Encoding, 9 bytes: TVR mask (5), end state (1), action flags (1), ARC (2).
 * <ul>
 * <li>end state: 0 unchanged, 1 approved online, 2 approved offline, 4 declined online,
 * 5 declined offline (the transaction result codes)</li>
 * <li>action flags: 0x80 use the first GENERATE AC cryptogram, 0x40 use it only when it was not
 * an AAC, 0x20 use the ARC of this code</li>
 * </ul>
 */
public class PostTransactionActionCode {

    /** Length of one encoded action code */
    public static final int LENGTH = 9;

    /**
     * How the transaction ends when the code applies.
     */
    public enum EndTransactionState {
        UNCHANGED, APPROVED_ONLINE, APPROVED_OFFLINE, DECLINED_ONLINE, DECLINED_OFFLINE
    }

    /**
     * What to do besides the end state.
     */
    public static class Action {

        private final int flags;

        Action(int flags) {
            this.flags = flags;
        }

        public boolean useGenAC1Cryptogram() {
            return (flags & 0x80) != 0;
        }

        public boolean preferNonAACCryptogram() {
            return (flags & 0x40) != 0;
        }

        public boolean useSpecifiedARC() {
            return (flags & 0x20) != 0;
        }

        public String toString() {
            return Integer.toHexString(flags | 0x100).substring(1).toUpperCase();
        }
    }

    private final byte[] tvrMask = new byte[5];
    private final EndTransactionState endTransactionState;
    private final Action action;
    private final ImmutableByteArray arc;

    /**
     * @param data encoded action codes
     * @param offset start of this code
     * @throws PostTransactionRuleException on an unknown end state
     */
    public PostTransactionActionCode(byte[] data, int offset) throws PostTransactionRuleException {

        System.arraycopy(data, offset, tvrMask, 0, 5);

        switch (data[offset + 5]) {
            case 0:
                endTransactionState = EndTransactionState.UNCHANGED;
                break;
            case 1:
                endTransactionState = EndTransactionState.APPROVED_ONLINE;
                break;
            case 2:
                endTransactionState = EndTransactionState.APPROVED_OFFLINE;
                break;
            case 4:
                endTransactionState = EndTransactionState.DECLINED_ONLINE;
                break;
            case 5:
                endTransactionState = EndTransactionState.DECLINED_OFFLINE;
                break;
            default:
                throw new PostTransactionRuleException("Unknown end state " + data[offset + 5]);
        }
        action = new Action(data[offset + 6] & 0xFF);
        arc = ImmutableByteArray.getInstance(new byte[] {data[offset + 7], data[offset + 8]});
    }

    /**
     * @param tvr Terminal Verification Results
     * @return true when the TVR has any bit of the mask set
     */
    public boolean matches(ImmutableByteArray tvr) {

        byte[] t = tvr.getArray();

        for (int i = 0; t != null && i < tvrMask.length && i < t.length; i++) {
            if ((t[i] & tvrMask[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    public EndTransactionState getEndTransactionState() {
        return endTransactionState;
    }

    public Action getAction() {
        return action;
    }

    public ImmutableByteArray getARC() {
        return arc;
    }

    public String toString() {

        return "TVR mask " + ImmutableByteArray.getInstance(tvrMask) + ", " + endTransactionState
                + ", action " + action + ", ARC " + arc;
    }
}
