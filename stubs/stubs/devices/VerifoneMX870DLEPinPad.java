/*
 * Stand-in for a Verifone MX870 PIN pad with DLE framing on a serial line (see stubs.pinpad.PinPad
 * for the device), as sts.drivers.cardholder.VerifoneMX870DLEDriver reaches it. The link is that of
 * VerifoneMX870PinPad (ACK, NAK, EOT, answers sent again on NAK), but in each frame
 *     STX(02) data ETX(03) LRC
 * every STX, ETX, DLE(10), EOT(04), ENQ(05), ACK(06) or NAK(15) in the data is sent after a DLE,
 * and the LRC, not escaped, is the exclusive or of the escaped data bytes and ETX. A frame ends at
 * its first ETX not escaped, and the byte after it.
 *
 * Run:  java stubs.devices.VerifoneMX870DLEPinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.pinpad.PinPad;

public class VerifoneMX870DLEPinPad extends VerifoneMX870PinPad
{
	static final byte DLE = 0x10;
	static final byte ENQ = 0x05;

	public VerifoneMX870DLEPinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "VerifoneMX870DLEPinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[MX870 PIN pad, DLE framing] on " + args[1]);
		new VerifoneMX870DLEPinPad(pad, args[1]).run();
	}

	byte[] frameEnd(byte[] frame)
	{
		int i = 0;
		while (i < frame.length && frame[i] != ETX)
			i += frame[i] == DLE ? 2 : 1;
		if (i != frame.length - 2)
			return null;
		byte lrc = 0;
		for (int j = 0; j <= i; j++)
			lrc ^= frame[j];
		if (lrc != frame[i + 1])
			return new byte[0];
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		for (int j = 0; j < i; j++)
		{
			if (frame[j] == DLE)
				j++;
			command.write(frame[j]);
		}
		return command.toByteArray();
	}

	/** A frame that quiet ends before its ETX and LRC have come is bad */
	byte[] unframe(byte[] frame)
	{
		return null;
	}

	byte[] frame(byte[] data)
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(STX);
		byte lrc = ETX;
		for (int i = 0; i < data.length; i++)
		{
			byte b = data[i];
			if (b == STX || b == ETX || b == DLE || b == EOT || b == ENQ || b == ACK || b == NAK)
			{
				frame.write(DLE);
				lrc ^= DLE;
			}
			frame.write(b);
			lrc ^= b;
		}
		frame.write(ETX);
		frame.write(lrc);
		return frame.toByteArray();
	}
}
