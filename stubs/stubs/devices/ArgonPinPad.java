/*
 * Stand-in for an ARGON hybrid PIN pad on a serial line (see stubs.pinpad.PinPad for the device,
 * whose firmware answers STS-APDUs), as sts.drivers.cardholder.ArgonDriver reaches it. The ARGON
 * pad speaks the Trintech pad's line protocol (see TrintechPinPad): STX, data with each STX, ETX
 * and DLE escaped by a DLE, ETX, LRC; no acknowledgements.
 *
 * Run:  java stubs.devices.ArgonPinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.IOException;

import stubs.pinpad.PinPad;

public class ArgonPinPad extends TrintechPinPad
{
	public ArgonPinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "ArgonPinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[ARGON PIN pad] on " + args[1]);
		new ArgonPinPad(pad, args[1]).run();
	}
}
