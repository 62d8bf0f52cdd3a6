/*
 * Stand-in for an Omron motorised card reader (V2AF/V2XF with a JIS-II stripe reader, or V4BF)
 * on a serial line (see stubs.pinpad.PinPad for the device core: its chip card and tracks are the
 * reader's). It speaks the link of sts.drivers.cardholder.OmronV2XFDriver and OmronV4BFDriver:
 *     host:   DLE STX text DLE ETX BCC      (a DLE in the text is sent twice; BCC is ETX xor
 *                                            the text bytes, the doubled copies left out)
 *     reader: DLE ACK                        (the frame is good; a bad one gets DLE NAK)
 *     host:   DLE ENQ                        (asks for the answer)
 *     reader: DLE STX answer DLE ETX BCC
 *     host:   DLE EOT                        (drops the answer)
 * The text is an ASCII command 'C' c1 c2 [parameters]; the answer is 'P' (done) or 'N' (refused),
 * the echo c1 c2, two status characters (a hex error code after 'N') and the data.
 * Commands: C00/C01 reset, CY105 EMV mode, C11 card position ("0011" when the card is in, "0000"
 * out), C6a7 all tracks, C61/C62/C63 one track, CC0/CC1 contact press/release, CE00/CE10 power-up/
 * warm reset with the protocol ('0' T=0) before the ATR (V2XF), CC2/CC9 power-up/warm reset (V4BF),
 * CC3 power down, CF0/CF1 + APDU to the card, CP.. LEDs, C30/C31/C41 return/retain/re-intake
 * (after a return or a retain the card is out),
 * C:0/C:1 insertion allowed/not, CV0 version.
 *
 * The reader has no display or keypad; the PIN pad beside it is a second device. Run with a TCP
 * port, the stand-in also serves that PIN pad (stubs.pinpad.IPPinPad) on 127.0.0.1 with the same
 * core, so it reaches the card in the reader.
 *
 * Run:  java stubs.devices.OmronReader <settings file> <serial port> [<PIN pad TCP port>]
 */
package stubs.devices;

