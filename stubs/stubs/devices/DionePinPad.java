/*
 * Stand-in for a Dione PIN pad (chip card reader, keypad, display, magnetic stripe reader) on a
 * serial line, as sts.drivers.cardholder.DioneDriver and DioneBOMDriver drive it. The device is the
 * PIN-pad stand-in's core (stubs.pinpad.PinPad, with the card stand-in in its reader); this class
 * adds the Dione block framing and the Dione command set.
 *
 * Framing: NAD PCB LEN data LRC (LRC: exclusive or of NAD to the last data byte). NAD 01 is the
 * PIN pad, 00 the swipe-and-park slot (always empty here), 11 the card in the PIN pad, 10 the card
 * in the swipe-and-park slot. PCB 00 is a solicited reply, 01 a solicited reply that more frames
 * follow, 40 an unsolicited event. A frame with a wrong LRC is dropped. A command that comes while
 * the pad still works on the last one (waits for the cardholder) cancels it; the last one is not
 * answered.
 *
 * Commands (to NAD 01 unless said):
 *   D0 00 00 xx        reset: TLVs 9F1C and 9F1E (serial number), DF8106 "pinverify", DF8107
 *                      (EMV module version) and DF8108 (version), 90 00
 *   D0 60 0B 00        card status: no reply; the slot addressed sends its card event at once,
 *                      E0 {48 01 in/out, 63 ATR} 90 00, the card being powered the first time it
 *                      is reported. With "swipe" set, the card is swiped a second after the first
 *                      card status: event E0 {5F22 track 2} 90 00
 *   D0 61 01 00        key reporting: 90 00, then an event E0 {DFA205 01 key} 90 00 for the next
 *                      key pressed
 *   D0 62 FF 00        standby: 90 00.    D0 62 08 00  serial number: 8 characters, 90 00
 *   D0 FF 00 00        abort: 90 00
 *   D2 01 00 01 Lc     display four lines separated by 0D: 90 00
 *   D2 03 00 01 Lc     choice {DFA202 01 n, DFA203 len text}...: DFA202 01 n 90 00, or 90 00 when
 *                      the cardholder cancels or does not choose; D2 03 01 00 cancels: 90 00
 *   DE D5 01|04 00 Lc  PIN entry (plaintext, enciphered with the key put in DF0E and 9F2E), the pad
 *                      verifying the PIN with the card: 02 PIN OK, 01 try limit reached (TVR byte 3
 *                      bit 20 set), 06 SW1 SW2 wrong PIN, 08 cancelled, 07 no PIN in time, 05 no
 *                      card, 03 other failure, each followed by 90 00. The template E0 names the
 *                      firmware: with a PIN try count (9F17) the pad reports a wrong PIN; with a
 *                      TVR (95) it asks for the PIN again while the card allows more tries.
 *   DE D5 00 00        cancel PIN entry: 90 00
 *   DE 01 00 00        EMV module version: DF A1 01 04 and a 4 byte hash of it, 90 00
 *   00 DA tag len val  put data: 90 00.   00 CA 00 95 / DF 68: TVR / last PIN result, 90 00
 *   to NAD 11          an ISO APDU for the card; its answer comes from NAD 11
 *
 * Run:  java stubs.devices.DionePinPad <settings file> <serial port>
 * (settings as for stubs.pinpad.PinPad, plus "serial": 8 characters; "version", "emv.version")
 */
package stubs.devices;

import static stubs.pinpad.PinPad.body;
import static stubs.pinpad.PinPad.concat;
import static stubs.pinpad.PinPad.hex;
import static stubs.pinpad.PinPad.isOK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Properties;

