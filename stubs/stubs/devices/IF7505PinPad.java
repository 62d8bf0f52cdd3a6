/*
 * Stand-in for an Ingenico 7505 hybrid PIN pad on a serial line (see stubs.pinpad.PinPad for the
 * device, whose firmware answers STS-APDUs). The HTEC SPP PIN pad speaks the same link protocol,
 * so this stand-in serves sts.drivers.cardholder.IFPinPad7505Driver and HTECSPPDriver alike.
 *
 * Link protocol: a frame is
 *     STX(02) LEN1 LEN0 CTL data LRC ETX(03)
 * with LEN the data length + 2, CTL FB (DATA1), FA (DATA0) or FE (SETUPLINK), and LRC the exclusive
 * or of STX, LEN1, LEN0, CTL and the data. Between STX and ETX every byte 00..07 is sent as 07 and
 * the byte + 20. Each frame is acknowledged by a single byte: 05 (ACK1) for DATA1, 06 (ACK0) for
 * DATA0 and SETUPLINK. An empty SETUPLINK frame from the host is acknowledged and answered with
 * an empty SETUPLINK frame of the pad's own, which the host acknowledges with ACK0; after that the
 * first data frame each way is DATA1 and the sequence alternates. A data frame repeating the last
 * sequence bit is acknowledged again but not run twice. The pad sends each answer up to three
 * times, two seconds apart, until it is acknowledged. A frame that is corrupt is not acknowledged.
 * A command that comes while the pad still waits for the cardholder on the last one (the driver's
 * CANCEL) cancels that wait, and the last one is not answered.
 *
 * Run:  java stubs.devices.IF7505PinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class IF7505PinPad extends SerialPinPad
{
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte ACK1 = 0x05;
	static final byte ACK0 = 0x06;
	static final byte DLE = 0x07;
	static final byte CTL_DATA0 = (byte) 0xFA;
	static final byte CTL_DATA1 = (byte) 0xFB;
	static final byte CTL_SETUPLINK = (byte) 0xFE;

	/** ms the pad waits for the host's acknowledgement of a frame */
	static final int ACK_WAIT = 2000;
	static final int SEND_ATTEMPTS = 3;

	private final LinkedBlockingQueue acks = new LinkedBlockingQueue();
	/** sequence bit of the next data frame expected from the host */
	private volatile boolean rxSequence = true;
	/** sequence bit of the next data frame the pad sends */
	private volatile boolean txSequence = true;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean inFrame = false;
	private boolean escaped = false;

	public IF7505PinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "IF7505PinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[7505 PIN pad] on " + args[1]);
		new IF7505PinPad(pad, args[1]).run();
	}

	/** Reads frames and acknowledgements. */
	protected void read(byte[] chunk, int n)
	{
		for (int i = 0; i < n; i++)
		{
			byte b = chunk[i];
			if (!inFrame)
			{
				if (b == STX)
				{
					inFrame = true;
					escaped = false;
					frame.reset();
				}
				else if (b == ACK0 || b == ACK1)
					acks.add(Byte.valueOf(b));
			}
			else if (escaped)
			{
				escaped = false;
				frame.write(b - 0x20);
			}
			else if (b == DLE)
				escaped = true;
			else if (b == ETX)
			{
				inFrame = false;
				received(frame.toByteArray());
			}
			else if (b == STX)
				frame.reset();
			else
				frame.write(b);
		}
	}

	/** A frame's contents between STX and ETX, unescaped: LEN1 LEN0 CTL data LRC. */
	private void received(byte[] f)
	{
		if (f.length < 4)
			return;
		int length = ((f[0] & 0xFF) << 8) | (f[1] & 0xFF);
		if (length != f.length - 2)
			return;
		byte lrc = STX;
		for (int i = 0; i < f.length - 1; i++)
			lrc ^= f[i];
		if (lrc != f[f.length - 1])
			return;
		byte control = f[2];
		byte[] data = new byte[f.length - 4];
		System.arraycopy(f, 3, data, 0, data.length);
		if (control == CTL_SETUPLINK)
		{
			endCommand();
			write(new byte[] {ACK0});
			acks.clear();
			rxSequence = true;
			txSequence = true;
			dispatch(null);
		}
		else if (control == CTL_DATA1 || control == CTL_DATA0)
		{
			boolean sequence = control == CTL_DATA1;
			write(new byte[] {sequence ? ACK1 : ACK0});
			if (sequence != rxSequence)
				return;  // a repeat of the last frame
			rxSequence = !rxSequence;
			dispatch(data);
		}
	}

	/**
	 * The answer to a command, its stripe data coded as the pad's reader gives it; with no
	 * command, sends the pad's SETUPLINK frame.
	 */
	protected byte[] answer(byte[] command)
	{
		if (command == null)
		{
			sendFrame(CTL_SETUPLINK, new byte[0], ACK0);
			return null;
		}
		return nativeTrack(command, pad.process(command));
	}

	protected void send(byte[] answer)
	{
		boolean sequence = txSequence;
		txSequence = !txSequence;
		sendFrame(sequence ? CTL_DATA1 : CTL_DATA0, answer, sequence ? ACK1 : ACK0);
	}

	/**
	 * The pad's magnetic stripe reader gives track 2 as it is coded on the stripe, a value 0..15 a
	 * character (digits 0..9, separator 0D), in answers to reading a track (FF 03 02 00) and
	 * reading the background buffer (FF 03 02 02, blocks 00 LH LL data for tracks 1, 2, 3).
	 */
	static byte[] nativeTrack(byte[] command, byte[] answer)
	{
		if (command.length < 5 || command[0] != (byte) 0xFF || command[1] != 0x03 || command[2] != 0x02
			|| answer.length < 5 || answer[answer.length - 2] != (byte) 0x90 || answer[answer.length - 1] != 0x00)
			return answer;
		int block;
		if (command[3] == 0x00 && command.length >= 8 && command[7] == 2)
			block = 0;
		else if (command[3] == 0x02)
			block = 1;
		else
			return answer;
		byte[] coded = answer.clone();
		int at = 0;
		for (int i = 0; i < block && at + 3 <= coded.length - 2; i++)
			at += 3 + (((coded[at + 1] & 0xFF) << 8) | (coded[at + 2] & 0xFF));
		if (at + 3 > coded.length - 2)
			return answer;
		int length = ((coded[at + 1] & 0xFF) << 8) | (coded[at + 2] & 0xFF);
		for (int i = at + 3; i < at + 3 + length && i < coded.length - 2; i++)
			coded[i] = (byte) (coded[i] - 0x30);
		return coded;
	}

	/** Sends the frame until the host acknowledges it, at most SEND_ATTEMPTS times. */
	private boolean sendFrame(byte control, byte[] data, byte ack)
	{
		byte[] frame = frame(control, data);
		for (int attempt = 0; attempt < SEND_ATTEMPTS; attempt++)
		{
			acks.clear();
			write(frame);
			long deadline = System.currentTimeMillis() + ACK_WAIT;
			try
			{
				long left;
				while ((left = deadline - System.currentTimeMillis()) > 0)
				{
					Object got = acks.poll(left, TimeUnit.MILLISECONDS);
					if (got != null && ((Byte) got).byteValue() == ack)
						return true;
				}
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		return false;
	}

	static byte[] frame(byte control, byte[] data)
	{
		byte[] plain = new byte[data.length + 5];
		plain[0] = STX;
		plain[1] = (byte) ((data.length + 2) >> 8);
		plain[2] = (byte) (data.length + 2);
		plain[3] = control;
		System.arraycopy(data, 0, plain, 4, data.length);
		byte lrc = 0;
		for (int i = 0; i < plain.length - 1; i++)
			lrc ^= plain[i];
		plain[plain.length - 1] = lrc;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STX);
		for (int i = 1; i < plain.length; i++)
		{
			if ((plain[i] & 0xFF) <= DLE)
			{
				out.write(DLE);
				out.write(plain[i] + 0x20);
			}
			else
				out.write(plain[i]);
		}
		out.write(ETX);
		return out.toByteArray();
	}
}