import static stubs.pinpad.PinPad.ascii;
import static stubs.pinpad.PinPad.concat;
import static stubs.pinpad.PinPad.isOK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class OmronReader extends SerialPinPad
{
	static final byte DLE = 0x10;
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte EOT = 0x04;
	static final byte ENQ = 0x05;
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;

	private byte[] answer = null;
	private String version = "OMRON V2XF STAND-IN";
	private final ByteArrayOutputStream text = new ByteArrayOutputStream();
	private boolean inFrame = false;
	private boolean dle = false;
	private boolean bccNext = false;

	public OmronReader(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "OmronReader <settings file> <serial port> [<PIN pad TCP port>]", 2, 3),
			System.in, System.out);
		if (args.length == 3)
		{
			IPPinPad pinPad = new IPPinPad(pad, Integer.parseInt(args[2]));
			Thread t = new Thread(pinPad, "PIN pad");
			t.setDaemon(true);
			t.start();
			System.out.println("[Omron reader] PIN pad on 127.0.0.1:" + pinPad.getPort());
		}
		System.out.println("[Omron reader] on " + args[1]);
		new OmronReader(pad, args[1]).run();
	}

	/** Answers the host. */
	protected void read(byte[] chunk, int n)
	{
		for (int i = 0; i < n; i++)
		{
			byte b = chunk[i];
			if (bccNext)
			{
				bccNext = false;
				inFrame = false;
				byte[] command = text.toByteArray();
				if (b == bcc(command))
				{
					write(new byte[] {DLE, ACK});
					answer = frame(answer(command));
				}
				else
					write(new byte[] {DLE, NAK});
			}
			else if (dle)
			{
				dle = false;
				if (inFrame && b == DLE)
					text.write(b);
				else if (inFrame && b == ETX)
					bccNext = true;
				else if (b == STX)
				{
					inFrame = true;
					text.reset();
				}
				else if (b == ENQ && answer != null)
					write(answer);
				else if (b == EOT)
					answer = null;
			}
			else if (b == DLE)
				dle = true;
			else if (inFrame)
				text.write(b);
		}
	}

	/** The answer text to a command text. */
	protected byte[] answer(byte[] command)
	{
		String c = new String(command, StandardCharsets.ISO_8859_1);
		if (c.length() < 3 || c.charAt(0) != 'C')
			return reply('N', "  ", "01", new byte[0]);
		String echo = c.substring(1, 3);
		if (echo.equals("00") || echo.equals("01"))
		{
			pad.process(new byte[] {(byte) 0xFF, 0x00, 0x00, 0x00, 0x00});
			return ok(echo, new byte[0]);
		}
		if (echo.equals("11"))
		{
			byte[] status = pad.process(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x00, 0x00});
			return ok(echo, ascii(status[0] == 0 ? "0000" : "0011"));
		}
		if (c.equals("C6a7"))
			return ok(echo, allTracks());
		if (echo.equals("61") || echo.equals("62") || echo.equals("63"))
			return ok(echo, trackData(echo.charAt(1) - '0'));
		if (echo.equals("E0") || echo.equals("E1") || echo.equals("C2") || echo.equals("C9"))
		{
			boolean warm = echo.equals("E1") || echo.equals("C9");
			byte[] atr = pad.process(new byte[] {(byte) 0xFF, 0x02, (byte) (warm ? 0x02 : 0x01), 0x00, 0x00});
			if (!isOK(atr))
				return reply('N', echo, "14", new byte[0]);
			byte[] data = cut(atr, 0, atr.length - 2);
			if (echo.charAt(0) == 'E')
				data = concat(ascii("0"), data);
			return ok(echo, data);
		}
		if (echo.equals("C3") || echo.equals("30") || echo.equals("31"))
		{
			pad.process(new byte[] {(byte) 0xFF, 0x02, 0x00, 0x00, 0x00});
			if (echo.charAt(0) == '3')
				pad.setCardInserted(false);
			return ok(echo, new byte[0]);
		}
		if (echo.equals("F0") || echo.equals("F1"))
		{
			byte[] response = pad.process(cut(command, 3, command.length - 3));
			if (response.length == 2 && (response[0] & 0xFF) == 0x8E)
				return reply('N', echo, "14", new byte[0]);
			return ok(echo, response);
		}
		if (echo.equals("V0"))
			return ok(echo, ascii(version));
		if (echo.charAt(0) == 'P')
		{
			pad.process(new byte[] {(byte) 0xFF, 0x0A, 0x01, (byte) (echo.charAt(1) == '1' ? 0x80 : 0x00), 0x00});
			return ok(echo, new byte[0]);
		}
		if (echo.equals("Y1") || echo.equals("C0") || echo.equals("C1") || echo.equals("41") || echo.equals(":0")
			|| echo.equals(":1"))
			return ok(echo, new byte[0]);
		return reply('N', echo, "01", new byte[0]);
	}

	/** '0', three track statuses, three lengths of 3 digits, the tracks. */
	private byte[] allTracks()
	{
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		ByteArrayOutputStream lengths = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int track = 1; track <= 3; track++)
		{
			byte[] t = trackData(track);
			status.write(t.length > 0 ? '0' : '2');
			status.write('0');
			String length = "00" + t.length;
			lengths.write(ascii(length.substring(length.length() - 3)), 0, 3);
			data.write(t, 0, t.length);
		}
		return concat(concat(ascii("0"), status.toByteArray()), concat(lengths.toByteArray(), data.toByteArray()));
	}

	/** The track as the card holds it, without sentinels. */
	private byte[] trackData(int track)
	{
		byte[] t = pad.process(new byte[] {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte) track, 0x00});
		if (!isOK(t) || t.length < 5)
			return new byte[0];
		return cut(t, 3, t.length - 5);
	}

	private static byte[] ok(String echo, byte[] data)
	{
		return reply('P', echo, "00", data);
	}

	private static byte[] reply(char judgement, String echo, String status, byte[] data)
	{
		return concat(ascii(judgement + echo + status), data);
	}

	static byte[] frame(byte[] text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(DLE);
		out.write(STX);
		for (int i = 0; i < text.length; i++)
		{
			out.write(text[i]);
			if (text[i] == DLE)
				out.write(DLE);
		}
		out.write(DLE);
		out.write(ETX);
		out.write(bcc(text));
		return out.toByteArray();
	}

	static byte bcc(byte[] text)
	{
		byte bcc = ETX;
		for (int i = 0; i < text.length; i++)
			bcc ^= text[i];
		return bcc;
	}

	static byte[] cut(byte[] data, int offset, int length)
	{
		byte[] r = new byte[Math.max(0, length)];
		System.arraycopy(data, offset, r, 0, r.length);
		return r;
	}
}
