/*
 * Runs one Easy Entry card transaction in two stages. The constructor stamps the terminal data
 * with the date, time, sequence number and selected AID, reads the amounts and risk limits, and
 * presets the result, response code and state bytes. doApplicationLogic then sends Get Processing
 * Options, reads SFI 1 records into iccData, and runs terminal risk management to go online,
 * approve or decline. Online replies are mapped by doProcessAcquirerReponse. transactionResult,
 * arc and transactionState are arrays returned by getValue of terminal data TLVs, and they are
 * changed element by element, so the constructor must run first.
 */
package sts.applicationlogic;

import java.util.Calendar;
import java.util.Hashtable;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDate;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * <p>
 *  The purpose of this class is to perform all the EMV COMMANDS required by Visa Easy Entry to perform a single ICC transaction.<br>
 *  <p>
 *  The transaction is run by doApplicationLogic () on an instance built for the transaction.
 */


public class STSVEEApplicationLogic extends STSApplicationLogic implements STSEMVConstants {
	/**
	 * Returned unchanged by getVersion.
	 */
	private final static String version = "STS Visa Easy Entry Application Logic 1.70 07/12/2001";
	/**
	 * Outcome codes returned by doEasyEntryTRM and doProcessAcquirerReponse; only the referral
	 * branch of doProcessAcquirerReponse returns REFER.
	 */
	private final int GOONLINE   = 10;
	private final int APPROVE    = 11;
	private final int DECLINE    = 12;
	private final int REFER      = 13;
	/**
	 * These collaborators are all taken from transaction.terminal in the constructor; each cast
	 * assumes the EMV terminal is also an STSTerminal.
	 */
	private STSEMVTerminal terminal;
	private STSEMVRegistry reg;                                   // Registry
	private STSSmartCardReader scr;
	private STSLogging log;
	private STSBusinessLogic cps;
	private STSEMVTransaction emvTransaction;
	private Calendar transactionTime;  // transaction time
	/**
	 * Set from tag 9F35 in the constructor; when true, the online branch skips the authorisation
	 * call and uses response code 9.
	 */
	private boolean terminalOfflineOnly = false;
    private static final int CVM_NOW   = 1;
    private static final int CVM_LATER = 2;
    /**
     * Static, so one flag is shared by every instance. It is reset at the start of
     * doApplicationLogic and decides whether the finally block powers the card off or reports "try
     * another AID".
     */
    private static boolean endVeeNow = false;

	/**
	 * Only the top bit (0x80) of the first byte is tested, to decide whether cashback is added to
	 * the amount.
	 */
	private byte[] opmode; //operation mode (cashback etc)

	private STSBerTlv tlv;                              // ICC data Object
	private String terminalDataset;
	/**
	 * Sequence number after the constructor's increment; passed to every log call as the
	 * transaction tag.
	 */
	private int tno;
	private byte[] arc;                                   // authorisation response code
	/**
	 * Value of tag DF07; only the first byte is used, as a result code from 1 to 5 that the
	 * finally block of doApplicationLogic maps onto transactionState.
	 */
	private byte[] transactionResult;
	/**
	 * Taken from 9F02, with 9F03 added when the opmode bit is set; compared with floorLimit and
	 * the biased threshold in doEasyEntryTRM.
	 */
	private long amount;                                  // transaction amount
	private long floorLimit;									  // floor limit
	private long cashBack;									  // cashback amount
    private int targetPercentRandomSelection;                     // from Terminal
    private long thresholdBiasedRandomSelection;                  // from Terminal
    private int maximumBiasedRandomSelection;                     // from Terminal
	/**
	 * Value of tag DF09; its first byte is zeroed in the constructor and set to 6, 8, 10 or 11
	 * when doApplicationLogic ends.
	 */
	private byte [] transactionState;

	/**
	 * Sets no fields, so an instance built this way has null collaborators; transactions are built
	 * with the constructor that takes a transaction.
	 */
	public STSVEEApplicationLogic () throws STSApplicationLogicException {
	}
		 	


/*
 * constructor that validates the terminal data needed by the transaction.
 * 
 * certain values from the terminal registry are read and stored locally that may be edited by the terminal manager and needs to be
 * read only during the transaction.
 * 
 * the routine also updates tags such as transaction date, time and sequence number.
 * 
 */

