package sts.businesslogic;

import sts.applicationlogic.STSApplicationLogic;
import sts.applicationlogic.STSApplicationLogicException;
import sts.applicationlogic.STSEMVApplicationLogic;
import sts.applicationlogic.util.TransactionDataQuery;
import sts.common.STSConstants;
import sts.logging.STSLogging;

/**
 * MasterCard refund handling: a refund on a MasterCard application reads the card and then asks
 * it for a decline cryptogram (AAC) at once; the refund is then completed offline by the terminal
 * (see the AID's refundOffline setting). It is enabled by bit 0x01 of the third byte of the
 * operation mode (DF0A).
 */
public class STSMasterCardRefundHandling implements STSConstants {

	/** Registered Application Provider Identifier of MasterCard */
	private static final byte[] MASTERCARD_RID = {(byte)0xA0, 0x00, 0x00, 0x00, 0x04};

	private final TransactionDataQuery query;
	private final STSLogging log;
	private final STSEMVTerminal terminal;

	public STSMasterCardRefundHandling(TransactionDataQuery query, STSLogging log, STSEMVTerminal terminal) {
		this.query = query;
		this.log = log;
		this.terminal = terminal;
	}

	/**
	 * True when the handling is enabled and the transaction is a refund on a MasterCard
	 * application.
	 */
	public boolean isEnabledAndRequired() {
		if (terminal.selectedAid == null || !query.getOperationMode(2, 0x01))
			return false;
		if (query.getTransactionType() != (ISO_REFUND[0] & 0xFF))
			return false;
		byte[] aid = terminal.selectedAid.getAid();
		if (aid.length < MASTERCARD_RID.length)
			return false;
		for (int i = 0; i < MASTERCARD_RID.length; i++) {
			if (aid[i] != MASTERCARD_RID[i])
				return false;
		}
		return true;
	}

	public void processingBeforeApplicationLogic() {
		log.log(this, 0, 1, "MasterCard refund: the card will be read, then declined for offline completion");
	}

	/**
	 * Runs the application logic as a MasterCard refund. The application data is reported
	 * through the EMV event source only for the EMV application logic.
	 */
	public void doApplicationLogic(STSApplicationLogic applicationLogic, STSReadApplicationDataProgress emvEventSource,
			STSReadApplicationDataProgress noEmvEventSource) throws STSApplicationLogicException {
		STSReadApplicationDataProgress eventSource = noEmvEventSource;
		if (applicationLogic instanceof STSEMVApplicationLogic) {
			((STSEMVApplicationLogic)applicationLogic).setRefundDecline(true);
			if (emvEventSource != null)
				eventSource = emvEventSource;
		}
		log.log(this, 0, 2, "MasterCard refund: application data reported to " + eventSource.getClass().getName());
		applicationLogic.doApplicationLogic();
	}
}
