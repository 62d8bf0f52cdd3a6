/*
 * Stand-in for an Ingenico 7505 hybrid PIN pad on Ethernet (see stubs.pinpad.PinPad for the device,
 * whose firmware answers STS-APDUs): it listens on 127.0.0.1 and speaks the framing
 * sts.drivers.cardholder.IFPinPadIPHybridDriver expects, a two byte length (high byte first)
 * before each command and each answer.
 * The pad's own power down command FF 83 22 00 00 00 switches the reader off, as FF 02 05 00 00.
 * A command that comes while the pad still waits for the cardholder ends that wait. When it is the
 * cancel command FF 0B 00 00 00, the answer of the waiting command (cancelled) is the one answer
 * sent; any other command is answered in place of the waiting one. A new connection from the host
 * also ends such a wait.
 *
 * Run:  java stubs.devices.IF7505IPPinPad <settings file> <TCP port>
 */
package stubs.devices;

import java.io.IOException;
import java.io.OutputStream;

import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;

public class IF7505IPPinPad extends IPPinPad
{
	public IF7505IPPinPad(PinPad pad, int port)
		throws IOException
	{
		super(pad, port);
		cancelKeepsAnswer = true;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "IF7505IPPinPad <settings file> <TCP port>", 2), System.in, System.out);
		IF7505IPPinPad ipPad = new IF7505IPPinPad(pad, Integer.parseInt(args[1]));
		System.out.println("[IF 7505 PIN pad] on 127.0.0.1:" + ipPad.getPort());
		ipPad.run();
	}

	protected void received(byte[] command, OutputStream out, int seq)
	{
		dispatch(powerDown(command), out, seq);
	}

	/** The pad's own power down command FF 83 22 as FF 02 05 00 00; any other as it is. */
	static byte[] powerDown(byte[] command)
	{
		if (command.length >= 3 && command[0] == (byte) 0xFF && command[1] == (byte) 0x83 && command[2] == 0x22)
			return new byte[] {(byte) 0xFF, 0x02, 0x05, 0x00, 0x00};
		return command;
	}
}
