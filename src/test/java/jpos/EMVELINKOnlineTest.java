package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jpos.events.ErrorEvent;
import stubs.acquirer.AcquirerStandIn;
import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;

/**
 * The transaction paths past the first GENERATE AC, and those a POS drives after authorizeSales
 * returns, run through EMVELINK against the card, PIN-pad and acquirer stand-ins (a copy of
 * config/ changed for each path).
 */
@Timeout(60)
class EMVELINKOnlineTest
{
	private File dir;
	private IPPinPad pad;
	private EMVELINK emvelink;
	private final AcquirerStandIn acquirer = new AcquirerStandIn();

	/**
	 * Opens, claims and enables EMVELINK on the IP PIN pad holding the card.
	 * @param changes "file:key=value" for the copies of config/*.properties
	 */
	private EMVELINK open(String card, String pins, String... changes) throws Exception
	{
		dir = Files.createTempDirectory("online").toFile();
		File[] files = new File("config").listFiles();
		for (int i = 0; i < files.length; i++)
			if (files[i].isFile())
				Files.copy(files[i].toPath(), new File(dir, files[i].getName()).toPath());
		for (int i = 0; i < changes.length; i++)
		{
			int colon = changes[i].indexOf(':');
			int eq = changes[i].indexOf('=');
			File file = new File(dir, changes[i].substring(0, colon));
			Properties p = load(file);
			p.setProperty(changes[i].substring(colon + 1, eq), changes[i].substring(eq + 1));
			store(p, file);
		}
		Properties padSettings = new Properties();
		padSettings.setProperty("card", new File("config/cards/" + card + ".properties").getAbsolutePath());
		padSettings.setProperty("pin", pins);
		pad = new IPPinPad(new PinPad(padSettings, null, new PrintStream(new ByteArrayOutputStream(), true)), 0);
		Thread t = new Thread(pad, "PIN pad");
		t.setDaemon(true);
		t.start();

		Properties p = load(new File(dir, "reader-ip.properties"));
		p.setProperty("PropertyFileDirectory", dir.getPath());
		p.setProperty("SmartCardReaderIPPort", String.valueOf(pad.getPort()));
		p.setProperty("LoggingClass", "sts.logging.STSLogging");
		p.setProperty("PinVerificationClass", "sts.businesslogic.enhancedPinVerificationNoPinTryCnt");
		p.setProperty("CardHolderSelectionClass", "sts.businesslogic.basicCardHolderSelection");
		p.setProperty("CardHolderLanguageSelectionClass", "sts.businesslogic.basicCardHolderLanguageSelection");
		File parameters = new File(dir, "terminal-test.properties");
		store(p, parameters);

		emvelink = new EMVELINK();
		emvelink.setCardPaymentSystem(acquirer);
		emvelink.open(parameters.getPath());
		emvelink.claim(1000);
		emvelink.setDeviceEnabled(true);
		emvelink.setTransactionCurrencyCode(826);
		emvelink.setTransactionType(0);
		return emvelink;
	}

	@AfterEach
	void close() throws Exception
	{
		if (emvelink != null)
			emvelink.close();
		if (pad != null)
			pad.stop();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		dir.delete();
	}

	private int sale(String reference, long amount) throws JposException
	{
		emvelink.setAmount(amount);
		emvelink.authorizeSales(reference, 60000);
		return emvelink.getTransactionResult();
	}

	private int complete(String reference, int attendantAction) throws JposException
	{
		emvelink.setAttendantAction(attendantAction);
		emvelink.authorizeCompletion(reference, 60000);
		return emvelink.getTransactionResult();
	}

	private boolean reversed()
	{
		Vector journal = acquirer.journal;
		for (int i = 0; i < journal.size(); i++)
			if (((String) journal.elementAt(i)).startsWith("REVERSAL"))
				return true;
		return false;
	}

	/** The value of a tag from getTerminalTags (LLLL + hex value). */
	private String terminalTag(String tag) throws JposException
	{
		return emvelink.getTerminalTags(tag).substring(4);
	}

