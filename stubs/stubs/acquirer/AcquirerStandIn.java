// Stand-in for the acquirer host (the card payment system's server): decides online
// authorisations and reversals from the request's data and its own settings, and records the
// finished transactions.
package stubs.acquirer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import stubs.card.CardCrypto;

/**
 * The card payment system named by CardPaymentSystemClass. Its settings are read from
 * acquirer.properties in the terminal's property file directory:
 * <ul>
 * <li>reachable: false makes every request fail as "unable to go online" (9)</li>
 * <li>approveLimit: amounts (9F02, minor units) above it are declined</li>
 * <li>referralAbove: amounts above it (and not above approveLimit) are referred (2); empty: no
 * referrals</li>
 * <li>approveArc / declineArc / captureArc / referralArc: the ARCs (8A) answered</li>
 * <li>exceptionFile: PANs on the hot card file (comma separated); such cards are captured</li>
 * <li>onlinePin: the cardholder's PIN; an online PIN (Transaction PIN Data 99) that is not it is
 * declined with ARC 55</li>
 * <li>issuerKeyAc: the issuer's double-length DES master key for cryptograms; with it the
 * answer carries issuer authentication data 91 = ARPC || ARC</li>
 * <li>issuerKeyMac: the issuer's master key for script MACs; with it the answer carries the
 * issuer scripts script71 / script72: commands (CLA INS P1 P2 data, hex, without Lc and MAC)
 * separated by commas, sent as one script of template 71 (before) or 72 (after the second
 * GENERATE AC), each command with its MAC; stored in the issuer data as setTags stores them
 * (710, 720)</li>
 * <li>dummyAuthCode: the 6-character code for offline refunds</li>
 * <li>applTimeout, ioefTimeout, ptTimeout: timeouts in ms</li>
 * </ul>
 * An approval carries a 6-digit authorisation code (89).
 */
public class AcquirerStandIn implements STSBusinessLogic
{
	private STSTerminal terminal;
	private final Properties settings = new Properties();
	private int authCodeCount = 0;

	/** One line per recorded transaction or reversal. */
	public final Vector journal = new Vector();

	public void setParent(STSTerminal terminal)
	{
		this.terminal = terminal;
	}

