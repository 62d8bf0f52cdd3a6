/*
 * Stand-in for an ITOS PIN pad reader on a serial line (see stubs.pinpad.PinPad for the device,
 * whose firmware answers STS-APDUs): it speaks the framing sts.drivers.cardholder.ITOSSerialDriver
 * expects,
 *     STX(02) data ETX(03) LRC
 * where each STX, ETX or DLE(10) in the data is sent after a DLE, and the LRC, not escaped, is the
 * exclusive or of the data bytes and ETX. There are no acknowledgements. A frame whose LRC is wrong
 * is dropped. A command that comes while the pad still waits for the cardholder on the last one
 * (the driver's CANCEL after a PIN timeout) cancels that wait, and the last one is not answered.
 * The line is 8 data bits, 2 stop bits, no parity (on a pty the settings mean nothing).
 * TrintechPinPad speaks the same framing.
 *
 * Run:  java stubs.devices.ITOSPinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class ITOSPinPad extends SerialPinPad
{
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte DLE = 0x10;

	/** false for a framing that leaves STX in the data as it is (HypercomPinPad) */
	boolean stxEscaped = true;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private boolean inFrame = false;
	private boolean escaped = false;
	private boolean lrcNext = false;

	public ITOSPinPad(PinPad pad, String portName)
		throws IOException
	{
		this(pad, portName, SerialPort.TWO_STOP_BITS, SerialPort.NO_PARITY);
	}

	ITOSPinPad(PinPad pad, String portName, int stopBits, int parity)
		throws IOException
	{
		super(pad, portName, stopBits, parity);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "ITOSPinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[ITOS PIN pad] on " + args[1]);
		new ITOSPinPad(pad, args[1]).run();
	}

	protected void read(byte[] chunk, int n)
	{
		for (int i = 0; i < n; i++)
		{
			byte b = chunk[i];
			if (lrcNext)
			{
				lrcNext = false;
				inFrame = false;
				received(data.toByteArray(), b);
			}
			else if (!inFrame)
			{
				if (b == STX)
				{
					inFrame = true;
					escaped = false;
					data.reset();
				}
			}
			else if (escaped)
			{
				escaped = false;
				data.write(b);
			}
			else if (b == DLE)
				escaped = true;
			else if (b == ETX)
				lrcNext = true;
			else if (b == STX && stxEscaped)
				data.reset();  // a new frame starts
			else
				data.write(b);
		}
	}

	/** A frame came: its data and LRC. */
	void received(byte[] command, byte lrc)
	{
		if (lrc == lrc(command))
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
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == STX || data[i] == ETX || data[i] == DLE)
				out.write(DLE);
			out.write(data[i]);
		}
		out.write(ETX);
		out.write(lrc(data));
		return out.toByteArray();
	}

	static byte lrc(byte[] data)
	{
		byte lrc = ETX;
		for (int i = 0; i < data.length; i++)
			lrc ^= data[i];
		return lrc;
	}
}
