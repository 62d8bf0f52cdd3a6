/*
 * Applies configured post-transaction action codes to an EMV transaction once it reaches one of a
 * few states. adjustTransactionResult checks the state, then reads a rule set from terminal tag
 * DF49 and matches it against the TVR. A matching rule can override the transaction result, copy
 * the ICC tag DF20 value into the cryptogram tag 9F26, and write a new ARC. Afterwards the CVM
 * results in tag 9F34 are loaded into a SignatureChecker, and its answer, together with the new
 * result, decides whether the transaction state is rewritten. setSignatureChecked updates the same
 * checker that this decision consults.
 */
package sts.businesslogic.postprocessing;

import sts.applicationlogic.STSEMVTransaction;
import sts.applicationlogic.util.CVMResult;
import sts.applicationlogic.util.InvalidDataFormatException;
import sts.applicationlogic.util.TransactionDataQuery;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.ImmutableByteArray;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVRegistry;

public class PostTransactionActionCodeProcessing {

    private final STSEMVTransaction transaction;
    private final STSEMVTerminal terminal;
    /**
     * Created once per processor, so the flag set through setSignatureChecked and the CVM result
     * loaded in readCVMResult live on the same object that the state switch consults.
     */
    private final SignatureChecker signatureChecker;

    public PostTransactionActionCodeProcessing(STSEMVTransaction transaction) {

        this.transaction = transaction;
        this.terminal = transaction.terminal;
        this.signatureChecker = new SignatureChecker();
    }

    public void adjustTransactionResult() {
        customTransactionStateAdjustment();
    }

    public void setSignatureChecked() {
        signatureChecker.setSignatureChecked();
    }

    /**
     * Only states 6, 7, 8 and 11 trigger rule processing; any other state leaves the transaction
     * untouched.
     */
    private void customTransactionStateAdjustment() {

        switch (transaction.getTransactionState()) {
            case 6:
            case 7:
            case 8:
            case 11:
                postTransactionActionCodeProcessing();
                break;
        }
    }

    private ImmutableByteArray getPostTransactionActionCodes() {

        // Builds a fresh query over the terminal's ICC, issuer and terminal data on each call, so
        // it sees whatever those stores hold at that moment.
        sts.applicationlogic.util.TransactionDataQuery query = new sts.applicationlogic.util.TransactionDataQuery(((STSTerminal)terminal).getIccData(),
                ((STSTerminal)terminal).getIssuerData(), ((STSTerminal)terminal).getTerminalData());

        STSBerTlv postTransactionActionCodes = query.getTerminalTag("DF49");

        // A missing DF49 tag means no rules are configured, and this is reported to the caller as
        // null.
        if (postTransactionActionCodes == null) {
            return null;
        }
        return ImmutableByteArray.getInstance(postTransactionActionCodes.getValue());
    }

    private void postTransactionActionCodeProcessing() {

        ImmutableByteArray postTransactionActionCodes;
        postTransactionActionCodes = getPostTransactionActionCodes();
        ImmutableByteArray tvr = transaction.getTVRAsImmutableByteArray();

        // Both the rule codes and a TVR are required; if either is null, nothing is logged or
        // changed.
        if (postTransactionActionCodes != null && tvr != null) {

            try {

                // A PostTransactionRuleException raised while building or applying the rules is
                // caught below and logged rather than propagated.
                PostTransactionRuleSet rules = new PostTransactionRuleSet(postTransactionActionCodes);

                // When no rule matches the TVR, the result, cryptogram, ARC and state all stay as
                // they were.
                if (rules.matches(tvr)) {

                    PostTransactionActionCode rule = rules.getAction(tvr);

                    ((STSTerminal) terminal).getLogging().log(this, 0, 1,
                            "Matched Post-Transaction Action Code: " + rule);

                    // The four end states map to results 1, 2, 4 and 5; any other end state leaves
                    // the current result as it is, and that result still feeds the state switch
                    // below.
                    if (rule.getEndTransactionState() == PostTransactionActionCode.EndTransactionState.APPROVED_ONLINE) {
                        transaction.setTransactionResult(1);
                    }
                    else if (rule.getEndTransactionState() == PostTransactionActionCode.EndTransactionState.APPROVED_OFFLINE) {
                        transaction.setTransactionResult(2);
                    }
                    else if (rule.getEndTransactionState() == PostTransactionActionCode.EndTransactionState.DECLINED_ONLINE) {
                        transaction.setTransactionResult(4);
                    }
                    else if (rule.getEndTransactionState() == PostTransactionActionCode.EndTransactionState.DECLINED_OFFLINE) {
                        transaction.setTransactionResult(5);
                    }

                    // Both cryptogram flags can be set; the unconditional copy runs first, and the
                    // second step then copies the same DF20 value again only if it is not an AAC.
                    if (rule.getAction().useGenAC1Cryptogram()) {
                        restoreGenAC1Cryptogram();
                    }

                    if (rule.getAction().preferNonAACCryptogram()) {
                        restoreGenAC1CryptogramIfNonAAC();
                    }

                    if (rule.getAction().useSpecifiedARC()) {
                        setARC(rule.getARC());
                    }

                    // Runs only after the result is settled, because its branch depends on
                    // getTransactionResult.
                    switchTransactionStateIfRequired();
                }
            }
            catch (PostTransactionRuleException ex) {
                ((STSTerminal)terminal).getLogging().log(this, 0, 0,
                        "Invalid Post-Transaction Action Codes: " + ex);
            }
        }
    }

