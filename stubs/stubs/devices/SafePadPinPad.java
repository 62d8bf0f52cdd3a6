/*
 * Stand-in for a SafePad PIN pad (chip card reader, 2 x 16 display, keypad) on a serial line,
 * speaking the TLP224-style link of sts.drivers.cardholder.SafePadTLP224Driver (see
 * stubs.pinpad.PinPad for the device core: its card, keys and display are the pad's).
 * Frames:
 *     host:  STX(02) 68 len data LRC ETX(03)            (69 00 lenH lenL for more than 254 bytes)
 *     pad:   STX(02) 62 len data LRC ETX(03)            (63 00 lenH lenL ...)
 * where LRC is the exclusive or of the bytes from 68/62 to the last data byte. The speed change
 * (data 03 1r) comes as the upper-case hex text of 68 len data LRC followed by ETX, without STX,
 * and is answered the same way. The first data byte of an answer is the pad status: 00 done, FB no
 * card, 22 time-out, 01 refused.
 * Commands: 03 1r speed (answered, the line keeps its speed), 'P' n text display (control bytes
 * 0C clear and home, 14 home, 08 left, 09 right, 0D next line, 1B ignored), 'Q' 01 04 s a key in s
 * seconds (answer 00 key: digits, 'D' cancel, 'E' correction, 'F' enter), 'L' card present,
 * 'n' s 00 00 power on (answer 00, three bytes, ATR), 'o' 00 card reset, 'M' power off,
 * DC + APDU to the card (answer 00 and the card's answer), "CV0" version.
 * The PIN is not taken here: the host reads the keys and sends VERIFY to the card.
 *
 * Run:  java stubs.devices.SafePadPinPad <settings file> <serial port>
 */
package stubs.devices;

