/*
 * Stand-in for a Verifone Vx610/Vx670 terminal used as the PIN pad and card reader of an IP host
 * (see stubs.pinpad.PinPad for the device core: its card, PIN, display and tracks are the
 * terminal's). As sts.drivers.cardholder.VerifoneVx610IPDriver expects, the device is the TCP
 * client: it connects to the host's port on 127.0.0.1, plain or in TLS (trusting the host's
 * certificate from a key store), and connects again when the host drops the connection.
 * Messages:
 *     host:   'R' 'Q' c1 c2 len(3 bytes, high first) payload
 *     device: 'R' 'P' c1 c2 len payload result(2 ASCII digits, "00" done)
 * Commands: PB probe (payload: tagged entries tag(2) len(2) value: TS serial number, FV firmware),
 * RS reset, RE reset keeping the screen (drops the swiped track), BL backlight, BP beep,
 * CS card status (payload one byte: 10 card in the slot, 20 ATR ready, 01 swiped, 04 track 2 held;
 * with "swipe" set the card is swiped a second after the first card status, once the host reads
 * the stripe in the background, and reported at the next),
 * CD 08 ATR (payload "AT" 00 len ATR), CD 02 track 2 (payload "T2" 00 len data),
 * EM APDU to the card, DM display (lines split by \nl, \sf \lf \hf \ct \rj font and place
 * escapes), LK PIN key (EX 00 04 exponent, KY len modulus), GP PIN (PP plaintext or EP enciphered,
 * then len and the prompt; the payload is the card's answer to VERIFY; result 05 cancelled,
 * 07 no card), PL EMV module version, CA cancel (ends a wait for the cardholder), PO power off,
 * WK one key (TO seconds; payload the key code in 2 hex digits), GK keys entered (TO, DM prompt;
 * payload the digits and the key that ended the entry, 0D enter or 1B cancel), MU menu (MH title,
 * then the entries, each number (2 digits) len text; payload the number chosen, result 04
 * cancelled); WK, GK and MU answer result 02 when nothing comes in time.
 * Others get result "01".
 *
 * Run:  java stubs.devices.VerifoneVxPinPad <settings file> <host TCP port> [<key store> <password>]
 * (with a key store the connection is TLS). The serial number is the settings' "serial".
 */
package stubs.devices;

import static stubs.pinpad.PinPad.ascii;
import static stubs.pinpad.PinPad.isOK;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import stubs.pinpad.PinPad;

public class VerifoneVxPinPad implements Runnable
{
	private final PinPad pad;
	private final int hostPort;
	private final String serial;
	private final SSLContext tls;
	private volatile boolean running = true;
	private volatile Socket socket = null;
	private byte[] track2 = null;
	private byte[] keyModulus = null;
	private int keyExponent = 3;
	/** Time of the first card status, ms; 0 before it */
	private long firstStatus = 0;

	/** Time from the first card status to the swipe, ms */
	static final int SWIPE_DELAY = 1000;

	/**
	 * @param keyStore the store holding the host's certificate, null for a plain connection
	 */
	public VerifoneVxPinPad(PinPad pad, Properties settings, int hostPort, String keyStore, String password)
		throws Exception
	{
		this.pad = pad;
		this.hostPort = hostPort;
		serial = settings.getProperty("serial", "00000001");
		if (keyStore == null)
			tls = null;
		else
		{
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keyStore);
			try
			{
				trusted.load(in, password.toCharArray());
			}
			finally
			{
				in.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			tls = SSLContext.getInstance("TLS");
			tls.init(null, tmf.getTrustManagers(), null);
		}
	}

	public static void main(String[] args)
		throws Exception
	{
		Properties settings = PinPad.settings(args, "VerifoneVxPinPad <settings file> <host TCP port> [<key store> <password>]", 2, 4);
		PinPad pad = new PinPad(settings, System.in, System.out);
		System.out.println("[Vx] connecting to 127.0.0.1:" + args[1] + (args.length == 4 ? " (TLS)" : ""));
		new VerifoneVxPinPad(pad, settings, Integer.parseInt(args[1]), args.length == 4 ? args[2] : null,
			args.length == 4 ? args[3] : null).run();
	}