	@Test
	void onlineApprovalAndDeclineWithIssuerAuthenticationAndScripts() throws Exception
	{
		open("visa-sda", "1234,1234", "acquirer.properties:script71=84DA9F2309", "acquirer.properties:script72=84DA9F1407");
		// over the card's online amount: ARQC, approved with 91 and the two scripts
		assertEquals(1, sale("1", 30000));
		assertEquals("00", emvelink.getAuthRespCode());
		assertEquals(0x10 | 0x04, emvelink.getTransactStatusInformation()[0] & 0x14);
		String scriptResults = terminalTag("DF04");
		assertTrue(scriptResults.matches("2071\\p{XDigit}{6}2072\\p{XDigit}{6}"), scriptResults);
		assertEquals("000001", emvelink.getAuthCode());
		emvelink.setAuthCode("AB12");
		assertEquals("AB12  ", emvelink.getAuthCode());
		assertEquals(0, emvelink.getTerminalVerificationResults()[4]);
		// over the acquirer's limit: declined online, the card answers AAC
		assertEquals(4, sale("2", 60000));
		assertEquals("05", emvelink.getAuthRespCode());
		assertEquals("00", emvelink.getTags("9F27").substring(4));
	}

	@Test
	void onlinePinIsTakenOnThePadAndCheckedByTheAcquirer() throws Exception
	{
		// the first application (CVM list: plaintext PIN, else online PIN); each offline PIN entry
		// is cancelled, then the online PIN typed: the right one (the acquirer's onlinePin), then a wrong one
		open("two-apps", "cancel,4321,cancel,1111", "emvdata.properties:EmvApplicationList=A0000000031010");
		assertEquals(1, sale("1", 30000));
		assertEquals("00", emvelink.getAuthRespCode());
		assertEquals("420300", terminalTag("9F34"));
		assertEquals(0x0C, emvelink.getTerminalVerificationResults()[2] & 0x0C);
		assertEquals(4, sale("2", 30000));
		assertEquals("55", emvelink.getAuthRespCode());
	}

	@Test
	void unreachableAcquirerStandInApprovesAndSuppressesTheReversal() throws Exception
	{
		open("visa-signature", "", "acquirer.properties:reachable=false", "emvdata.properties:A0000000031010.standIn=true");
		// secondary floor limit above the amount: the below action code 01 "00" approves
		emvelink.setTerminalTags("DF1B06000000100000" + "DF1D03013030", true);
		assertEquals(8, sale("1", 30000));
		assertEquals("00", emvelink.getAuthRespCode());
		// the acquirer is back: a reversal that is not suppressed would now reach it
		Properties settings = load(new File(dir, "acquirer.properties"));
		settings.setProperty("reachable", "true");
		store(settings, new File(dir, "acquirer.properties"));
		acquirer.open();
		// the signature is refused: declined, and the stand-in approval is not reversed
		assertEquals(5, complete("1", 0));
		assertEquals("Z1", emvelink.getAuthRespCode());
		assertFalse(reversed());
	}

	@Test
	void referralAndSignatureWaitForTheAttendant() throws Exception
	{
		open("visa-signature", "", "acquirer.properties:referralAbove=25000");
		// referred by the acquirer and signature CVM: result 6 until the attendant approves
		assertEquals(6, sale("1", 30000));
		assertEquals(3, complete("1", 2));
		assertEquals("01", emvelink.getAuthRespCode());
		// approved online, signature refused: declined and reversed
		assertEquals(8, sale("2", 25000));
		assertFalse(reversed());
		assertEquals(5, complete("2", 0));
		assertEquals("Z1", emvelink.getAuthRespCode());
		assertTrue(reversed());
		// an issuer referral (DF0A byte 2, low nibble) pauses the kernel with result 7
		emvelink.setTerminalTags("DF0A0400010000", true);
		assertEquals(7, sale("3", 30000));
		assertEquals(8, complete("3", 2));
		assertEquals(3, complete("3", 2));
	}

