/*
 * Stand-in for a Provenco PIN pad reached over TCP (see stubs.pinpad.PinPad for the device, whose
 * firmware answers STS-APDUs): it listens on 127.0.0.1 and speaks the text framing
 * sts.drivers.cardholder.ProvencoIPDriver expects,
 *     'C' timeout count hex      command: timeout five decimal digits (ms, not used by the pad),
 *                                count three decimal digits, the number of hex characters that follow
 *     'R' count hex              answer
 * The pad's own power down command FF 83 22 00 00 00 switches the reader off, as FF 02 05 00 00.
 * A command that comes while the pad still waits for the cardholder ends that wait. When it is the
 * cancel command FF 0B 00 00 00, the answer of the waiting command (cancelled) is the one answer
 * sent; any other command is answered in place of the waiting one. A new connection from the host
 * also ends such a wait.
 *
 * Run:  java stubs.devices.ProvencoPinPad <settings file> <TCP port>
 */
package stubs.devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;

public class ProvencoPinPad extends IPPinPad
{
	public ProvencoPinPad(PinPad pad, int port)
		throws IOException
	{
		super(pad, port);
		cancelKeepsAnswer = true;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "ProvencoPinPad <settings file> <TCP port>", 2), System.in, System.out);
		ProvencoPinPad ipPad = new ProvencoPinPad(pad, Integer.parseInt(args[1]));
		System.out.println("[Provenco PIN pad] on 127.0.0.1:" + ipPad.getPort());
		ipPad.run();
	}

	protected void serve(DataInputStream in, OutputStream out)
		throws IOException
	{
		byte[] header = new byte[8];
		while (CASPinPad.header(in, header))
		{
			byte[] command;
			try
			{
				int count = Integer.parseInt(new String(header, 5, 3, StandardCharsets.US_ASCII));
				byte[] hex = new byte[count];
				in.readFully(hex);
				command = PinPad.fromHex(hex, count);
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			dispatch(IF7505IPPinPad.powerDown(command), out, 0);
		}
	}

	protected byte[] frame(byte[] answer, int seq)
	{
		String count = "00" + (2 * answer.length);
		return ("R" + count.substring(count.length() - 3) + PinPad.hex(answer, "")).getBytes(StandardCharsets.US_ASCII);
	}
}
