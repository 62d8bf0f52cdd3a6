/*
 * Drives one EMV card transaction on an STSEMVTerminal through open, startTransaction, optional
 * continueTransaction or cancelTransaction, and close. startTransaction runs application
 * selection, optional account selection and refund handling, then the application logic, and maps
 * the state left in tag DF09 either to a pending code in DF07 (returning so the caller can supply
 * input) or to completion through doneWithTransaction. continueTransaction and cancelTransaction
 * pick up a pending transaction only while applog is non-null and the reference matches DF08. The
 * terminal's terminalData map is the shared state that every step reads and writes, and the
 * appsel/applog fields mark whether a transaction is in progress.
 */
package sts.applicationlogic;

import sts.applicationlogic.util.TransactionDataQuery;
import sts.businesslogic.NoEMVApplicationLogicEventSource;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSMasterCardRefundHandling;
import sts.businesslogic.STSStandInProcessing;
import sts.businesslogic.STSTerminal;
import sts.businesslogic.postprocessing.PostTransactionActionCodeProcessing;
import sts.common.ImmutableByteArray;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;

/**
 * EMV transaction flow: application selection, application logic and
 * completion of the transaction.
 */
public class STSEMVTransaction implements STSTransaction, STSEMVConstants {

    /**
     * Fixed text returned by getVersion; nothing else in this class reads it.
     */
    private static final String version = "STS EMV Transaction 2.30 16/09/2009";

    /**
     * Set by open from the terminal passed in and cleared by close; almost every method casts it
     * back to STSTerminal to reach terminalData, logging, the display and the card reader, so
     * those methods need an open transaction.
     */
    public STSEMVTerminal terminal;
    /**
     * Non-null from the start of startTransaction until the transaction completes, fails or is
     * cancelled; startTransaction refuses to begin while this or applog is still set.
     */
    protected STSApplicationSelection appsel;
    /**
     * The application logic for the current attempt; continueTransaction and cancelTransaction
     * require it to be non-null, which is how they tell a pending transaction from a finished one.
     */
    protected STSApplicationLogic applog;
    /**
     * Scratch reference reused by resetTerminalData and startTransaction for whichever tag is
     * being edited; its value carries no meaning between calls.
     */
    protected STSBerTlv tlv;
    /**
     * True between open and close; startTransaction, continueTransaction and cancelTransaction
     * throw when it is false.
     */
    private boolean state;
    /**
     * DF07 as left by the application logic, after post-action adjustment, saved before it is
     * overwritten with a pending code; continueTransaction writes it back when the attendant
     * approves. Example: the logic leaves 2, state 6 rewrites DF07 to 8, approval restores 2.
     */
    private byte transactionResult;
    /**
     * Cleared at every startTransaction and set through the public setter; when set and no AID was
     * selected, the transaction ends with an STSTransactionException instead of the plain failure
     * return.
     */
    private boolean blockedApplicationDetected = false;

    /**
     * Sixteen timestamp slots recreated per transaction by resetTimingInfo and filled by other
     * code through this public field; showTimingInfo logs differences between paired slots.
     */
    public long[] transactionTiming;

    /**
     * Created fresh for each startTransaction; its adjustTransactionResult runs after every
     * application-logic pass, before DF07 is read, and continueTransaction tells it when a
     * signature was checked for states 6 and 8.
     */
    private PostTransactionActionCodeProcessing postTransactionActionCodeProcessing;

    /** The default constructor. */
    public STSEMVTransaction() {
        // A new instance starts closed; open must be called before any transaction method.
        state = false;
    }

    /** 
     * Gets the version of the transaction.
     * 
     * @return the version of the transaction
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the state of the transaction (open / closed).
     *
     * @return the state.
     */
    public boolean getState() {
        return state;
    }

    /**
     * One listener instance is registered in open and removed in close; keeping the same reference
     * is what lets removeEventListener find it.
     */
    public smartCardActionListener smartCardActionListenerX = new smartCardActionListener();
    /**
     * True while the cardholder should take the card out; open and doneWithSmartCard set it,
     * reader status 0 or 3 clears it, and it selects message 3 over 6 for other statuses. Volatile
     * so writes from the reader callback and from the transaction methods are visible to each
     * other.
     */
    protected volatile boolean removeCard;
    /**
     * Copied from the registry's show-transaction-timing setting at open; when true, each ending
     * path logs the timings through showTimingInfo.
     */
    public boolean STSTIMING = false;

    /**
     * Rejects a second open without close, and the cast means the terminal must be an
     * STSEMVTerminal. A card already in the reader is treated as left over: message 3 is shown,
     * the reader is marked done and removeCard is set, so the cardholder is asked to remove it;
     * otherwise message 2 is shown.
     */
    public void open(STSTerminal terminal) throws STSTransactionException {
        if (state) throw new STSTransactionException("EMV Transaction already open");
        this.terminal = (STSEMVTerminal)terminal;
        STSTIMING = terminal.registry.getShowTransactionTiming();
        appsel = null;
        applog = null;
        if (terminal.smartCardReader.isCardIn()) {
            terminal.cardHolderDisplay.displayMessage(3);
            terminal.smartCardReader.setDoneWithSmartCard(true);
            removeCard = true;
        } else
            terminal.cardHolderDisplay.displayMessage(2);

        // From here on, reader events reach smartCardReader_ActionPerformed until close removes
        // the listener.
        terminal.smartCardReader.addEventListener(smartCardActionListenerX);

        state = true;
    }

    /**
     * Does not check state, so it can be called more than once; the listener is removed only while
     * a terminal is still attached.
     */
    public void close() throws STSTransactionException {
        if (terminal != null) {
            ((STSTerminal)terminal).smartCardReader.removeEventListener(smartCardActionListenerX);
        }
        terminal = null;
        state = false;
    }

    /**
     * Clears per-attempt result tags so a new or repeated pass starts from zero: DF00 removed, CVM
     * Results, TVR, TSI and DF07 zeroed, the ARC zeroed (created if absent) and the first DF28
     * byte zeroed when present. Called at the start of each transaction and before the retries for
     * states 9 and 10; setReadWrite precedes each write so read-only tags can be changed.
     */
    private void resetTerminalData() throws STSBerTlvException {

        ((STSTerminal)terminal).terminalData.remove("DF00");

        // CVM Results
        tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "9F34");
        tlv.setReadWrite();
        tlv.setValue(0L);

