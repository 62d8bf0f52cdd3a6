package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSPacking;
import sts.drivers.cardholder.PinPadFixture;
import sts.drivers.cardholder.STSIPSmartHybridPinPadReader;

/**
 * The control as a POS joins it (stubs.pos.PosExample): the default parameter file
 * (config/terminal.properties) with the hybrid reader reached over TCP, the PIN-pad stand-in
 * holding the SDA test card (PIN 1234) on 127.0.0.1, the acquirer stand-in as card payment system.
 */
@Timeout(60)
class EMVELINKTest
{
	private final PinPadFixture pad = new PinPadFixture();
	private final EMVELINK emvelink = new EMVELINK();
	/** What is typed on the pad's standard input; null for nothing */
	private InputStream typed = null;

	@AfterEach
	void stop() throws Exception
	{
		emvelink.close();
		pad.stop();
	}

	/** Opens the control on the pad with the given settings added to those of the SDA card. */
	private void open(String pins, Properties padChanges) throws Exception
	{
		Properties settings = PinPadFixture.padSettings(pins);
		settings.putAll(padChanges);
		Properties changes = new Properties();
		changes.setProperty("SmartCardReaderIPAddress", "127.0.0.1");
		changes.setProperty("SmartCardReaderIPPort", Integer.toString(pad.startIPPad(settings, typed)));
		emvelink.open(pad.parameterFile("config/terminal.properties", changes, STSIPSmartHybridPinPadReader.class));
	}

	private void sale(long amount) throws JposException
	{
		emvelink.claim(1000);
		emvelink.setDeviceEnabled(true);
		emvelink.setAmount(amount);
		emvelink.setTransactionType(0);
		emvelink.setTransactionCurrencyCode(826);
		emvelink.authorizeSales("1", 30000);
	}