    private void switchTransactionStateIfRequired() {

        // The CVM result must be loaded into the checker before isSignatureCheckRequired is asked.
        readCVMResult();

        switch (transaction.getTransactionResult()) {

            // Results 1, 2 and 3 keep the transaction going; only in state 11 with a signature
            // check required is the state set to 6, which is logged as exiting for a signature
            // check.
            case 1:
            case 2:
            case 3:

                if (transaction.getTransactionState() == 11
                        && signatureChecker.isSignatureCheckRequired()) {

                    ((STSTerminal)terminal).getLogging().log(this, 0, 1,
                            "Exiting for signature check");
                    transaction.setTransactionState((byte)6);
                }
                else {

                    ((STSTerminal) terminal).getLogging().log(this, 0, 1,
                            "Allowing transaction to complete");
                }
                break;

            // Every other result, including 4 and 5 set above, forces state 11 regardless of the
            // signature checker.
            default:

                ((STSTerminal)terminal).getLogging().log(this, 0, 1,
                        "Declined - skipping any referral or signature checks");

                transaction.setTransactionState((byte)11);
                break;
        }
    }

    private void restoreGenAC1Cryptogram() {

        // Copies the whole DF20 TLV into the ICC data under 9F26, the EMV application cryptogram
        // tag; if DF20 is absent, 9F26 is left alone.
        STSBerTlv ac1AC = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).getIccData(), "DF20");

        if (ac1AC != null) {
            ((STSTerminal) terminal).getIccData().put("9F26", ac1AC);
        }
    }

    private void restoreGenAC1CryptogramIfNonAAC() {

        STSBerTlv ac1AC = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).getIccData(), "DF20");

        // A null or empty DF20 value is skipped, since the first byte is needed for the check.
        if (ac1AC != null && ac1AC.getValue() != null && ac1AC.getValue().length >0) {

            // For example, a first byte of 0x80 gives 0x80 & 0xC0 = 0x80, which is not an AAC, so
            // it is copied; 0x00 or 0x3F gives 0, an AAC, so 9F26 stays.
            byte b = ac1AC.getValue()[0];

            // Top two bits of the first byte clear marks an AAC
            boolean isAAC = (b & 0xC0) == 0;

            if (!isAAC) {
                ((STSTerminal)terminal).getIccData().put("9F26", ac1AC);
            }
        }
    }

    /**
     * Writes the rule's ARC as a terminal tag through a fresh query over the current stores.
     */
    private void setARC(ImmutableByteArray newArc) {

        try {

            sts.applicationlogic.util.TransactionDataQuery query = new sts.applicationlogic.util.TransactionDataQuery(((STSTerminal)terminal).getIccData(),
                    ((STSTerminal)terminal).getIssuerData(), ((STSTerminal)terminal).getTerminalData());

            // A TLV encoding failure while writing the ARC as terminal tag 8A is logged, not thrown.
            query.setTerminalTag("8A", newArc.getArray());

        }
        catch (STSBerTlvException ex) {
            ((STSTerminal)terminal).getLogging().log(this, 0, 0,
                    "Could not set ARC: " + ex.getMessage());
        }
    }

    private void readCVMResult() {

        try {
            // If 9F34 is absent, or its value cannot be parsed by CVMResult (which is logged), the
            // checker keeps whatever CVM result it held before.
            sts.applicationlogic.util.TransactionDataQuery query = new sts.applicationlogic.util.TransactionDataQuery(((STSTerminal)terminal).getIccData(),
                    ((STSTerminal)terminal).getIssuerData(), ((STSTerminal)terminal).getTerminalData());
            STSBerTlv tlv = query.getTerminalTag("9F34");

            if (tlv != null) {
                signatureChecker.setCVMResult(new CVMResult(tlv.getValue()));
            }

        }
        catch (InvalidDataFormatException ex) {
            ((STSTerminal) terminal).getLogging().log(this, 0, 0,
                    "Could not interpret CVM results: " + ex.getMessage());
        }
    }
}