	@Test
	void amountAndCashbackPromptsAreContinued() throws Exception
	{
		open("visa-sda", "1234,1234");
		assertEquals(10, sale("1", 0));
		emvelink.setAmount(30000);
		emvelink.authorizeCompletion("1", 60000);
		assertEquals(1, emvelink.getTransactionResult());

		emvelink.setTransactionType(9);
		emvelink.setAmountOther(0);
		assertEquals(12, sale("2", 30000));
		emvelink.setAmountOther(1000);
		emvelink.authorizeCompletion("2", 60000);
		// the card's usage control does not allow cashback: requested service not allowed
		assertEquals(5, emvelink.getTransactionResult());
		assertEquals(0x10, emvelink.getTerminalVerificationResults()[1]);
	}

	@Test
	void voidOfAWaitingSaleAndVoidPinDuringAsyncPinEntry() throws Exception
	{
		open("visa-sda", "", "emvdata.properties:PinBypassSupported=true");
		assertEquals(10, sale("1", 0));
		emvelink.authorizeVoid("1", 60000);
		assertEquals(9, emvelink.getTransactionResult());

		final Vector events = new Vector();
		emvelink.addErrorListener(e -> events.addElement(e));
		emvelink.setAmount(30000);
		emvelink.setAsyncMode(true);
		emvelink.authorizeSales("2", 60000);
		assertEquals(JposConst.JPOS_S_BUSY, emvelink.getState());
		// the pad has no PIN to type: wait for the PIN entry, then void it from this thread
		while (emvelink.getTerminal().pinVerification.getPinCancelControl() != 3)
			Thread.sleep(20);
		emvelink.authorizeVoidPin("2", 0, true);
		while (emvelink.getState() == JposConst.JPOS_S_BUSY)
			Thread.sleep(20);
		assertEquals(9, emvelink.getTransactionResult());
		assertTrue(events.isEmpty());
		// an async sale that fails (cashback over the amount) reports an error event
		emvelink.setTransactionType(9);
		emvelink.setAmount(1000);
		emvelink.setAmountOther(5000);
		emvelink.authorizeSales("3", 60000);
		while (emvelink.getState() == JposConst.JPOS_S_BUSY)
			Thread.sleep(20);
		assertEquals(1, events.size());
		assertEquals(JposConst.JPOS_E_FAILURE, ((ErrorEvent) events.elementAt(0)).getErrorCode());
	}

	@Test
	void postTransactionActionCodesRefundFixUpAndTransactionCounter() throws Exception
	{
		open("visa-sda", "1234,1234", "acquirer.properties:reachable=false",
			"emvdata.properties:A0000000031010.refundOffline=true", "common.properties:PersistentTransactionCount=true");
		// a rule on "transaction exceeds floor limit": declined offline with its own ARC
		emvelink.setTerminalTags("DF4909" + "0000008000" + "05" + "20" + "5A39", true);
		assertEquals(5, sale("1", 30000));
		assertEquals("Z9", emvelink.getAuthRespCode());
		assertEquals("00000001", load(new File(dir, "emvpersistent.properties")).getProperty("9F41"));

		// an offline refund declined (unable to go online) is approved offline
		emvelink.setTerminalTags("DF4909000000000000000000", true);
		emvelink.setTransactionType(20);
		assertEquals(2, sale("2", 30000));
		assertEquals("Y1", emvelink.getAuthRespCode());
		assertEquals("000000", emvelink.getAuthCode());
		assertEquals("00000002", load(new File(dir, "emvpersistent.properties")).getProperty("9F41"));
	}

	@Test
	void forcedApprovalIsReportedAndTheAuthCodeReplaced() throws Exception
	{
		open("visa-sda", "1234,1234");
		emvelink.setForceApproval(true);
		// over the card's decline amount: AAC at the first GENERATE AC, approval forced
		assertEquals(2, sale("1", 150000));
		assertTrue(emvelink.wasApprovalForced());
		assertEquals("", emvelink.getAuthCode());

		emvelink.setForceApproval(false);
		assertEquals(5, sale("2", 150000));
		assertFalse(emvelink.wasApprovalForced());
	}

	private static Properties load(File file) throws IOException
	{
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		try
		{
			p.load(in);
		}
		finally
		{
			in.close();
		}
		return p;
	}

	private static void store(Properties p, File file) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			p.store(out, null);
		}
		finally
		{
			out.close();
		}
	}
}
