/*
 * Stand-in for a Verifone MX870 PIN pad on a serial line (see stubs.pinpad.PinPad for the device,
 * whose firmware answers STS-APDUs): it speaks the link protocol
 * sts.drivers.cardholder.VerifoneMX870Driver expects,
 *     STX(02) data ETX(03) LRC        (LRC: exclusive or of the data bytes and ETX)
 * The pad takes a frame as whole when an ETX and a matching LRC end it and nothing follows within
 * 20 ms. It acknowledges a good frame with ACK(06) and a bad one with NAK(15); after the ACK it runs
 * the command and sends its answer in the same framing, and sends the answer again (up to three
 * times in all) when the host answers NAK. EOT(04) from the host is taken as the end of a failed
 * exchange. VerifoneMX870DLEPinPad adds the DLE framing of the DLE driver.
 * Text in code table 0 (FF 05 00 01 with table 0) is UTF-8, as the MX870 shows it.
 * A command that comes while the pad still waits for the cardholder ends that wait. When it is the
 * cancel command FF 0B 00 00 00, the answer of the waiting command (cancelled) is the one answer
 * sent; any other command is answered in place of the waiting one.
 *
 * Run:  java stubs.devices.VerifoneMX870PinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class VerifoneMX870PinPad extends SerialPinPad
{
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte EOT = 0x04;
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;

	/** Quiet time that ends a frame, and the least time between the ACK and the answer, ms */
	static final int QUIET = 20;
	static final int GAP = 20;
	static final int SEND_ATTEMPTS = 3;

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean inFrame = false;
	private long lastByte = 0;
	private volatile long acked = 0;
	private byte[] lastAnswer = null;
	private int answerSends = 0;

	public VerifoneMX870PinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
		port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
		cancelKeepsAnswer = true;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "VerifoneMX870PinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[MX870 PIN pad] on " + args[1]);
		new VerifoneMX870PinPad(pad, args[1]).run();
	}

	protected void read(byte[] chunk, int n)
	{
		if (n == 0)
		{
			if (inFrame && System.currentTimeMillis() - lastByte >= QUIET)
			{
				// quiet: the frame is whole if it ends with ETX and its LRC
				inFrame = false;
				byte[] command = unframe(frame.toByteArray());
				if (command == null)
					write(new byte[] {NAK});
				else
					received(command);
			}
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException e)
			{
				stop();
			}
			return;
		}
		lastByte = System.currentTimeMillis();
		for (int i = 0; i < n; i++)
		{
			byte b = chunk[i];
			if (inFrame)
			{
				frame.write(b);
				byte[] command = frameEnd(frame.toByteArray());
				if (command != null)
				{
					inFrame = false;
					if (command.length == 0)
						write(new byte[] {NAK});
					else
						received(command);
				}
			}
			else if (b == STX)
			{
				inFrame = true;
				frame.reset();
			}
			else if (b == NAK)
				resend();
			else if (b == ACK || b == EOT)
				answered();
		}
	}

	/**
	 * The command of a frame (the bytes after STX) that is known to be whole as soon as its last
	 * byte has come, empty when the frame is whole but its LRC is wrong; null while more may
	 * follow. Without DLE framing only quiet ends a frame.
	 */
	byte[] frameEnd(byte[] frame)
	{
		return null;
	}

	/** The command of a whole frame (the bytes after STX), or null if its ETX or LRC is wrong. */
	byte[] unframe(byte[] frame)
	{
		if (frame.length < 2 || frame[frame.length - 2] != ETX)
			return null;
		byte lrc = ETX;
		for (int i = 0; i < frame.length - 2; i++)
			lrc ^= frame[i];
		if (lrc != frame[frame.length - 1])
			return null;
		byte[] command = new byte[frame.length - 2];
		System.arraycopy(frame, 0, command, 0, command.length);
		return command;
	}

	/** The answer framed for the line */
	byte[] frame(byte[] data)
	{
		byte[] frame = new byte[data.length + 3];
		frame[0] = STX;
		byte lrc = ETX;
		for (int i = 0; i < data.length; i++)
		{
			frame[i + 1] = data[i];
			lrc ^= data[i];
		}
		frame[data.length + 1] = ETX;
		frame[data.length + 2] = lrc;
		return frame;
	}

	private void received(byte[] command)
	{
		acked = System.currentTimeMillis();
		write(new byte[] {ACK});
		answered();
		dispatch(utf8ToTable1(command));
	}

	/** The framed answer, no sooner than GAP after the ACK. */
	protected byte[] answer(byte[] command)
	{
		long start = acked;
		byte[] answer = frame(pad.process(command));
		long wait = start + GAP - System.currentTimeMillis();
		try
		{
			if (wait > 0)
				Thread.sleep(wait);
		}
		catch (InterruptedException e)
		{
			return null;
		}
		return answer;
	}

	protected synchronized void send(byte[] answer)
	{
		lastAnswer = answer;
		answerSends = 1;
		write(answer);
	}

	private synchronized void resend()
	{
		if (lastAnswer != null && answerSends < SEND_ATTEMPTS)
		{
			answerSends++;
			write(lastAnswer);
		}
	}

	private synchronized void answered()
	{
		lastAnswer = null;
	}

	/**
	 * Display text in code table 0 is UTF-8 on this pad: it is handed to the device core as code
	 * table 1 (ISO 8859-1). FF 05 00 01 Lc table column row text 00
	 */
	static byte[] utf8ToTable1(byte[] command)
	{
		if (command.length < 9 || command[0] != (byte) 0xFF || command[1] != 0x05 || command[3] != 0x01
			|| command[5] != 0)
			return command;
		String text = new String(command, 8, command.length - 9, StandardCharsets.UTF_8);
		byte[] latin1 = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] result = new byte[latin1.length + 9];
		System.arraycopy(command, 0, result, 0, 8);
		System.arraycopy(latin1, 0, result, 8, latin1.length);
		result[4] = (byte) (latin1.length + 3);
		result[5] = 1;
		return result;
	}
}
