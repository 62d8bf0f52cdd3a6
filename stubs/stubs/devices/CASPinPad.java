/*
 * Stand-in for a CAS hybrid PIN pad reached over TCP (see stubs.pinpad.PinPad for the device,
 * whose firmware answers STS-APDUs): it listens on 127.0.0.1 and speaks the framing
 * sts.drivers.cardholder.CASIPDriver expects,
 *     'C' seq length data     command: seq one digit '0'..'9', length four decimal digits
 *     'R' seq length data     answer, with the digit of its command
 * A command that comes while the pad still waits for the cardholder ends that wait. When it is the
 * cancel command FF 0B 00 00 00, the answer of the waiting command (cancelled) is the one answer
 * sent; any other command is answered in place of the waiting one. A new connection from the host
 * also ends such a wait.
 *
 * Run:  java stubs.devices.CASPinPad <settings file> <TCP port>
 */
package stubs.devices;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;

public class CASPinPad extends IPPinPad
{
	public CASPinPad(PinPad pad, int port)
		throws IOException
	{
		super(pad, port);
		cancelKeepsAnswer = true;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "CASPinPad <settings file> <TCP port>", 2), System.in, System.out);
		CASPinPad casPad = new CASPinPad(pad, Integer.parseInt(args[1]));
		System.out.println("[CAS PIN pad] on 127.0.0.1:" + casPad.getPort());
		casPad.run();
	}

	protected void serve(DataInputStream in, OutputStream out)
		throws IOException
	{
		byte[] header = new byte[5];
		while (header(in, header))
		{
			int length;
			try
			{
				length = Integer.parseInt(new String(header, 1, 4, StandardCharsets.US_ASCII));
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			byte[] command = new byte[length];
			in.readFully(command);
			dispatch(command, out, header[0]);
		}
	}

	/**
	 * Skips to the next command start 'C' and reads the header after it.
	 * @return false when the host has ended the connection
	 */
	static boolean header(DataInputStream in, byte[] header)
		throws IOException
	{
		try
		{
			while (in.readUnsignedByte() != 'C')
				;
		}
		catch (EOFException e)
		{
			return false;
		}
		in.readFully(header);
		return true;
	}

	protected byte[] frame(byte[] answer, int seq)
	{
		String length = "000" + answer.length;
		byte[] frame = new byte[answer.length + 6];
		frame[0] = 'R';
		frame[1] = (byte) seq;
		System.arraycopy(length.substring(length.length() - 4).getBytes(StandardCharsets.US_ASCII), 0, frame, 2, 4);
		System.arraycopy(answer, 0, frame, 6, answer.length);
		return frame;
	}
}
