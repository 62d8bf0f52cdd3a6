/*
 * Stand-in for a Hypercom H2100 (chip, stripe, 4x20 display) or P2100 (chip, 4x16 display) PIN
 * pad on a serial line, as sts.drivers.cardholder.HypercomH2100Driver and HypercomP2100Driver
 * drive it. The device behind the native command set is the PIN-pad core stubs.pinpad.PinPad
 * with its chip card; each native command is carried out through it.
 *
 * Framing: STX(02) message ETX(03) LRC, where each ETX or DLE(10) in the message is sent after a
 * DLE (STX is not escaped) and the LRC, not escaped, is the exclusive or of the message bytes
 * (that of ITOSPinPad, but for STX and the LRC).
 * A frame whose LRC is wrong is dropped. The line is 8 data bits, even parity, 1 stop bit (on a
 * pty the settings mean nothing).
 *
 * Message: code (3), STAN (1), EPOS id "EPOS01" (6), message status (1), application status (1),
 * then, when there is data, its length as 3 ASCII digits and the data. The host sends DAR (session
 * start, answered by END with the firmware version) and DEV (a device command, answered by DER).
 * Statuses '0' '0' mean done; application status 96 means no card. DEV data is the device ('1'
 * card reader, '2' PIN pad), the command and its parameters; the answer's data starts with the
 * same two bytes:
 *   1P  card present?              answer 1P '0' (out) or '1' (in)
 *   1A  power up, ATR              answer 1A ATR, or 1A 00 when the card gives none
 *   1D  APDU to the chip           answer 1D R-APDU, or 1D '0' when there is no card
 *   1T  power down                 1X eject (powers down)       1E 00/01 insertion allowed
 *   1M 02 03 read track 2          answer 1M '2' length track (no sentinels)      1C clear stripe
 *   2D 00 00 {line text}*          display (text as wide as the display)
 *   2C char bitmap                 define a character
 *   2A prompt {n label}*           menu, prompt and labels as wide as the display; answer 2A n
 *                                  (n counts from 1), statuses 7F 81 when the cardholder cancels
 *   2V 1 P|E 1 1 00 attempt line1 line3 line4 beep [length exponent modulus]
 *                                  offline PIN, plaintext (P) or enciphered (E): the pad takes the
 *                                  PIN and verifies it with the card; answer 2V "00" (PIN OK),
 *                                  "05" SW1 SW2 (wrong PIN), "06" SW1 SW2 (other refusal), "04"
 *                                  (cancelled), "10" (no card), "08" (no PIN in time)
 * A command that comes while the pad still waits for the cardholder on the last one cancels that
 * wait, and the last one is not answered.
 *
 * Run:  java stubs.devices.HypercomPinPad <settings file> <serial port> [H2100|P2100]
 * The settings are those of stubs.pinpad.PinPad; "version" and "emv.version" make the firmware
 * version the session start answers.
 */
package stubs.devices;

import static stubs.pinpad.PinPad.ascii;
import static stubs.pinpad.PinPad.body;
import static stubs.pinpad.PinPad.concat;
import static stubs.pinpad.PinPad.isOK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import com.fazecast.jSerialComm.SerialPort;

import stubs.pinpad.PinPad;

public class HypercomPinPad extends ITOSPinPad
{
	static final byte OK = '0';
	static final byte NO_CARD = (byte) 0x96;
	static final byte UNKNOWN_COMMAND = '9';
	/** message and application status of a request the cardholder cancelled */
	static final byte CANCELLED = 0x7F;
	static final byte CANCEL = (byte) 0x81;
	static final byte[] EPOS_ID = {'E', 'P', 'O', 'S', '0', '1'};

	private final int width;
	private final String firmware;

	/**
	 * @param model "H2100" or "P2100"
	 */
	public HypercomPinPad(PinPad pad, Properties settings, String portName, String model)
		throws IOException
	{
		super(pad, portName, SerialPort.ONE_STOP_BIT, SerialPort.EVEN_PARITY);
		stxEscaped = false;
		width = "P2100".equalsIgnoreCase(model) ? 16 : 20;
		firmware = "<APP>" + settings.getProperty("version", "STS PIN pad 1.00") + "<PIN>"
			+ settings.getProperty("emv.version", "EMV 4.1 ");
	}

