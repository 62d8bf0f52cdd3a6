/*
 * Tests PostTransactionActionCodeProcessing.adjustTransactionResult on a hand-built transaction
 * whose terminal holds TLV tables. setUp stores a TVR and DF07. Each test adds DF49 rules, DF09
 * and sometimes 9F34, then checks the transaction result and state.
 */
package sts.businesslogic.postprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sts.applicationlogic.STSEMVTransaction;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.logging.STSLogging;

class PostTransactionActionCodeProcessingTest
{
	private STSEMVTransaction transaction;
	/**
	 * Kept after setUp so put() can add tags to the same table the terminal reads.
	 */
	private Hashtable terminalData;

	@BeforeEach
	void setUp() throws STSBerTlvException
	{
		STSEMVTerminal terminal = new STSEMVTerminal(null);
		terminal.logging = new STSLogging();
		terminal.iccData = new Hashtable();
		terminal.issuerData = new Hashtable();
		terminal.terminalData = terminalData = new Hashtable();
		transaction = new STSEMVTransaction();
		transaction.terminal = terminal;
		put("95", "0000008000");    // TVR: transaction exceeds floor limit
		put("DF07", "02");          // approved offline
	}

	private void put(String tag, String hex) throws STSBerTlvException
	{
		// Two hex characters per byte, e.g. "0B" becomes 11; a trailing odd character would be
		// dropped.
		byte[] value = new byte[hex.length() / 2];
		for (int i = 0; i < value.length; i++)
			value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		terminalData.put(tag, new STSBerTlv(tag, value.length, value));
	}

	@Test
	void approvalWithSignatureCvmStopsForTheSignatureCheck() throws Exception
	{
		// A whole nine-byte rule, eighteen hex characters.
		put("DF49", "000000800002000000");
		put("DF09", "0B");
		put("9F34", "1E0300");    // signature
		new PostTransactionActionCodeProcessing(transaction).adjustTransactionResult();
		assertEquals(2, transaction.getTransactionResult());
		assertEquals(6, transaction.getTransactionState());
	}

	@Test
	void unparsableOrMissingRulesChangeNothing() throws Exception
	{
		put("DF09", "0B");
		put("DF49", "0000008000050000");    // 8 bytes: not a whole rule
		new PostTransactionActionCodeProcessing(transaction).adjustTransactionResult();
		put("DF49", "800000000005000000");    // misses the TVR
		new PostTransactionActionCodeProcessing(transaction).adjustTransactionResult();
		// Neither call changed the approved-offline result 2 from setUp.
		assertEquals(2, transaction.getTransactionResult());
		assertEquals(11, transaction.getTransactionState());
	}
}
