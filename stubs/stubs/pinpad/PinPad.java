/*
 * Stand-in for a hybrid PIN pad (chip card reader, magnetic stripe reader, keypad, display,
 * beeper, LED) whose firmware answers STS-APDUs. This class is the device: it takes one command
 * and gives its answer. The line it is reached over (its framing) is added by SerialPinPad (serial
 * line) and IPPinPad (TCP); a stand-in for another device protocol reuses this core and adds only
 * its framing.
 *
 * Reader commands (class FF) are answered by the device; any other class is an ISO APDU passed to
 * the chip card (stubs.card.EmvCard), loaded from the card profile named in the settings. What the
 * display shows is printed. The PIN, keys and menu choices come from the settings, and when those
 * run out, from standard input (one line each). The tracks are those of the card profile.
 *
 * Settings (a properties file):
 *   card           card profile file; none: no card
 *   card.inserted  true when the card is in the chip reader (default true); a line "insert" or
 *                  "remove" on standard input puts it in or takes it out at any time
 *   swipe          true to have the card swiped once background stripe reading is enabled
 *   pin            PINs typed, in order, comma separated ("cancel" cancels the entry)
 *   keys           keys pressed, in order, comma separated: a digit, enter, cancel, clear, or hex
 *   menu           menu options chosen (1 is the first; also in the paged application list),
 *                  in order, comma separated ("cancel" cancels)
 *   version, emv.version, serial   what the version command answers
 */
package stubs.pinpad;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.card.EmvCard;

public class PinPad
{
	static final byte[] OK = {(byte) 0x90, 0x00};
	static final byte[] NOT_SUPPORTED = {(byte) 0x8E, 0x04};
	static final byte[] INVALID_PARAMETERS = {(byte) 0x8E, 0x05};
	static final byte[] TIMEOUT = {(byte) 0x8E, 0x0A};
	static final byte[] CANCELLED = {(byte) 0x8E, 0x0B};
	static final byte[] MSR_NOT_ENABLED = {(byte) 0x8E, 0x0C};
	static final byte[] NO_MSR_DATA = {(byte) 0x8E, 0x0D};
	static final byte[] CARD_NOT_PRESENT = {(byte) 0x8E, (byte) 0x84};
	/** a menu the cardholder cancelled */
	static final byte[] MENU_CANCELLED = {(byte) 0xFF, (byte) 0xFF};

	/** Time the device waits for the cardholder when the command gives none, ms */
	static final int DEFAULT_WAIT = 30000;

	private final EmvCard card;
	private volatile boolean cardInserted;
	private final boolean swipe;
	private boolean swiped = false;
	private boolean backgroundMsr = false;
	private byte[] swipeBuffer = null;
	private final Vector pins;
	private final Vector keys;
	private final Vector menuChoices;
	private final String version;
	private final String emvVersion;
	private final String serial;
	private final PrintStream display;
	private final LinkedBlockingQueue console = new LinkedBlockingQueue();
	private final Object waitLock = new Object();
	private volatile boolean waiting = false;
	private volatile boolean cancelled = false;

	/**
	 * @param settings the device settings
	 * @param input the cardholder's typing, one line each, when the settings run out; null for none
	 * @param display where the display, beeper and LED show
	 */
	public PinPad(Properties settings, InputStream input, PrintStream display)
		throws IOException
	{
		String profile = settings.getProperty("card");
		card = (profile == null || profile.trim().length() == 0) ? null : new EmvCard(profile.trim());
		cardInserted = card != null && !"false".equalsIgnoreCase(settings.getProperty("card.inserted", "true").trim());
		swipe = "true".equalsIgnoreCase(settings.getProperty("swipe", "false").trim());
		pins = list(settings.getProperty("pin"));
		keys = list(settings.getProperty("keys"));
		menuChoices = list(settings.getProperty("menu"));
		version = settings.getProperty("version", "STS PIN pad 1.00");
		emvVersion = settings.getProperty("emv.version", "EMV 4.1 ");
		serial = settings.getProperty("serial", "00000001");
		this.display = display;
		if (input != null)
			startConsole(input);
	}