	public static void main(String[] args)
		throws Exception
	{
		Properties settings = PinPad.settings(args, "HypercomPinPad <settings file> <serial port> [H2100|P2100]", 2, 3);
		String model = args.length == 3 ? args[2] : "H2100";
		PinPad pad = new PinPad(settings, System.in, System.out);
		System.out.println("[Hypercom " + model + "] on " + args[1]);
		new HypercomPinPad(pad, settings, args[1], model).run();
	}

	void received(byte[] message, byte lrc)
	{
		if (lrc == lrc(message) && message.length >= 12)
			dispatch(message);
	}

	protected void send(byte[] answer)
	{
		write(frame(answer));
	}

	/** The answer message to a request message; null for a request the pad does not answer. */
	protected byte[] answer(byte[] request)
	{
		String code = new String(request, 0, 3);
		byte stan = request[3];
		byte[] data = new byte[0];
		if (request.length >= 15)
		{
			data = new byte[request.length - 15];
			System.arraycopy(request, 15, data, 0, data.length);
		}
		if (code.equals("DAR"))
		{
			pad.process(new byte[] {(byte) 0xFF, 0x00, 0x00, 0x00, 0x00});
			return message("END", stan, OK, ascii(firmware));
		}
		if (code.equals("DEV"))
		{
			if (data.length < 2)
				return message("DER", stan, UNKNOWN_COMMAND, new byte[0]);
			return device(stan, data);
		}
		return null;
	}

