package sts.applicationlogic;

import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCandidateListProcessing;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSLanguageSelection;
import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * <p>
 *  EMV application selection (EMV Book 1, 12): builds the candidate list from the card's Payment
 *  System Environment or from the terminal's list of AIDs, lets the candidate list plug-in filter
 *  it, has the cardholder choose or confirm, chooses the language and SELECTs the application.
 *  <p>
 *  The chosen application is left in the terminal's selectedAid (null when none could be chosen)
 *  and its FCI data in the terminal's iccData. The candidate list is kept: a later call (the
 *  application logic asked for another application) drops the application tried last and chooses
 *  again from the rest.
 */
public class STSEMVApplicationSelection extends STSApplicationSelection implements STSEMVConstants {
	private final static String version = "STS EMV Application Selection 2.10 16/09/2009";

	/** SELECT by name, first occurrence; P2 becomes 02 for the next occurrence */
	private static final byte[] SELECT = {0x00, (byte)0xA4, 0x04, 0x00};
	/** Payment System Environment DDF name */
	private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();

	private STSEMVTerminal terminal;
	private STSSmartCardReader scr;
	private STSLogging log;
	private STSLanguageSelection languageSelection;
	private Vector candidateList;         // of STSAid, kept across a reselection
	private STSAid lastSelected;          // the application tried last
	private byte[] pseLanguagePreference; // 5F2D of the PSE
	private int pseCodeTableIndex;        // 9F11 of the PSE

	public STSEMVApplicationSelection(STSEMVTransaction transaction) {
		super(transaction);
		terminal = transaction.terminal;
		scr = terminal.smartCardReader;
		log = terminal.logging;
		languageSelection = new STSLanguageSelection(transaction);
	}

	public static String getVersion() {
		return version;
	}

	public void doApplicationSelection() throws STSApplicationSelectionException {
		transaction.transactionTiming[0] = System.currentTimeMillis();
		terminal.selectedAid = null;

		if (candidateList == null) {
			powerOnCard();
			candidateList = new Vector();
			if (terminal.emvRegistry.isASbyPsdSupported() && buildCandidateListFromPSE()) {
				log.log(this, 0, 2, "Candidate list built from the PSE");
			} else {
				buildCandidateListFromAidList();
			}
			// proprietary filtering of the candidate list
			STSCandidateListProcessing clp = new STSCandidateListProcessing();
			clp.setParent(terminal);
			try {
				clp.doRemoveIfAidPresent(candidateList);
			} catch (STSBusinessLogicException e) {
				throw new STSApplicationSelectionException("Candidate list processing: " + e.toString());
			}
			sortByPriority(candidateList);
			languageSelection.chooseLanguageBeforeAppSel(pseLanguagePreference, pseCodeTableIndex);
		}
		boolean reselection = false;
		if (lastSelected != null) {
			// reselection: the application tried last is no longer a candidate
			log.log(this, 0, 1, "Removing " + lastSelected.getAidString() + " from the candidate list");
			candidateList.removeElement(lastSelected);
			lastSelected = null;
			reselection = true;
		}

		while (!candidateList.isEmpty()) {
			STSAid aid = chooseApplication(reselection);
			if (aid == null) break;       // cardholder chose none

			byte[] response = select(getDfName(aid), false);
			int sw = getSw(response);
			if (sw == 0x9000) {
				Hashtable fci = new Hashtable();
				parseFci(response, fci);
				terminal.iccData = fci;
				terminal.selectedAid = aid;
				lastSelected = aid;
				log.log(this, 0, 1, "Selected application " + aid.getAidString());
				break;
			}
			if (sw == 0x6283) {
				log.log(this, 0, 1, "6283 Selected file invalidated: " + aid.getAidString());
				transaction.setBlockedApplicationDetected(true);
			} else {
				log.log(this, 0, 1, "Cannot select " + aid.getAidString() + ": " + STSPacking.fromPackedByte(response, response.length - 2, 2));
			}
			candidateList.removeElement(aid);
			reselection = true;
		}

		byte[] languagePreference = null;
		int codeTableIndex = 0;
		if (terminal.selectedAid != null) {
			STSBerTlv tlv = (STSBerTlv)terminal.iccData.get("5F2D");
			if (tlv != null) languagePreference = tlv.getValue();
			tlv = (STSBerTlv)terminal.iccData.get("9F11");
			if (tlv != null && tlv.getLength() > 0) codeTableIndex = tlv.getValue()[0];
		} else {
			log.log(this, 0, 1, "No application selected");
		}
		languageSelection.chooseLanguageAfterAppSel(candidateList, terminal.selectedAid, languagePreference, codeTableIndex);
		transaction.transactionTiming[1] = System.currentTimeMillis();
	}