import static stubs.pinpad.PinPad.ascii;
import static stubs.pinpad.PinPad.isOK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class SafePadPinPad extends SerialPinPad
{
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte OK = 0x00;
	static final byte NO_CARD = (byte) 0xFB;
	static final byte TIMED_OUT = 0x22;
	static final byte REFUSED = 0x01;
	static final int ROWS = 2;
	static final int COLUMNS = 16;

	private int row = 1;
	private int column = 1;

	public SafePadPinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "SafePadPinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[SafePad] on " + args[1]);
		new SafePadPinPad(pad, args[1]).run();
	}

	/** Answers each frame at once. */
	protected void read(byte[] chunk, int n)
	{
		if (n == 0)
		{
			buffer.reset();  // a frame is written at once; a pause ends what was not whole
			return;
		}
		buffer.write(chunk, 0, n);
		byte[] data = buffer.toByteArray();
		int used = data[0] == STX ? binaryFrame(data) : asciiFrame(data);
		if (used != 0)
			keep(data, used > 0 ? used : data.length);
	}

	/** STX 68 len data LRC ETX: the bytes used, 0 while not whole, -1 to drop all. */
	private int binaryFrame(byte[] data)
	{
		if (data.length < 3)
			return 0;
		int header = data[1] == 0x68 ? 2 : data[1] == 0x69 ? 4 : -1;
		if (header < 0 || data.length < header + 1)
			return header < 0 ? -1 : 0;
		int length = header == 2 ? data[2] & 0xFF : ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		int end = 1 + header + length + 1;  // index of ETX
		if (data.length < end + 1)
			return 0;
		byte[] packed = new byte[end - 1];
		System.arraycopy(data, 1, packed, 0, packed.length);
		if (data[end] == ETX && lrc(packed, packed.length) == 0)
		{
			byte[] command = new byte[length];
			System.arraycopy(packed, header, command, 0, length);
			byte[] answer = pack(process(command));
			byte[] frame = new byte[answer.length + 2];
			frame[0] = STX;
			System.arraycopy(answer, 0, frame, 1, answer.length);
			frame[frame.length - 1] = ETX;
			write(frame);
		}
		return end + 1;
	}

	/** Hex text of 68 len data LRC, then ETX. */
	private int asciiFrame(byte[] data)
	{
		int end = 0;
		while (end < data.length && data[end] != ETX)
			end++;
		if (end == data.length)
			return 0;
		try
		{
			byte[] packed = PinPad.fromHex(data, end);
			if (packed.length >= 3 && packed[0] == 0x68 && (packed[1] & 0xFF) == packed.length - 3 && lrc(packed, packed.length) == 0)
			{
				byte[] command = new byte[packed.length - 3];
				System.arraycopy(packed, 2, command, 0, command.length);
				byte[] answer = pack(process(command));
				write(ascii(PinPad.hex(answer, "") + (char) ETX));
			}
		}
		catch (NumberFormatException e)
		{
			// not hex: dropped
		}
		return end + 1;
	}

	/** The answer data to a command. */
	byte[] process(byte[] command)
	{
		if (command.length == 0)
			return new byte[] {REFUSED};
		switch (command[0])
		{
			case 0x03:
				return new byte[] {OK};
			case 'P':
				display(command);
				return new byte[] {OK};
			case 'Q':
				return key(command.length > 3 ? command[3] & 0xFF : 15);
			case 'L':
				return new byte[] {pad.process(new byte[] {(byte) 0xFF, 0x01, 0x00, 0x00, 0x00})[0] == 0 ? NO_CARD : OK};
			case 'n':
			case 'o':
			{
				byte[] atr = pad.process(new byte[] {(byte) 0xFF, 0x02, (byte) (command[0] == 'n' ? 0x01 : 0x02), 0x00, 0x00});
				if (!isOK(atr))
					return new byte[] {NO_CARD};
				byte[] answer = new byte[4 + atr.length - 2];
				System.arraycopy(atr, 0, answer, 4, atr.length - 2);
				return answer;
			}
			case 'M':
				pad.process(new byte[] {(byte) 0xFF, 0x02, 0x00, 0x00, 0x00});
				return new byte[] {OK};
			case (byte) 0xDC:
			{
				byte[] apdu = new byte[command.length - 1];
				System.arraycopy(command, 1, apdu, 0, apdu.length);
				byte[] response = pad.process(apdu);
				if (response.length == 2 && (response[0] & 0xFF) == 0x8E)
					return new byte[] {NO_CARD};
				byte[] answer = new byte[response.length + 1];
				System.arraycopy(response, 0, answer, 1, response.length);
				return answer;
			}
			case 'C':
				if (command.length == 3 && command[1] == 'V' && command[2] == '0')
				{
					byte[] version = "SAFEPAD STAND-IN".getBytes(StandardCharsets.ISO_8859_1);
					byte[] answer = new byte[version.length + 1];
					System.arraycopy(version, 0, answer, 1, version.length);
					return answer;
				}
				break;
		}
		return new byte[] {REFUSED};
	}

	/** 'P' n then text and cursor control bytes; each run of text is shown where the cursor is. */
	private void display(byte[] command)
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int textColumn = column;
		for (int i = 2; i < command.length; i++)
		{
			int b = command[i] & 0xFF;
			if (b >= 0x20)
			{
				if (text.size() == 0)
					textColumn = column;
				text.write(b);
				column = Math.min(column + 1, COLUMNS);
				continue;
			}
			show(text, textColumn);
			switch (b)
			{
				case 0x0C:
					pad.process(new byte[] {(byte) 0xFF, 0x04, 0x00, 0x04, 0x00});
					row = 1;
					column = 1;
					break;
				case 0x14:
					row = 1;
					column = 1;
					break;
				case 0x08:
					if (column > 1)
						column--;
					else
					{
						row = row == 1 ? ROWS : row - 1;
						column = COLUMNS;
					}
					break;
				case 0x09:
					column = Math.min(column + 1, COLUMNS);
					break;
				case 0x0D:
					row = row == ROWS ? 1 : row + 1;
					column = 1;
					break;
			}
		}
		show(text, textColumn);
	}

	private void show(ByteArrayOutputStream text, int textColumn)
	{
		if (text.size() == 0)
			return;
		pad.process(PinPad.displayCommand(textColumn, row, text.toByteArray()));
		text.reset();
	}

	/** A key within the given seconds: 00 key, or the time-out status. */
	private byte[] key(int seconds)
	{
		int wait = seconds * 1000;
		byte[] key = pad.process(new byte[] {(byte) 0xFF, 0x09, 0x00, 0x00, 0x02, (byte) (wait >> 8), (byte) wait, 0x00});
		if (!isOK(key) || key.length != 3)
			return new byte[] {TIMED_OUT};
		byte k = key[0];
		if (k == 0x0D)
			k = 'F';
		else if (k == 0x1B)
			k = 'D';
		else if (k == 0x08)
			k = 'E';
		return new byte[] {OK, k};
	}

	/** 62 len data LRC (63 00 lenH lenL data LRC above 254 bytes). */
	static byte[] pack(byte[] data)
	{
		int header = data.length <= 254 ? 2 : 4;
		byte[] packed = new byte[header + data.length + 1];
		if (header == 2)
		{
			packed[0] = 0x62;
			packed[1] = (byte) data.length;
		}
		else
		{
			packed[0] = 0x63;
			packed[2] = (byte) (data.length >> 8);
			packed[3] = (byte) data.length;
		}
		System.arraycopy(data, 0, packed, header, data.length);
		packed[packed.length - 1] = lrc(packed, packed.length - 1);
		return packed;
	}

	static byte lrc(byte[] data, int length)
	{
		byte lrc = 0;
		for (int i = 0; i < length; i++)
			lrc ^= data[i];
		return lrc;
	}
}