	/** Connects to the host, again whenever the connection ends, and answers until stopped. */
	public void run()
	{
		while (running)
		{
			try
			{
				Socket plain = new Socket("127.0.0.1", hostPort);
				if (tls != null)
				{
					SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "127.0.0.1", hostPort, true);
					secure.setUseClientMode(true);
					socket = secure;
				}
				else
					socket = plain;
				serve(socket);
			}
			catch (IOException e)
			{
				// not listening yet, or the connection ended
			}
			finally
			{
				close();
			}
			pause(200);
		}
	}

	public void stop()
	{
		running = false;
		close();
	}

	private void close()
	{
		Socket s = socket;
		socket = null;
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket s)
		throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		final OutputStream out = s.getOutputStream();
		byte[] header = new byte[7];
		Thread worker = null;
		try
		{
			while (running)
			{
				in.readFully(header);
				int length = ((header[4] & 0xFF) << 16) | ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
				final byte[] payload = new byte[length];
				in.readFully(payload);
				if (header[0] != 'R' || header[1] != 'Q')
					throw new IOException("not a request");
				final String command = new String(header, 2, 2, StandardCharsets.ISO_8859_1);
				// a request that comes while the last one waits for the cardholder: a cancel ends
				// the wait, and each is answered in turn
				if (worker != null && worker.isAlive())
				{
					if (command.equals("CA"))
						pad.cancelWait();
					worker.join();
				}
				worker = new Thread("Vx request")
				{
					public void run()
					{
						answer(out, command, payload);
					}
				};
				worker.setDaemon(true);
				worker.start();
				if (command.equals("PO"))
				{
					worker.join();
					throw new IOException("powered off");
				}
			}
		}
		catch (InterruptedException e)
		{
			throw new IOException("stopped");
		}
	}

	/** Carries out a request and sends the reply. */
	private void answer(OutputStream out, String command, byte[] payload)
	{
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		String result = process(command, payload, answer);
		byte[] data = answer.toByteArray();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write('R');
		reply.write('P');
		reply.write(command.charAt(0));
		reply.write(command.charAt(1));
		reply.write(data.length >> 16);
		reply.write(data.length >> 8);
		reply.write(data.length);
		reply.write(data, 0, data.length);
		reply.write(result.charAt(0));
		reply.write(result.charAt(1));
		try
		{
			out.write(reply.toByteArray());
			out.flush();
		}
		catch (IOException e)
		{
			// the host went away
		}
	}

	/** Carries out a request; writes the answer payload and returns the result digits. */
	String process(String command, byte[] payload, ByteArrayOutputStream answer)
	{
		if (command.equals("PB"))
		{
			tag(answer, "TS", ascii(serial));
			tag(answer, "FV", ascii("VX STAND-IN 1.00"));
			return "00";
		}
		if (command.equals("RS"))
		{
			pad.process(new byte[] {(byte) 0xFF, 0x00, 0x00, 0x00, 0x00});
			track2 = null;
			return "00";
		}
		if (command.equals("RE"))
		{
			track2 = null;
			return "00";
		}
		if (command.equals("CS"))
		{
			boolean in = pad.process(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x00, 0x00})[0] != 0;
			long now = System.currentTimeMillis();
			if (firstStatus == 0)
				firstStatus = now;
			if (track2 == null && now - firstStatus >= SWIPE_DELAY)
				swiped();
			answer.write((in ? 0x30 : 0x00) | (track2 != null ? 0x05 : 0x00));
			return "00";
		}
		if (command.equals("CD") && payload.length == 1 && payload[0] == 0x08)
		{
			byte[] atr = pad.process(new byte[] {(byte) 0xFF, 0x02, 0x01, 0x00, 0x00});
			if (!isOK(atr))
				return "02";
			answer.write('A');
			answer.write('T');
			answer.write(0);
			answer.write(atr.length - 2);
			answer.write(atr, 0, atr.length - 2);
			return "00";
		}
		if (command.equals("CD") && payload.length == 1 && payload[0] == 0x02)
		{
			if (track2 == null)
				return "02";
			answer.write('T');
			answer.write('2');
			answer.write(0);
			answer.write(track2.length);
			answer.write(track2, 0, track2.length);
			return "00";
		}
		if (command.equals("EM"))
		{
			byte[] response = pad.process(payload);
			if (response.length == 2 && (response[0] & 0xFF) == 0x8E)
				return "02";
			answer.write(response, 0, response.length);
			return "00";
		}
		if (command.equals("DM"))
		{
			display(new String(payload, StandardCharsets.ISO_8859_1));
			return "00";
		}
		if (command.equals("LK"))
			return loadKey(payload);
		if (command.equals("GP"))
			return pin(payload, answer);
		if (command.equals("WK") || command.equals("GK"))
			return keys(command.equals("GK"), payload, answer);
		if (command.equals("MU"))
			return menu(payload, answer);
		if (command.equals("PL"))
		{
			byte[] version = pad.process(new byte[] {(byte) 0xFF, 0x00, 0x01, 0x01, 0x00});
			answer.write(version, 0, version.length - 2);
			return "00";
		}
		if (command.equals("CA"))
		{
			pad.cancelWait();
			return "00";
		}
		if (command.equals("BL") || command.equals("BP") || command.equals("PO"))
			return "00";
		return "01";
	}

	/** Holds track 2 of a card swiped since background reading was enabled. */
	private void swiped()
	{
		pad.process(new byte[] {(byte) 0xFF, 0x03, 0x02, 0x01, 0x00});
		byte[] tracks = pad.process(new byte[] {(byte) 0xFF, 0x03, 0x02, 0x02, 0x00});
		if (!isOK(tracks) || tracks.length <= 2)
			return;
		// 00 LH LL track, for tracks 1, 2, 3
		int at = 0;
		for (int track = 1; track <= 3 && at + 3 <= tracks.length - 2; track++)
		{
			int length = ((tracks[at + 1] & 0xFF) << 8) | (tracks[at + 2] & 0xFF);
			if (track == 2 && length > 0)
			{
				track2 = new byte[length];
				System.arraycopy(tracks, at + 3, track2, 0, length);
			}
			at += 3 + length;
		}
	}

	private void display(String text)
	{
		String[] lines = text.split("\\\\nl", -1);
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].replaceAll("\\\\(sf|lf|hf|ct|rj)", "");
			if (line.trim().length() == 0)
				continue;
			pad.process(PinPad.displayCommand(1, i + 1, ascii(line)));
		}
	}

	/** EX 00 04 exponent, KY len modulus */
	private String loadKey(byte[] payload)
	{
		int at = 0;
		while (at + 4 <= payload.length)
		{
			int length = ((payload[at + 2] & 0xFF) << 8) | (payload[at + 3] & 0xFF);
			if (at + 4 + length > payload.length)
				return "01";
			if (payload[at] == 'E' && payload[at + 1] == 'X' && length == 4)
				keyExponent = ((payload[at + 6] & 0xFF) << 8) | (payload[at + 7] & 0xFF);
			else if (payload[at] == 'K' && payload[at + 1] == 'Y')
			{
				keyModulus = new byte[length];
				System.arraycopy(payload, at + 4, keyModulus, 0, length);
			}
			at += 4 + length;
		}
		return keyModulus == null ? "01" : "00";
	}

	/** PP|EP len prompt: the PIN goes to the card; the payload is its answer. */
	private String pin(byte[] payload, ByteArrayOutputStream answer)
	{
		if (payload.length < 4)
			return "01";
		int length = ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
		display(new String(payload, 4, Math.min(length, payload.length - 4), StandardCharsets.ISO_8859_1));
		byte[] response;
		if (payload[0] == 'E')
		{
			if (keyModulus == null)
				return "01";
			byte[] command = new byte[keyModulus.length + 9];
			command[0] = (byte) 0xFF;
			command[1] = 0x08;
			command[3] = 0x02;
			command[4] = (byte) (keyModulus.length + 3);
			command[7] = (byte) (keyExponent == 2 ? 2 : keyExponent == 3 ? 3 : 0);
			System.arraycopy(keyModulus, 0, command, 8, keyModulus.length);
			response = pad.process(command);
		}
		else
			response = pad.process(new byte[] {(byte) 0xFF, 0x08, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00});
		if (response.length == 2 && (response[0] & 0xFF) == 0x8E)
			return response[1] == 0x0B ? "05" : (response[1] & 0xFF) == 0x84 ? "07" : "01";
		answer.write(response, 0, response.length);
		return "00";
	}

	/** WK: one key; GK: digits until enter or cancel (clear takes back the last). */
	private String keys(boolean entry, byte[] payload, ByteArrayOutputStream answer)
	{
		byte[] prompt = tagValue(payload, "DM");
		if (prompt != null)
			display(new String(prompt, StandardCharsets.ISO_8859_1));
		byte[] seconds = tagValue(payload, "TO");
		int wait = seconds == null ? 30000 : Math.min(1000 * Integer.parseInt(new String(seconds, StandardCharsets.ISO_8859_1)), 0xFFFE);
		StringBuffer digits = new StringBuffer();
		while (true)
		{
			byte[] key = pad.process(new byte[] {(byte) 0xFF, 0x09, 0x00, 0x00, 0x02, (byte) (wait >> 8), (byte) wait, 0x00});
			if (!isOK(key))
				return key[1] == 0x0A ? "02" : "01";
			String code = PinPad.hex(new byte[] {key[0]}, "");
			if (entry && key[0] >= '0' && key[0] <= '9')
				digits.append((char) key[0]);
			else if (entry && key[0] == 0x08)
				digits.setLength(Math.max(0, digits.length() - 1));
			else if (!entry || key[0] == 0x0D || key[0] == 0x1B)
			{
				answer.write(ascii(digits + code), 0, digits.length() + 2);
				return "00";
			}
		}
	}

	/** MH title, then number(2) len text for each entry: the pad's menu. */
	private String menu(byte[] payload, ByteArrayOutputStream answer)
	{
		ByteArrayOutputStream options = new ByteArrayOutputStream();
		byte[] title = tagValue(payload, "MH");
		if (title == null)
			return "01";
		int count = 0;
		for (int at = 4 + title.length; at + 4 <= payload.length; count++)
		{
			int length = ((payload[at + 2] & 0xFF) << 8) | (payload[at + 3] & 0xFF);
			options.write(0);
			options.write(length);
			options.write(payload, at + 4, length);
			at += 4 + length;
		}
		byte[] items = options.toByteArray();
		byte[] command = new byte[9 + title.length + items.length];
		command[0] = (byte) 0xFF;
		command[1] = 0x0D;
		command[2] = 0x01;
		command[4] = (byte) (command.length - 6);
		command[6] = (byte) title.length;
		System.arraycopy(title, 0, command, 7, title.length);
		command[7 + title.length] = (byte) count;
		System.arraycopy(items, 0, command, 8 + title.length, items.length);
		byte[] chosen = pad.process(command);
		if (!isOK(chosen))
			return chosen[1] == 0x0A ? "02" : "04";
		answer.write('0' + chosen[0] / 10);
		answer.write('0' + chosen[0] % 10);
		return "00";
	}

	/** The value of the first entry tag(2) len(2) value with the tag; null when there is none. */
	private static byte[] tagValue(byte[] payload, String tag)
	{
		for (int at = 0; at + 4 <= payload.length; )
		{
			int length = ((payload[at + 2] & 0xFF) << 8) | (payload[at + 3] & 0xFF);
			if (payload[at] == tag.charAt(0) && payload[at + 1] == tag.charAt(1))
				return Arrays.copyOfRange(payload, at + 4, Math.min(at + 4 + length, payload.length));
			at += 4 + length;
		}
		return null;
	}

	private static void tag(ByteArrayOutputStream out, String tag, byte[] value)
	{
		out.write(tag.charAt(0));
		out.write(tag.charAt(1));
		out.write(value.length >> 8);
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	private static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// go on
		}
	}
}