	/**
	 * Powers the card; a reader status word (8Exx, 82xx) fails the selection.
	 */
	private void powerOnCard() throws STSApplicationSelectionException {
		byte[] atr = scr.cardOn();
		if (atr == null || atr.length < 2) {
			throw new STSApplicationSelectionException("8E84 Card not present or not fully inserted");
		}
		int sw1 = atr[atr.length - 2] & 0xFF;
		if (atr.length == 2 && (sw1 == 0x8E || sw1 == 0x82)) {
			throw new STSApplicationSelectionException(STSPacking.fromPackedByte(atr, 0, 2) + " Card could not be powered");
		}
	}

	/**
	 * Payment System Environment method (EMV Book 1, 12.3.2). Returns false when the terminal must
	 * use the list of AIDs.
	 */
	private boolean buildCandidateListFromPSE() throws STSApplicationSelectionException {
		byte[] response = select(PSE, false);
		int sw = getSw(response);
		if (sw == 0x6A81) {
			throw new STSApplicationSelectionException("6A81 Card blocked or command not supported");
		}
		if (sw != 0x9000) {
			log.log(this, 0, 2, "No PSE: " + STSPacking.fromPackedByte(response, response.length - 2, 2));
			return false;
		}
		Hashtable fci = new Hashtable();
		parseFci(response, fci);
		STSBerTlv sfiTlv = (STSBerTlv)fci.get("88");
		if (sfiTlv == null || sfiTlv.getLength() != 1) {
			return false;
		}
		STSBerTlv tlv = (STSBerTlv)fci.get("5F2D");
		if (tlv != null) pseLanguagePreference = tlv.getValue();
		tlv = (STSBerTlv)fci.get("9F11");
		if (tlv != null && tlv.getLength() > 0) pseCodeTableIndex = tlv.getValue()[0];

		int sfi = sfiTlv.getValue()[0] & 0x1F;
		byte[] command = new byte[READ_RECORD.length];
		System.arraycopy(READ_RECORD, 0, command, 0, READ_RECORD.length);
		command[3] = (byte)((sfi << 3) | 4);
		for (int record = 1; record < 256; record++) {
			command[2] = (byte)record;
			response = exchange(command);
			sw = getSw(response);
			if (sw == 0x6A83) break;
			if (sw != 0x9000 || (response[0] & 0xFF) != 0x70) {
				log.log(this, 0, 1, "PSE directory record " + record + " unusable", response);
				candidateList.removeAllElements();
				return false;
			}
			Vector entries = new Vector();
			try {
				STSEMVApplicationLogic.parseTlv(response, 0, response.length - 2, entries, false);
			} catch (STSApplicationLogicException e) {
				throw new STSApplicationSelectionException("PSE directory record " + record + ": " + e.getMessage());
			}
			Vector template = (Vector)((Object[])entries.elementAt(0))[2];
			for (int i = 0; i < template.size(); i++) {
				Object[] entry = (Object[])template.elementAt(i);
				if (!"61".equals(entry[0]) || entry[2] == null) continue;
				Hashtable dirData = new Hashtable();
				Vector fields = (Vector)entry[2];
				for (int j = 0; j < fields.size(); j++) {
					Object[] field = (Object[])fields.elementAt(j);
					putTlv(dirData, (String)field[0], (byte[])field[1]);
				}
				STSBerTlv adfName = (STSBerTlv)dirData.get("4F");
				if (adfName == null) continue;
				STSAid aid = findTerminalAid(adfName.getValue());
				if (aid != null) {
					STSAid candidate = candidateList.contains(aid) ? aid.copy() : aid;   // a further application under this AID
					candidate.iccData = dirData;
					candidateList.addElement(candidate);
					log.log(this, 0, 2, "PSE candidate " + aid.getAidString(), adfName.getValue());
				}
			}
		}
		return !candidateList.isEmpty();
	}