	public STSVEEApplicationLogic  (STSEMVTransaction transaction) throws STSApplicationLogicException  {
		// Initialise
		super (transaction);
		// The collaborators are copied from the transaction's terminal before any terminal data is
		// touched.
		emvTransaction = transaction;
		terminal = transaction.terminal;                      // EMV terminal to be used in this transaction
		reg = transaction.terminal.emvRegistry;	              // EMV Registry
		cps = ((STSTerminal)transaction.terminal).cardPaymentSystem;
		scr = ((STSTerminal)transaction.terminal).smartCardReader;
		log = ((STSTerminal)transaction.terminal).logging;
		// One Calendar instance feeds both the date tag (9A) and the time tag (9F21), so the two
		// stay consistent.
		transactionTime	= Calendar.getInstance();

		// A missing mandatory tag makes a lookup return null, and the chained call then throws
		// NullPointerException; the catch below turns it into an aborting exception.
		try {
            // Visa Easy Entry gets Tag DF00
            terminalDataset = terminal.selectedAid.getDataset();
            ((STSTerminal)terminal).terminalData.put ("DF00", new STSBerTlv ("DF00",terminalDataset.length (),terminalDataset.getBytes ()));

       		// Visa Easy Entry now Writes Tag 9F06 from the selected AID
            STSBerTlv tlvOld = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9F06");
            // The new 9F06 is sized to the selected AID and zero-filled. Its name, format, DOL
            // exclusion and length bounds are copied from the existing 9F06, which must therefore
            // exist.
            STSBerTlv tlvNew = new STSBerTlv ("9F06", terminal.selectedAid.getLength (), new byte [terminal.selectedAid.getLength ()]);
            tlvNew.setName (tlvOld.getName ());
            tlvNew.setFormat (tlvOld.getFormat ());
            tlvNew.setExcludefromDol (tlvOld.isExcludefromDol ());
            tlvNew.setLengthMax (tlvOld.getLengthMax ());
            tlvNew.setLengthMin (tlvOld.getLengthMin ());
            // The TLV is opened for writing only while the AID bytes are copied into its value,
            // then closed again.
            tlvNew.setReadWrite ();
            System.arraycopy (terminal.selectedAid.getAid(), 0, tlvNew.getValue (), 0, tlvNew.getLength ());
            tlvNew.setReadOnly ();

            // The length must lie inside the copied bounds before the old entry is replaced. For
            // example, a 7-byte AID with bounds 5-16 is stored, while a 17-byte AID aborts with
            // the message below.
            if (tlvNew.getLength () >= tlvNew.getLengthMin () && tlvNew.getLength () <= tlvNew.getLengthMax ()) {
            	((STSTerminal)terminal).terminalData.remove ("9F06");
            	((STSTerminal)terminal).terminalData.put ("9F06", tlvNew);
            } else {
                throw (new STSApplicationLogicException (new StringBuffer ("Application ID length: ").append (tlvNew.getLength ())
                .append (" out of bounds: ").append (tlvNew.getLengthMin ())
                .append ("-").append (tlvNew.getLengthMax ()).toString (), true));
            }
            // Date and time tags are each opened, set from transactionTime and closed again.
            STSBerTlv tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9A");
            tlv.setReadWrite();
            tlv.setValue(STSDate.getDateAsLong(transactionTime));        // set date to current system time in format YYMMDD
			tlv.setReadOnly();
            tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9F21");
            tlv.setReadWrite();
            tlv.setValue(STSDate.getTimeAsLong(transactionTime));        // set time to current system time in format HHMMSS
			tlv.setReadOnly();
            tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9F41");
            tlv.setReadWrite();
			// The sequence number TLV stays read-write until the incremented value is written back
			// below.
			byte[] transactionNoBytes = tlv.getValue();
			
			// wrap the sequence number to zero when every byte is 0x99
			for (int ix = 0; ix < transactionNoBytes.length; ix++) { 
				// Scans from the first byte for as long as bytes are 0x99, and zeroes the whole
				// array only when the last byte is also 0x99. For example, {0x99,0x99} becomes
				// {0x00,0x00}, so the count restarts before the increment, while {0x99,0x12} stops
				// at index 1 and is left unchanged.
				if (transactionNoBytes[ix] == (byte)0x99 ) {
					if (ix >= (transactionNoBytes.length - 1)) {
						for (int iy = 0; iy < transactionNoBytes.length; iy++) {
							transactionNoBytes[iy] = 0;
						}
					}
				} else {
					break;
				}
			}

			// Read, increment, write back: the next transaction starts from the value stored here.
			tno = (int) tlv.getValueAsLong();                    // get sequence number
			tno++;                                  // increment for new transaction
			tlv.setValue(tno);                          // setvalue as new sequence number
			tlv.setReadOnly();
			// terminal types 13, 23, 16, 26 and 36 support offline transactions only
			// if so set terminalOfflineOnlyFlag

			byte terminalType = (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9F35",terminalDataset)).getValue()[0];

			// Both branches assign the flag, so each transaction decides it afresh from the
			// dataset's terminal type.
			if (    (terminalType == 0x13)
			     || (terminalType == 0x23)
			     || (terminalType == 0x16)
			     || (terminalType == 0x26)
			     || (terminalType == 0x36)
			) {
				terminalOfflineOnly = true;
			} else {
				terminalOfflineOnly = false;
			}

		 	tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData, "DF07");
		 	tlv.setReadWrite();
		 	// DF07 and 8A are left read-write because doApplicationLogic and
		 	// doProcessAcquirerReponse write their values later in the transaction.
		 	transactionResult = tlv.getValue();        // failure until a result is known
		 	transactionResult[0] = 5;
			tlv = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"8A");
			tlv.setReadWrite();										
			arc = tlv.getValue();
			// Copies arc.length bytes, so INITIAL_ARC must be at least as long as the 8A value.
			System.arraycopy(STSConstants.INITIAL_ARC, 0, arc, 0, arc.length);
        	// The floor limit and the three random-selection values are looked up with
        	// terminalDataset, while the amount and cashback lookups below take no dataset.
        	floorLimit		              = (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9F1B",terminalDataset)).getValueAsLong();
        	targetPercentRandomSelection  = (int)(STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"DF01",terminalDataset)).getValueAsLong();
        	thresholdBiasedRandomSelection= (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"DF02",terminalDataset)).getValueAsLong();
        	maximumBiasedRandomSelection  =	(int)(STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"DF03",terminalDataset)).getValueAsLong();