	/**
	 * The settings file named first on a stand-in's command line; when the number of arguments is
	 * none of <code>counts</code>, prints the usage and exits.
	 */
	public static Properties settings(String[] args, String usage, int... counts)
		throws IOException
	{
		for (int i = 0; i < counts.length; i++)
			if (args.length == counts[i])
				return loadSettings(args[0]);
		System.err.println("usage: " + usage);
		System.exit(2);
		return null;
	}

	/** Loads the settings file. */
	public static Properties loadSettings(String file)
		throws IOException
	{
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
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

	/**
	 * Executes one command.
	 * @param command an STS-APDU (class FF) or an ISO APDU for the card
	 * @return the answer: data and SW1 SW2
	 */
	public synchronized byte[] process(byte[] command)
	{
		if (command.length < 4)
			return INVALID_PARAMETERS;
		if (command[0] != (byte) 0xFF)
			return toCard(command);
		if (command.length < 5)
			return INVALID_PARAMETERS;
		int ins = command[1] & 0xFF;
		int p1 = command[2] & 0xFF;
		int p2 = command[3] & 0xFF;
		switch (ins)
		{
			case 0x00:
				if (p1 == 0x00)
					return reset();
				if (p1 == 0x01)
					return p2 == 0x01 ? concat(text(emvVersion, 8), OK) : versionAnswer();
				if (p1 == 0x02)
					return concat(new byte[] {4, 20, 0x0F}, OK);  // rows, columns, ICC+MSR+keypad+display
				break;
			case 0x01:
				if (p1 == 0x00)
					return concat(new byte[] {(byte) (cardInserted ? 0xFF : 0x00)}, OK);
				if (p1 == 0x01 || p1 == 0x02)
					return waitForCard(command, p1 == 0x01);
				break;
			case 0x02:
				return power(p1, p2);
			case 0x03:
				if (p1 == 0x02)
					return stripe(p2, command);
				break;
			case 0x04:
				if (p1 == 0x00 && p2 == 0x04)
					show("DISPLAY cleared");
				return OK;
			case 0x05:
				return displayText(command, p2 == 0x01);
			case 0x08:
				if (p2 == 0x00)
					return OK;
				if (p2 == 0x01)
					return plaintextPin(command);
				if (p2 == 0x02)
					return encipheredPin(command);
				break;
			case 0x09:
				return getKey(command);
			case 0x0A:
				if (p1 == 0x00)
				{
					show("BEEP");
					return OK;
				}
				show("LED " + ((p2 & 0x80) != 0 ? "on" : "off") + " " + hex(new byte[] {(byte) p2}, ""));
				return OK;
			case 0x0B:
				return OK;
			case 0x0D:
				if (p1 == 0x01)
					return menu(command);
				if (p1 == 0x00)
					return pagedMenu(command);
				break;
			case 0x7F:
				if (p1 == 0x00 && p2 == 0x00)
					return pinMacro(command);
				break;  // stored macros (P2 01) are not supported
		}
		return NOT_SUPPORTED;
	}

	// ------------------------------------------------------------------ card

	private byte[] toCard(byte[] apdu)
	{
		if (!cardInserted)
			return CARD_NOT_PRESENT;
		return card.exchange(apdu);
	}

	private byte[] reset()
	{
		if (card != null)
			card.powerOff();
		backgroundMsr = false;
		swipeBuffer = null;
		show("RESET");
		return OK;
	}

	private byte[] versionAnswer()
	{
		return concat(concat(text(version, 20), text(emvVersion, 8)), concat(text(serial, 0), OK));
	}

	private byte[] power(int p1, int p2)
	{
		switch (p1)
		{
			case 0x00:
				if (card != null)
					card.powerOff();
				return OK;
			case 0x01:
			case 0x02:
				if (!cardInserted)
					return CARD_NOT_PRESENT;
				return concat(p1 == 0x01 ? card.powerOn() : card.reset(), OK);
			case 0x03:
			case 0x04:
				return OK;
			case 0x05:
				show("POWER " + (p2 == 0x01 ? "on" : "off"));
				return OK;
		}
		return NOT_SUPPORTED;
	}

	// ------------------------------------------------------------------ magnetic stripe

	private byte[] stripe(int p2, byte[] command)
	{
		switch (p2)
		{
			case 0x00:  // read track now: FF 03 02 00 03 00 00 track 00
				if (command.length < 8)
					return INVALID_PARAMETERS;
				show("SWIPE track " + (command[7] & 0xFF));
				return concat(track(command[7] & 0xFF), OK);
			case 0x01:
				backgroundMsr = true;
				if (swipe && !swiped && card != null)
				{
					swiped = true;
					show("SWIPE");
					swipeBuffer = concat(concat(track(1), track(2)), concat(track(3), OK));
				}
				return OK;
			case 0x02:
				if (!backgroundMsr)
					return MSR_NOT_ENABLED;
				if (swipeBuffer == null)
					return NO_MSR_DATA;
				byte[] tracks = swipeBuffer;
				swipeBuffer = null;
				return tracks;
			case 0x03:
				backgroundMsr = false;
				return OK;
		}
		return NOT_SUPPORTED;
	}

	/** A track as 00 LH LL data; no data when the card has no such track. */
	private byte[] track(int number)
	{
		String data = null;
		if (card != null && number == 1)
			data = card.getTrack1();
		else if (card != null && number == 2)
			data = card.getTrack2();
		byte[] bytes = data == null ? new byte[0] : data.getBytes(StandardCharsets.ISO_8859_1);
		return concat(new byte[] {0, (byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
	}

	// ------------------------------------------------------------------ display

	private byte[] displayText(byte[] command, boolean codeTable)
	{
		int lc = command[4] & 0xFF;
		int start = codeTable ? 8 : 7;
		if (lc < start - 5 || command.length < 5 + lc)
			return INVALID_PARAMETERS;
		Charset charset = StandardCharsets.ISO_8859_1;
		if (codeTable)
		{
			int table = command[5] & 0xFF;
			try
			{
				if (table >= 1 && table <= 10)
					charset = Charset.forName("ISO-8859-" + table);
			}
			catch (Exception e)
			{
				// shown as ISO 8859-1
			}
		}
		int column = command[start - 2] & 0xFF;
		int row = command[start - 1] & 0xFF;
		String text = new String(command, start, 5 + lc - start, charset);
		show("DISPLAY row " + row + " col " + column + ": " + text);
		return OK;
	}

	private void show(String line)
	{
		display.println("[PIN pad] " + line);
		display.flush();
	}

	// ------------------------------------------------------------------ keypad

	private byte[] plaintextPin(byte[] command)
	{
		if (!cardInserted)
			return CARD_NOT_PRESENT;
		byte[] block = enterPin();
		if (block.length != 8)
			return block;
		return card.exchange(concat(new byte[] {0x00, 0x20, 0x00, (byte) 0x80, 0x08}, block));
	}

	/**
	 * Enciphered PIN: the data is 3 bytes, the third naming the exponent (2, 3, otherwise 65537),
	 * then the modulus of the card's PIN encipherment key.
	 */
	private byte[] encipheredPin(byte[] command)
	{
		if (!cardInserted)
			return CARD_NOT_PRESENT;
		int lc = command[4] & 0xFF;
		if (lc < 4 || command.length < 5 + lc)
			return INVALID_PARAMETERS;
		int exponent = command[7] == 2 ? 2 : command[7] == 3 ? 3 : 65537;
		byte[] modulus = new byte[lc - 3];
		System.arraycopy(command, 8, modulus, 0, modulus.length);
		byte[] block = enterPin();
		if (block.length != 8)
			return block;
		if (modulus.length < 17)
			return INVALID_PARAMETERS;
		byte[] challenge = card.exchange(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x00});
		if (challenge.length != 10)
			return new byte[] {challenge[challenge.length - 2], challenge[challenge.length - 1]};
		// 7F, PIN block, challenge, random padding, as long as the modulus
		byte[] plain = new byte[modulus.length];
		plain[0] = 0x7F;
		System.arraycopy(block, 0, plain, 1, 8);
		System.arraycopy(challenge, 0, plain, 9, 8);
		byte[] padding = new byte[modulus.length - 17];
		new SecureRandom().nextBytes(padding);
		System.arraycopy(padding, 0, plain, 17, padding.length);
		byte[] cipher = new BigInteger(1, plain).modPow(BigInteger.valueOf(exponent), new BigInteger(1, modulus)).toByteArray();
		byte[] fixed = new byte[modulus.length];
		int n = Math.min(cipher.length, fixed.length);
		System.arraycopy(cipher, cipher.length - n, fixed, fixed.length - n, n);
		return card.exchange(concat(new byte[] {0x00, 0x20, 0x00, (byte) 0x88, (byte) fixed.length}, fixed));
	}

	/**
	 * PIN macro: FF 7F 00 00 LH LL {language (2), FF, macro number, the 12 account digits in 6
	 * bytes} 00; the PIN, prompted in the language, is answered as its ISO 9564 format 0 PIN block.
	 */
	private byte[] pinMacro(byte[] command)
	{
		if (command.length < 16 || command[8] != (byte) 0xFF)
			return INVALID_PARAMETERS;
		byte[] block = enterPin(new String(command, 6, 2, StandardCharsets.ISO_8859_1));
		if (block.length != 8)
			return block;
		// format 0: control 0, the PIN field XOR 00 00 and the account digits
		block[0] &= 0x0F;
		for (int i = 0; i < 6; i++)
			block[2 + i] ^= command[10 + i];
		return concat(block, OK);
	}

	private byte[] enterPin()
	{
		return enterPin("en");
	}

	/** The PIN the cardholder enters as its PIN block, or the status that ends the entry; prompt in French or English. */
	private byte[] enterPin(String language)
	{
		show("DISPLAY " + (language.equalsIgnoreCase("fr") ? "ENTREZ CODE" : "ENTER PIN"));
		String pin = next(pins, "PIN", DEFAULT_WAIT);
		if (pin == null)
			return TIMEOUT;
		if (pin.equalsIgnoreCase("cancel"))
			return CANCELLED;
		byte[] block = pinBlock(pin);
		return block == null ? INVALID_PARAMETERS : block;
	}

	/** ISO 9564 format 2 PIN block; null when the PIN is not 4 to 12 digits. */
	static byte[] pinBlock(String pin)
	{
		if (pin.length() < 4 || pin.length() > 12)
			return null;
		byte[] block = {0x20, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		block[0] = (byte) (0x20 | pin.length());
		for (int i = 0; i < pin.length(); i++)
		{
			int digit = pin.charAt(i) - '0';
			if (digit < 0 || digit > 9)
				return null;
			int at = 1 + i / 2;
			if (i % 2 == 0)
				block[at] = (byte) ((digit << 4) | (block[at] & 0x0F));
			else
				block[at] = (byte) ((block[at] & 0xF0) | digit);
		}
		return block;
	}

	/** FF 09 00 P2 02 tH tL 00: one key; timeout FFFF waits for ever. */
	private byte[] getKey(byte[] command)
	{
		int wait = DEFAULT_WAIT;
		if ((command[4] & 0xFF) == 2 && command.length >= 7)
		{
			wait = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
			if (wait == 0xFFFF)
				wait = Integer.MAX_VALUE;
		}
		String key = next(keys, "key", wait);
		if (key == null)
			return TIMEOUT;
		int code = keyCode(key);
		if (code < 0)
			return INVALID_PARAMETERS;
		show("KEY " + key);
		return new byte[] {(byte) code, (byte) 0x90, 0x00};
	}

	static int keyCode(String key)
	{
		if (key.equalsIgnoreCase("enter"))
			return 0x0D;
		if (key.equalsIgnoreCase("cancel"))
			return 0x1B;
		if (key.equalsIgnoreCase("clear"))
			return 0x08;
		if (key.length() == 1 && Character.isDigit(key.charAt(0)))
			return key.charAt(0);
		try
		{
			return Integer.parseInt(key, 16) & 0xFF;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * FF 0D 01 00 Lc {title code table, title length, title, option count, {code table, length,
	 * text}*} 00: the answer is the number of the option chosen (1 is the first); cancel answers
	 * FF FF.
	 */
	private byte[] menu(byte[] command)
	{
		try
		{
			int i = 5;
			i++;  // title code table
			int length = command[i++] & 0xFF;
			show("MENU " + new String(command, i, length, StandardCharsets.ISO_8859_1));
			i += length;
			int count = command[i++] & 0xFF;
			for (int option = 1; option <= count; option++)
			{
				i++;  // option code table
				length = command[i++] & 0xFF;
				show("MENU " + option + ". " + new String(command, i, length, StandardCharsets.ISO_8859_1));
				i += length;
			}
			String choice = next(menuChoices, "menu option", DEFAULT_WAIT);
			if (choice == null)
				return TIMEOUT;
			if (choice.equalsIgnoreCase("cancel"))
				return MENU_CANCELLED;
			int chosen = Integer.parseInt(choice);
			if (chosen < 1 || chosen > count)
				return INVALID_PARAMETERS;
			show("MENU chosen " + chosen);
			return new byte[] {(byte) chosen, (byte) 0x90, 0x00};
		}
		catch (RuntimeException e)
		{
			return INVALID_PARAMETERS;
		}
	}

	/**
	 * FF 0D 00 P2 Lc {page, timeout (4 bytes, ms), language preference (8 bytes), code table,
	 * entries} 00: one page of the applications (P2 1: one of several pages, its last entry
	 * leading to another page). The entries are separated by commas, "\," being a comma in an
	 * entry. The answer is the index on the page of the entry chosen (0 is the first); cancel
	 * answers FF FF.
	 */
	private byte[] pagedMenu(byte[] command)
	{
		try
		{
			int lc = command[4] & 0xFF;
			if (lc < 14 || command.length < 5 + lc)
				return INVALID_PARAMETERS;
			int page = command[5] & 0xFF;
			int wait = ((command[6] & 0xFF) << 24) | ((command[7] & 0xFF) << 16) | ((command[8] & 0xFF) << 8) | (command[9] & 0xFF);
			int table = command[18] & 0xFF;
			Charset charset = (table >= 1 && table <= 10) ? Charset.forName("ISO-8859-" + table) : StandardCharsets.ISO_8859_1;
			String text = new String(command, 19, lc - 14, charset);
			Vector entries = new Vector();
			StringBuffer entry = new StringBuffer();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == ',')
					entry.append(text.charAt(++i));
				else if (c == ',')
				{
					entries.addElement(entry.toString());
					entry = new StringBuffer();
				}
				else
					entry.append(c);
			}
			entries.addElement(entry.toString());
			for (int i = 0; i < entries.size(); i++)
				show("MENU page " + page + " " + (i + 1) + ". " + entries.elementAt(i));
			String choice = next(menuChoices, "menu option", wait > 0 ? wait : DEFAULT_WAIT);
			if (choice == null)
				return TIMEOUT;
			if (choice.equalsIgnoreCase("cancel"))
				return MENU_CANCELLED;
			int chosen = Integer.parseInt(choice);
			if (chosen < 1 || chosen > entries.size())
				return INVALID_PARAMETERS;
			show("MENU chosen " + chosen);
			return new byte[] {(byte) (chosen - 1), (byte) 0x90, 0x00};
		}
		catch (RuntimeException e)
		{
			return INVALID_PARAMETERS;
		}
	}

	// ------------------------------------------------------------------ cardholder input

	/**
	 * The next value the cardholder gives: from the settings list, else a line of standard input;
	 * null when nothing comes within the wait, "cancel" when the wait is cancelled.
	 */
	private String next(Vector fromSettings, String what, int wait)
	{
		if (fromSettings.size() > 0)
			return (String) fromSettings.remove(0);
		show("waiting for " + what + " on standard input");
		long deadline = System.currentTimeMillis() + wait;
		synchronized (waitLock)
		{
			waiting = true;
		}
		try
		{
			while (!cancelled)
			{
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					return null;
				Object line = console.poll(Math.min(left, 100), TimeUnit.MILLISECONDS);
				if (line != null)
					return ((String) line).trim();
			}
			show("cancelled");
			return "cancel";
		}
		catch (InterruptedException e)
		{
			return null;
		}
		finally
		{
			synchronized (waitLock)
			{
				waiting = false;
				cancelled = false;
			}
		}
	}

	/**
	 * Ends a wait for the cardholder at once, as the cancel key does; the host sent something
	 * new, or came back on a new connection. Nothing happens when nothing is waited for.
	 */
	public void cancelWait()
	{
		synchronized (waitLock)
		{
			if (waiting)
				cancelled = true;
		}
	}

	private void startConsole(final InputStream input)
	{
		Thread reader = new Thread("PIN pad keypad")
		{
			public void run()
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(input));
				try
				{
					String line;
					while ((line = in.readLine()) != null)
						if (line.trim().equalsIgnoreCase("insert") || line.trim().equalsIgnoreCase("remove"))
							setCardInserted(line.trim().equalsIgnoreCase("insert"));
						else
							console.add(line);
				}
				catch (IOException e)
				{
					// no more typing
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** The card goes into the chip reader or out of it (a card profile is needed to go in). */
	public void setCardInserted(boolean inserted)
	{
		cardInserted = inserted && card != null;
		show("CARD " + (cardInserted ? "inserted" : "removed"));
	}

	/** Waits until the card is in (or out), or the wait runs out. */
	private byte[] waitForCard(byte[] command, boolean inserted)
	{
		int wait = DEFAULT_WAIT;
		if ((command[4] & 0xFF) == 2 && command.length >= 7)
			wait = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
		long end = System.currentTimeMillis() + Math.min(wait, DEFAULT_WAIT);
		try
		{
			while (cardInserted != inserted && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			// answered at once
		}
		return cardInserted == inserted ? OK : TIMEOUT;
	}

	// ------------------------------------------------------------------ bytes

	private static Vector list(String value)
	{
		Vector v = new Vector();
		if (value == null)
			return v;
		StringTokenizer t = new StringTokenizer(value, ",");
		while (t.hasMoreTokens())
		{
			String s = t.nextToken().trim();
			if (s.length() > 0)
				v.addElement(s);
		}
		return v;
	}

	/** The text in ISO 8859-1, padded with spaces or cut to <code>length</code> (0: as it is). */
	private static byte[] text(String s, int length)
	{
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		if (length == 0)
			return b;
		byte[] r = new byte[length];
		for (int i = 0; i < length; i++)
			r[i] = i < b.length ? b[i] : (byte) ' ';
		return r;
	}

	/** true when the answer ends with the status 90 00 */
	public static boolean isOK(byte[] answer)
	{
		return answer.length >= 2 && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0x00;
	}

	/** The answer without its status word. */
	public static byte[] body(byte[] answer)
	{
		byte[] b = new byte[answer.length - 2];
		System.arraycopy(answer, 0, b, 0, b.length);
		return b;
	}

	public static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a, 0, a.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	/** The command that shows the text at the column and row (from 1): FF 05 00 00 Lc column row text 00 */
	public static byte[] displayCommand(int column, int row, byte[] text)
	{
		byte[] command = new byte[text.length + 8];
		command[0] = (byte) 0xFF;
		command[1] = 0x05;
		command[4] = (byte) (text.length + 2);
		command[5] = (byte) column;
		command[6] = (byte) row;
		System.arraycopy(text, 0, command, 7, text.length);
		return command;
	}

	/** The bytes in upper case hex, <code>between</code> between each two. */
	public static String hex(byte[] data, String between)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			if (i > 0)
				s.append(between);
			s.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1).toUpperCase());
		}
		return s.toString();
	}

	/** The bytes of the first <code>length</code> characters of hex text. */
	public static byte[] fromHex(byte[] text, int length)
	{
		byte[] b = new byte[length / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(new String(text, 2 * i, 2, StandardCharsets.ISO_8859_1), 16);
		return b;
	}
}