	/**
	 * List of AIDs method (EMV Book 1, 12.3.3): each terminal AID is selected; partial names are
	 * followed with SELECT next.
	 */
	private void buildCandidateListFromAidList() throws STSApplicationSelectionException {
		Vector applicationList = terminal.applicationList;
		for (int i = 0; applicationList != null && i < applicationList.size(); i++) {
			STSAid aid = (STSAid)applicationList.elementAt(i);
			byte[] terminalAid = aid.getAid();
			boolean next = false;
			do {
				byte[] response = select(terminalAid, next);
				int sw = getSw(response);
				if (sw == 0x6A81 && !next) {
					throw new STSApplicationSelectionException("6A81 Card blocked or command not supported");
				}
				if (sw == 0x6283) {
					log.log(this, 0, 2, "6283 application blocked: " + aid.getAidString());
					transaction.setBlockedApplicationDetected(true);
				} else if (sw != 0x9000) {
					break;
				} else {
					Hashtable fci = new Hashtable();
					parseFci(response, fci);
					STSBerTlv dfName = (STSBerTlv)fci.get("84");
					if (dfName == null || !startsWith(dfName.getValue(), terminalAid)) break;
					STSAid candidate = candidateList.contains(aid) ? aid.copy() : aid;   // a further application under this AID
					candidate.iccData = fci;
					candidateList.addElement(candidate);
					log.log(this, 0, 2, "Candidate " + aid.getAidString(), dfName.getValue());
					if (dfName.getLength() == terminalAid.length) break;   // exact match
				}
				next = true;
			} while (true);
		}
	}

	/**
	 * Chooses an application from the candidate list (EMV Book 1, 12.4): the cardholder chooses
	 * among several, confirms one that asks for it (priority indicator bit 0x80), or the first
	 * (highest priority) is taken.
	 */
	private STSAid chooseApplication(boolean reselection) {
		STSAid aid = (STSAid)candidateList.firstElement();
		Object chosen = aid;
		int timeout = terminal.registry.getCardHolderSelectionTimeout();
		byte[] languagePreference = getLanguagePreference();
		transaction.transactionTiming[2] = System.currentTimeMillis();
		if (terminal.cardHolderSelection != null) {
			if (candidateList.size() > 1) {
				chosen = terminal.cardHolderSelection.getCardholderChoice(candidateList, languagePreference, pseCodeTableIndex, timeout);
			} else if (isConfirmationRequired(aid) || terminal.emvRegistry.isAppselConfirm() || reselection) {
				chosen = terminal.cardHolderSelection.getCardholderConfirmation(aid, languagePreference, pseCodeTableIndex, timeout);
			}
		} else {
			// no cardholder dialogue: the first application that needs no confirmation
			chosen = null;
			for (int i = 0; i < candidateList.size(); i++) {
				if (!isConfirmationRequired((STSAid)candidateList.elementAt(i))) {
					chosen = candidateList.elementAt(i);
					break;
				}
			}
		}
		transaction.transactionTiming[3] = System.currentTimeMillis();
		return (STSAid)chosen;
	}

	private byte[] getLanguagePreference() {
		if (pseLanguagePreference != null) return pseLanguagePreference;
		for (int i = 0; i < candidateList.size(); i++) {
			Hashtable data = ((STSAid)candidateList.elementAt(i)).iccData;
			STSBerTlv tlv = (data == null) ? null : (STSBerTlv)data.get("5F2D");
			if (tlv != null) return tlv.getValue();
		}
		return null;
	}

