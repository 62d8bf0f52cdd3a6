/*
 * Stand-in for a Trintech PIN pad on a serial line (see stubs.pinpad.PinPad for the device, whose
 * firmware answers STS-APDUs): it speaks the framing sts.drivers.cardholder.TrintechDriver01
 * expects, that of ITOSPinPad on a line of 1 stop bit,
 *     STX(02) data ETX(03) LRC
 * where each STX, ETX or DLE(10) in the data is sent after a DLE, and the LRC, not escaped, is the
 * exclusive or of the data bytes and ETX. There are no acknowledgements: a frame whose LRC is
 * wrong is dropped, and the host sends it again.
 * A command that comes while the pad still waits for the cardholder ends that wait. When it is the
 * cancel command FF 0B 00 00 00, the answer of the waiting command (cancelled) is the one answer
 * sent; any other command is answered in place of the waiting one.
 *
 * Run:  java stubs.devices.TrintechPinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;

import stubs.pinpad.PinPad;

public class TrintechPinPad extends ITOSPinPad
{
	public TrintechPinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		cancelKeepsAnswer = true;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "TrintechPinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[Trintech PIN pad] on " + args[1]);
		new TrintechPinPad(pad, args[1]).run();
	}
}
