/*
 * Stand-in for an IF640 PIN pad smart card reader on a serial line (see stubs.pinpad.PinPad for
 * the device, whose firmware answers STS-APDUs): it speaks the framing
 * sts.drivers.cardholder.IF640PinPadDriver expects,
 *     STX(02) 'h' LEN data LRC ETX(03)              (up to 254 bytes)
 *     STX(02) 'i' 00 LEN_H LEN_L data LRC ETX(03)   (longer)
 * where the LRC is the exclusive or of the bytes from the specifier to the last data byte. Answers
 * go back the same way with the specifiers 'b' and 'c'. A frame whose LRC or ETX is wrong is
 * answered with the negative acknowledgement STX E2 ETX (E3 for a long frame). The PIN is taken by
 * the host key by key (FF 09), so the keys the cardholder presses come from the settings' "keys"
 * (or standard input). A command that comes while the pad still waits for the cardholder on the
 * last one cancels that wait, and the last one is not answered.
 *
 * Run:  java stubs.devices.IF640PinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class IF640PinPad extends SerialPinPad
{
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte SHORT = 'h';
	static final byte LONG = 'i';
	static final byte SHORT_ANSWER = 'b';
	static final byte LONG_ANSWER = 'c';
	static final byte NAK = (byte) 0xE2;
	static final byte NAK_LONG = (byte) 0xE3;

	public IF640PinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "IF640PinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[IF640 PIN pad] on " + args[1]);
		new IF640PinPad(pad, args[1]).run();
	}

	/** A frame that is not whole within a second is dropped. */
	protected void read(byte[] chunk, int n)
	{
		byte[] data = buffered(chunk, n);
		int start = 0;
		while (start < data.length && data[start] != STX)
			start++;
		if (data.length - start < 3)
		{
			keep(data, start);
			return;
		}
		boolean isLong = data[start + 1] == LONG;
		int header = isLong ? 5 : 3;
		if (data[start + 1] != SHORT && !isLong)
		{
			keep(data, start + 1);
			return;
		}
		if (data.length - start < header)
		{
			keep(data, start);
			return;
		}
		int length = isLong ? ((data[start + 3] & 0xFF) << 8) | (data[start + 4] & 0xFF) : data[start + 2] & 0xFF;
		int end = start + header + length + 2;
		if (data.length < end)
		{
			keep(data, start);
			return;
		}
		keep(data, end);
		byte lrc = 0;
		for (int i = start + 1; i < end - 1; i++)
			lrc ^= data[i];
		if (lrc != 0 || data[end - 1] != ETX)
		{
			write(new byte[] {STX, isLong ? NAK_LONG : NAK, ETX});
			return;
		}
		byte[] command = new byte[length];
		System.arraycopy(data, start + header, command, 0, length);
		dispatch(command);
	}

	protected byte[] answer(byte[] command)
	{
		return frame(pad.process(command));
	}

	static byte[] frame(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		if (data.length <= 254)
		{
			out.write(SHORT_ANSWER);
			out.write(data.length);
		}
		else
		{
			out.write(LONG_ANSWER);
			out.write(0);
			out.write(data.length >> 8);
			out.write(data.length);
		}
		out.write(data, 0, data.length);
		byte[] f = out.toByteArray();
		byte lrc = 0;
		for (int i = 1; i < f.length; i++)
			lrc ^= f[i];
		out.write(lrc);
		out.write(ETX);
		return out.toByteArray();
	}
}