	@Test
	void mainReportsTheKernelVersionAndTheMissingModules()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try
		{
			EMVELINK.main(new String[0]);
		}
		finally
		{
			System.setOut(stdout);
		}
		String report = out.toString();
		assertTrue(report.matches("(?s).*\\[STS EMV Kernel \\d+\\.\\d\\] .*"), report);
		assertTrue(report.contains("[SmartNS: Missing] [Emvelink: Missing] "), report);
	}

	@Test
	void lifeCycleForwardsTheReaderCardStatusAsTheCardIsInserted() throws Exception
	{
		final LinkedBlockingQueue statuses = new LinkedBlockingQueue();
		emvelink.addStatusUpdateListener(new StatusUpdateListener()
		{
			public void statusUpdateOccurred(StatusUpdateEvent e)
			{
				statuses.add(Integer.valueOf(e.getStatus()));
			}
		});
		Properties out = new Properties();
		out.setProperty("card.inserted", "false");
		PipedOutputStream typing = new PipedOutputStream();
		typed = new PipedInputStream(typing);
		open("", out);
		assertEquals(JposConst.JPOS_S_IDLE, emvelink.getState());
		emvelink.claim(1000);
		emvelink.setDeviceEnabled(true);
		// 1: no card; 2: card inserted
		assertEquals(Integer.valueOf(1), statuses.poll(5, TimeUnit.SECONDS));
		typing.write("insert\n".getBytes());
		typing.flush();
		assertEquals(Integer.valueOf(2), statuses.poll(5, TimeUnit.SECONDS));
		emvelink.setDeviceEnabled(false);
		emvelink.release();
		assertFalse(emvelink.getClaimed());
		emvelink.close();
		assertEquals(JposConst.JPOS_S_CLOSED, emvelink.getState());
	}

	@Test
	void saleApprovedOfflineWithoutCardholderVerification() throws Exception
	{
		open("", new Properties());
		// terminal capabilities without offline PIN and signature: the card's CVM list ends in
		// "no CVM required"
		emvelink.setTerminalTags("9F3303E008C8", true);
		sale(1000);
		assertEquals(2, emvelink.getTransactionResult());
		assertEquals("Y1", emvelink.getAuthRespCode());
		assertEquals("00031F0002", emvelink.getTerminalTags("9F34"));
		assertFalse(pad.shown().contains("ENTER PIN"), pad.shown());
	}

	@Test
	void saleDeclinedOfflineByTheCard() throws Exception
	{
		open("1234", new Properties());
		// above the floor limit and above the card's offline decline amount
		sale(200000);
		assertEquals(5, emvelink.getTransactionResult());
		assertEquals("Z1", emvelink.getAuthRespCode());
	}

	@Test
	void saleApprovedOfflineWithThePinTypedOnThePad() throws Exception
	{
		open("1234", new Properties());
		sale(1000);
		assertEquals(2, emvelink.getTransactionResult());
		assertEquals("Y1", emvelink.getAuthRespCode());
		// plaintext PIN verified by the ICC, successful
		assertEquals("0003010302", emvelink.getTerminalTags("9F34"));
		// the card's cryptogram information: a TC
		assertEquals("000140", emvelink.getTags("9F27"));
		assertTrue(pad.shown().contains("ENTER PIN"), pad.shown());
		assertEquals("4000123456789017", emvelink.getApplPAN());
		// the card is still in: the POS has the cardholder asked to take it
		emvelink.displayText(1, 1, "THANK YOU", false);
		emvelink.promptRemoveSmartCard();
		assertTrue(pad.shown().endsWith("REMOVE CARD" + System.lineSeparator()), pad.shown());
	}

	@Test
	void aSaleNeedsAClaimedAndEnabledControl() throws Exception
	{
		open("", new Properties());
		assertEquals(JposConst.JPOS_E_NOTCLAIMED,
				assertThrows(JposException.class, () -> emvelink.setAmount(1000)).getErrorCode());
		emvelink.claim(1000);
		assertEquals(JposConst.JPOS_E_DISABLED,
				assertThrows(JposException.class, () -> emvelink.authorizeSales("1", 1000)).getErrorCode());
	}

	@Test
	void directReaderDisplayKeypadAndStripeCalls() throws Exception
	{
		Properties input = new Properties();
		input.setProperty("keys", "7");
		input.setProperty("menu", "2,cancel");
		open("1234", input);
		String shown;

		assertEquals("3B6000009000", PinPadFixture.hex(emvelink.insertCard(false)));
		assertEquals("3B600000", PinPadFixture.hex(emvelink.getATR()));
		assertEquals(2, emvelink.getCardStatus());
		assertTrue(emvelink.isCardIn());
		assertEquals("9000", PinPadFixture.hex(emvelink.cardOn()).substring(8));
		// SELECT of the PSE
		String pse = PinPadFixture.hex(emvelink.exchangeAPDU(new byte[] {0x00, (byte)0xA4, 0x04, 0x00, 0x0E,
				'1', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00}, 5000));
		assertTrue(pse.startsWith("6F") && pse.endsWith("9000"), pse);
		assertEquals("9000", PinPadFixture.hex(emvelink.cardOff()));

		assertEquals("9000", PinPadFixture.hex(emvelink.displayText(1, 2, "HELLO", true)));
		assertTrue(pad.shown().contains("DISPLAY row 2 col 1: HELLO"), pad.shown());
		assertEquals("9000", PinPadFixture.hex(emvelink.displayLangString(1, 3, "en", "4E", true)));
		assertTrue(pad.shown().contains("DISPLAY row 3 col 1: PRESS ENTER"), pad.shown());
		assertEquals("37" + "9000", PinPadFixture.hex(emvelink.getKey()));
		assertEquals("02" + "9000", PinPadFixture.hex(emvelink.getMenuOption("PAY BY", 0,
				new String[] {"CREDIT", "DEBIT"}, new int[] {0, 0}, 5000)));
		shown = pad.shown();
		assertTrue(shown.contains("MENU 2. DEBIT"), shown);
		// a key wait the POS cancels once the pad waits
		new Thread()
		{
			public void run()
			{
				try
				{
					while (!pad.shown().contains("waiting for key"))
						Thread.sleep(20);
					emvelink.cancelMenuSelection();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		assertEquals("8E0B", PinPadFixture.hex(emvelink.getKey()));
		// cancelled by the cardholder
		assertEquals("FFFF", PinPadFixture.hex(emvelink.getMenuOption("PAY BY", 0,
				new String[] {"CREDIT", "DEBIT"}, new int[] {0, 0}, 5000)));
		// the pad runs no macros: its answer comes back as it is
		assertEquals("8E04", PinPadFixture.hex(emvelink.executeMacro(1, new byte[] {0x01}, 5000)));
		// a PIN macro: the ISO 9564 format 0 block of 1234 and the account digits 012345678901
		assertEquals("041235DCBA9876FE" + "9000", PinPadFixture.hex(emvelink.executePINMacro(0, "fr", "4000123456789017", 5000)));
		assertTrue(pad.shown().contains("DISPLAY ENTREZ CODE"), pad.shown());

		// track 2 as the reader gives it: 00, the length, the data
		byte[] track = emvelink.getTrackData(2);
		assertEquals("4000123456789017=28122010000000000000", new String(track, 3, track.length - 3, "ISO-8859-1"));
	}

	@Test
	void tagsAreReadAndWrittenByDataset() throws Exception
	{
		open("1234", new Properties());
		sale(1000);
		// ICC data, then terminal data: length and value of each
		assertEquals("00084000123456789017" + "0006000000001000", emvelink.getTags("5A9F02"));
		// issuer data: scripts are kept in order
		assertEquals("00023030" + "0003860100" + "0003860101",
				emvelink.setTags("8A023030" + "7103860100" + "7103860101"));
		assertEquals("0003860100" + "0003860101", emvelink.getTags("7171"));
		// the floor limit of the STANDARD dataset is read-only: only a replace writes it, and the
		// bare entry keeps its value
		assertEquals("000400002710", emvelink.setTerminalTags("9F1B0400000064", "STANDARD", false));
		assertEquals("000400000064", emvelink.setTerminalTags("9F1B0400000064", "STANDARD", true));
		assertEquals("000400000064", emvelink.getTerminalTags("9F1B", "STANDARD"));
		assertEquals("000400000000", emvelink.getTerminalTags("9F1B", ""));
	}

	@Test
	void buildReportNamesTheKernelAndTheConfiguration() throws Exception
	{
		open("", new Properties());
		String report = emvelink.getEMVBuildReport();
		assertTrue(report.contains("STS EMV Application Logic"), report);
		assertTrue(report.contains("Terminal Capabilities (9F33)"), report);
	}

	/** An add-in transaction type: records the calls; doTransaction sets its amount (81, 9F02). */
	public static class AddIn implements STSTransactionType
	{
		static final Vector calls = new Vector();
		final STSTerminal terminal = new STSTerminal(null);

		public void setParent(EMVELINK parent) { calls.addElement("parent"); }
		public int init(String param) throws JposException { calls.addElement("init " + param); terminal.terminalData = new Hashtable(); return 0; }
		public int openTransaction(String data) { calls.addElement("open " + data); return 0; }
		public int doTransaction(String data) throws JposException
		{
			calls.addElement("do " + data);
			try
			{
				byte[] amount = STSPacking.longToNumericByteArray(Long.parseLong(data), 6);
				terminal.terminalData.put("9F02", new STSBerTlv("9F02", 6, amount));
				terminal.terminalData.put("81", new STSBerTlv("81", 4, new byte[] {0, 0, 0, (byte)Long.parseLong(data)}));
			}
			catch (Exception e)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, e.toString());
			}
			return 0;
		}
		public int closeTransaction(String data) { calls.addElement("close " + data); return 1; }
		public int free(int param) { calls.addElement("free " + param); return 0; }
		public STSTerminal getTerminal() { return terminal; }
	}

	/** An add-in whose init fails while its property file is missing. */
	public static class FileAddIn extends AddIn
	{
		public int init(String param) throws JposException
		{
			if (!new File(param).exists())
			{
				throw new JposException(JposConst.JPOS_E_NOEXIST, param + " missing");
			}
			return super.init(param);
		}
	}

	@Test
	void anOpenFailedByATransactionTypeCanBeRetried() throws Exception
	{
		File properties = File.createTempFile("addin", ".properties");
		properties.delete();
		emvelink.addTransactionType(FileAddIn.class.getName(), properties.getPath());
		Properties changes = new Properties();
		changes.setProperty("SmartCardReaderIPAddress", "127.0.0.1");
		changes.setProperty("SmartCardReaderIPPort", Integer.toString(pad.startIPPad(PinPadFixture.padSettings(""), null)));
		String parameterFile = pad.parameterFile("config/terminal.properties", changes, STSIPSmartHybridPinPadReader.class);
		assertThrows(JposException.class, () -> emvelink.open(parameterFile));

		properties.createNewFile();
		properties.deleteOnExit();
		emvelink.open(parameterFile);
		assertEquals(JposConst.JPOS_S_IDLE, emvelink.getState());
	}

	@Test
	void addInTransactionTypeRunsOnItsOwnTerminal() throws Exception
	{
		AddIn.calls.removeAllElements();
		emvelink.addTransactionType(AddIn.class.getName(), "addin.properties");
		open("", new Properties());
		emvelink.claim(1000);
		emvelink.setDeviceEnabled(true);
		emvelink.setAmount(1000);

		emvelink.selectTransactionType(AddIn.class.getName());
		assertEquals(0, emvelink.openTransaction("a"));
		assertEquals(0, emvelink.doTransaction("99"));
		assertEquals(99, emvelink.getAmount());           // the add-in's terminal
		assertEquals(1, emvelink.closeTransaction("c"));
		emvelink.selectTransactionType("");
		assertEquals(1000, emvelink.getAmount());         // back to EMV
		emvelink.close();
		assertEquals("[parent, init addin.properties, open a, do 99, close c, free 0]", AddIn.calls.toString());
	}
}