	public void open() throws STSBusinessLogicException
	{
		if (terminal == null)
			throw new STSBusinessLogicException("parent has not been set");
		File file = new File(terminal.registry.getPropertyFileDirectory(), "acquirer.properties");
		try
		{
			FileInputStream in = new FileInputStream(file);
			try
			{
				settings.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new STSBusinessLogicException("acquirer settings " + file + ": " + e);
		}
	}

	public void close()
	{
	}

	public int getApproval(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
			throws STSBusinessLogicException
	{
		if (!isReachable())
			return 9;
		String pan = hex(value(iccData, "5A"));
		long amount = bcd(value(terminalData, "9F02"));
		int result;
		String arc;
		if (isOnExceptionFile(pan))
		{
			result = 4;
			arc = settings.getProperty("captureArc", "04");
		}
		else if (!isOnlinePinRight(pan, value(terminalData, "99")))
		{
			result = 5;
			arc = "55";
		}
		else if (amount > Long.parseLong(settings.getProperty("approveLimit", "0").trim()))
		{
			result = 5;
			arc = settings.getProperty("declineArc", "05");
		}
		else if (settings.getProperty("referralAbove", "").trim().length() > 0
				&& amount > Long.parseLong(settings.getProperty("referralAbove").trim()))
		{
			result = 2;
			arc = settings.getProperty("referralArc", "01");
		}
		else
		{
			result = 1;
			arc = settings.getProperty("approveArc", "00");
		}
		byte[] arcBytes = arc.trim().getBytes();
		put(issuerData, "8A", arcBytes, STSBerTlv.FORMAT_ASCII);
		if (result == 1)
		{
			authCodeCount++;
			put(issuerData, "89", String.valueOf(1000000 + authCodeCount).substring(1).getBytes(), STSBerTlv.FORMAT_ASCII);
			// the POS may replace it (setAuthCode), as the terminal's own codes
			((STSBerTlv) issuerData.get("89")).setReadWrite();
		}
		byte[] arpc = getArpc(value(iccData, "9F26"), value(iccData, "9F36"), arcBytes);
		if (arpc != null)
		{
			byte[] iad = new byte[10];
			System.arraycopy(arpc, 0, iad, 0, 8);
			System.arraycopy(arcBytes, 0, iad, 8, 2);
			put(issuerData, "91", iad, STSBerTlv.FORMAT_BINARY);
		}
		putScript(issuerData, "71", value(iccData, "9F26"), value(iccData, "9F36"));
		putScript(issuerData, "72", value(iccData, "9F26"), value(iccData, "9F36"));
		log("approval PAN " + pan + " amount " + amount + ": " + result + " ARC " + arc);
		return result;
	}

	public int doReversal(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
			throws STSBusinessLogicException
	{
		if (!isReachable())
			return 9;
		record("REVERSAL", iccData, terminalData);
		return 1;
	}

	public boolean isOnExceptionFile(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
			throws STSBusinessLogicException
	{
		return isOnExceptionFile(hex(value(iccData, "5A")));
	}

	public void postTransaction(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
			throws STSBusinessLogicException
	{
		record("TRANSACTION", iccData, terminalData);
	}

	public byte[] getDummyAuthCode(Hashtable terminalData)
	{
		return settings.getProperty("dummyAuthCode", "000000").trim().getBytes();
	}

	public int getApplTimeout()
	{
		return Integer.parseInt(settings.getProperty("applTimeout", "30000").trim());
	}

	public int getIoefTimeout()
	{
		return Integer.parseInt(settings.getProperty("ioefTimeout", "30000").trim());
	}

	public int getPtTimeout()
	{
		return Integer.parseInt(settings.getProperty("ptTimeout", "30000").trim());
	}

	private boolean isReachable()
	{
		return !"false".equalsIgnoreCase(settings.getProperty("reachable", "true").trim());
	}

	private boolean isOnExceptionFile(String pan)
	{
		String[] pans = settings.getProperty("exceptionFile", "").split(",");
		for (int i = 0; i < pans.length; i++)
		{
			if (pan.length() > 0 && pans[i].trim().equalsIgnoreCase(pan))
				return true;
		}
		return false;
	}

	/**
	 * Checks the online PIN, when the terminal sent one: the ISO 9564 format 0 block of onlinePin
	 * (0, its length, its digits, F padding) XOR 00 00 and the 12 rightmost PAN digits but the
	 * check digit.
	 */
	private boolean isOnlinePinRight(String pan, byte[] block) throws STSBusinessLogicException
	{
		if (block.length == 0)
			return true;
		String pin = settings.getProperty("onlinePin", "").trim();
		String digits = pan.replace("F", "");
		boolean right = false;
		if (pin.length() >= 4 && pin.length() <= 12 && digits.length() >= 13)
		{
			byte[] expected = unhex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFF").substring(0, 16));
			byte[] account = unhex("0000" + digits.substring(digits.length() - 13, digits.length() - 1));
			for (int i = 0; i < 8; i++)
				expected[i] ^= account[i];
			right = Arrays.equals(expected, block);
		}
		log("online PIN of PAN " + pan + (right ? " right" : " wrong"));
		return right;
	}

	/**
	 * Records: PAN, amount, result (DF07), ARC (8A) and ATC (9F36).
	 */
	private void record(String kind, Hashtable iccData, Hashtable terminalData)
	{
		String line = kind + " PAN " + hex(value(iccData, "5A"))
				+ " amount " + bcd(value(terminalData, "9F02"))
				+ " result " + (value(terminalData, "DF07").length > 0 ? value(terminalData, "DF07")[0] : -1)
				+ " ARC " + new String(value(terminalData, "8A"))
				+ " ATC " + hex(value(iccData, "9F36"));
		journal.addElement(line);
		log(line);
	}

	/**
	 * ARPC = 3DES(AC session key, ARQC XOR (ARC || 00 00 00 00 00 00)); the session key halves
	 * are 3DES(MK, ATC || F0 || 00..) and 3DES(MK, ATC || 0F || 00..). Null without a key or
	 * cryptogram.
	 */
	private byte[] getArpc(byte[] arqc, byte[] atc, byte[] arc) throws STSBusinessLogicException
	{
		String key = settings.getProperty("issuerKeyAc", "").trim();
		if (key.length() != 32 || arqc.length != 8 || atc.length != 2 || arc.length != 2)
			return null;
		byte[] x = arqc.clone();
		x[0] ^= arc[0];
		x[1] ^= arc[1];
		return CardCrypto.des3(CardCrypto.sessionKey(unhex(key), atc), x);
	}

	/**
	 * The script of the template from the settings: 9F18 (script identifier: the template and the
	 * ATC) and one 86 per command; a command's MAC is the leftmost 4 bytes of the ISO 9797-1
	 * algorithm 3 MAC with the MAC session key over CLA INS P1 P2 Lc || ATC || ARQC || data.
	 */
	private void putScript(Hashtable issuerData, String template, byte[] arqc, byte[] atc) throws STSBusinessLogicException
	{
		String commands = settings.getProperty("script" + template, "").trim();
		String key = settings.getProperty("issuerKeyMac", "").trim();
		if (commands.length() == 0 || key.length() != 32 || arqc.length != 8 || atc.length != 2)
			return;
		byte[] sk = CardCrypto.sessionKey(unhex(key), atc);
		StringBuffer script = new StringBuffer("9F1804" + template + "00" + hex(atc));
		String[] list = commands.split(",");
		for (int i = 0; i < list.length; i++)
		{
			byte[] c = unhex(list[i].replace(" ", ""));
			byte[] data = new byte[c.length - 4];
			System.arraycopy(c, 4, data, 0, data.length);
			byte[] header = { c[0], c[1], c[2], c[3], (byte) (data.length + 4) };
			byte[] in = new byte[5 + 2 + 8 + data.length];
			System.arraycopy(header, 0, in, 0, 5);
			System.arraycopy(atc, 0, in, 5, 2);
			System.arraycopy(arqc, 0, in, 7, 8);
			System.arraycopy(data, 0, in, 15, data.length);
			byte[] mac = CardCrypto.mac(sk, in);
			String command = hex(header) + hex(data) + hex(mac).substring(0, 8);
			script.append("86").append(hex(new byte[] { (byte) (command.length() / 2) })).append(command);
		}
		byte[] value = unhex(script.toString());
		try
		{
			STSBerTlv tlv = new STSBerTlv(template, value.length, value);
			issuerData.put(template + "0", tlv);
		}
		catch (STSBerTlvException e)
		{
			throw new STSBusinessLogicException("issuer script " + template + ": " + e);
		}
	}

	private static void put(Hashtable data, String tag, byte[] value, int format) throws STSBusinessLogicException
	{
		try
		{
			STSBerTlv tlv = new STSBerTlv(tag, value.length, value);
			tlv.setFormat(format);
			data.put(tag, tlv);
		}
		catch (STSBerTlvException e)
		{
			throw new STSBusinessLogicException("issuer data " + tag + ": " + e);
		}
	}

	private static byte[] value(Hashtable data, String tag)
	{
		if (data == null || data.get(tag) == null)
			return new byte[0];
		return ((STSBerTlv) data.get(tag)).getValue();
	}

	private static long bcd(byte[] b)
	{
		long n = 0;
		for (int i = 0; i < b.length; i++)
			n = n * 100 + ((b[i] >> 4) & 0x0F) * 10 + (b[i] & 0x0F);
		return n;
	}

	private static String hex(byte[] b)
	{
		return STSPacking.fromPackedByte(b, 0, b.length);
	}

	private static byte[] unhex(String s) throws STSBusinessLogicException
	{
		byte[] b = new byte[s.length() / 2];
		try
		{
			STSPacking.toPackedByte(b, 0, s, 0, b.length * 2);
		}
		catch (STSPackingException e)
		{
			throw new STSBusinessLogicException(e.getMessage());
		}
		return b;
	}

	private void log(String msg)
	{
		if (terminal.getLogging() != null)
			terminal.getLogging().log(this, 0, 2, "Acquirer stand-in: " + msg);
	}
}