	private byte[] device(byte stan, byte[] data)
	{
		byte[] echo = {data[0], data[1]};
		String command = new String(echo, 0, 2);
		if (command.equals("1P"))
		{
			byte[] r = pad.process(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x00, 0x00});
			return message("DER", stan, OK, concat(echo, new byte[] {(byte) (r[0] == (byte) 0xFF ? '1' : '0')}));
		}
		if (command.equals("1A"))
		{
			byte[] r = pad.process(new byte[] {(byte) 0xFF, 0x02, 0x01, 0x00, 0x00});
			if (!isOK(r))
				return message("DER", stan, OK, concat(echo, new byte[] {0}));
			return message("DER", stan, OK, concat(echo, body(r)));
		}
		if (command.equals("1D"))
		{
			byte[] apdu = new byte[data.length - 2];
			System.arraycopy(data, 2, apdu, 0, apdu.length);
			byte[] r = pad.process(apdu);
			if (r.length == 2 && r[0] == (byte) 0x8E && r[1] == (byte) 0x84)
				return message("DER", stan, NO_CARD, concat(echo, new byte[] {'0'}));
			return message("DER", stan, OK, concat(echo, r));
		}
		if (command.equals("1T") || command.equals("1X"))
		{
			pad.process(new byte[] {(byte) 0xFF, 0x02, 0x00, 0x00, 0x00});
			return message("DER", stan, OK, echo);
		}
		if (command.equals("1E") || command.equals("1C") || command.equals("2C"))
			return message("DER", stan, OK, echo);
		if (command.equals("1M") && width == 20)
		{
			byte[] r = pad.process(new byte[] {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, 0x02, 0x00});
			if (!isOK(r) || r.length < 5)
				return message("DER", stan, OK, echo);
			byte[] track = new byte[r.length - 5];
			System.arraycopy(r, 3, track, 0, track.length);
			return message("DER", stan, OK, concat(concat(echo, new byte[] {'2', (byte) track.length}), track));
		}
		if (command.equals("2D"))
		{
			for (int i = 4; i < data.length; i += 1 + width)
			{
				int length = Math.min(width, data.length - i - 1);
				pad.process(PinPad.displayCommand(1, data[i], Arrays.copyOfRange(data, i + 1, i + 1 + length)));
			}
			return message("DER", stan, OK, echo);
		}
		if (command.equals("2A"))
			return menu(stan, echo, data);
		if (command.equals("2V") && data.length >= 9 + 3 * width)
			return pin(stan, echo, data);
		return message("DER", stan, UNKNOWN_COMMAND, echo);
	}

	/** 2A prompt {n label}*: the menu of the PIN pad core. */
	private byte[] menu(byte stan, byte[] echo, byte[] data)
	{
		ByteArrayOutputStream menu = new ByteArrayOutputStream();
		int promptLength = Math.min(width, data.length - 2);
		menu.write(0);
		menu.write(promptLength);
		menu.write(data, 2, promptLength);
		int count = (data.length - 2 - promptLength) / (1 + width);
		menu.write(count);
		for (int i = 0; i < count; i++)
		{
			menu.write(0);
			menu.write(width);
			menu.write(data, 2 + promptLength + (1 + width) * i + 1, width);
		}
		byte[] options = menu.toByteArray();
		byte[] command = concat(concat(new byte[] {(byte) 0xFF, 0x0D, 0x01, 0x00, (byte) options.length}, options), new byte[] {0});
		byte[] r = pad.process(command);
		if (r.length != 3 || !isOK(r))
			return message("DER", stan, CANCELLED, CANCEL, echo);
		return message("DER", stan, OK, concat(echo, new byte[] {r[0]}));
	}

	/** 2V: offline PIN, verified with the card by the PIN pad core. */
	private byte[] pin(byte stan, byte[] echo, byte[] data)
	{
		byte[] command;
		if (data[3] == 'E')
		{
			int at = 8 + 3 * width + 1;
			int length = data[at] & 0xFF;
			byte exponent = data[at + 1];
			byte[] modulus = new byte[Math.min(length, data.length - at - 2)];
			System.arraycopy(data, at + 2, modulus, 0, modulus.length);
			command = concat(concat(new byte[] {(byte) 0xFF, 0x08, 0x00, 0x02, (byte) (3 + modulus.length), 0, 0, exponent},
				modulus), new byte[] {0});
		}
		else
			command = new byte[] {(byte) 0xFF, 0x08, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00};
		pad.process(PinPad.displayCommand(1, 1, Arrays.copyOfRange(data, 8, 8 + width)));
		byte[] r = pad.process(command);
		String result;
		byte[] sw = new byte[0];
		if (r.length == 2 && r[0] == (byte) 0x90 && r[1] == 0x00)
			result = "00";
		else if (r.length == 2 && r[0] == (byte) 0x8E && r[1] == 0x0B)
			result = "04";
		else if (r.length == 2 && r[0] == (byte) 0x8E && r[1] == (byte) 0x84)
			result = "10";
		else if (r.length == 2 && r[0] == (byte) 0x8E)
			result = "08";
		else
		{
			result = (r[r.length - 2] == 0x63 && (r[r.length - 1] & 0xF0) == 0xC0) ? "05" : "06";
			sw = new byte[] {r[r.length - 2], r[r.length - 1]};
		}
		return message("DER", stan, OK, concat(concat(echo, ascii(result)), sw));
	}

	static byte[] message(String code, byte stan, byte appStatus, byte[] data)
	{
		return message(code, stan, OK, appStatus, data);
	}

	static byte[] message(String code, byte stan, byte msgStatus, byte appStatus, byte[] data)
	{
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(code.charAt(0));
		m.write(code.charAt(1));
		m.write(code.charAt(2));
		m.write(stan);
		m.write(EPOS_ID, 0, EPOS_ID.length);
		m.write(msgStatus);
		m.write(appStatus);
		if (data.length > 0)
		{
			String length = String.valueOf(1000 + data.length).substring(1);
			m.write(ascii(length), 0, 3);
			m.write(data, 0, data.length);
		}
		return m.toByteArray();
	}

	static byte[] frame(byte[] message)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		for (int i = 0; i < message.length; i++)
		{
			if (message[i] == ETX || message[i] == DLE)
				out.write(DLE);
			out.write(message[i]);
		}
		out.write(ETX);
		out.write(lrc(message));
		return out.toByteArray();
	}

	static byte lrc(byte[] message)
	{
		byte lrc = 0;
		for (int i = 0; i < message.length; i++)
			lrc ^= message[i];
		return lrc;
	}
}