// get the transaction amount
			amount = (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).terminalData,"9F02")).getValueAsLong();
			cashBack = (STSEMVRegistry.getBerTlv(((STSTerminal) terminal).terminalData,"9F03")).getValueAsLong();
            tlv = STSEMVRegistry.getBerTlv(((STSTerminal)this.terminal).terminalData,"DF0A", terminalDataset);
            if (tlv == null) {
                opmode = STSEMVConstants.OPMD_DEFAULT;
            } else {
                opmode = tlv.getValue();
            }
			// With the bit set, an amount of 1000 and cashback of 200 give an amount of 1200.
			// Otherwise the amount is left as is, and cashback of 300 against an amount of 200
			// aborts.
			if ((opmode[0] & 0x80) != 0) {
				amount += cashBack;
			} else {
				if (cashBack > amount) {
					throw (new STSApplicationLogicException (new StringBuffer ("cashback exceeds transaction amount: ").append (cashBack).append (">").append (amount).toString (), true));
				}
			}
			// DF04 is only checked for presence here. Raising NullPointerException routes its
			// absence to the same "mandatory Terminal data is missing" abort.
			tlv = STSEMVRegistry.getBerTlv(((STSTerminal)this.terminal).terminalData,"DF04");
			if (tlv == null) {
				throw (new NullPointerException ("ISR"));
			}
			// initialise transaction state DF09
			tlv = STSEMVRegistry.getBerTlv(((STSTerminal)this.terminal).terminalData,"DF09");
			tlv.setReadWrite();
			transactionState = tlv.getValue();
			// DF09 stays read-write so the finally block of doApplicationLogic can set the final
			// state.
			transactionState[0] = (byte) 0x00;
		} catch (NullPointerException e) {
			// Every failure in the constructor is an aborting exception (flag true).
			throw (new STSApplicationLogicException ("mandatory Terminal data is missing", true));
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException (new StringBuffer ("mandatory Terminal data would not convert: ").append (e.toString ()).toString (), true));
		}
	}
	
	/**
	 * Static, so the version can be read without building a transaction.
	 */
	public static String getVersion () {
		return (version);
	}
	
	/**
	 * Checks that iccData holds tag 84, takes the first five bytes as the RID, then initiates the
	 * application, reads the card records, runs risk management and applies its outcome. Aborting
	 * exceptions set result 5 and are rethrown after the finally block. Non-aborting ones are
	 * logged and swallowed, which leaves endVeeNow false so the state becomes 10.
	 */
	public void doApplicationLogic() throws STSApplicationLogicException {
	// start Application Logic ...
		log.log (this, tno, 1,"starting Visa Easy Entry transaction " +  tno);
		int authResponseCode;

		// Cleared so that a value left by an earlier run cannot decide this run's finally block.
		endVeeNow = false;

		try {
			// declare the issuer data Hashtable
			((STSTerminal)terminal).issuerData = new Hashtable();
			// find DFNAME of card
			STSBerTlv tlvDfname = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).iccData, "84");
			// Missing 84 is a non-aborting failure, so the transaction ends in state 10 rather
			// than aborting.
			if (tlvDfname == null) {
				throw (new STSApplicationLogicException ("application missing RID", false));
			}
			// The copy needs at least five bytes in the 84 value.
			byte[] rid = new byte [5];
			System.arraycopy (tlvDfname.getValue(), 0, rid, 0, rid.length);
			// initiate application
			doInitiateApplication(rid);
			doReadEasyEntryData();
			// doEasyEntryTRM returns only GOONLINE, APPROVE or DECLINE.
			switch (doEasyEntryTRM ()) {
				case GOONLINE   :
					if (terminalOfflineOnly) {
						authResponseCode = 9;        // unable to go online
					} else {
						try {
							// The three data tables and the business logic's application timeout
							// are passed in; a business logic exception is treated like an
							// unreachable host (code 9).
							authResponseCode = cps.getApproval (((STSTerminal)terminal).iccData, ((STSTerminal)terminal).issuerData, ((STSTerminal)terminal).terminalData, cps.getApplTimeout());
						} catch (STSBusinessLogicException e) {
							log.log (this, tno, 0, "Authorisation System Failure: "+e.toString ());
							authResponseCode = 9;        // unable to go online
						}
					}
					// The returned outcome is not used here; the effect lies in the arc and
					// transactionResult bytes that the method writes.
					doProcessAcquirerReponse(authResponseCode);
					break;
				case APPROVE    :
					System.arraycopy (STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);                  // set OFFLINE APPROVED authorisation response code
					log.log (this, tno, 2, "Authorisation Response Code: '"+new String (arc)+"' OFFLINE APPROVED");
					// Result 2 is also what code 9 produces in doProcessAcquirerReponse, so both
					// offline approvals end in state 6.
					transactionResult[0] = 2;
					break;
				case DECLINE    :
					System.arraycopy (STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);                  // set OFFLINE DECLINED authorisation response code
					log.log (this, tno, 2, "Authorisation Response Code: '"+new String (arc)+"' OFFLINE DECLINED");
					transactionResult[0] = 5;
					break;
				default					:
					throw (new STSApplicationLogicException ("Easy Entry TRM: unexpected response", true));
			}
			// Reached only when the whole switch completes without an exception; it lets the
			// finally block power the card off.
			endVeeNow = true;
		} catch (STSApplicationLogicException e) {
			// The abort branch sets result 5 and lets the exception propagate once the finally
			// block has run. The other branch swallows it, so doApplicationLogic returns normally.
			if (e.isAbort()) {
				endVeeNow = true;
				transactionResult[0] = 5;
				log.log (this, tno, 0, "!TRANSACTION ABORTED! "+e.toString ());
				throw (e);
			} else {
				log.log (this, tno, 0, "processing terminated: "+e.toString ());
			}
		} finally {
			// Maps the result onto DF09. Results 1 and 2 (online or offline approval) give state
			// 6, result 3 (referral treated as approve) gives 8, and declines or failures (4, 5)
			// give 11.
			if (endVeeNow) {
				scr.cardOff();
				switch (transactionResult[0]) {
					case 1 :	
					case 2 :	// intentional no break
						transactionState[0] = 6;
						log.log (this, tno, 1,"Exiting for external CVM");
						break;	
					case 3 :	
						transactionState[0] = 8;
						log.log (this, tno, 1,"Exiting for external CVM and referral");
						break;	
					default :
						transactionState[0] = 11;
						log.log (this, tno, 1,"Completed");
						break;		
				}
			} else {
				// The card is not powered off on this path.
				transactionState[0] = 10;
				log.log (this, tno, 1,"Exiting to try another AID");
			}
		} 
	} //doApplicationLogic() 

	/**
	 * First replaces the field arc with the issuer's 8A value when the issuer data holds one, then
	 * maps the code. Code 1 gives result 1 and APPROVE; 5 and 4 give result 4 and DECLINE; 2 gives
	 * result 5 and DECLINE, or result 3 and REFER, depending on isDeclineReferrals; 9 gives result
	 * 2 and APPROVE; any other code gives result 4 and DECLINE.
	 */
	private int doProcessAcquirerReponse(int authResponseCode) {
		if (((STSTerminal)terminal).issuerData.containsKey("8A")) {
			// This local arc hides the field. The copy takes the field's length, so the issuer's
			// 8A value must be at least that long.
			byte[] arc = (STSEMVRegistry.getBerTlv(((STSTerminal)terminal).issuerData, "8A")).getValue();
			System.arraycopy(arc, 0, this.arc, 0, this.arc.length);
		}
		switch (authResponseCode) {
			case 1 :
				log.log (this, tno, 1, "Acquirer response: '"+new String (arc)+"' ONLINE APPROVED (" + authResponseCode + ")");
				transactionResult[0] = 1;
				return (APPROVE);
			case 5 :
				log.log (this, tno, 1, "Acquirer response: '"+new String (arc)+"' ONLINE DECLINED (" + authResponseCode + ")");
				transactionResult[0] = 4;
				return (DECLINE);
			case 2 :
				// referral would prompt further action outside this application
				if (reg.isDeclineReferrals()) {
					log.log (this, tno, 1, "Acquirer response: '"+new String (arc)+"' REFERRAL (" + authResponseCode + ") [Default Action: Decline]");
					transactionResult[0] = 5;
					return (DECLINE);
				} else {
					log.log (this, tno, 1, "Acquirer response: '"+new String (arc)+"' REFERRAL (" + authResponseCode + ") [Default Action: Approve]");
					transactionResult[0] = 3;
					return (REFER);
				}
			case 4 :
				log.log (this, tno, 1,"Acquirer response: '"+new String (arc)+"' CAPTURE CARD (" + authResponseCode + ")");
				transactionResult[0] = 4;
				return (DECLINE);
			case 9 :
				// following supports a terminal that is capable of going online but being unable to at the time possibly due to a communications failure
				if (terminalOfflineOnly) {
					log.log (this, tno, 1,"**OFFLINE ONLY TERMINAL**");
				} else {
					log.log (this, tno, 1,"Acquirer response: UNABLE TO GO ONLINE (" +
					authResponseCode + ")" );
				}
				// Overwrites any issuer-supplied code copied in above.
				System.arraycopy (STSConstants.UTGO_OFFLINE_APPROVED, 0, arc, 0, arc.length);
				log.log (this, tno, 2, "Authorisation Response Code: '"+new String (arc)+"'");
				transactionResult[0] = 2;
				return (APPROVE);
			default :
				log.log (this, tno, 1,"Acquirer response: '"+new String (arc)+"' UNKNOWN (" + authResponseCode + ")");
				transactionResult[0] = 4;
				return (DECLINE);
		}
	}

	/**
	 * Walks a TLV recursively and stores each primitive into iccData by tag, skipping any that
	 * fail checkEmv311BerTlv. A tag already present aborts the transaction unless overwrite is set
	 * or the tag is one of the six listed. Children of a constructed object are each checked
	 * against the parent's tag before recursion.
	 */
	private void storeIccData (STSBerTlv tlv, boolean overwrite) throws STSRegistryException , STSApplicationLogicException, STSBerTlvException{		
		STSBerTlv childTlv;
		String tag;

		if (tlv.isConstructed() == false) {
// we have a primitive object, store it in the terminal's iccData Hashtable
			if (reg.checkEmv311BerTlv(tlv, null, false)) {	
				tag = tlv.getTag();
				// Removing first means a duplicate is never reported when overwrite is true;
				// doReadEasyEntryData always passes false.
				if (overwrite) {
					((STSTerminal)terminal).iccData.remove(tag);
				}
				if (    ( ((STSTerminal)terminal).iccData.containsKey(tag)) 
				     && (tag.compareTo("9F26") != 0) // Application Cryptogram
				     && (tag.compareTo("9F36") != 0) // Application Transaction Counter
				     && (tag.compareTo("9F27") != 0) // Cryptogram Information Data
				     && (tag.compareTo("9F10") != 0) // Issuer Application Data
				     && (tag.compareTo("9F13") != 0) // Last Online Application Transaction Counter
				     && (tag.compareTo("9F17") != 0) // Personal Identification Number Try Counter
				) {
					throw (new STSApplicationLogicException (new StringBuffer ("ICC data already contains Tag '").append (tag).append ("'").toString (), true));
				}
				((STSTerminal)terminal).iccData.put(tag, tlv);
			}
		} else {
			// The children are walked with getFirstSTSBerTLV and then getNextSTSBerTLV until null,
			// so the iteration position is held by the parent TLV.
			childTlv = tlv.getFirstSTSBerTLV();
			if ((childTlv != null) && (reg.checkEmv311BerTlv (childTlv, tlv.getTag (), false))) {			
				storeIccData(childTlv, overwrite); 
			}
			while ((childTlv = tlv.getNextSTSBerTLV()) != null) {
				if (reg.checkEmv311BerTlv(childTlv, tlv.getTag(), false)) {
					storeIccData(childTlv, overwrite);
				}
			}
		}
	}

	/**
	 * Needs a non-empty iccData from application selection. It sends Get Processing Options, then
	 * requires that Easy Entry is supported, that the status word is 6D00 or 6E00, and that the
	 * RID matches VISA_RID byte for byte. Each failure aborts.
	 */
	private void doInitiateApplication(byte[] rid) throws STSApplicationLogicException {
		byte[] response; 

		if ((((STSTerminal)terminal).iccData != null) && (!((STSTerminal)terminal).iccData.isEmpty())) {
			log.log (this, tno, 2, "sent Get Processing Options", GET_PROCESSING_OPTIONS);
			response = (scr.exchangeAPDU(GET_PROCESSING_OPTIONS, scr.getTimeout()));
			log.log (this, tno, 2, "got response to Get Processing Options",response);

			if (reg.isEasyEntrySupported()) {	
				// Reads the last two response bytes as the status word, so the response must hold
				// at least two bytes.
				if (    response[response.length - 1] == 0x00  
				     && (   response[response.length - 2] == 0x6D
					     || response[response.length - 2] == 0x6E
					     )
				) {
					// Compares VISA_RID.length bytes against the five-byte rid array.
					for (int ix = 0; ix < STSConstants.VISA_RID.length; ix++) {
						if (rid[ix] != STSConstants.VISA_RID[ix]) {
							throw (new STSApplicationLogicException ("Visa Easy Entry: not a Visa application", true));
						}
					}
				} else {
					throw (new STSApplicationLogicException ("Visa Easy Entry: incorrect status word "+
					                  STSPacking.fromPackedByteSpaced (response, response.length - 2, 2), true));
				} 
			} else {
				throw (new STSApplicationLogicException ("Visa Easy Entry: application not supported", true));
			} 
		} else {
		throw (new STSApplicationLogicException ("initial Icc data is missing: application not selected", true));
		}
	}				


	/**
	 * Reads SFI 1 from record 1 upward until the card answers 6A83, storing each tag 70 template
	 * into iccData. Track 2 Equivalent Data, Cardholder Name and Track 1 Discretionary Data must
	 * be present afterwards. TLV parsing and registry errors become non-aborting failures.
	 */
	private void doReadEasyEntryData() throws STSApplicationLogicException {
		byte[] command;
		byte[] response;       
		byte sfi;
		int recordNo;

		log.log (this, tno, 2, "starting Read Easy Entry Data");

		try {
			command = new byte [STSEMVConstants.READ_RECORD.length];
			System.arraycopy (STSEMVConstants.READ_RECORD, 0, command, 0, STSEMVConstants.READ_RECORD.length);

			// With 8 in the SFI field, P2 is 8 | 4 = 0x0C, and the log expression (8 >> 3) & 0x1F
			// prints SFI 1.
			sfi = (byte)8;                       // SFI 1, already shifted into position for P2
			recordNo = 1;
			command[3] = (byte) (sfi | 4);

			// The cap keeps the record number inside the one-byte P1 field.
			while (recordNo < 256) {
				command[2] = (byte)recordNo;
				log.log (this, tno, 2,"sent Read Record", command);
				response = (scr.exchangeAPDU(command, scr.getTimeout()));
				log.log (this, tno, 2, "got SFI=" + (0x00001F&(sfi>>3)) + " record " + recordNo + ":", response);

				// 6A83 is handled before doStatusWordResponse, which would throw for it. It aborts
				// on record 1 but simply ends the loop on later records.
				if (    response[response.length - 2] == 0x6A
					     && response[response.length - 1] == (byte) 0X83
					) {
						if (recordNo == 1) {
							throw (new STSApplicationLogicException ("ICC data missing mandatory object: SFI=1 record 1", true));
						} else {  // no record found
							log.log (this, 0, 1,"6A83 Record not found");
							break;
						}  //6A83
				}  //6A83
				doStatusWordResponse(response);
				// Accepts the same cases that doStatusWordResponse lets through: 9000 and any 62xx
				// or 63xx.
				if (    (   (response[response.length - 2] == (byte) 0X90) 
					         && (response[response.length - 1] ==  0X00))
					     || (response[response.length - 2] == 0x62)
					     || (response[response.length - 2] == 0x63)
				) {
				// got a valid response here
					STSBerTlv tlv = new STSBerTlv(response, 0, (response.length - 2));

					// Only a record template (tag 70) is unpacked; any other top-level tag is a
					// non-aborting failure.
					if (tlv.getTag().compareTo("70") == 0) {   
						storeIccData(tlv, false);
					} else {
						throw (new STSApplicationLogicException (new StringBuffer ("SFI=")
						    .append (0x0001F & (sfi >> 3)).append (" record ").append (recordNo)
						    .append (" got Tag of '").append (tlv.getTag ()).append ("' instead of '")
						    .append ("70").append ("'").toString (), false));
					} 
				} else {
				throw (new STSApplicationLogicException (STSPacking.fromPackedByte(response, (response.length - 2), 2)+
				" Status Word unknown", true));
				}
				// Moves on to the next record number.
				recordNo += (byte)1;
			}  // read record loop
			// These checks run only after the loop has ended on 6A83.
			if (!(((STSTerminal)terminal).iccData.containsKey("57"))) {
				throw (new STSApplicationLogicException ("ICC data missing mandatory object: Track 2 Equivalent Data", true));
			}

			if (!(((STSTerminal)terminal).iccData.containsKey("5F20"))) {
				throw (new STSApplicationLogicException ("ICC data missing mandatory object: Cardholder Name", true));
			}

			if (!(((STSTerminal)terminal).iccData.containsKey("9F1F"))) {
				throw (new STSApplicationLogicException ("ICC data missing mandatory object: Track 1 Discretionary Data", true));
			}
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException (new StringBuffer ("Read Easy Entry Data: ").append (e.toString ()).toString (), false));
		} catch (STSRegistryException e) {
			throw (new STSApplicationLogicException (new StringBuffer ("Read Easy Entry Data: ").append (e.toString ()).toString (), false));
		} finally {
			// Logged on every exit, including failures.
			log.log (this, tno, 1,"Read Easy Entry Data complete");
		}
	}

	/**
	 * A card on the exception file is declined. If the file cannot be reached, this is logged and
	 * the card is treated as not listed. Otherwise an amount at or above the floor limit goes
	 * online, an amount at or above the threshold uses biased random selection, and a smaller one
	 * uses plain random selection.
	 */
	private int doEasyEntryTRM () {  // Terminal Risk Management
		log.log (this, tno, 2, "starting Easy Entry TRM");
		int response = APPROVE;
		int randomNumber;
	
		try {
			if (cps.isOnExceptionFile (((STSTerminal)terminal).iccData, ((STSTerminal)terminal).issuerData, ((STSTerminal)terminal).terminalData, cps.getIoefTimeout ())) {
				response = DECLINE;
			}
		} catch (STSBusinessLogicException e) {
			log.log (this, tno, 0,"TRM: cannot access exception file"+e.toString ());
		}
		if (response == DECLINE) {
			STSBerTlv tlvPan = STSEMVRegistry.getBerTlv(((STSTerminal)terminal).iccData,"5A");
			if (tlvPan != null) {
				log.log (this, tno, 1,"TRM: card is on exception file", tlvPan.getValue());
			} else {
				log.log (this, tno, 1,"TRM: card is on exception file");
			}
		} else {
			if (amount >= floorLimit) {
				log.log (this, tno, 2,"TRM: over (or equal to) floor limit");
				response = GOONLINE;
			} else {
				if (amount >= thresholdBiasedRandomSelection) {
					do {
						// 0.5 + 100 * random lies in [0.5, 100.5), and truncation gives 0 to 100;
						// rejecting 0 and 100 leaves 1 to 99.
						randomNumber = (int)(0.5+((100)*Math.random()));
					} while ((randomNumber <= 0) || (randomNumber >= 100));
					log.log (this, tno, 2,"TRM: Terminal random number is " + randomNumber);
					// Here threshold <= amount < floorLimit, so the divisor is positive and the
					// factor lies in [0, 1). With a threshold of 2000, a floor of 10000 and an
					// amount of 6000, the factor is 0.5; a target of 10 and a maximum of 50 then
					// give 10 + 40 * 0.5 = 30, so random numbers 1 to 30 go online.
					double interpolationFactor = ((double)(amount - thresholdBiasedRandomSelection)/(double)(floorLimit - thresholdBiasedRandomSelection));
					double transactionTargetPercent = ((double)targetPercentRandomSelection + (((double)maximumBiasedRandomSelection-(double)targetPercentRandomSelection) * interpolationFactor));
					if (randomNumber <= transactionTargetPercent) {
						log.log (this, tno, 2,"TRM: biased randomly selected for OLA");
						response = GOONLINE;
					} else {
						log.log (this, tno, 2,"TRM: under floor limit and not selected biased randomly");
					}
				} else {
					do {
						randomNumber = (int)(0.5+((100)*Math.random()));
					} while ((randomNumber <= 0) || (randomNumber >= 100));
					log.log (this, tno, 2,"TRM: Terminal random number is " + randomNumber);
					// With a target of 10, numbers 1 to 10 out of 1 to 99 go online.
					if (randomNumber <= targetPercentRandomSelection) {
						log.log (this, tno, 2,"TRM: randomly selected for OLA");
						response = GOONLINE;
					} else {
						log.log (this, tno, 2,"TRM: under floor limit and not selected randomly");
					}
				}
			}
		}
		log.log (this, tno, 1,"Terminal Risk Management complete");	
		return (response);
	}

	/**
	 * Returns only for 9000 and any 62xx or 63xx status. Listed error codes throw with their own
	 * message: 8E01 to 8E09 without abort, the rest with abort. Anything unlisted reaches the
	 * final "Status Word unknown" throw. Bytes are compared as signed Java values, so 0x90 appears
	 * as -112 and 0x82 as -126.
	 */
	private void  doStatusWordResponse(byte[] response) throws STSApplicationLogicException {
		if (response.length < 2) {
			throw (new STSApplicationLogicException ("Status Word response too short", true));
		}
		if ((response[response.length - 2] == -112) && (response[response.length - 1] ==  0)) {
			return;   // normal response
		}
		switch (response[response.length - 2]) {
			case 98:
				switch (response[response.length - 1]) {
					default:
						return;      // this is a warning 
				}
			case 99:
				switch (response[response.length - 1]) {
					default:
						return;      // this is a warning 
				}
			case 103:
				switch (response[response.length - 1]) {
					case 0:
						throw (new STSApplicationLogicException ("6700 Wrong length (Lc incorrect or Le not present)", true));
				}
				// An unlisted second byte breaks out to the final unknown-status throw; the same
				// holds for the cases below.
				break;
			case 105:
				switch (response[response.length - 1]) {
					case -126:
						throw (new STSApplicationLogicException ("6982 Security status not satisfied", true));
					case -125:
						throw (new STSApplicationLogicException ("6983 Command not allowed; authentication method blocked", true));
					case -124:
						throw (new STSApplicationLogicException ("6984 Command not allowed; reference data invalidated", true));
					case -123:
						throw (new STSApplicationLogicException ("6985 Command not allowed; conditions of use not satisfied", true));
				}
				break;
			case 106:
				switch (response[response.length - 1]) {
					case -127:
						throw (new STSApplicationLogicException ("6A81 Wrong parameter(s) P1 P2; function not supported", true));
					case -126:
						throw (new STSApplicationLogicException ("6A82 Wrong parameter(s) P1 P2; file not found", true));
					case -125:
						throw (new STSApplicationLogicException ("6A83 Wrong parameter(s) P1 P2; record not found", true));
					case -122:
						throw (new STSApplicationLogicException ("6A86 Incorrect parameters P1 P2", true));
					case -120:
						throw (new STSApplicationLogicException ("6A88 Data object not found", true));
				}
				break;
			case 109:
				switch (response[response.length - 1]) {
					case 0:
						throw (new STSApplicationLogicException ("6D00 instruction code not supported or invalid", true));
				}
				break;
			case 110:
				switch (response[response.length - 1]) {
					case 0:
						throw (new STSApplicationLogicException ("6E00 Class not supported", true));
				}
				break;
			case -126:
				switch (response[response.length - 1]) {
					case 0: 
						throw (new STSApplicationLogicException ("8200 Power could not be applied to card", true));
					case 1: 
						throw (new STSApplicationLogicException ("8201 Card is drawing too much current", true));
				}
				break;
			case -114:
				switch (response[response.length - 1]) {
					case 0: 
						throw (new STSApplicationLogicException ("8E00 Card reader not responding", true));
					case 1: 
						throw (new STSApplicationLogicException ("8E01 Invalid overall command length", false));
					case 2: 
						throw (new STSApplicationLogicException ("8E02 Invalid transmitted data length", false));
					case 3: 
						throw (new STSApplicationLogicException ("8E03 Invalid instruction", false));
					case 4: 
						throw (new STSApplicationLogicException ("8E04 Instruction not supported by this reader", false));
					case 5: 
						throw (new STSApplicationLogicException ("8E05 Invalid parameters", false));
					case 6: 
						throw (new STSApplicationLogicException ("8E06 Transmitted data length does not match Lc", false));
					case 7: 
						throw (new STSApplicationLogicException ("8E07 Invalid transmitted data", false));
					case 8: 
						throw (new STSApplicationLogicException ("8E08 Last transmitted byte is not '00'", false));
					case 9: 
						throw (new STSApplicationLogicException ("8E09 Command not valid at this point", false));
					case 10: 
						throw (new STSApplicationLogicException ("8E0A Timeout has expired", true));
					case -128: 
						throw (new STSApplicationLogicException ("8E80 Native ASCII error message given by reader", true));
					case -127: 
						throw (new STSApplicationLogicException ("8E81 Card reader general error", true));
					case -126: 
						throw (new STSApplicationLogicException ("8E82 Card reader communications error", true));
					case -125: 
						throw (new STSApplicationLogicException ("8E83 Card reader rejected command", true));
					case -124: 
						throw (new STSApplicationLogicException ("8E84 Card not present or not fully inserted", true));
					case -123: 
						throw (new STSApplicationLogicException ("8E85 Card not powered up", true));
					case -122: 
						throw (new STSApplicationLogicException ("8E86 Card interface general error", true));
				}
		}
		// Reached for every status word not handled above; the two status bytes are printed with
		// STSPacking.fromPackedByte.
		throw (new STSApplicationLogicException (STSPacking.fromPackedByte(response, (response.length - 2), 2)+" Status Word unknown", true));
	}
}