import com.fazecast.jSerialComm.SerialPort;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class DionePinPad
{
	static final int NAD_PINPAD = 0x01;
	static final int NAD_SWIPEPARK = 0x00;
	static final int NAD_CARD_PINPAD = 0x11;
	static final int NAD_CARD_SWIPEPARK = 0x10;
	static final int PCB_SOLICITED = 0x00;
	static final int PCB_CHAINED = 0x01;
	static final int PCB_UNSOLICITED = 0x40;

	static final byte[] OK = {(byte) 0x90, 0x00};
	static final byte[] NOT_SUPPORTED = {0x6D, 0x00};
	static final byte[] NO_CARD = {(byte) 0x8E, (byte) 0x84};

	/** Time from the first card status to the swipe, ms */
	static final int SWIPE_DELAY = 1000;

	protected final PinPad pad;
	protected final PrintStream display;
	private final boolean swipe;
	private final String serial;
	private final String version;
	private final String emvVersion;
	private final Hashtable putData = new Hashtable();
	private final byte[] tvr = new byte[5];
	private int lastPinResult = 0;
	private byte[] atr = null;
	private boolean swiped = false;
	private OutputStream out = null;
	private Worker worker = null;
	private volatile boolean running = true;

	/**
	 * @param pad the device core, with the card
	 * @param settings the device settings (see stubs.pinpad.PinPad): swipe, serial, versions
	 * @param display where the device shows what the core does not
	 */
	public DionePinPad(PinPad pad, Properties settings, PrintStream display)
	{
		this.pad = pad;
		this.display = display;
		swipe = "true".equalsIgnoreCase(settings.getProperty("swipe", "false").trim());
		serial = text(settings.getProperty("serial", "00000001"), 8);
		version = settings.getProperty("version", "Dione PIN pad 1.00");
		emvVersion = settings.getProperty("emv.version", "EMV 4.1 ").trim();
	}

	public static void main(String[] args)
		throws Exception
	{
		Properties settings = PinPad.settings(args, "DionePinPad <settings file> <serial port>", 2);
		DionePinPad device = new DionePinPad(new PinPad(settings, System.in, System.out), settings, System.out);
		System.out.println("[PIN pad] Dione on " + args[1]);
		device.serveSerial(args[1]);
	}

	/** Answers the frames that come on the serial port until stopped. */
	public void serveSerial(String portName)
		throws IOException
	{
		SerialPort port = SerialPinPad.openPort(portName, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		try
		{
			serve(new SerialInput(port), port.getOutputStream());
		}
		finally
		{
			port.closePort();
		}
	}

	public void stop()
	{
		running = false;
	}

	boolean isRunning()
	{
		return running;
	}

	// ------------------------------------------------------------------ line

	/** Answers the frames read from <code>in</code> on <code>out</code> until in ends or stop. */
	public void serve(InputStream in, OutputStream out)
		throws IOException
	{
		synchronized (this)
		{
			this.out = out;
		}
		while (running)
		{
			int nad = in.read();
			if (nad < 0)
				break;
			if (nad != NAD_PINPAD && nad != NAD_SWIPEPARK && nad != NAD_CARD_PINPAD && nad != NAD_CARD_SWIPEPARK)
				continue;
			int pcb = in.read();
			int length = in.read();
			if (pcb < 0 || length < 0)
				break;
			byte[] data = new byte[length];
			int lrc = nad ^ pcb ^ length;
			for (int i = 0; i < length; i++)
			{
				int b = in.read();
				if (b < 0)
					return;
				data[i] = (byte) b;
				lrc ^= b;
			}
			int received = in.read();
			if (received < 0)
				break;
			if ((lrc & 0xFF) != received || (pcb != PCB_SOLICITED && pcb != PCB_UNSOLICITED))
				continue;
			received(nad, data);
		}
		cancel();
	}

	/** A command came: the last one is cancelled, and this one is run. */
	private void received(int nad, byte[] command)
	{
		cancel();
		worker = new Worker(nad, command);
		worker.start();
	}

	private void cancel()
	{
		if (worker == null)
			return;
		worker.discard = true;
		try
		{
			while (worker.isAlive())
			{
				pad.cancelWait();
				worker.join(100);
			}
		}
		catch (InterruptedException e)
		{
			// goes on
		}
	}

	/** Runs one command and sends its answer, unless a later command made it stale. */
	private class Worker extends Thread
	{
		private final int nad;
		private final byte[] command;
		volatile boolean discard = false;

		Worker(int nad, byte[] command)
		{
			super("Dione PIN pad command");
			setDaemon(true);
			this.nad = nad;
			this.command = command;
		}

		public void run()
		{
			byte[] answer = command(nad, command);
			if (answer != null)
				answer(nad, answer);
		}
	}

	/** Sends a solicited answer from the NAD, unless the command it answers was cancelled. */
	protected void answer(int nad, byte[] data)
	{
		Thread current = Thread.currentThread();
		if (current instanceof Worker && ((Worker) current).discard)
			return;
		send(nad, PCB_SOLICITED, data);
	}

	/** Sends an event from the NAD: E0 template with the data objects, 90 00. */
	protected void event(int nad, byte[] objects)
	{
		Thread current = Thread.currentThread();
		if (current instanceof Worker && ((Worker) current).discard)
			return;
		send(nad, PCB_UNSOLICITED, concat(concat(new byte[] {(byte) 0xE0}, length(objects.length)), concat(objects, OK)));
	}

	/** Frames and writes the data; longer data goes in chained frames of 254 bytes. */
	private synchronized void send(int nad, int pcb, byte[] data)
	{
		if (out == null)
			return;
		try
		{
			int offset = 0;
			do
			{
				int n = Math.min(254, data.length - offset);
				boolean more = offset + n < data.length;
				byte[] frame = new byte[n + 4];
				frame[0] = (byte) nad;
				frame[1] = (byte) (more ? PCB_CHAINED : pcb);
				frame[2] = (byte) n;
				System.arraycopy(data, offset, frame, 3, n);
				byte lrc = 0;
				for (int i = 0; i < n + 3; i++)
					lrc ^= frame[i];
				frame[n + 3] = lrc;
				out.write(frame);
				out.flush();
				offset += n;
			}
			while (offset < data.length);
		}
		catch (IOException e)
		{
			// the host went away
		}
	}

	// ------------------------------------------------------------------ commands

	/**
	 * Executes one command.
	 * @return the solicited answer; null for none
	 */
	protected byte[] command(int nad, byte[] c)
	{
		if (nad == NAD_CARD_PINPAD)
			return pad.process(c);
		if (nad == NAD_CARD_SWIPEPARK)
			return NO_CARD;
		if (c.length < 4)
			return NOT_SUPPORTED;
		int cla = c[0] & 0xFF;
		int ins = c[1] & 0xFF;
		int p1 = c[2] & 0xFF;
		int p2 = c[3] & 0xFF;
		if (cla == 0xD0 && ins == 0x60)
		{
			cardStatus(nad);
			return null;
		}
		if (nad != NAD_PINPAD)
			return NOT_SUPPORTED;
		if (cla == 0xD0)
		{
			if (ins == 0x00)
				return reset();
			if (ins == 0x61)
			{
				answer(nad, OK);
				key();
				return null;
			}
			if (ins == 0x62 && p1 == 0xFF)
			{
				show("STANDBY");
				return OK;
			}
			if (ins == 0x62 && p1 == 0x08)
				return concat(serial.getBytes(StandardCharsets.ISO_8859_1), OK);
			if (ins == 0xFF)
				return OK;
		}
		if (cla == 0xD2 && ins == 0x01)
			return display(c);
		if (cla == 0xD2 && ins == 0x03)
			return p1 == 0x00 ? choice(c) : OK;
		if (cla == 0xDE && ins == 0xD5)
			return p1 == 0x00 ? OK : pin(c);
		if (cla == 0xDE && ins == 0x01)
			return concat(new byte[] {(byte) 0xDF, (byte) 0xA1, 0x01, 0x04}, concat(hash(emvVersion), OK));
		if (cla == 0x00 && ins == 0xDA && c.length > 4)
		{
			putData.put(tag(c, 2), value(c, 4));
			return OK;
		}
		if (cla == 0x00 && ins == 0xCA)
		{
			if (p1 == 0x00 && p2 == 0x95)
				return concat(tvr, OK);
			if (p1 == 0xDF && p2 == 0x68)
				return new byte[] {(byte) lastPinResult, (byte) 0x90, 0x00};
		}
		return NOT_SUPPORTED;
	}

	private byte[] reset()
	{
		show("RESET");
		byte[] serialBytes = serial.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		write(b, tlv(new byte[] {(byte) 0x9F, 0x1C}, serialBytes));
		write(b, tlv(new byte[] {(byte) 0x9F, 0x1E}, serialBytes));
		write(b, tlv(new byte[] {(byte) 0xDF, (byte) 0x81, 0x06}, "pinverify".getBytes(StandardCharsets.ISO_8859_1)));
		write(b, tlv(new byte[] {(byte) 0xDF, (byte) 0x81, 0x07}, emvVersion.getBytes(StandardCharsets.ISO_8859_1)));
		write(b, tlv(new byte[] {(byte) 0xDF, (byte) 0x81, 0x08}, version.getBytes(StandardCharsets.ISO_8859_1)));
		write(b, OK);
		return b.toByteArray();
	}

	/** The card event of the slot; the card is powered the first time it is reported. */
	private void cardStatus(int nad)
	{
		boolean in = false;
		if (nad == NAD_PINPAD)
		{
			byte[] status = pad.process(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x00, 0x00});
			in = status.length == 3 && status[0] == (byte) 0xFF;
			if (in && atr == null)
			{
				byte[] answer = pad.process(new byte[] {(byte) 0xFF, 0x02, 0x01, 0x00, 0x00});
				if (isOK(answer))
					atr = body(answer);
			}
		}
		byte[] objects = new byte[] {0x48, 0x01, (byte) (in ? 0x01 : 0x00)};
		if (in && atr != null)
			objects = concat(objects, tlv(new byte[] {0x63}, atr));
		event(nad, objects);
		if (nad == NAD_PINPAD && swipe && !swiped)
		{
			swiped = true;
			// 00 LH LL track 2, 90 00
			byte[] track = pad.process(new byte[] {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, 0x02, 0x00});
			if (!isOK(track) || track.length <= 5)
				return;
			final byte[] track2 = new byte[track.length - 5];
			System.arraycopy(track, 3, track2, 0, track2.length);
			Thread swiper = new Thread("Dione PIN pad swipe")
			{
				public void run()
				{
					try
					{
						Thread.sleep(SWIPE_DELAY);
					}
					catch (InterruptedException e)
					{
						return;
					}
					event(NAD_PINPAD, tlv(new byte[] {0x5F, 0x22}, track2));
				}
			};
			swiper.setDaemon(true);
			swiper.start();
		}
	}

	/** Sends the next key pressed as an event, unless the next command comes first. */
	private void key()
	{
		byte[] key = pad.process(new byte[] {(byte) 0xFF, 0x09, 0x00, 0x00, 0x02, (byte) 0xFF, (byte) 0xFF, 0x00});
		if (isOK(key) && key.length == 3)
			event(NAD_PINPAD, new byte[] {(byte) 0xDF, (byte) 0xA2, 0x05, 0x01, key[0]});
	}

	/** D2 01 00 01 Lc line 0D line 0D line 0D line */
	private byte[] display(byte[] c)
	{
		String text = new String(value(c, 4), StandardCharsets.ISO_8859_1);
		String[] lines = text.split("\r", -1);
		boolean blank = true;
		for (int i = 0; i < lines.length && i < 4; i++)
		{
			if (lines[i].trim().length() == 0)
				continue;
			blank = false;
			pad.process(PinPad.displayCommand(1, i + 1, lines[i].getBytes(StandardCharsets.ISO_8859_1)));
		}
		if (blank)
			pad.process(new byte[] {(byte) 0xFF, 0x04, 0x00, 0x04, 0x00});
		return OK;
	}

	/** D2 03 00 01 Lc {DFA202 01 n, DFA203 len text}... */
	private byte[] choice(byte[] c)
	{
		byte[] options = value(c, 4);
		ByteArrayOutputStream menu = new ByteArrayOutputStream();
		byte[] title = "SELECT".getBytes(StandardCharsets.ISO_8859_1);
		menu.write(0x01);
		menu.write(title.length);
		write(menu, title);
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		int count = 0;
		for (int i = 0; i + 3 < options.length; )
		{
			int length = options[i + 3] & 0xFF;
			if (options[i + 2] == 0x03)
			{
				items.write(0x01);
				items.write(length);
				items.write(options, i + 4, Math.min(length, options.length - i - 4));
				count++;
			}
			i += 4 + length;
		}
		menu.write(count);
		write(menu, items.toByteArray());
		byte[] body = menu.toByteArray();
		byte[] answer = pad.process(concat(concat(new byte[] {(byte) 0xFF, 0x0D, 0x01, 0x00, (byte) body.length}, body), new byte[] {0x00}));
		if (isOK(answer) && answer.length == 3)
			return new byte[] {(byte) 0xDF, (byte) 0xA2, 0x02, 0x01, answer[0], (byte) 0x90, 0x00};
		return OK;
	}

	/** DE D5 01|04 00 Lc E0 {...}: the PIN is entered and verified with the card. */
	protected byte[] pin(byte[] c)
	{
		byte[] template = value(c, 4);
		boolean reportsWrongPin = contains(template, new byte[] {(byte) 0x9F, 0x17});
		byte[] command;
		if ((c[2] & 0xFF) == 0x04)
		{
			byte[] modulus = (byte[]) putData.get("DF0E");
			byte[] exponent = (byte[]) putData.get("9F2E");
			if (modulus == null)
				return result(0x03);
			int e = (exponent != null && exponent.length == 1) ? exponent[0] & 0xFF : 0xFF;
			command = concat(new byte[] {(byte) 0xFF, 0x08, 0x00, 0x02, (byte) (modulus.length + 3), 0x00, 0x00, (byte) e}, modulus);
			command = concat(command, new byte[] {0x00});
		}
		else
			command = new byte[] {(byte) 0xFF, 0x08, 0x00, 0x01, 0x00};
		while (true)
		{
			byte[] sw = pad.process(command);
			if (sw.length != 2)
				return result(0x03);
			int sw1 = sw[0] & 0xFF;
			int sw2 = sw[1] & 0xFF;
			if (sw1 == 0x90 && sw2 == 0x00)
				return result(0x02);
			if ((sw1 == 0x63 && sw2 == 0xC0) || (sw1 == 0x69 && (sw2 == 0x83 || sw2 == 0x84)))
			{
				tvr[2] |= 0x20;
				return result(0x01);
			}
			if (sw1 == 0x63 && (sw2 & 0xF0) == 0xC0)
			{
				if (reportsWrongPin)
				{
					lastPinResult = 0x06;
					return new byte[] {0x06, sw[0], sw[1], (byte) 0x90, 0x00};
				}
				show("DISPLAY INCORRECT PIN");
				continue;
			}
			if (sw1 == 0x8E && sw2 == 0x0B)
				return result(0x08);
			if (sw1 == 0x8E && sw2 == 0x0A)
				return result(0x07);
			if (sw1 == 0x8E && sw2 == 0x84)
				return result(0x05);
			return result(0x03);
		}
	}

	private byte[] result(int code)
	{
		lastPinResult = code;
		return new byte[] {(byte) code, (byte) 0x90, 0x00};
	}

	protected void show(String line)
	{
		display.println("[PIN pad] " + line);
		display.flush();
	}

	// ------------------------------------------------------------------ bytes

	/** The value of a command: Lc at <code>at</code>, the data after it. */
	static byte[] value(byte[] c, int at)
	{
		if (c.length <= at)
			return new byte[0];
		int n = Math.min(c[at] & 0xFF, c.length - at - 1);
		byte[] v = new byte[n];
		System.arraycopy(c, at + 1, v, 0, n);
		return v;
	}

	/** The tag of P1 P2 (00 = one byte tag in P2), as hex. */
	private static String tag(byte[] c, int at)
	{
		return c[at] == 0 ? hex(new byte[] {c[at + 1]}, "") : hex(new byte[] {c[at], c[at + 1]}, "");
	}

	static byte[] tlv(byte[] tag, byte[] value)
	{
		return concat(concat(tag, length(value.length)), value);
	}

	static byte[] length(int n)
	{
		if (n < 0x80)
			return new byte[] {(byte) n};
		if (n < 0x100)
			return new byte[] {(byte) 0x81, (byte) n};
		return new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
	}

	private static boolean contains(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i + j] == part[j])
				j++;
			if (j == part.length)
				return true;
		}
		return false;
	}

	private static byte[] hash(String s)
	{
		try
		{
			byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1));
			byte[] r = new byte[4];
			System.arraycopy(h, 0, r, 0, 4);
			return r;
		}
		catch (Exception e)
		{
			return new byte[4];
		}
	}

	/** The text in ISO 8859-1 padded with spaces or cut to the length. */
	private static String text(String s, int length)
	{
		StringBuffer b = new StringBuffer(s);
		while (b.length() < length)
			b.append(' ');
		return b.substring(0, length);
	}

	private static void write(ByteArrayOutputStream out, byte[] b)
	{
		out.write(b, 0, b.length);
	}

	/** The serial port as a stream that waits for bytes while the device runs. */
	private class SerialInput extends InputStream
	{
		private final SerialPort port;
		private final byte[] one = new byte[1];

		SerialInput(SerialPort port)
		{
			this.port = port;
		}

		public int read()
		{
			while (running)
			{
				int n = port.readBytes(one, 1);
				if (n < 0)
					return -1;
				if (n == 1)
					return one[0] & 0xFF;
			}
			return -1;
		}
	}
}
