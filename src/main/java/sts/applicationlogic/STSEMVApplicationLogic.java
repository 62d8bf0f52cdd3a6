package sts.applicationlogic;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCVMProcessing;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSStandInProcessing;
import sts.businesslogic.basicPinVerification;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDate;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * <p>
 *  The EMV kernel: performs all the EMV COMMANDS and terminal decisions of a single ICC
 *  transaction on the selected application (EMV 4.1 Book 3, 10): initiate application processing,
 *  read application data, offline data authentication (SDA, DDA), processing restrictions,
 *  cardholder verification, terminal risk management, terminal action analysis, first GENERATE
 *  AC, online processing, issuer authentication and scripts, second GENERATE AC and completion.
 *  <p>
 *  The transaction is run by doApplicationLogic () on an instance built for the transaction. When
 *  the POS must act (amounts, referrals) the method returns with the state in DF09 and a later
 *  call on the same instance continues where it stopped. The results are left in the terminal
 *  data: DF07 transaction result, DF09 state, 8A, 95, 9B, 9F34, DF41; the first cryptogram is
 *  copied to ICC DF20.
 */
public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {
	private final static String version = "STS EMV Application Logic 4.10 16/09/2009";

	// steps of the transaction; a pause keeps the step so the next call resumes it
	private static final int AMOUNTS        = 0;
	private static final int INITIATE       = 1;
	private static final int READ           = 2;
	private static final int ODA            = 3;
	private static final int RESTRICTIONS   = 4;
	private static final int CVM            = 5;
	private static final int TRM            = 6;
	private static final int GENAC1         = 7;
	private static final int CARD_REFERRAL  = 8;
	private static final int ONLINE         = 9;
	private static final int ISSUER_REFERRAL= 10;
	private static final int COMPLETION     = 11;
	private static final int FINISH         = 12;
	private static final int DONE           = 13;

	// cryptogram types (GENERATE AC P1 and CID bits 8-7)
	static final int AAC  = 0x00;
	static final int TC   = 0x40;
	static final int ARQC = 0x80;
	static final int AAR  = 0xC0;

	private static final byte[] UTGO_OFFLINE_DECLINED = {(byte)'Z', (byte)'3'};
	private static final byte[] ONLINE_APPROVED = {(byte)'0', (byte)'0'};
	private static final byte[] ONLINE_DECLINED = {(byte)'0', (byte)'5'};

	private STSEMVTerminal terminal;
	private STSEMVRegistry reg;
	private STSSmartCardReader scr;
	private STSLogging log;
	private STSBusinessLogic cps;
	private Hashtable terminalData;
	private String terminalDataset;
	private int tno;
	private int step = AMOUNTS;
	private boolean paused = false;

	private byte[] tvr;                       // 95, live
	private byte[] tsi;                       // 9B, live
	private byte[] cvmResults;                // 9F34, live
	private byte[] arc;                       // 8A, live
	private byte[] transactionResult;         // DF07, live
	private byte[] transactionState;          // DF09, live
	private byte[] aip;
	private ByteArrayOutputStream staticData; // records for offline data authentication
	private boolean staticDataError = false;  // an ODA record was not a template 70
	private boolean terminalOfflineOnly = false;
	private long amount;
	private long cashBack;
	private boolean signatureRequired = false;
	private boolean referralPending = false;
	private boolean onlineResponse = false;   // an issuer response was received
	private int cryptogram;                   // asked for at the second GENERATE AC
	private boolean refundDecline = false;    // card asked for a decline right after reading it

	public STSEMVApplicationLogic(STSEMVTransaction transaction) throws STSApplicationLogicException {
		super(transaction);
		terminal = transaction.terminal;
		reg = terminal.emvRegistry;
		cps = terminal.cardPaymentSystem;
		scr = terminal.smartCardReader;
		log = terminal.logging;
		terminalData = terminal.terminalData;
		Calendar transactionTime = Calendar.getInstance();

		try {
			terminalDataset = terminal.selectedAid.getDataset();
			if (terminalDataset == null) terminalDataset = "";
			terminalData.put("DF00", new STSBerTlv("DF00", terminalDataset.length(), terminalDataset.getBytes()));

			// Application Identifier (terminal) from the selected AID
			STSBerTlv tlvOld = STSEMVRegistry.getBerTlv(terminalData, "9F06");
			STSBerTlv tlvNew = new STSBerTlv("9F06", terminal.selectedAid.getLength(), terminal.selectedAid.getAid());
			if (tlvOld != null) {
				tlvNew.setName(tlvOld.getName());
				tlvNew.setFormat(tlvOld.getFormat());
				tlvNew.setExcludefromDol(tlvOld.isExcludefromDol());
				tlvNew.setLengthMax(tlvOld.getLengthMax());
				tlvNew.setLengthMin(tlvOld.getLengthMin());
			}
			terminalData.put("9F06", tlvNew);

			// transaction date, time and sequence counter, all BCD
			setBcd("9A", STSDate.getDateAsLong(transactionTime), 3);
			setBcd("9F21", STSDate.getTimeAsLong(transactionTime), 3);
			STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, "9F41");
			long sequence = (tlv == null) ? 0 : bcdToLong(tlv.getValue());
			sequence++;
			int digits = ((tlv == null) ? 4 : tlv.getLength()) * 2;
			if (Long.toString(sequence).length() > digits) sequence = 0;   // wraps after all 9s
			setBcd("9F41", sequence, (tlv == null) ? 4 : tlv.getLength());
			tno = (int)sequence;

			// terminal types 13, 23, 16, 26 and 36 support offline transactions only
			byte terminalType = getTerminalTag("9F35").getValue()[0];
			terminalOfflineOnly = (terminalType == 0x13 || terminalType == 0x23 || terminalType == 0x16
				|| terminalType == 0x26 || terminalType == 0x36);

			tvr = liveValue("95", 5);
			tsi = liveValue("9B", 2);
			cvmResults = liveValue("9F34", 3);
			arc = liveValue("8A", 2);
			System.arraycopy(STSConstants.INITIAL_ARC, 0, arc, 0, arc.length);
			transactionResult = liveValue("DF07", 1);
			transactionResult[0] = 5;                // failure until a result is known
			transactionState = liveValue("DF09", 1);
			transactionState[0] = 0;
			if (terminalData.containsKey("DF40")) {
				liveValue("DF41", 1)[0] = 0;
			}
			terminalData.remove("99");               // the online PIN of an earlier transaction
		} catch (NullPointerException e) {
			throw (new STSApplicationLogicException("mandatory Terminal data is missing", true));
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException("mandatory Terminal data would not convert: " + e.toString(), true));
		}
	}

	public static String getVersion() {
		return (version);
	}

	/**
	 * Refund handling: after Read Application Data the card is asked for a decline cryptogram
	 * (AAC) at once, without data authentication, cardholder verification or risk management.
	 */
	public void setRefundDecline(boolean refundDecline) {
		this.refundDecline = refundDecline;
	}

	/**
	 * Runs the transaction from the current step. Returns when the transaction is complete
	 * (DF09 6, 7, 8 or 11), when the POS must act (DF09 1, 2, 4, 5), when the card needs Visa Easy
	 * Entry (9) or another application must be tried (10).
	 */
	public void doApplicationLogic() throws STSApplicationLogicException {
		log.log(this, tno, 1, ((step == AMOUNTS) ? "starting" : "resuming") + " EMV transaction " + tno);
		try {
			while (step != DONE) {
				switch (step) {
					case AMOUNTS:
						if (!doCheckAmounts()) return;
						transaction.transactionTiming[4] = System.currentTimeMillis();
						terminal.issuerData = new Hashtable();
						clearIssuerScriptResults();
						step = INITIATE;
						break;
					case INITIATE:
						if (!doInitiateApplication()) {
							step = DONE;
							return;
						}
						step = READ;
						break;
					case READ:
						doReadApplicationData();
						step = refundDecline ? GENAC1 : ODA;
						break;
					case ODA:
						doOfflineDataAuthentication();
						step = RESTRICTIONS;
						break;
					case RESTRICTIONS:
						doProcessingRestrictions();
						step = CVM;
						break;
					case CVM:
						doCardholderVerification();
						step = TRM;
						break;
					case TRM:
						doTerminalRiskManagement();
						step = GENAC1;
						break;
					case GENAC1:
						step = doFirstGenerateAC();
						break;
					case CARD_REFERRAL:
						if (!paused) {
							pause(4);
							return;
						}
						paused = false;
						if (isAttendantApproval()) {
							log.log(this, tno, 1, "Card referral approved by the attendant");
							setResult(3, null);
							cryptogram = TC;
						} else {
							log.log(this, tno, 1, "Card referral declined");
							setResult(5, STSConstants.OFFLINE_DECLINED);
							cryptogram = AAC;
						}
						step = COMPLETION;
						break;
					case ONLINE:
						step = doOnlineProcessing();
						break;
					case ISSUER_REFERRAL:
						if (!paused) {
							pause(5);
							return;
						}
						paused = false;
						if (isAttendantApproval()) {
							log.log(this, tno, 1, "Issuer referral approved by the attendant");
							setResult(3, null);
							cryptogram = TC;
						} else {
							log.log(this, tno, 1, "Issuer referral declined");
							setResult(4, null);
							cryptogram = AAC;
						}
						doIssuerAuthenticationAndScripts("71");
						step = COMPLETION;
						break;
					case COMPLETION:
						doCompletion();
						step = FINISH;
						break;
					case FINISH:
						doFinish();
						step = DONE;
						break;
				}
			}
		} catch (STSApplicationLogicException e) {
			step = DONE;
			if (e.isCancel()) {
				transactionResult[0] = 9;
				transactionState[0] = 11;
				scr.cardOff();
				log.log(this, tno, 0, "!TRANSACTION CANCELLED! " + e.toString());
				throw (e);
			} else if (e.isAbort()) {
				transactionResult[0] = 5;
				transactionState[0] = 11;
				scr.cardOff();
				log.log(this, tno, 0, "!TRANSACTION ABORTED! " + e.toString());
				throw (e);
			} else {
				transactionState[0] = 10;
				log.log(this, tno, 0, "processing terminated: " + e.toString());
				log.log(this, tno, 1, "Exiting to try another AID");
			}
		}
	}

	private void pause(int state) {
		paused = true;
		transactionState[0] = (byte)state;
		// the attendant's answer must be given after the prompt
		STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, "DF0B");
		if (tlv != null && tlv.getLength() > 0) tlv.getValue()[0] = 0;
		log.log(this, tno, 1, "Waiting for the POS (state " + state + ")");
	}

	private boolean isAttendantApproval() {
		STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, "DF0B");
		return tlv != null && tlv.getLength() > 0 && tlv.getValue()[0] == 2;
	}

	/**
	 * The amount authorised (and the cashback amount of a cashback) must be known; otherwise the
	 * POS is asked for them (DF09 1 or 2).
	 */
	private boolean doCheckAmounts() throws STSApplicationLogicException {
		transactionState[0] = 0;
		try {
			STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, "9F02");
			amount = (tlv == null) ? 0 : tlv.getValueAsLong();
			tlv = STSEMVRegistry.getBerTlv(terminalData, "9F03");
			cashBack = (tlv == null) ? 0 : tlv.getValueAsLong();
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException("Amount would not convert: " + e.toString(), true));
		}
		if (amount == 0) {
			transactionState[0] = 1;
			log.log(this, tno, 1, "Amount required");
			return false;
		}
		if (getTransactionType() == STSConstants.ISO_CASHBACK[0] && cashBack == 0) {
			transactionState[0] = 2;
			log.log(this, tno, 1, "Cashback amount required");
			return false;
		}
		STSBerTlv tlv = getTerminalTag("DF0A");
		byte[] opmode = (tlv == null) ? OPMD_DEFAULT : tlv.getValue();
		if ((opmode[0] & 0x80) != 0) {
			amount += cashBack;
		} else if (cashBack > amount) {
			throw (new STSApplicationLogicException("cashback exceeds transaction amount: " + cashBack + ">" + amount, true));
		}
		return true;
	}

	/**
	 * Initiate Application Processing (Book 3, 10.1): GET PROCESSING OPTIONS with the PDOL data.
	 * Returns false when the card asks for Visa Easy Entry (DF09 9).
	 */
	private boolean doInitiateApplication() throws STSApplicationLogicException {
		STSBerTlv pdol = getIcc("9F38");
		byte[] pdolData = (pdol == null) ? new byte[0] : buildDolData(pdol.getValue());
		byte[] command = new byte[pdolData.length + 8];
		command[0] = (byte)0x80;
		command[1] = (byte)0xA8;
		command[4] = (byte)(pdolData.length + 2);
		command[5] = (byte)0x83;
		command[6] = (byte)pdolData.length;
		System.arraycopy(pdolData, 0, command, 7, pdolData.length);
		byte[] response = exchange("Get Processing Options", command);
		int sw = getSw(response);
		if (sw == 0x6985) {
			throw (new STSApplicationLogicException("6985 Conditions of use not satisfied", false));
		}
		if ((sw == 0x6D00 || sw == 0x6E00) && reg.isEasyEntrySupported()) {
			log.log(this, tno, 1, "Get Processing Options not supported: Visa Easy Entry");
			transactionState[0] = 9;
			return false;
		}
		checkSw(response);
		Vector objects = new Vector();
		if ((response[0] & 0xFF) == 0x80) {
			Vector template = new Vector();
			parseTlv(response, 0, response.length - 2, template, false);
			byte[] value = (byte[])((Object[])template.elementAt(0))[1];
			if (value.length < 2) throw (new STSApplicationLogicException("Get Processing Options: response too short", true));
			byte[] afl = new byte[value.length - 2];
			System.arraycopy(value, 2, afl, 0, afl.length);
			objects.addElement(new Object[] {"82", new byte[] {value[0], value[1]}, null});
			objects.addElement(new Object[] {"94", afl, null});
		} else if ((response[0] & 0xFF) == 0x77) {
			parseTlv(response, 0, response.length - 2, objects, true);
		} else {
			throw (new STSApplicationLogicException("Get Processing Options: unknown response format", true));
		}
		storeIccData(objects, true);
		if (getIcc("82") == null || getIcc("94") == null) {
			throw (new STSApplicationLogicException("ICC data missing mandatory object: AIP or AFL", true));
		}
		aip = getIcc("82").getValue();
		log.log(this, tno, 1, "Initiate Application Processing complete");
		return true;
	}

	/**
	 * Read Application Data (Book 3, 10.2): the records the AFL names, keeping those for offline
	 * data authentication.
	 */
	private void doReadApplicationData() throws STSApplicationLogicException {
		transaction.transactionTiming[6] = System.currentTimeMillis();
		byte[] afl = getIcc("94").getValue();
		if (afl.length == 0 || afl.length % 4 != 0) {
			throw (new STSApplicationLogicException("AFL length " + afl.length + " invalid", true));
		}
		staticData = new ByteArrayOutputStream();
		byte[] command = new byte[READ_RECORD.length];
		System.arraycopy(READ_RECORD, 0, command, 0, READ_RECORD.length);
		for (int i = 0; i < afl.length; i += 4) {
			int sfi = (afl[i] & 0xFF) >> 3;
			int first = afl[i + 1] & 0xFF;
			int last = afl[i + 2] & 0xFF;
			int odaRecords = afl[i + 3] & 0xFF;
			if (sfi == 0 || sfi == 31 || first == 0 || last < first || odaRecords > last - first + 1) {
				throw (new STSApplicationLogicException("AFL entry invalid: " + STSPacking.fromPackedByte(afl, i, 4), true));
			}
			command[3] = (byte)((sfi << 3) | 4);
			for (int record = first; record <= last; record++) {
				command[2] = (byte)record;
				byte[] response = exchange("Read Record SFI=" + sfi + " record " + record, command);
				checkSw(response);
				boolean template70 = (response[0] & 0xFF) == 0x70;
				if (sfi <= 10 && !template70) {
					throw (new STSApplicationLogicException("SFI=" + sfi + " record " + record + " is not a template 70", true));
				}
				Vector objects = new Vector();
				parseTlv(response, 0, response.length - 2, objects, false);
				if (record - first < odaRecords) {
					if (sfi <= 10) {
						byte[] value = (byte[])((Object[])objects.elementAt(0))[1];
						staticData.write(value, 0, value.length);
					} else {
						if (!template70) staticDataError = true;
						staticData.write(response, 0, response.length - 2);
					}
				}
				if (template70) {
					Vector primitives = new Vector();
					parseTlv(response, 0, response.length - 2, primitives, true);
					storeIccData(primitives, false);
				}
			}
		}
		String[] mandatory = {"5F24", "5A", "8C", "8D"};
		for (int i = 0; i < mandatory.length; i++) {
			if (getIcc(mandatory[i]) == null) {
				throw (new STSApplicationLogicException("ICC data missing mandatory object: " + mandatory[i], true));
			}
		}
		transaction.transactionTiming[7] = System.currentTimeMillis();
		log.log(this, tno, 1, "Read Application Data complete");
	}

	/**
	 * Offline Data Authentication (Book 3, 10.3): DDA when card and terminal support it, else SDA,
	 * else "offline data authentication not performed".
	 */
	private void doOfflineDataAuthentication() throws STSApplicationLogicException {
		transaction.transactionTiming[8] = System.currentTimeMillis();
		byte[] capabilities = getTerminalValue("9F33", 3);
		byte[] staticDataValue = getStaticDataToAuthenticate();
		if ((aip[0] & 0x20) != 0 && (capabilities[2] & 0x40) != 0) {
			log.log(this, tno, 2, "performing DDA");
			tsi[0] |= 0x80;
			byte[] ddolData = null;
			byte[] sdad = null;
			STSBerTlv ddol = getIcc("9F49");
			if (ddol == null) ddol = getTerminalTag("DF15");        // default DDOL
			if (ddol != null && isInDol(ddol.getValue(), "9F37")) {
				ddolData = buildDolData(ddol.getValue());
				byte[] command = new byte[ddolData.length + 6];
				command[1] = (byte)0x88;
				command[4] = (byte)ddolData.length;
				System.arraycopy(ddolData, 0, command, 5, ddolData.length);
				byte[] response = exchange("Internal Authenticate", command);
				if (getSw(response) == 0x9000) {
					Vector objects = new Vector();
					parseTlv(response, 0, response.length - 2, objects, (response[0] & 0xFF) == 0x77);
					for (int i = 0; i < objects.size(); i++) {
						Object[] object = (Object[])objects.elementAt(i);
						if ("80".equals(object[0]) || "9F4B".equals(object[0])) sdad = (byte[])object[1];
					}
				}
			}
			if (sdad == null) {
				tvr[0] |= 0x08;     // DDA failed
			} else {
				byte[] iccDynamicNumber = performDDA(terminal.iccData, getCaKey(), staticDataValue, ddolData, sdad, tvr, Calendar.getInstance());
				if (iccDynamicNumber != null) storeIcc("9F4C", iccDynamicNumber, true);
			}
		} else if ((aip[0] & 0x40) != 0 && (capabilities[2] & 0x80) != 0) {
			log.log(this, tno, 2, "performing SDA");
			tsi[0] |= 0x80;
			byte[] dac = performSDA(terminal.iccData, getCaKey(), staticDataValue, tvr, Calendar.getInstance());
			if (dac != null) storeIcc("9F45", dac, true);
		} else {
			tvr[0] |= 0x80;         // offline data authentication not performed
		}
		transaction.transactionTiming[9] = System.currentTimeMillis();
		log.log(this, tno, 1, "Offline Data Authentication complete, TVR " + STSPacking.fromPackedByte(tvr, 0, 5));
	}

	/**
	 * The static data to be authenticated: the ODA records, then the AIP when the Static Data
	 * Authentication Tag List (9F4A) names it. Null when a record was unusable.
	 */
	private byte[] getStaticDataToAuthenticate() {
		if (staticDataError) return null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] records = staticData.toByteArray();
		data.write(records, 0, records.length);
		STSBerTlv tagList = getIcc("9F4A");
		if (tagList != null) {
			if (tagList.getLength() != 1 || tagList.getValue()[0] != (byte)0x82) return null;
			data.write(aip, 0, aip.length);
		}
		return data.toByteArray();
	}

	/**
	 * The CA public key (modulus, exponent) named by the RID of the AID and the index 8F.
	 */
	private byte[][] getCaKey() {
		STSBerTlv index = getIcc("8F");
		if (index == null || terminal.terminalKeys == null) return null;
		byte[] id = new byte[6];
		System.arraycopy(terminal.selectedAid.getAid(), 0, id, 0, 5);
		id[5] = index.getValue()[0];
		STSKey key = (STSKey)terminal.terminalKeys.get(STSPacking.fromPackedByte(id, 0, 6));
		if (key == null) {
			log.log(this, tno, 1, "CA public key not found: " + STSPacking.fromPackedByte(id, 0, 6));
			return null;
		}
		return new byte[][] {key.getModulus(), key.getExponent()};
	}

	/**
	 * Static Data Authentication (Book 2, 5). Sets the TVR bits of a failure (SDA failed; ICC data
	 * missing) and returns the Data Authentication Code, or null when SDA failed.
	 */
	static byte[] performSDA(Hashtable iccData, byte[][] caKey, byte[] staticData, byte[] tvr, Calendar today) {
		tvr[0] |= 0x02;                              // SDA selected
		byte[][] issuerKey = recoverIssuerKey(iccData, caKey, tvr, today);
		byte[] ssad = getValue(iccData, "93");
		if (ssad == null) tvr[0] |= 0x20;
		if (issuerKey == null || ssad == null || staticData == null || ssad.length != issuerKey[0].length) {
			tvr[0] |= 0x40;
			return null;
		}
		byte[] x = rsaRecover(ssad, issuerKey[0], issuerKey[1]);
		int n = x.length;
		if ((x[0] & 0xFF) != 0x6A || x[1] != 0x03 || (x[n - 1] & 0xFF) != 0xBC || x[2] != 0x01
			|| !checkHash(x, 1, n - 21, null, staticData)) {
			tvr[0] |= 0x40;
			return null;
		}
		return new byte[] {x[3], x[4]};
	}

	/**
	 * Dynamic Data Authentication (Book 2, 6) of the signed dynamic application data the card
	 * returned for the DDOL data. Sets the TVR bits of a failure (DDA failed; ICC data missing)
	 * and returns the ICC Dynamic Number, or null when DDA failed.
	 */
	static byte[] performDDA(Hashtable iccData, byte[][] caKey, byte[] staticData, byte[] ddolData, byte[] sdad, byte[] tvr, Calendar today) {
		byte[][] issuerKey = recoverIssuerKey(iccData, caKey, tvr, today);
		byte[] iccKey = null;
		byte[] iccExponent = getValue(iccData, "9F47");
		byte[] certificate = getValue(iccData, "9F46");
		if (certificate == null || iccExponent == null) tvr[0] |= 0x20;
		if (issuerKey != null && certificate != null && iccExponent != null && staticData != null
			&& certificate.length == issuerKey[0].length) {
			byte[] x = rsaRecover(certificate, issuerKey[0], issuerKey[1]);
			int n = x.length;
			byte[] remainder = getValue(iccData, "9F48");
			if ((x[0] & 0xFF) == 0x6A && x[1] == 0x04 && (x[n - 1] & 0xFF) == 0xBC && x[17] == 0x01
				&& checkHash(x, 1, n - 21, concat(remainder, iccExponent), staticData)
				&& isPanMatching(x, 2, 10, getValue(iccData, "5A")) && !isCertificateExpired(x[12], x[13], today)) {
				iccKey = getPublicKey(x, 21, n - 42, x[19] & 0xFF, remainder);
			}
		}
		if (iccKey == null || sdad.length != iccKey.length) {
			tvr[0] |= 0x08;
			return null;
		}
		byte[] x = rsaRecover(sdad, iccKey, iccExponent);
		int n = x.length;
		int ldd = x[3] & 0xFF;
		if ((x[0] & 0xFF) != 0x6A || x[1] != 0x05 || (x[n - 1] & 0xFF) != 0xBC || x[2] != 0x01 || ldd > n - 25
			|| !checkHash(x, 1, n - 21, null, ddolData)) {
			tvr[0] |= 0x08;
			return null;
		}
		int numberLength = x[4] & 0xFF;
		byte[] number = new byte[Math.min(numberLength, ldd - 1)];
		System.arraycopy(x, 5, number, 0, number.length);
		return number;
	}

	/**
	 * Recovers the issuer public key (modulus, exponent) from the Issuer Public Key Certificate
	 * (90) with the CA key; null when it fails. Missing data sets "ICC data missing".
	 */
	static byte[][] recoverIssuerKey(Hashtable iccData, byte[][] caKey, byte[] tvr, Calendar today) {
		byte[] certificate = getValue(iccData, "90");
		byte[] exponent = getValue(iccData, "9F32");
		if (certificate == null || exponent == null || getValue(iccData, "8F") == null) {
			tvr[0] |= 0x20;
			return null;
		}
		if (caKey == null || certificate.length != caKey[0].length) return null;
		byte[] x = rsaRecover(certificate, caKey[0], caKey[1]);
		int n = x.length;
		byte[] remainder = getValue(iccData, "92");
		if ((x[0] & 0xFF) != 0x6A || x[1] != 0x02 || (x[n - 1] & 0xFF) != 0xBC || x[11] != 0x01
			|| !checkHash(x, 1, n - 21, concat(remainder, exponent), null)
			|| !isPanMatching(x, 2, 4, getValue(iccData, "5A")) || isCertificateExpired(x[6], x[7], today)) {
			return null;
		}
		byte[] modulus = getPublicKey(x, 15, n - 36, x[13] & 0xFF, remainder);
		return (modulus == null) ? null : new byte[][] {modulus, exponent};
	}

	/**
	 * The public key of a certificate: the leftmost digits in the certificate, followed by the
	 * remainder when the key is longer.
	 */
	private static byte[] getPublicKey(byte[] x, int offset, int room, int keyLength, byte[] remainder) {
		byte[] key = new byte[keyLength];
		if (keyLength <= room) {
			System.arraycopy(x, offset, key, 0, keyLength);
		} else {
			if (remainder == null || remainder.length != keyLength - room) return null;
			System.arraycopy(x, offset, key, 0, room);
			System.arraycopy(remainder, 0, key, room, remainder.length);
		}
		return key;
	}

	/**
	 * Compares the SHA-1 over x[from..to) followed by the extra data with the 20 bytes after it.
	 */
	private static boolean checkHash(byte[] x, int from, int to, byte[] extra1, byte[] extra2) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(x, from, to - from);
			if (extra1 != null) sha.update(extra1);
			if (extra2 != null) sha.update(extra2);
			byte[] hash = sha.digest();
			for (int i = 0; i < 20; i++) {
				if (hash[i] != x[to + i]) return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}

	/**
	 * The PAN digits in the certificate (padded with F) must be the leftmost digits of 5A.
	 */
	private static boolean isPanMatching(byte[] x, int offset, int length, byte[] pan) {
		if (pan == null) return false;
		String certificatePan = STSPacking.fromPackedByte(x, offset, length);
		int f = certificatePan.indexOf('F');
		if (f >= 0) certificatePan = certificatePan.substring(0, f);
		String cardPan = STSPacking.fromPackedByte(pan, 0, pan.length);
		return certificatePan.length() >= 3 && cardPan.startsWith(certificatePan);
	}

	/**
	 * A certificate expires at the end of its month (MMYY).
	 */
	private static boolean isCertificateExpired(byte mm, byte yy, Calendar today) {
		int month = (int)bcdToLong(new byte[] {mm});
		int year = (int)bcdToLong(new byte[] {yy});
		year += (year < 50) ? 2000 : 1900;
		int now = today.get(Calendar.YEAR) * 100 + today.get(Calendar.MONTH) + 1;
		return year * 100 + month < now;
	}

	/**
	 * RSA recovery: data ^ exponent mod modulus, as many bytes as the modulus.
	 */
	static byte[] rsaRecover(byte[] data, byte[] modulus, byte[] exponent) {
		BigInteger result = new BigInteger(1, data).modPow(new BigInteger(1, exponent), new BigInteger(1, modulus));
		byte[] bytes = result.toByteArray();
		byte[] x = new byte[modulus.length];
		int length = Math.min(bytes.length, x.length);
		System.arraycopy(bytes, bytes.length - length, x, x.length - length, length);
		return x;
	}

	/**
	 * Processing Restrictions (Book 3, 10.4): application versions, application usage control,
	 * effective and expiration dates.
	 */
	private void doProcessingRestrictions() {
		STSBerTlv cardVersion = getIcc("9F08");
		STSBerTlv terminalVersion = getTerminalTag("9F09");
		if (cardVersion != null && terminalVersion != null && !java.util.Arrays.equals(cardVersion.getValue(), terminalVersion.getValue())) {
			tvr[1] |= 0x80;
		}
		STSBerTlv auc = getIcc("9F07");
		STSBerTlv issuerCountry = getIcc("5F28");
		STSBerTlv terminalCountry = getTerminalTag("9F1A");
		if (auc != null && auc.getLength() >= 2 && issuerCountry != null && terminalCountry != null) {
			byte[] usage = auc.getValue();
			boolean domestic = java.util.Arrays.equals(issuerCountry.getValue(), terminalCountry.getValue());
			int type = getTransactionType();
			boolean allowed;
			if (type == 0x01) {
				allowed = (usage[0] & (domestic ? 0x80 : 0x40)) != 0;
			} else if (type == STSConstants.ISO_CASHBACK[0]) {
				allowed = (usage[1] & (domestic ? 0x80 : 0x40)) != 0 && (usage[0] & (domestic ? 0x28 : 0x14)) != 0;
			} else {
				allowed = (usage[0] & (domestic ? 0x28 : 0x14)) != 0;
			}
			if ((usage[0] & 0x01) == 0) allowed = false;  // not valid at terminals other than ATMs
			if (!allowed) tvr[1] |= 0x10;
		}
		long today = getTerminalDate();
		STSBerTlv effective = getIcc("5F25");
		if (effective != null && toFullDate(bcdToLong(effective.getValue())) > today) tvr[1] |= 0x20;
		STSBerTlv expiry = getIcc("5F24");
		if (expiry != null && toFullDate(bcdToLong(expiry.getValue())) < today) tvr[1] |= 0x40;
		log.log(this, tno, 1, "Processing Restrictions complete, TVR " + STSPacking.fromPackedByte(tvr, 0, 5));
	}

	private long getTerminalDate() {
		STSBerTlv date = STSEMVRegistry.getBerTlv(terminalData, "9A");
		return toFullDate(bcdToLong(date.getValue()));
	}

	private static long toFullDate(long yymmdd) {
		return yymmdd + ((yymmdd / 10000 < 50) ? 20000000 : 19000000);
	}

	/**
	 * Cardholder Verification (Book 3, 10.5): the CVM list rules, offline and online PIN through
	 * the configured PIN verification, then the CVM plug-in (forced signature).
	 */
	private void doCardholderVerification() throws STSApplicationLogicException {
		transaction.transactionTiming[10] = System.currentTimeMillis();
		if ((aip[0] & 0x10) == 0) {
			cvmResults[0] = 0x3F;
			cvmResults[1] = 0;
			cvmResults[2] = 0;
		} else {
			STSBerTlv cvmList = getIcc("8E");
			if (cvmList == null || cvmList.getLength() < 10) {
				tvr[0] |= 0x20;      // ICC data missing
				cvmResults[0] = 0x3F;
				cvmResults[1] = 0;
				cvmResults[2] = 0;
			} else {
				byte[] list = cvmList.getValue();
				byte[] capabilities = getTerminalValue("9F33", 3);
				int rule = selectCvmRule(list, 8, capabilities, getCvmConditions(), tvr, cvmResults);
				while (rule >= 0) {
					int code = list[rule] & 0x3F;
					int result = performCvm(code);
					cvmResults[0] = list[rule];
					cvmResults[1] = list[rule + 1];
					cvmResults[2] = (byte)result;
					if (result != 1) break;
					if ((list[rule] & 0x40) == 0) {
						tvr[2] |= 0x80;        // cardholder verification was not successful
						break;
					}
					rule = selectCvmRule(list, rule + 2, capabilities, getCvmConditions(), tvr, cvmResults);
				}
			}
			tsi[0] |= 0x40;
		}
		int performed = cvmResults[0] & 0x3F;
		signatureRequired = (performed == 0x1E || performed == 0x03 || performed == 0x05) && cvmResults[2] != 1;

		STSCVMProcessing cvmProcessing = new STSCVMProcessing();
		cvmProcessing.setParent(terminal);
		try {
			if (cvmProcessing.isCVMRequired()) signatureRequired = true;
		} catch (STSBusinessLogicException e) {
			log.log(this, tno, 0, "CVM processing: " + e.toString());
		}
		transaction.transactionTiming[11] = System.currentTimeMillis();
		log.log(this, tno, 1, "Cardholder Verification complete, CVM Results " + STSPacking.fromPackedByte(cvmResults, 0, 3));
	}

	/**
	 * The values the CVM conditions test: amount, X and Y in the application currency, the
	 * transaction type and whether the terminal is unattended.
	 */
	private long[] getCvmConditions() {
		STSBerTlv applicationCurrency = getIcc("9F42");
		STSBerTlv currency = getTerminalTag("5F2A");
		boolean inApplicationCurrency = applicationCurrency != null && currency != null
			&& java.util.Arrays.equals(applicationCurrency.getValue(), currency.getValue());
		int terminalType = getTerminalTag("9F35").getValue()[0] & 0x0F;
		boolean unattended = terminalType >= 4;
		return new long[] {amount, inApplicationCurrency ? 1 : 0, getTransactionType(), unattended ? 1 : 0};
	}

	/**
	 * Finds the next CVM rule of the list (from the offset) whose condition is satisfied and whose
	 * method the terminal supports. Rules that are not supported or recognised set their TVR bit
	 * and end the search unless they ask for the next rule. Returns the rule offset, or -1 with the
	 * CVM results and TVR set for a failed verification.
	 *
	 * @param conditions amount authorised, in application currency (1/0), transaction type,
	 *                   unattended (1/0)
	 */
	static int selectCvmRule(byte[] list, int offset, byte[] capabilities, long[] conditions, byte[] tvr, byte[] cvmResults) {
		long x = ((long)(list[0] & 0xFF) << 24) | ((list[1] & 0xFF) << 16) | ((list[2] & 0xFF) << 8) | (list[3] & 0xFF);
		long y = ((long)(list[4] & 0xFF) << 24) | ((list[5] & 0xFF) << 16) | ((list[6] & 0xFF) << 8) | (list[7] & 0xFF);
		long amount = conditions[0];
		boolean appCurrency = conditions[1] != 0;
		int type = (int)conditions[2];
		boolean unattended = conditions[3] != 0;
		boolean anySatisfied = offset > 8;
		for (int i = offset; i + 1 < list.length; i += 2) {
			int code = list[i] & 0x3F;
			boolean satisfied;
			switch (list[i + 1] & 0xFF) {
				case 0x00: satisfied = true; break;
				case 0x01: satisfied = unattended && type == 0x01; break;
				case 0x02: satisfied = type != 0x01 && type != STSConstants.ISO_CASHBACK[0]; break;
				case 0x03: satisfied = isCvmSupported(code, capabilities); break;
				case 0x04: satisfied = !unattended && type == 0x01; break;
				case 0x05: satisfied = type == STSConstants.ISO_CASHBACK[0]; break;
				case 0x06: satisfied = appCurrency && amount < x; break;
				case 0x07: satisfied = appCurrency && amount > x; break;
				case 0x08: satisfied = appCurrency && amount < y; break;
				case 0x09: satisfied = appCurrency && amount > y; break;
				default:   satisfied = false; break;
			}
			if (!satisfied) continue;
			anySatisfied = true;
			cvmResults[0] = list[i];
			cvmResults[1] = list[i + 1];
			cvmResults[2] = 1;
			boolean recognised = code <= 0x05 || code == 0x1E || code == 0x1F || code >= 0x20;
			if (!recognised) {
				tvr[2] |= 0x40;             // unrecognised CVM
			} else if (code == 0x00 || code >= 0x20) {
				// "fail CVM processing" or a proprietary method: fails
			} else if (isCvmSupported(code, capabilities)) {
				return i;
			} else if (code == 0x01 || code == 0x02 || code == 0x03 || code == 0x04 || code == 0x05) {
				tvr[2] |= 0x10;             // PIN entry required and PIN pad not present
			}
			if ((list[i] & 0x40) == 0) {
				tvr[2] |= 0x80;             // cardholder verification was not successful
				return -1;
			}
		}
		if (!anySatisfied) {
			cvmResults[0] = 0x3F;
			cvmResults[1] = 0;
			cvmResults[2] = 1;
		}
		tvr[2] |= 0x80;
		return -1;
	}

	private static boolean isCvmSupported(int code, byte[] capabilities) {
		switch (code) {
			case 0x01: return (capabilities[1] & 0x80) != 0;
			case 0x02: return (capabilities[1] & 0x40) != 0;
			case 0x03: return (capabilities[1] & 0xA0) == 0xA0;
			case 0x04: return (capabilities[1] & 0x10) != 0;
			case 0x05: return (capabilities[1] & 0x30) == 0x30;
			case 0x1E: return (capabilities[1] & 0x20) != 0;
			case 0x1F: return (capabilities[1] & 0x08) != 0;
			default:   return false;
		}
	}

	/**
	 * Performs a CVM; returns the CVM result: 0 unknown, 1 failed, 2 successful.
	 */
	private int performCvm(int code) throws STSApplicationLogicException {
		switch (code) {
			case 0x1F:
				return 2;
			case 0x1E:
				return 0;
			default:
				break;
		}
		// offline PIN (plaintext; the PIN pad enciphers when it must), or the online PIN: its
		// block from the PIN pad is sent with the authorisation as Transaction PIN Data (99)
		STSPinVerification pinVerification = terminal.pinVerification;
		byte[] st;
		if (pinVerification != null) {
			st = pinVerification.verifyPIN(code == 0x02 ? basicPinVerification.PIN_TYPE_ONLINE : basicPinVerification.PIN_TYPE_OFFLINE_PLAINTEXT);
		} else {
			st = STSPinVerification.PIN_PAD_FAILURE;
		}
		log.log(this, tno, 2, "PIN verification:", st);
		if (isStatus(st, STSPinVerification.PIN_OK) && code == 0x02) {
			try {
				terminalData.put("99", new STSBerTlv("99", st.length - 2, subArray(st, 0, st.length - 2)));
			} catch (STSBerTlvException e) {
				throw (new STSApplicationLogicException("PIN block would not convert: " + e.toString(), true));
			}
			tvr[2] |= 0x04;            // online PIN entered
		}
		if (isStatus(st, STSPinVerification.PIN_OK)) {
			return (code == 0x02 || code == 0x03 || code == 0x05) ? 0 : 2;
		}
		if (isStatus(st, STSPinVerification.PIN_TRANSACTION_CANCELLED)) {
			throw (new TransactionCancelledException("PIN entry cancelled"));
		}
		if (isStatus(st, STSPinVerification.PIN_TRY_LIMIT_EXCEEDED)) {
			tvr[2] |= 0x20;
		} else if (isStatus(st, STSPinVerification.PIN_SKIPPED) || isStatus(st, STSPinVerification.PIN_TIME_OUT)) {
			tvr[2] |= 0x08;            // PIN pad present but PIN not entered
		} else {
			tvr[2] |= 0x10;            // PIN pad not working
		}
		return 1;
	}

	private static boolean isStatus(byte[] st, byte[] status) {
		return st != null && st.length >= 2 && st[st.length - 2] == status[0] && st[st.length - 1] == status[1];
	}

	/**
	 * Terminal Risk Management (Book 3, 10.6): exception file, floor limit, random transaction
	 * selection and velocity checking.
	 */
	private void doTerminalRiskManagement() throws STSApplicationLogicException {
		try {
			if (cps.isOnExceptionFile(terminal.iccData, terminal.issuerData, terminalData, cps.getIoefTimeout())) {
				tvr[0] |= 0x10;
				log.log(this, tno, 1, "TRM: card is on exception file");
			}
		} catch (STSBusinessLogicException e) {
			log.log(this, tno, 0, "TRM: cannot access exception file " + e.toString());
		}
		try {
			long floorLimit = getTerminalLong("9F1B", 0);
			long target = getTerminalLong("DF01", 0);
			long threshold = getTerminalLong("DF02", 0);
			long maximum = getTerminalLong("DF03", 0);
			if (!checkFloorLimit(amount, floorLimit, tvr)) {
				int random = 1 + (int)(Math.random() * 99);
				checkRandomSelection(amount, floorLimit, threshold, (int)target, (int)maximum, random, tvr);
			}
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException("TRM parameters would not convert: " + e.toString(), true));
		}
		doVelocityChecking();
		tsi[0] |= 0x08;
		log.log(this, tno, 1, "Terminal Risk Management complete, TVR " + STSPacking.fromPackedByte(tvr, 0, 5));
	}

	/**
	 * Floor limit check: an amount equal to or over the floor limit sets "transaction exceeds
	 * floor limit". Returns true when it was set.
	 */
	static boolean checkFloorLimit(long amount, long floorLimit, byte[] tvr) {
		if (amount >= floorLimit) {
			tvr[3] |= 0x80;
			return true;
		}
		return false;
	}

	/**
	 * Random transaction selection (Book 3, 10.6.2) of a transaction under the floor limit, with the
	 * random number (1-99) given. Sets "transaction selected randomly for online processing".
	 */
	static boolean checkRandomSelection(long amount, long floorLimit, long threshold, int targetPercent, int maximumPercent, int random, byte[] tvr) {
		double percent = targetPercent;
		if (amount >= threshold && floorLimit > threshold) {
			double interpolation = (double)(amount - threshold) / (double)(floorLimit - threshold);
			percent = targetPercent + (maximumPercent - targetPercent) * interpolation;
		}
		if (random <= percent) {
			tvr[3] |= 0x10;
			return true;
		}
		return false;
	}

	/**
	 * Velocity checking (Book 3, 10.6.3) with the card's consecutive offline limits.
	 */
	private void doVelocityChecking() throws STSApplicationLogicException {
		STSBerTlv lower = getIcc("9F14");
		STSBerTlv upper = getIcc("9F23");
		if (lower == null || upper == null) return;
		byte[] atc = getData("9F36");
		byte[] lastOnlineAtc = getData("9F13");
		if (atc == null || lastOnlineAtc == null) {
			tvr[3] |= 0x60;
			if (lastOnlineAtc == null) return;
		}
		long last = binaryToLong(lastOnlineAtc);
		if (last == 0) tvr[1] |= 0x08;       // new card
		if (atc == null) return;
		long offline = binaryToLong(atc) - last;
		if (offline > binaryToLong(lower.getValue())) tvr[3] |= 0x40;
		if (offline > binaryToLong(upper.getValue())) tvr[3] |= 0x20;
	}

	private byte[] getData(String tag) throws STSApplicationLogicException {
		byte[] command = {(byte)0x80, (byte)0xCA, (byte)Integer.parseInt(tag.substring(0, 2), 16), (byte)Integer.parseInt(tag.substring(2), 16), 0};
		byte[] response = exchange("Get Data " + tag, command);
		if (getSw(response) != 0x9000) return null;
		Vector objects = new Vector();
		parseTlv(response, 0, response.length - 2, objects, true);
		if (objects.isEmpty() || !tag.equals(((Object[])objects.elementAt(0))[0])) return null;
		return (byte[])((Object[])objects.elementAt(0))[1];
	}

	/**
	 * Terminal Action Analysis (Book 3, 10.7): the cryptogram to ask for at the first GENERATE AC.
	 * Missing IACs count as zero (denial) and all ones (online, default); missing TACs as zero.
	 */
	static int terminalActionAnalysis(byte[] tvr, byte[] tacDenial, byte[] tacOnline, byte[] tacDefault,
			byte[] iacDenial, byte[] iacOnline, byte[] iacDefault, boolean onlineCapable) {
		if (matches(tvr, tacDenial, false) || matches(tvr, iacDenial, false)) return AAC;
		if (onlineCapable) {
			if (matches(tvr, tacOnline, false) || matches(tvr, iacOnline, true)) return ARQC;
			return TC;
		}
		if (matches(tvr, tacDefault, false) || matches(tvr, iacDefault, true)) return AAC;
		return TC;
	}

	/**
	 * True when the action code is missing and taken as all ones, or has a bit of the TVR set.
	 */
	private static boolean matches(byte[] tvr, byte[] actionCode, boolean missingIsOnes) {
		if (actionCode == null) return missingIsOnes && !isZero(tvr);
		for (int i = 0; i < tvr.length && i < actionCode.length; i++) {
			if ((tvr[i] & actionCode[i]) != 0) return true;
		}
		return false;
	}

	private static boolean isZero(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0) return false;
		}
		return true;
	}

	/**
	 * Terminal action analysis and the first GENERATE AC (Book 3, 9.2). Returns the next step.
	 */
	private int doFirstGenerateAC() throws STSApplicationLogicException {
		int requested = refundDecline ? AAC : terminalActionAnalysis(tvr, getTerminalActionCode("DF8121"), getTerminalActionCode("DF8122"),
			getTerminalActionCode("DF8120"), getIccValue("9F0E"), getIccValue("9F0F"), getIccValue("9F0D"), !terminalOfflineOnly);
		log.log(this, tno, 1, "Terminal Action Analysis: " + cryptogramName(requested) + ", TVR " + STSPacking.fromPackedByte(tvr, 0, 5));
		transaction.transactionTiming[14] = System.currentTimeMillis();
		int cid = generateAC(requested, getIcc("8C").getValue());
		tsi[0] |= 0x20;               // card risk management performed
		STSBerTlv ac = getIcc("9F26");
		if (ac != null) storeIcc("DF20", ac.getValue(), true);
		if ((requested == AAC && cid != AAC) || (requested == ARQC && cid == TC)) {
			throw (new STSApplicationLogicException("GENERATE AC: card returned " + cryptogramName(cid) + " for " + cryptogramName(requested), true));
		}
		switch (cid) {
			case TC:
				setResult(2, STSConstants.OFFLINE_APPROVED);
				log.log(this, tno, 1, "Card approved offline");
				return FINISH;
			case ARQC:
				return ONLINE;
			case AAR: {
				STSBerTlv tlv = getTerminalTag("DF0A");
				byte[] opmode = (tlv == null || tlv.getLength() < 2) ? OPMD_DEFAULT : tlv.getValue();
				if ((opmode[1] & 0xF0) != 0) return CARD_REFERRAL;
				return terminalOfflineOnly ? doUnableToGoOnline() : ONLINE;
			}
			default:
				setResult(5, STSConstants.OFFLINE_DECLINED);
				log.log(this, tno, 1, "Card declined offline");
				doForcedApproval();
				return FINISH;
		}
	}

	/**
	 * Merchant forced approval (DF40): an offline decline becomes an offline approval and DF41
	 * records that it was forced.
	 */
	private void doForcedApproval() throws STSApplicationLogicException {
		STSBerTlv force = STSEMVRegistry.getBerTlv(terminalData, "DF40");
		if (force == null || force.getLength() == 0 || force.getValue()[0] == 0) return;
		setResult(2, STSConstants.OFFLINE_APPROVED);
		liveValue("DF41", 1)[0] = 1;
		log.log(this, tno, 1, "Approval forced by the merchant");
	}

	/**
	 * Online processing (Book 3, 10.9) through the stand-in processing and the card payment system.
	 * Returns the next step.
	 */
	private int doOnlineProcessing() throws STSApplicationLogicException {
		if (terminalOfflineOnly) return doUnableToGoOnline();
		Hashtable issuerData = terminal.issuerData;
		int authResponseCode;
		try {
			STSStandInProcessing sip = new STSStandInProcessing();
			sip.setParent(terminal);
			authResponseCode = sip.getApproval(terminal.iccData, issuerData, terminalData, cps.getApplTimeout());
		} catch (STSBusinessLogicException e) {
			log.log(this, tno, 0, "Authorisation System Failure: " + e.toString());
			authResponseCode = 9;
		}
		if (authResponseCode == 9) return doUnableToGoOnline();
		onlineResponse = true;
		STSBerTlv issuerArc = STSEMVRegistry.getBerTlv(issuerData, "8A");
		if (issuerArc != null && issuerArc.getLength() >= arc.length) {
			System.arraycopy(issuerArc.getValue(), 0, arc, 0, arc.length);
		}
		switch (authResponseCode) {
			case 1:
				log.log(this, tno, 1, "Acquirer response: '" + new String(arc) + "' ONLINE APPROVED");
				setResult(1, (issuerArc == null) ? ONLINE_APPROVED : null);
				cryptogram = TC;
				break;
			case 2: {
				STSBerTlv tlv = getTerminalTag("DF0A");
				byte[] opmode = (tlv == null || tlv.getLength() < 2) ? OPMD_DEFAULT : tlv.getValue();
				if (reg.isDeclineReferrals()) {
					log.log(this, tno, 1, "Acquirer response: '" + new String(arc) + "' REFERRAL [Default Action: Decline]");
					setResult(4, null);
					cryptogram = AAC;
				} else if ((opmode[1] & 0x0F) != 0) {
					log.log(this, tno, 1, "Acquirer response: '" + new String(arc) + "' REFERRAL");
					return ISSUER_REFERRAL;
				} else {
					log.log(this, tno, 1, "Acquirer response: '" + new String(arc) + "' REFERRAL [referral left to the POS]");
					setResult(3, null);
					referralPending = true;
					cryptogram = TC;
				}
				break;
			}
			default:
				log.log(this, tno, 1, "Acquirer response: '" + new String(arc) + "' ONLINE DECLINED (" + authResponseCode + ")");
				setResult(4, (issuerArc == null) ? ONLINE_DECLINED : null);
				cryptogram = AAC;
				break;
		}
		doIssuerAuthenticationAndScripts("71");
		return COMPLETION;
	}

	/**
	 * The terminal could not go online: the default action codes decide (Book 3, 10.7).
	 */
	private int doUnableToGoOnline() throws STSApplicationLogicException {
		boolean decline = matches(tvr, getTerminalActionCode("DF8120"), false) || matches(tvr, getIccValue("9F0D"), true);
		if (decline) {
			setResult(5, UTGO_OFFLINE_DECLINED);
			cryptogram = AAC;
		} else {
			setResult(2, STSConstants.UTGO_OFFLINE_APPROVED);
			cryptogram = TC;
		}
		log.log(this, tno, 1, "Unable to go online: " + new String(arc));
		return COMPLETION;
	}

	/**
	 * Issuer authentication (EXTERNAL AUTHENTICATE with 91) and the issuer scripts of the template
	 * given (71 before, 72 after the second GENERATE AC).
	 */
	private void doIssuerAuthenticationAndScripts(String template) throws STSApplicationLogicException {
		Hashtable issuerData = terminal.issuerData;
		if ("71".equals(template) && onlineResponse) {
			STSBerTlv issuerAuthentication = STSEMVRegistry.getBerTlv(issuerData, "91");
			if (issuerAuthentication != null && (aip[0] & 0x04) != 0) {
				byte[] data = issuerAuthentication.getValue();
				byte[] command = new byte[5 + data.length];
				command[1] = (byte)0x82;
				command[4] = (byte)data.length;
				System.arraycopy(data, 0, command, 5, data.length);
				byte[] response = exchange("External Authenticate", command);
				if (getSw(response) != 0x9000) tvr[4] |= 0x40;
				tsi[0] |= 0x10;
			}
		}
		Vector keys = new Vector();
		if (issuerData.containsKey(template)) keys.addElement(template);
		for (int i = 0; i < 100 && issuerData.containsKey(template + i); i++) keys.addElement(template + i);
		for (int k = 0; k < keys.size(); k++) {
			STSBerTlv script = (STSBerTlv)issuerData.get(keys.elementAt(k));
			byte[] value = script.getValue();
			Vector commands = new Vector();
			// a script given with its template tag is unwrapped
			if (value.length > 0 && (value[0] & 0xFF) == Integer.parseInt(template, 16)) {
				Vector objects = new Vector();
				parseTlv(value, 0, value.length, objects, false);
				value = (byte[])((Object[])objects.elementAt(0))[1];
			}
			parseTlv(value, 0, value.length, commands, false);
			tsi[0] |= 0x04;
			// Issuer Script Results: result (2 successful, 1 failed) and failing command, script id
			byte[] result = {0x20, 0, 0, 0, 0};
			int sequence = 0;
			for (int i = 0; i < commands.size(); i++) {
				Object[] object = (Object[])commands.elementAt(i);
				if ("9F18".equals(object[0]) && ((byte[])object[1]).length == 4) {
					System.arraycopy((byte[])object[1], 0, result, 1, 4);
				}
				if (!"86".equals(object[0])) continue;
				sequence++;
				byte[] response = exchange("Issuer Script command", (byte[])object[1]);
				int sw1 = response[response.length - 2] & 0xFF;
				if (sw1 != 0x90 && sw1 != 0x62 && sw1 != 0x63) {
					tvr[4] |= "71".equals(template) ? 0x20 : 0x10;
					result[0] = (byte)(0x10 | Math.min(sequence, 15));
					break;
				}
			}
			addIssuerScriptResult(result);
		}
	}

	private void clearIssuerScriptResults() throws STSApplicationLogicException {
		STSBerTlv old = STSEMVRegistry.getBerTlv(terminalData, "DF04");
		if (old != null && old.getLength() > 0) {
			terminalData.remove("DF04");
			addIssuerScriptResult(new byte[0]);
			STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, "DF04");
			tlv.setName(old.getName());
			tlv.setFormat(old.getFormat());
			tlv.setExcludefromDol(old.isExcludefromDol());
			tlv.setLengthMin(old.getLengthMin());
			tlv.setLengthMax(old.getLengthMax());
		}
	}

	/**
	 * Appends the result of a script to the Issuer Script Results (DF04).
	 */
	private void addIssuerScriptResult(byte[] result) throws STSApplicationLogicException {
		STSBerTlv old = STSEMVRegistry.getBerTlv(terminalData, "DF04");
		byte[] value = concat((old == null) ? null : old.getValue(), result);
		try {
			STSBerTlv tlv = new STSBerTlv("DF04", value.length, value);
			if (old != null) {
				tlv.setName(old.getName());
				tlv.setFormat(old.getFormat());
				tlv.setExcludefromDol(old.isExcludefromDol());
				tlv.setLengthMin(old.getLengthMin());
				tlv.setLengthMax(old.getLengthMax());
			}
			terminalData.put("DF04", tlv);
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException(e.toString(), true));
		}
	}

	/**
	 * Completion (Book 3, 9.3): the second GENERATE AC after online processing or a referral, then
	 * the scripts of template 72.
	 */
	private void doCompletion() throws STSApplicationLogicException {
		transaction.transactionTiming[15] = System.currentTimeMillis();
		int cid = generateAC(cryptogram, getIcc("8D").getValue());
		if (cid != TC && cid != AAC) {
			throw (new STSApplicationLogicException("second GENERATE AC: card returned " + cryptogramName(cid), true));
		}
		if (cryptogram == TC && cid == AAC) {
			log.log(this, tno, 1, "Card declined at the second GENERATE AC");
			setResult(onlineResponse ? 4 : 5, null);
			referralPending = false;
		}
		doIssuerAuthenticationAndScripts("72");
	}

	/**
	 * Ends the transaction: DF09 6 (approved, CVM check), 7 (referral), 8 (both) or 11 (complete).
	 */
	private void doFinish() {
		scr.cardOff();
		boolean approved = transactionResult[0] == 1 || transactionResult[0] == 2 || transactionResult[0] == 3;
		if (approved && signatureRequired) {
			transactionState[0] = (byte)(referralPending ? 8 : 6);
			log.log(this, tno, 1, "Exiting for CVM check" + (referralPending ? " and referral" : ""));
		} else if (referralPending) {
			transactionState[0] = 7;
			log.log(this, tno, 1, "Exiting for referral");
		} else {
			transactionState[0] = 11;
			log.log(this, tno, 1, "Completed");
		}
		transaction.transactionTiming[5] = System.currentTimeMillis();
	}

	private void setResult(int result, byte[] responseCode) {
		transactionResult[0] = (byte)result;
		if (responseCode != null) System.arraycopy(responseCode, 0, arc, 0, arc.length);
	}

	/**
	 * GENERATE AC with the CDOL data; stores the response and returns the cryptogram type.
	 */
	private int generateAC(int requested, byte[] cdol) throws STSApplicationLogicException {
		byte[] data = buildDolData(cdol);
		byte[] command = new byte[data.length + 6];
		command[0] = (byte)0x80;
		command[1] = (byte)0xAE;
		command[2] = (byte)requested;
		command[4] = (byte)data.length;
		System.arraycopy(data, 0, command, 5, data.length);
		byte[] response = exchange("Generate AC (" + cryptogramName(requested) + ")", command);
		checkSw(response);
		Vector objects = new Vector();
		if ((response[0] & 0xFF) == 0x80) {
			Vector template = new Vector();
			parseTlv(response, 0, response.length - 2, template, false);
			byte[] value = (byte[])((Object[])template.elementAt(0))[1];
			if (value.length < 11) throw (new STSApplicationLogicException("GENERATE AC: response too short", true));
			objects.addElement(new Object[] {"9F27", subArray(value, 0, 1), null});
			objects.addElement(new Object[] {"9F36", subArray(value, 1, 2), null});
			objects.addElement(new Object[] {"9F26", subArray(value, 3, 8), null});
			if (value.length > 11) objects.addElement(new Object[] {"9F10", subArray(value, 11, value.length - 11), null});
		} else if ((response[0] & 0xFF) == 0x77) {
			parseTlv(response, 0, response.length - 2, objects, true);
		} else {
			throw (new STSApplicationLogicException("GENERATE AC: unknown response format", true));
		}
		storeIccData(objects, true);
		STSBerTlv cid = getIcc("9F27");
		if (cid == null || getIcc("9F36") == null || getIcc("9F26") == null) {
			throw (new STSApplicationLogicException("GENERATE AC: mandatory data missing", true));
		}
		return cid.getValue()[0] & 0xC0;
	}

	private static String cryptogramName(int cryptogram) {
		switch (cryptogram) {
			case TC:   return "TC";
			case ARQC: return "ARQC";
			case AAR:  return "AAR";
			default:   return "AAC";
		}
	}

	/**
	 * Builds the data of a DOL (Book 3, 5.4): each object from the terminal data (dataset first),
	 * the ICC data or the issuer data, numeric ones right-aligned, others left-aligned; missing
	 * ones are zeros. A new Unpredictable Number is made when the DOL asks for one.
	 */
	private byte[] buildDolData(byte[] dol) throws STSApplicationLogicException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int i = 0;
		while (i < dol.length) {
			int start = i;
			if ((dol[i++] & 0x1F) == 0x1F) {
				while (i < dol.length && (dol[i++] & 0x80) != 0) ;
			}
			if (i >= dol.length) throw (new STSApplicationLogicException("DOL invalid: " + STSPacking.fromPackedByte(dol, 0, dol.length), true));
			String tag = STSPacking.fromPackedByte(dol, start, i - start);
			int length = dol[i++] & 0xFF;
			if ("9F37".equals(tag)) newUnpredictableNumber();
			byte[] value = null;
			STSBerTlv tlv = getTerminalTag(tag);
			if (tlv == null) tlv = getIcc(tag);
			if (tlv == null) tlv = STSEMVRegistry.getBerTlv(terminal.issuerData, tag);
			if (tlv != null && !tlv.isExcludefromDol()) value = tlv.getValue();
			byte[] field = new byte[length];
			if (value != null) {
				boolean numeric = isNumeric(tag, tlv);
				if (numeric) {
					int n = Math.min(length, value.length);
					System.arraycopy(value, value.length - n, field, length - n, n);
				} else {
					System.arraycopy(value, 0, field, 0, Math.min(length, value.length));
					if (tlv.getFormat() == STSBerTlv.FORMAT_COMPRESSED_NUMERIC) {
						for (int j = value.length; j < length; j++) field[j] = (byte)0xFF;
					}
				}
			}
			data.write(field, 0, length);
		}
		return data.toByteArray();
	}

	private static boolean isNumeric(String tag, STSBerTlv tlv) {
		if (tlv.getFormat() == STSBerTlv.FORMAT_NUMERIC) return true;
		String[] numeric = {"9F02", "9F03", "5F2A", "9F1A", "9A", "9C", "9F21", "9F41", "5F36", "9F42", "5F28"};
		for (int i = 0; i < numeric.length; i++) {
			if (numeric[i].equals(tag)) return true;
		}
		return false;
	}

	private static boolean isInDol(byte[] dol, String wanted) {
		int i = 0;
		while (i < dol.length) {
			int start = i;
			if ((dol[i++] & 0x1F) == 0x1F) {
				while (i < dol.length && (dol[i++] & 0x80) != 0) ;
			}
			if (i >= dol.length) return false;
			if (wanted.equals(STSPacking.fromPackedByte(dol, start, i - start))) return true;
			i++;
		}
		return false;
	}

	private void newUnpredictableNumber() throws STSApplicationLogicException {
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		try {
			STSBerTlv tlv = new STSBerTlv("9F37", un.length, un);
			terminalData.put("9F37", tlv);
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException(e.toString(), true));
		}
	}

	/**
	 * Parses BER-TLV data objects. With flatten, every primitive object inside constructed ones is
	 * added as {tag, value, null}; otherwise the top level objects are added as {tag, value,
	 * children (a Vector, null for a primitive)}. Padding bytes 00 and FF between objects are
	 * skipped.
	 */
	static void parseTlv(byte[] data, int offset, int length, Vector out, boolean flatten) throws STSApplicationLogicException {
		int i = offset;
		int end = offset + length;
		while (i < end) {
			if (data[i] == 0x00 || data[i] == (byte)0xFF) {
				i++;
				continue;
			}
			int start = i;
			boolean constructed = (data[i] & 0x20) != 0;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < end && (data[i++] & 0x80) != 0) ;
			}
			if (i >= end) throw (new STSApplicationLogicException("BER-TLV truncated", true));
			String tag = STSPacking.fromPackedByte(data, start, i - start);
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int j = 0; j < n; j++) {
					if (i >= end) throw (new STSApplicationLogicException("BER-TLV length truncated", true));
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > end) throw (new STSApplicationLogicException("BER-TLV object " + tag + " truncated", true));
			byte[] value = subArray(data, i, len);
			if (constructed) {
				Vector children = new Vector();
				parseTlv(data, i, len, flatten ? out : children, flatten);
				if (!flatten) out.addElement(new Object[] {tag, value, children});
			} else {
				out.addElement(new Object[] {tag, value, null});
			}
			i += len;
		}
	}

	/**
	 * Stores primitive objects read from the card. A second copy of an object the card must give
	 * only once ends the transaction; the GENERATE AC objects may be replaced.
	 */
	private void storeIccData(Vector objects, boolean overwrite) throws STSApplicationLogicException {
		for (int i = 0; i < objects.size(); i++) {
			Object[] object = (Object[])objects.elementAt(i);
			String tag = (String)object[0];
			if (!overwrite && terminal.iccData.containsKey(tag) && !"9F36".equals(tag)
				&& !"9F13".equals(tag) && !"9F17".equals(tag) && !"84".equals(tag)) {
				throw (new STSApplicationLogicException("ICC data already contains Tag '" + tag + "'", true));
			}
			storeIcc(tag, (byte[])object[1], true);
		}
	}

	private void storeIcc(String tag, byte[] value, boolean overwrite) throws STSApplicationLogicException {
		try {
			STSBerTlv tlv = new STSBerTlv(tag, value.length, value);
			if (overwrite) terminal.iccData.remove(tag);
			terminal.iccData.put(tag, tlv);
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException("ICC data: " + e.toString(), true));
		}
	}

	private STSBerTlv getIcc(String tag) {
		return STSEMVRegistry.getBerTlv(terminal.iccData, tag);
	}

	private byte[] getIccValue(String tag) {
		STSBerTlv tlv = getIcc(tag);
		return (tlv == null) ? null : tlv.getValue();
	}

	private static byte[] getValue(Hashtable data, String tag) {
		STSBerTlv tlv = (data == null) ? null : (STSBerTlv)data.get(tag);
		return (tlv == null) ? null : tlv.getValue();
	}

	private STSBerTlv getTerminalTag(String tag) {
		return STSEMVRegistry.getBerTlv(terminalData, tag, terminalDataset);
	}

	private byte[] getTerminalValue(String tag, int length) {
		STSBerTlv tlv = getTerminalTag(tag);
		return (tlv == null || tlv.getLength() < length) ? new byte[length] : tlv.getValue();
	}

	/**
	 * A terminal action code (TAC default DF8120, denial DF8121, online DF8122) of the dataset.
	 */
	private byte[] getTerminalActionCode(String tag) {
		STSBerTlv tlv = getTerminalTag(tag);
		return (tlv == null) ? null : tlv.getValue();
	}

	private long getTerminalLong(String tag, long missing) throws STSBerTlvException {
		STSBerTlv tlv = getTerminalTag(tag);
		return (tlv == null) ? missing : tlv.getValueAsLong();
	}

	private int getTransactionType() {
		STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, "9C");
		return (tlv == null || tlv.getLength() == 0) ? 0 : (tlv.getValue()[0] & 0xFF);
	}

	/**
	 * The value of a terminal tag made writable, created with zeros when missing.
	 */
	private byte[] liveValue(String tag, int length) throws STSApplicationLogicException {
		STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminalData, tag);
		try {
			if (tlv == null) {
				tlv = new STSBerTlv(tag, length, new byte[length]);
				terminalData.put(tag, tlv);
			}
			tlv.setReadWrite();
		} catch (STSBerTlvException e) {
			throw (new STSApplicationLogicException(e.toString(), true));
		}
		return tlv.getValue();
	}

	private void setBcd(String tag, long number, int length) throws STSApplicationLogicException {
		byte[] value = liveValue(tag, length);
		byte[] bcd = STSPacking.longToNumericByteArray(number, value.length);
		System.arraycopy(bcd, 0, value, 0, value.length);
	}

	private static long bcdToLong(byte[] bcd) {
		long number = 0;
		for (int i = 0; i < bcd.length; i++) {
			number = number * 100 + ((bcd[i] >> 4) & 0x0F) * 10 + (bcd[i] & 0x0F);
		}
		return number;
	}

	private static long binaryToLong(byte[] data) {
		long number = 0;
		for (int i = 0; i < data.length; i++) number = (number << 8) | (data[i] & 0xFF);
		return number;
	}

	private static byte[] subArray(byte[] data, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return part;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		if (a == null) return b;
		if (b == null) return a;
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private byte[] exchange(String name, byte[] command) throws STSApplicationLogicException {
		log.log(this, tno, 2, "sent " + name, command);
		byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
		log.log(this, tno, 2, "got response to " + name, response);
		if (response == null || response.length < 2) {
			throw (new STSApplicationLogicException("8E00 Card reader not responding", true));
		}
		int sw1 = response[response.length - 2] & 0xFF;
		if (sw1 == 0x8E || sw1 == 0x82) {
			throw (new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Card reader error", true));
		}
		return response;
	}

	private static int getSw(byte[] response) {
		return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
	}

	private static void checkSw(byte[] response) throws STSApplicationLogicException {
		if (getSw(response) != 0x9000) {
			throw (new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Status Word unexpected", true));
		}
		if (response.length < 3) {
			throw (new STSApplicationLogicException("response without data", true));
		}
	}
}