        // TVR - cleared, but bit 0x08 of byte 4 is kept
        tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "95");
        // Only bit 0x08 of TVR byte 4 survives the reset. Example: a fourth byte of 0x88 gives
        // 0x88 & 8 = 8, so the TVR ends with that byte 0x08 and every other bit zero.
        boolean ms = (tlv.getValue()[3] & 8) != 0;
        tlv.setReadWrite();
        tlv.setValue(0L);
        // Set after setValue because setValue(0L) cleared the whole value, including the saved
        // bit.
        if (ms) tlv.getValue()[3] |= 8;

        // TSI
        tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "9B");
        tlv.setReadWrite();
        tlv.setValue(0L);

        // transaction result
        tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07");
        tlv.setReadWrite();
        tlv.setValue(0L);

        // Authorisation Response Code
        tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "8A");
        // When the ARC is absent a two-byte zero tag is added, so code that later reads or copies
        // into 8A always finds two bytes.
        if (tlv == null) {
            tlv = new STSBerTlv("8A", 2, new byte[2]);
            ((STSTerminal)terminal).terminalData.put("8A", tlv);
        }
        tlv.setReadWrite();
        tlv.getValue()[0] = 0;
        tlv.getValue()[1] = 0;

        tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF28");
        // DF28 is optional; only its first byte is cleared, and no read-write switch is made
        // first.
        if (tlv != null) tlv.getValue()[0] = 0;
    }

    /**
     * Runs the transaction until it completes, fails, or stops at a state needing outside input.
     * Failures become STSTransactionException through the handlers at the end; a cancel-flagged
     * application-logic exception or any account-selection exception instead ends without throwing
     * through doCancelTransactionProcessing.
     */
    public void startTransaction(String reference)
            throws STSTransactionException
    {

        if (!state) throw new STSTransactionException("Transaction not opened");

        // A previous transaction is still pending; its reference, read from DF08, is logged and
        // reported in the exception.
        if (appsel != null || applog != null) {
            ((STSTerminal)terminal).logging.log(this, 0, 0,
                "Start Transaction: " + new String (STSEMVRegistry.getBerTlv(
                     ((STSTerminal)terminal).terminalData, "DF08").getValue()) + " has started");
            throw new STSTransactionException("Start Transaction: "
                 + new String (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF08").getValue()) + " has started");

         }

         try {
             // Data from any earlier card is dropped before the new reference is stored, so
             // nothing from the previous card carries into this one.
             terminal.selectedAid = null;
             ((STSTerminal)terminal).iccData = null;
             ((STSTerminal)terminal).issuerData = null;
             ((STSTerminal)terminal).terminalData.remove("DF08");
             // DF08 holds the caller's reference; continueTransaction and cancelTransaction
             // compare against it, so it is replaced for every transaction.
             tlv = new STSBerTlv("DF08", reference.length(), reference.getBytes());
             tlv.setFormat(2);
             ((STSTerminal)terminal).terminalData.put ("DF08", tlv);


             ((STSTerminal)terminal).logging.log(this, 0, 1, 
                 "Starting transaction reference: " + reference );

             // Result tags are cleared and the timing slots recreated before selection objects are
             // built, so the first pass starts from zero values.
             resetTerminalData();
             resetTimingInfo();

             // post transaction action code processing for this transaction
             postTransactionActionCodeProcessing = new PostTransactionActionCodeProcessing(this);

             // Created once per transaction and reused when state 10 forces another selection
             // pass.
             appsel = new STSEMVApplicationSelection(this);

             // distinguishes Visa Easy Entry from a standard application
             boolean visaEasyEntry = false;
             // Reset so a block flagged during an earlier transaction cannot fail this one.
             setBlockedApplicationDetected(false);

             // debug mode: beep and wait for ENTER before the transaction starts
             if (((STSTerminal)terminal).registry.getTerminalDebugPromptBeforeTxn()) {
                 ((STSTerminal)terminal).logging.log(this, 0, 1, "Debug prompt before transaction is ON");
                 int dbgPromptBeforeTxnBeeps = 
                     ((STSTerminal)terminal).registry.getTerminalDebugPromptBeforeTxnBeeps();
                 int dbgPromptBeforeTxnBeepFrequency = 
                     ((STSTerminal)terminal).registry.getTerminalDebugPromptBeforeTxnBeepFrequency();

                 byte[] keystrokes;
                 // Loops until the first byte of a key read is 0x0d. Each round shows message 78
                 // the configured number of times with a pause of 1000/frequency ms, e.g. 3 beeps
                 // at frequency 4 give three displays 250 ms apart, then waits for a key with a
                 // 10000 argument.
                 while (true) {
                     for (int i=0; i<dbgPromptBeforeTxnBeeps; i++) {
                         ((STSTerminal)terminal).getCardHolderDisplay().displayMessage(78);
                         Thread.sleep(1000/dbgPromptBeforeTxnBeepFrequency);
                     }
                     keystrokes = ((STSTerminal)terminal).cardHolderKeyPad.getKey(10000);
                     if (keystrokes.length > 0) {
                         if (keystrokes[0] == 0x0d) break;
                     }
                 }
             }

             // Account selection runs here, before application selection, unless DF38 asks for it
             // afterwards; with no account selection configured neither call is made.
             STSCardHolderAccountSelection accsel = ((STSTerminal)terminal).getCardHolderAccountSelection();
             if (accsel != null && !isAccSelAfterAppSel())
                 accsel.doAccountSelection();
             // Each pass selects an application (skipped once after state 9), runs the application
             // logic and acts on DF09. Only states 9 and 10 loop again; every other state returns
             // or completes.
             do {
                 if (!visaEasyEntry) {
                     appsel.doApplicationSelection();
                 }

                 // MasterCard refund handling runs after application selection but before the application logic
                 STSMasterCardRefundHandling masterCardRefund = new STSMasterCardRefundHandling(
                                                                                new TransactionDataQuery(
                                                                                        ((STSTerminal)terminal).getIccData(), 
                                                                                        ((STSTerminal)terminal).getIssuerData(), 
                                                                                        ((STSTerminal)terminal).getTerminalData()), 
                                                                                ((STSTerminal)terminal).getLogging(), 
                                                                                (STSEMVTerminal) terminal);
                 // The refund handler is rebuilt each pass from the current ICC, issuer and
                 // terminal data; its pre-logic step runs only when it reports itself enabled and
                 // required, and the same test later decides who drives the application logic.
                 if(masterCardRefund.isEnabledAndRequired()){
                     masterCardRefund.processingBeforeApplicationLogic();
                 }
                 
                 // account selection after application selection, if configured in DF38
                 if (accsel != null && isAccSelAfterAppSel())
                     accsel.doAccountSelection();

                 // No application was selected. A flagged blocked application raises an exception;
                 // otherwise DF44 decides the ending: bit 0x01 clear (or DF44 missing) shows
                 // message 10, bit 0x02 clear releases the card. Example: DF44 = 0x01 skips the
                 // message but releases the card; 0x03 does neither. The method then returns
                 // normally with appsel and applog cleared.
                 if (terminal.selectedAid == null && !visaEasyEntry)
                 {
                     
                     if (isBlockedApplicationDetected()){
                         ((STSTerminal)terminal).logging.log(this, 0, 0, "Start Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                         // Thrown inside the try, so the generic Exception handler below catches
                         // it, logs, shows message 10, releases the card and throws a new
                         // STSTransactionException carrying this text.
                         throw new STSTransactionException("Start Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                     }
                     
                     STSBerTlv tlv = (STSBerTlv)((STSTerminal)terminal).terminalData.get("DF44");
                     if ((tlv == null) || ((tlv.getValue()[0] & 1) != 1))
                         ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);

                     if ((tlv == null) || ((tlv.getValue()[0] & 2) != 2))
                     {
                         doneWithSmartCard();
                     }

                     if (STSTIMING) showTimingInfo();
                     ((STSTerminal)terminal).logging.log(this, 0, 0, "Failed transaction reference: " + reference );
                     appsel = null;
                     applog = null;
                     return;
                 }
                 // The VEE logic is used for exactly one pass after state 9; clearing the flag
                 // sends any later retry back through normal application selection.
                 if(visaEasyEntry){
                     applog = new STSVEEApplicationLogic(this);
                     visaEasyEntry = false;
                 }else{
                     applog = new STSEMVApplicationLogic(this);
                 }
                 
                 // When the refund handler applies it runs the application logic itself, with the
                 // reader's read-application-data event source and a no-EMV event source;
                 // otherwise applog runs directly.
                 if(masterCardRefund.isEnabledAndRequired()){
                     masterCardRefund.doApplicationLogic(applog, ((STSTerminal)terminal).getReadApplicationDataEventSource(), new NoEMVApplicationLogicEventSource() );
                 }else{
                     applog.doApplicationLogic();
                 }
                 
                 
                 // check for post transaction action code processing
                 // required by the processor - provides the ability to modify
                 // the transaction result after the cryptogram is generated.
                 postTransactionActionCodeProcessing.adjustTransactionResult();

                 // Read after the post-action adjustment so the saved result includes it, and
                 // saved into transactionResult before the switch may overwrite DF07 with a
                 // pending code.
                 tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07");
                 transactionResult = tlv.getValue()[0];
                 tlv.setReadWrite();

                 // States 1, 2, 4 and 5 return with the card still in use and DF07 set to 10, 12,
                 // 11 or 7; states 6, 7 and 8 also request card removal and set 8, 7 or 6. All of
                 // these leave applog set so continueTransaction or cancelTransaction can follow.
                 switch (getTransactionState())
                 {
                     case 1:
                         tlv.getValue()[0] = 10;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "Amount(s) prompt transaction reference: " + reference);
                         return;
                     case 2:
                         tlv.getValue()[0] = 12;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "Cashback prompt transaction reference: " + reference);
                         return;
                     case 4:
                         tlv.getValue()[0] = 11;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "Card referred transaction reference: " + reference);
                         return;
                     case 5:
                         tlv.getValue()[0] = 7;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "Issuer referred transaction reference: " + reference);
                         return;
                     case 6:
                         tlv.getValue()[0] = 8;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "CVM required for transaction reference: " + reference);
                         // The card is released now; continueTransaction later finishes states 6
                         // to 8 without touching it.
                         doneWithSmartCard();
                         return;
                     case 7:
                         tlv.getValue()[0] = 7;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "Referral required for transaction reference: " + reference);
                         doneWithSmartCard();
                         return;
                     case 8:
                         tlv.getValue()[0] = 6;
                         ((STSTerminal)terminal).logging.log(this, 0, 1, 
                             "Referral and CVM required for transaction reference: " + reference);
                         doneWithSmartCard();
                         return;
                     // Result tags are cleared and the loop repeats without application selection,
                     // running STSVEEApplicationLogic against the AID already selected.
                     case 9:
                         // Visa Easy Entry: run again with the VEE application logic
                         resetTerminalData();
                         visaEasyEntry = true;
                         continue;
                     // Message 10 is shown, result tags are cleared and the loop goes round again
                     // with a fresh application selection.
                     case 10:
                         ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
                         resetTerminalData();
                         continue;
                     // Any other state finishes the transaction: doneWithTransaction submits and
                     // saves it and clears appsel/applog, then card removal is requested and the
                     // final DF07 is logged.
                     default:
                         // for all non-recognised states transaction is completed
                         doneWithTransaction();
                         doneWithSmartCard();   // ensures that we wait for card removal
                         if (STSTIMING) showTimingInfo();
                         ((STSTerminal)terminal).logging.log(this, 0, 1, "Completed("
                             + STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07").getValue()[0]
                             + ") transaction reference: " + reference);
                         return;
                 }
             } while (true);       
         } catch (STSBerTlvException be) {
             // Each non-cancel failure goes through doStartTransactionExceptionProcessing, which
             // always throws.
             doStartTransactionExceptionProcessing(be);
         } catch (STSApplicationSelectionException ase) {
             doStartTransactionExceptionProcessing(ase);
         } catch (STSApplicationLogicException ale) {
             // A cancel flagged by the application logic is not treated as an error: it ends
             // through doCancelTransactionProcessing without throwing.
             if (ale.isCancel()){
                 doCancelTransactionProcessing(ale, reference);
             }else{
                 doStartTransactionExceptionProcessing(ale); 
             }
         } catch (STSAccountSelectionException ase) {
             // Account-selection failures end the same way as a cancel.
             doCancelTransactionProcessing(ase, reference);
         } catch (Exception e) {
             // Also receives STSTransactionException thrown inside the try (blocked application,
             // doneWithTransaction failures) and an interrupted debug pause, each rewrapped.
             doStartTransactionExceptionProcessing(e);
         }

     }

     /**
      * Returns the transaction state.
      * 
      * @return state of the transaction
      */
     public byte getTransactionState() {
         // First byte of DF09 as left by the application logic; startTransaction,
         // continueTransaction, restartApplicationLogic and cancelTransaction all switch on it.
         return STSEMVRegistry.getBerTlv(((STSTerminal)terminal).getTerminalData(),
              "DF09").getValue()[0];
     }

     /**
      * Writes the first DF09 byte in place without changing the tag's read-write setting.
      */
     public void setTransactionState(byte value) {
         STSEMVRegistry.getBerTlv(
             ((STSTerminal)terminal).getTerminalData(),
             "DF09").getValue()[0] = value;
     }

     /**
      * Exception Processing for startTransaction()
      *  
      * @param e exception thrown
      */
     private void doStartTransactionExceptionProcessing(Exception e) throws STSTransactionException {
         ((STSTerminal)terminal).logging.log(this, 0, 0, 
             "startTransaction() failure: " + e.toString());
         ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
         // Common failure ending: after logging and message 10 the card is released and
         // appsel/applog are cleared so a new startTransaction is accepted; it always ends by
         // throwing.
         doneWithSmartCard();
         if (STSTIMING) showTimingInfo();
         appsel = null;
         applog = null;
         throw new STSTransactionException("startTransaction() failure: " + e.toString());
     }

     /**
      * Resumes a transaction that startTransaction left pending, under the open, applog and DF08
      * checks. States 1, 2, 4 and 5 rerun the application logic; states 6, 7 and 8 are finished
      * from the attendant response in DF0B; any other state means nothing is pending.
      */
     public void continueTransaction(String reference) throws STSTransactionException {

         if (!state) throw new STSTransactionException("Transaction not opened");

         if (applog == null) {
             ((STSTerminal)terminal).logging.log(this, 0, 0,
                 "Continue Transaction: " + reference + " already complete or not started");
             throw new STSTransactionException("Continue Transaction: " + reference
                 + " already complete or not started");
         }

         // Exact, case-sensitive comparison with the DF08 bytes; e.g. "REF1" against a stored
         // "ref1" is rejected.
         if (reference.compareTo(new String(STSEMVRegistry.getBerTlv(
         ((STSTerminal)terminal).terminalData, "DF08").getValue())) != 0) {
             ((STSTerminal)terminal).logging.log(this, 0, 0,
                 "Continue Transaction ref is: " + new String(STSEMVRegistry.getBerTlv(
                 ((STSTerminal)terminal).terminalData, "DF08").getValue()) + " not: " + reference);
             throw new STSTransactionException("Continue Transaction ref is: "
             + new String(STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF08").getValue())
             + " not: " + reference);
         }

         ((STSTerminal)terminal).logging.log(this, 0, 1,
             "Continuing transaction reference: " + reference);

         try {
             // DF07 is fetched once here; in states 6 to 8 this reference receives the restored
             // result or the decline value 5.
             STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07");
             int trans_state = getTransactionState();
             switch (trans_state)
             {
                 case 1:
                 case 2:
                 case 4:
                 case 5:
                     ((STSTerminal)terminal).logging.log(this, 0, 1, "Re-starting Application Logic for transaction reference: " + reference);
                     restartApplicationLogic (reference);
                     break;
                 case 6:
                 case 7:
                 case 8:
                     // States 6 and 8 are the ones logged as needing CVM, so the post-action
                     // processing is told a signature was checked.
                     if ((trans_state==6) || (trans_state==8)) {

                         postTransactionActionCodeProcessing.setSignatureChecked();

                     }

                     // A first DF0B byte of 2 counts as approval and restores the result saved
                     // before the pending code was written; any other value declines.
                     if (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF0B").getValue()[0] == 2) {

                         ((STSTerminal)terminal).logging.log(this, 0, 1, "Attendant approved transaction reference: " + reference);
                         tlv.getValue()[0] = transactionResult;
                     } else {
                         ((STSTerminal)terminal).logging.log(this, 0, 1, "Attendant declined transaction reference: " + reference);

                         // Declined: DF07 becomes 5, and the ARC is overwritten with
                         // OFFLINE_DECLINED below.
                         tlv.getValue()[0] = 5;
                         tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "9F41");
                         // transaction number defaults to 0 if it cannot be read
                         int tno = 0;
                         try {
                             tno = (int) tlv.getValueAsLong();
                         } catch (STSBerTlvException e) {
                         }
                         // Only the first ARC byte is compared with OFFLINE_APPROVED, and a
                         // reversal is attempted only for state 6, not for 7 or 8.
                         tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "8A");
                         // reverse on-line when the response code is not offline approved
                         if ((tlv.getValue()[0] != STSConstants.OFFLINE_APPROVED[0]) && (trans_state == 6))
                         {
                             ((STSTerminal)terminal).logging.log(this, tno, 1, "Attempting to reverse transaction on-line with acquirer");
                             try {
                                 STSStandInProcessing sip = new STSStandInProcessing();
                                 sip.setParent(terminal);
                                 // doReversal receives the ICC, issuer and terminal data and the
                                 // payment system's application timeout; its result is only
                                 // logged, and a business-logic failure is logged too, so the
                                 // decline proceeds either way.
                                 int reversalResult = sip.doReversal(((STSTerminal)terminal).iccData, 
                                     ((STSTerminal)terminal).issuerData, 
                                     ((STSTerminal)terminal).terminalData, 
                                     ((STSTerminal)terminal).cardPaymentSystem.getApplTimeout());
                                 switch(reversalResult) {
                                 case 1:    ((STSTerminal)terminal).logging.log(this, tno, 1, "Reversal Accepted");
                                     break;
                                 case 2:    ((STSTerminal)terminal).logging.log(this, tno, 1, "Reversal Referred");
                                     break;
                                 case 4:    ((STSTerminal)terminal).logging.log(this, tno, 1, "Reversal Declined (Capture Card)");
                                     break;
                                 case 5:    ((STSTerminal)terminal).logging.log(this, tno, 1, "Reversal Declined");
                                     break;
                                 case 9:    ((STSTerminal)terminal).logging.log(this, tno, 1, "Unable to go online for Reversal");
                                     break;
                                 default:        ((STSTerminal)terminal).logging.log(this, tno, 1, "Reversal Response Unrecognised (" + reversalResult + ")");
                                     break;
                                }
                             } catch (STSBusinessLogicException sble) {
                                 ((STSTerminal)terminal).logging.log(this, tno, 0, "Reversal Authorisation System Failure: " + sble.toString());
                             }
                         }
                         // OFFLINE_DECLINED is copied into the ARC for the ARC's own length,
                         // whatever the reversal outcome.
                         tlv.setReadWrite();
                         System.arraycopy(STSConstants.OFFLINE_DECLINED,
                             0, tlv.getValue(), 0, tlv.getLength());
                     }

                     // Completes with the card already released by startTransaction for these
                     // states.
                     doneWithTransaction();
                     if (STSTIMING) showTimingInfo();
                     ((STSTerminal)terminal).logging.log(this, 0, 1, "Completed("
                         + STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07").getValue()[0]
                         + ") transaction reference: " + reference);

                     break;
                 // Thrown inside the try, so the generic handler rewraps it after showing message
                 // 10, releasing the card and clearing appsel/applog.
                 default:
                     ((STSTerminal)terminal).logging.log(this, 0, 0,
                         "Transaction: " + reference + " already complete");
                     throw new STSTransactionException("Transaction: " + reference
                         + " already complete");
             }
         } catch (STSBerTlvException be) {
             doContinueTransactionExceptionProcessing(be);
         } catch (STSApplicationSelectionException ase) {
             doContinueTransactionExceptionProcessing(ase);
         } catch (STSApplicationLogicException ale) {
             if (ale.isCancel()){
                 doCancelTransactionProcessing(ale, reference);
             }else{
                 doContinueTransactionExceptionProcessing(ale);
             }
         } catch (Exception e) {
             doContinueTransactionExceptionProcessing(e);
         } 
     }

     /**
      * Failure ending for continueTransaction: the same steps as the start variant with a
      * different message prefix, always throwing.
      */
     private void doContinueTransactionExceptionProcessing(Exception e) throws STSTransactionException {
         ((STSTerminal)terminal).logging.log(this, 0, 0,
             "continueTransaction() failure: " + e.toString());
         ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
         doneWithSmartCard();
         if (STSTIMING) showTimingInfo();
         appsel = null;
         applog = null;
         throw new STSTransactionException("continueTransaction() failure: " + e.toString());
     }

     /**
      * Ends a cancelled transaction without an exception: message 16, card release, logging of the
      * current DF07 and clearing of appsel/applog so a new transaction can start.
      * doneWithTransaction is not called, so nothing is submitted.
      */
     private void doCancelTransactionProcessing(Exception e, String reference) throws STSTransactionException {
         ((STSTerminal)terminal).logging.log(this, 0, 0,
             "doCancelTransactionProcessing(): " + e.toString());
         ((STSTerminal)terminal).cardHolderDisplay.displayMessage(16);
         doneWithSmartCard();
         if (STSTIMING) showTimingInfo();
         ((STSTerminal)terminal).logging.log(this, 0, 1, "Cancelled("
             + STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07").getValue()[0]
             + ") transaction reference: " + reference);
         appsel = null;
         applog = null;
     }
	 
     /**
      * Used by continueTransaction for states 1, 2, 4 and 5: reruns the existing applog and acts
      * on DF09 like startTransaction. State 10 redoes selection with the same appsel and a new
      * STSEMVApplicationLogic. There are no steps here for state 9, the refund handler or account
      * selection, so state 9 reaches the completing default.
      */
     private void restartApplicationLogic(String reference) throws TransactionCancelledException, STSBerTlvException, STSApplicationLogicException, STSApplicationSelectionException, STSTransactionException {
         do {
             applog.doApplicationLogic();

             // check for post transaction action code processing
             // required by the processor - provides the ability to modify
             // the transaction result after the cryptogram is generated.
             postTransactionActionCodeProcessing.adjustTransactionResult();

             STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07");
             // Saved before the pending code overwrites DF07, as in startTransaction, so a later
             // approval can restore it.
             transactionResult = tlv.getValue()[0];
             tlv.setReadWrite();

             switch (getTransactionState())
             {
                 case 1:
                     tlv.getValue()[0] = 10;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "Amount(s) prompt transaction reference: " + reference);
                     return;
                 case 2:
                     tlv.getValue()[0] = 12;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "Cashback prompt transaction reference: " + reference);
                     return;
                 case 4:
                     tlv.getValue()[0] = 11;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "Card referred transaction reference: " + reference);
                     return;
                 case 5:
                     tlv.getValue()[0] = 7;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "Issuer referred transaction reference: " + reference);
                     return;
                 case 6:
                     tlv.getValue()[0] = 8;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "CVM required for transaction reference: " + reference);
                     doneWithSmartCard();
                     return;

                 case 7:
                     tlv.getValue()[0] = 7;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "Referral required for transaction reference: " + reference);
                     doneWithSmartCard();
                     return;

                 case 8:
                     tlv.getValue()[0] = 6;
                     ((STSTerminal)terminal).logging.log(this, 0, 1, 
                         "Referral and CVM required for transaction reference: " + reference);
                     doneWithSmartCard();
                     return;

                 // Selection is redone inline; with no AID the transaction ends as failed (or with
                 // an exception for a blocked application), otherwise a new application logic
                 // object is made and the loop repeats.
                 case 10:
                     ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
                     resetTerminalData();
                     appsel.doApplicationSelection();

                     if (terminal.selectedAid == null)
                     {
                         if (isBlockedApplicationDetected()){
                             ((STSTerminal)terminal).logging.log(this, 0, 0, "Continue Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                             // Inside continueTransaction's try, so its generic handler rewraps
                             // this exception.
                             throw new STSTransactionException("Continue Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                         }
                              
                         ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
                         doneWithSmartCard();
                         if (STSTIMING) showTimingInfo();
                         ((STSTerminal)terminal).logging.log(this, 0, 0, "Failed transaction reference: " + reference );
                         appsel = null;
                         applog = null;
                         // Returns normally with appsel and applog cleared, so a later continue or
                         // cancel reports the transaction as complete or not started.
                         return;
                     }

                     applog = new STSEMVApplicationLogic(this);
                     break;

                 default:
                     // for all non-recognised states transaction is completed
                     doneWithTransaction();
                     doneWithSmartCard();   // Ensures that card is removed before new transaction starts
                     if (STSTIMING) showTimingInfo();
                     ((STSTerminal)terminal).logging.log(this, 0, 1, "Completed("
                         + STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07").getValue()[0]
                         + ") transaction reference: " + reference);
                     return;
             }
         } while (true);
     }

     /**
      * Cancels a pending transaction under the same open, applog and DF08 checks as
      * continueTransaction. States 1 and 2 power the card off and release it, states 6 to 8 need
      * no card action; both groups then set DF07 to 9 and submit. States 4 and 5 clear DF0B and
      * rerun the application logic, completing with whatever result it produces.
      */
     public void cancelTransaction(String reference) throws STSTransactionException {

         if (!state) throw new STSTransactionException("Transaction not opened");

         if (applog == null) {
             ((STSTerminal)terminal).logging.log(this, 0, 0,
                 "Cancel Transaction: " + reference + " already complete or not started");
             throw new STSTransactionException("Cancel Transaction: " + reference
                 + " already complete or not started");
         }

         if (reference.compareTo(new String(STSEMVRegistry.getBerTlv(
         ((STSTerminal)terminal).terminalData, "DF08").getValue())) != 0) {
             ((STSTerminal)terminal).logging.log(this, 0, 0,
                 "Cancel Transaction ref is: " + new String(STSEMVRegistry.getBerTlv(
                 ((STSTerminal)terminal).terminalData, "DF08").getValue()) + " not: " + reference);
             throw new STSTransactionException("Cancel Transaction ref is: "
             + new String(STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF08").getValue())
             + " not: " + reference);
         }

         ((STSTerminal)terminal).logging.log(this, 0, 1,
             "Cancelling transaction reference: " + reference);

         try {
             STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07");

             switch (getTransactionState())
             {
                 case 1:
                 case 2:
                     ((STSTerminal)terminal).smartCardReader.cardOff();

                     doneWithSmartCard();
                     break;
                 case 4:
                 case 5:
                 {
                     // clear the attendant response before re-running the application logic
                     STSBerTlv confResponse = STSEMVRegistry.getBerTlv
                             (((STSTerminal)terminal).terminalData, "DF0B");
                     // DF0B is made writable, zeroed and made read-only again, so the rerun logic
                     // sees 0 instead of the approval value 2.
                     confResponse.setReadWrite();
                     confResponse.getValue()[0] = 0;
                     confResponse.setReadOnly();

                     ((STSTerminal)terminal).logging.log(this, 0, 1, "Re-starting Application Logic for transaction reference: " + reference);
                     // This branch submits the rerun's own result rather than 9 and does not
                     // consult DF09 again.
                     applog.doApplicationLogic();
                     doneWithTransaction();
                     doneWithSmartCard();   // Ensures that card is removed before new transaction starts
                     if (STSTIMING) showTimingInfo();
                     ((STSTerminal)terminal).logging.log(this, 0, 1, "Completed("
                         + STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07").getValue()[0]
                         + ") transaction reference: " + reference);

                     return;
                 }
                 case 6:
                 case 7:
                 case 8:
                     break;
                 default:
                     ((STSTerminal)terminal).logging.log(this, 0, 0,
                         "Transaction: " + reference + " already complete");
                     throw new STSTransactionException("Transaction: " + reference
                         + " already complete");
             }

             // Reached only from states 1, 2 and 6 to 8; 9 marks the cancellation in DF07 before
             // doneWithTransaction submits it.
             tlv.getValue()[0] = 9;
             doneWithTransaction();
             if (STSTIMING) showTimingInfo();
             ((STSTerminal)terminal).logging.log(this, 0, 1,
                 "Cancelled transaction reference: " + reference);

         } catch (STSApplicationLogicException ale) {
             ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
             // Both handlers release the card and clear appsel/applog before throwing, so the next
             // startTransaction is accepted; they also catch the already-complete exception from
             // the default branch, and a cancel-flagged application-logic exception is rethrown
             // here like any other.
             doneWithSmartCard();
             ((STSTerminal)terminal).logging.log(this, 0, 1,
                 "Cancelled transaction reference: " + reference);
             appsel = null;
             applog = null;
             throw new STSTransactionException("cancelTransaction() failure: " + ale.toString());
         } catch (Exception e) {
             ((STSTerminal)terminal).cardHolderDisplay.displayMessage(10);
             doneWithSmartCard();
             ((STSTerminal)terminal).logging.log(this, 0, 1,
                 "Cancelled transaction reference: " + reference);
             appsel = null;
             applog = null;
             throw new STSTransactionException("cancelTransaction() failure: " + e.toString());
         }

     }

     /**
      * Completes post-processing after the transaction is carried out.
      * 
      * @throws STSTransactionException if submitting the transaction or saving the data fails
      */
     protected void doneWithTransaction() throws STSTransactionException {

         // Finishes a transaction: optional offline-refund adjustment, submission through
         // postTransaction, optional persistence and data dumps, then clearing of appsel/applog.
         // If submission or saving fails the fields stay set and the wrapped exception goes to the
         // caller's handler.
         try {
             // Refund offline mode: an offline declined refund is switched to offline approved
             if (terminal.selectedAid != null && terminal.selectedAid.isRefundOffline()) {
                 STSBerTlv txnResult = STSEMVRegistry.getBerTlv(
                     ((STSTerminal)terminal).terminalData, "DF07");
                 STSBerTlv txnType = STSEMVRegistry.getBerTlv(
                     ((STSTerminal)terminal).terminalData, "9C");
                 STSBerTlv arc = STSEMVRegistry.getBerTlv(
                     ((STSTerminal)terminal).terminalData, "8A");

                 try {
                     // Needs DF07 = 5 and a one-byte 9C equal to ISO_REFUND. Example: DF07 5 with
                     // 9C equal to ISO_REFUND ends with DF07 2 and an OFFLINE_APPROVED ARC; DF07 5
                     // for any other transaction type is left unchanged.
                     if (txnResult != null && txnResult.getValueAsLong() == 5
                             && txnType != null && txnType.getValue().length == 1
                             && txnType.getValue()[0] == STSConstants.ISO_REFUND[0]) {

                         STSBerTlv authCTlv = (STSBerTlv) ((STSTerminal)terminal).issuerData.get("89");
                         // A missing or empty authorisation code (89) is replaced by the payment
                         // system's dummy code, but only when that code is exactly 6 bytes long;
                         // otherwise 89 is left as it is.
                         if (authCTlv == null || authCTlv.getLength()==0) {
                             byte[] authc = ((STSTerminal)terminal).cardPaymentSystem.getDummyAuthCode(((STSTerminal)terminal).terminalData);
                             if (authc.length==6) {
                                 try {
                                     authCTlv = new STSBerTlv("89", authc.length, authc); 
                                     authCTlv.setFormat(2);
                                     authCTlv.setReadWrite();
                                     ((STSTerminal)terminal).issuerData.remove("89");
                                     ((STSTerminal)terminal).issuerData.put("89", authCTlv);
                                 }catch (STSBerTlvException stE) {
                                     // ignored: the authorisation code is left unset
                                 }
                             }
                         }

                         ((STSTerminal)terminal).logging.log(this, 0, 1, "Refund Offline mode: "
                                 + "Switching txn result from DECLINED_OFFLINE to APPROVED OFFLINE, " 
                                 + " setting Authorisation Response code to :" + new String(STSConstants.OFFLINE_APPROVED));
                         // switch result to APPROVED_OFFLINE and copy the offline approved code to the ARC
                         txnResult.setReadWrite();
                         txnResult.setValue(2L);

                         arc.setReadWrite();
                         byte[] arcByte = arc.getValue();
                         // Copies as many bytes of OFFLINE_APPROVED as the ARC holds.
                         System.arraycopy(STSConstants.OFFLINE_APPROVED, 0,
                                 arcByte,0,arcByte.length);
                     }
                 } catch (STSBerTlvException e) {
                     ((STSTerminal)terminal).logging.log(this, 0, 0, "Refund Handling Exception changing txn result from DECLINED_OFFLINE to APPROVED_OFFLINE " + e.getMessage());
                 }
             }

             ((STSTerminal)terminal).cardPaymentSystem.postTransaction(
                 ((STSTerminal)terminal).iccData, 
                 ((STSTerminal)terminal).issuerData, 
                 ((STSTerminal)terminal).terminalData, 
                 ((STSTerminal)terminal).cardPaymentSystem.getPtTimeout());

             // Each file step selects the property-file directory and writes while holding the
             // registry's directory lock, so it cannot interleave with other holders of that lock;
             // both dump steps depend on the same dump flag.
             if (((STSRegistry)terminal.emvRegistry).getPersistentTransactionCount())
                 synchronized (((STSRegistry)terminal.emvRegistry).getPropertyFileDirectoryLock()) {
                 ((STSRegistry)terminal.emvRegistry).setPropertyFileDirectory();
                 terminal.emvRegistry.writePersistentEmvTerminalData(((STSTerminal)terminal).terminalData);
             }

             if (((STSRegistry)terminal.emvRegistry).getDumpEmvData())
                 synchronized (((STSRegistry)terminal.emvRegistry).getPropertyFileDirectoryLock()) {
                 ((STSRegistry)terminal.emvRegistry).setPropertyFileDirectory();
                 terminal.emvRegistry.dumpEmvTagData(((STSTerminal)terminal).terminalData);
             }

             if (((STSRegistry)terminal.emvRegistry).getDumpEmvData())
                 synchronized (((STSRegistry)terminal.emvRegistry).getPropertyFileDirectoryLock()) {
                 ((STSRegistry)terminal.emvRegistry).setPropertyFileDirectory();
                 terminal.emvRegistry.dumpIccDataFormat(((STSTerminal)terminal).iccData, false);
             }

             // Cleared only after submission and saving succeed; from here continue and cancel
             // report the transaction as finished.
             appsel = null;
             applog = null;

         } catch (STSBusinessLogicException be) {
             throw new STSTransactionException("Submitting transaction: " + be.toString());
         } catch (STSRegistryException re) {
             throw new STSTransactionException("Saving persistent data: " + re.toString());
         }
     }

     /**
      * First DF07 byte widened to int, so byte values 0x80 and above come back negative.
      */
     public int getTransactionResult() {
         return STSEMVRegistry.getBerTlv(((STSTerminal)terminal).getTerminalData(),
             "DF07").getValue()[0];
     }

     /**
      * Errors are logged instead of thrown; the tag is left read-only, so later direct writes to
      * DF07 need setReadWrite first.
      */
     public void setTransactionResult(int value){
         try {
             STSBerTlv transactionResult = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).getTerminalData(), "DF07");
             if(transactionResult == null){
                 ((STSTerminal)terminal).logging.log(this, 0, 0,
                         "Transaction result missing!");
             }else{
                 transactionResult.setReadWrite();
                 transactionResult.setValue(value);
                 transactionResult.setReadOnly();
             }
         } catch (STSBerTlvException e) {
             ((STSTerminal)terminal).logging.log(this, 0, 0,
                "Could not set transaction result: " + e.getMessage());
         }
     }
    
     /**
      * Returns the value of the Terminal Verification results tag (95) as a immutable byte array.
      * 
      * @return imutable byte array representation of the tag (95) - null if not available. 
      */
     public ImmutableByteArray getTVRAsImmutableByteArray(){
         // Returns null when the terminal data has no TVR; otherwise the wrapper is built over the
         // TVR's current value.
         STSBerTlv tvrTlv = (STSBerTlv)STSEMVRegistry.getBerTlv(((STSTerminal)terminal).getTerminalData(), "95") ;
         if(tvrTlv == null){
             return null;
         }
         return ImmutableByteArray.getInstance(tvrTlv.getValue());
     }
     /**
      * Requests card removal when a card is in (removeCard set, message 3, reader marked done) and
      * shows message 2 when the reader reports the card out. Both checks are made, so a call after
      * the card is gone only updates the display.
      */
     public void doneWithSmartCard() {
        if (((STSTerminal)terminal).smartCardReader.isCardIn()) {
            removeCard = true;
            ((STSTerminal)terminal).cardHolderDisplay.displayMessage(3);
            ((STSTerminal)terminal).smartCardReader.setDoneWithSmartCard(true);
        }
        if (((STSTerminal)terminal).smartCardReader.isCardOut()) {
            ((STSTerminal)terminal).cardHolderDisplay.displayMessage(2);
        }
     }

     // account selection follows application selection when bit 0x08 of the third DF38 byte is set
     private boolean isAccSelAfterAppSel() {
         // Tests bit 0x08 of the third DF38 byte. Example: 0x0C gives true, 0x04 gives false. A
         // missing DF38, or a value shorter than three bytes (whose exception is caught), gives
         // false.
         try {
             STSBerTlv internalConfig = (STSBerTlv)((STSTerminal)terminal).terminalData.get("DF38");
             if (internalConfig != null) {
                 byte[] internalConfigValue = internalConfig.getValue();
                 return (8 == (internalConfigValue[2] & 8));
             }
         }catch(Exception ste){
             // default: account selection before application selection
         }
         return false;  
     }
	
     /**
      *  Class instance container for smart card events
      */
     protected class smartCardActionListener implements STSEventListener {

         /**
          * Forwards only events whose source is the terminal's smart card reader; other sources
          * are ignored.
          */
         public void eventOccurred(sts.common.STSEvent event) {

             Object object = event.getSource();
             if (object == ((STSTerminal)terminal).smartCardReader)
                 smartCardReader_ActionPerformed(event);
         }
     }

     /**
      * Synchronized so reader events update the display one at a time. Status 0 or 3 clears
      * removeCard and shows message 2; statuses 1, 2, 4 and 5 show message 3 while removal is
      * pending and message 6 otherwise; other statuses change nothing.
      */
     protected synchronized void smartCardReader_ActionPerformed(STSEvent event) {
         switch (event.getStatus()) {
             case 0:
             case 3:

                 removeCard = false;
                 ((STSTerminal)terminal).cardHolderDisplay.displayMessage(2);
                 break;
             case 1:
             case 2:
             case 4:
             case 5:
                 if (removeCard) {
                     ((STSTerminal)terminal).cardHolderDisplay.displayMessage(3);
                 } else {
                     ((STSTerminal)terminal).cardHolderDisplay.displayMessage(6);
                 }
                 break;
             default:
         }
     }

     private void resetTimingInfo() {
         // Sixteen zeroed slots; showTimingInfo treats zero as not recorded.
         transactionTiming = new long[16];
     }

     /**
      * Logs each interval whose end slots are non-zero: 0-1, 2-3, 6-7, 8-9, 10-11, 14-15, 4-5 and
      * 0-5, plus 4-14, which tests only slot 14. Example: slot 0 = 1000 and slot 1 = 1350 log 350
      * ms for application selection. The 2-3 and 10-11 intervals are also skipped when their
      * difference is zero.
      */
     protected void showTimingInfo() {
         long timeTaken = 0;
         if ((transactionTiming[1] != 0) && (transactionTiming[0] != 0)) {
             timeTaken = transactionTiming[1] - transactionTiming[0];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken for Application Selection: " + timeTaken + "ms");
         }
         if ((transactionTiming[3] != 0) && (transactionTiming[2] != 0)) {
             timeTaken = transactionTiming[3] - transactionTiming[2];
             if (timeTaken != 0) ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken for Cardholder Choice: " + timeTaken + "ms");
         }
         if ((transactionTiming[7] != 0) && (transactionTiming[6] != 0)) {
             timeTaken = transactionTiming[7] - transactionTiming[6];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken for Read Records: " + timeTaken + "ms");
         }
         if ((transactionTiming[9] != 0) && (transactionTiming[8] != 0)) {
             timeTaken = transactionTiming[9] - transactionTiming[8];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken for SDA or DDA: " + timeTaken + "ms");
         }
         if ((transactionTiming[11] != 0) && (transactionTiming[10] != 0)) {
             timeTaken = transactionTiming[11] - transactionTiming[10];
             if (timeTaken != 0) ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken for CVM: " + timeTaken + "ms");
         }

         if (transactionTiming[14] != 0) {
             timeTaken = transactionTiming[14] - transactionTiming[4];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken from Application Selection to GenAC1: " + timeTaken + "ms");
         }
         if ((transactionTiming[14] != 0) && (transactionTiming[15] != 0)) {
             timeTaken = transactionTiming[15] - transactionTiming[14];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken from GenAC1 to GenAC2: " + timeTaken + "ms");
         }
         if ((transactionTiming[5] != 0) && (transactionTiming[4] != 0)) {
             timeTaken = transactionTiming[5] - transactionTiming[4];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken from Application Selection to completion: " + timeTaken + "ms");
         }
         if ((transactionTiming[5] != 0) && (transactionTiming[0] != 0)) {
             timeTaken = transactionTiming[5] - transactionTiming[0];
             ((STSTerminal)terminal).logging.log(this, 0, 2, 
                 "Time taken for transaction: " + timeTaken + "ms");
         }
     }

    /**
     * Public so code outside this class can flag a blocked application; startTransaction clears it
     * before each transaction's selection.
     */
    public void setBlockedApplicationDetected(boolean blocked){
      this.blockedApplicationDetected = blocked;
    }
    public boolean isBlockedApplicationDetected(){
        return blockedApplicationDetected;
    }
}