	private static boolean isConfirmationRequired(STSAid aid) {
		STSBerTlv priority = (aid.iccData == null) ? null : (STSBerTlv)aid.iccData.get("87");
		return priority != null && priority.getLength() > 0 && (priority.getValue()[0] & 0x80) != 0;
	}

	/**
	 * Orders the candidates by the priority indicator (87, low nibble 1 first); those without
	 * one keep their order after the others.
	 */
	private static void sortByPriority(Vector list) {
		for (int i = 1; i < list.size(); i++) {
			Object current = list.elementAt(i);
			int j = i;
			while (j > 0 && getPriority((STSAid)list.elementAt(j - 1)) > getPriority((STSAid)current)) {
				list.setElementAt(list.elementAt(j - 1), j);
				j--;
			}
			list.setElementAt(current, j);
		}
	}

	private static int getPriority(STSAid aid) {
		STSBerTlv priority = (aid.iccData == null) ? null : (STSBerTlv)aid.iccData.get("87");
		int value = (priority == null || priority.getLength() == 0) ? 0 : (priority.getValue()[0] & 0x0F);
		return (value == 0) ? 16 : value;
	}

	/**
	 * The DF name to SELECT: the ADF name the PSE gave, else the terminal AID.
	 */
	private static byte[] getDfName(STSAid aid) {
		STSBerTlv tlv = (aid.iccData == null) ? null : (STSBerTlv)aid.iccData.get("4F");
		if (tlv == null) tlv = (aid.iccData == null) ? null : (STSBerTlv)aid.iccData.get("84");
		return (tlv == null) ? aid.getAid() : tlv.getValue();
	}

	private STSAid findTerminalAid(byte[] adfName) {
		Vector applicationList = terminal.applicationList;
		for (int i = 0; applicationList != null && i < applicationList.size(); i++) {
			STSAid aid = (STSAid)applicationList.elementAt(i);
			if (startsWith(adfName, aid.getAid())) return aid;
		}
		return null;
	}

	private byte[] select(byte[] name, boolean next) throws STSApplicationSelectionException {
		byte[] command = new byte[SELECT.length + 2 + name.length];
		System.arraycopy(SELECT, 0, command, 0, SELECT.length);
		if (next) command[3] = 0x02;
		command[4] = (byte)name.length;
		System.arraycopy(name, 0, command, 5, name.length);
		return exchange(command);
	}

	/**
	 * Sends a command; a reader status word (8Exx, 82xx) fails the selection.
	 */
	private byte[] exchange(byte[] command) throws STSApplicationSelectionException {
		log.log(this, 0, 3, "sent", command);
		byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
		log.log(this, 0, 3, "received", response);
		if (response == null || response.length < 2) {
			throw new STSApplicationSelectionException("8E00 Card reader not responding");
		}
		int sw1 = response[response.length - 2] & 0xFF;
		if (sw1 == 0x8E || sw1 == 0x82) {
			throw new STSApplicationSelectionException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Card reader error");
		}
		return response;
	}

	/**
	 * Stores the primitive objects of an FCI (template 6F) in the table.
	 */
	private void parseFci(byte[] response, Hashtable fci) throws STSApplicationSelectionException {
		Vector objects = new Vector();
		try {
			STSEMVApplicationLogic.parseTlv(response, 0, response.length - 2, objects, true);
		} catch (STSApplicationLogicException e) {
			throw new STSApplicationSelectionException("FCI: " + e.getMessage());
		}
		for (int i = 0; i < objects.size(); i++) {
			Object[] object = (Object[])objects.elementAt(i);
			putTlv(fci, (String)object[0], (byte[])object[1]);
		}
	}

	private void putTlv(Hashtable table, String tag, byte[] value) throws STSApplicationSelectionException {
		try {
			table.put(tag, new STSBerTlv(tag, value.length, value));
		} catch (STSBerTlvException e) {
			throw new STSApplicationSelectionException(e.toString());
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) return false;
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) return false;
		}
		return true;
	}

	private static int getSw(byte[] response) {
		return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
	}
}
