/*
 * Stand-in for a B-PAD (chip card reader, display, keypad, and a stripe reader on a second line)
 * whose controller answers STS-APDUs (see stubs.pinpad.PinPad for the device core), speaking the
 * L-Level link of sts.drivers.cardholder.BpadLLevelDriver on its card line:
 *     STX(02) SEQ LEN1 LEN2 | DVR header: to, from, 00 00 00 00, L1 L2 | DVR data: D 02 00 00 |
 *     data length (4 bytes) | reserved (4 bytes) | data | ETX(03) BCC
 * Lengths are low byte first: LEN counts the 20 bytes from the DVR header to the reserved bytes
 * and the data, L1 L2 the 12 bytes after the DVR header and the data. BCC is the exclusive or of
 * the bytes from SEQ to ETX. The host's frames go to the card controller (3D) from the terminal
 * (46) with D 00; the answers go the other way with D 01. Each good frame is acknowledged with
 * ACK (06), the host's own ACKs are skipped, and a frame with the sequence number of the last one
 * is a resend: it is acknowledged and the last answer sent again. The answers count their own
 * sequence numbers from 0.
 * A command that comes while the pad still waits for the cardholder ends the wait: the cancel
 * command FF 0B 00 00 00 is answered with the waiting command's answer (cancelled), any other
 * command in its place. Menu choices are answered as an ASCII digit.
 * The controller's DTR wake-up and sleep are not seen over a pty: the stand-in is always awake.
 *
 * The stripe reader (sts.drivers.cardholder.BpadLLevelMsrDriver) is on its own line, framed as
 * sts.drivers.cardholder.STSSerialSmartCardReader frames; run with a second serial port, the
 * stand-in serves it there (stubs.pinpad.SerialPinPad) with the same core.
 *
 * Run:  java stubs.devices.BpadPinPad <settings file> <serial port> [<stripe reader serial port>]
 */
package stubs.devices;

import java.io.IOException;

import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;

public class BpadPinPad extends SerialPinPad
{
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
	static final byte ACK = 0x06;
	static final byte SC_CONTROLLER = 0x3D;
	static final byte CE_TERMINAL = 0x46;
	static final int HEADER = 24;
	/** Time between the ACK and the answer, so that the host reads them apart, ms */
	static final int ANSWER_DELAY = 50;

	private int lastSequence = -1;
	private byte[] lastAnswer = null;
	private byte txSequence = 0;

	public BpadPinPad(PinPad pad, String portName)
		throws IOException
	{
		super(pad, portName);
		cancelKeepsAnswer = true;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "BpadPinPad <settings file> <serial port> [<stripe reader serial port>]", 2, 3),
			System.in, System.out);
		if (args.length == 3)
		{
			Thread t = new Thread(new SerialPinPad(pad, args[2]), "B-PAD stripe reader");
			t.setDaemon(true);
			t.start();
			System.out.println("[B-PAD] stripe reader on " + args[2]);
		}
		System.out.println("[B-PAD] on " + args[1]);
		new BpadPinPad(pad, args[1]).run();
	}

	protected void read(byte[] chunk, int n)
	{
		if (n == 0)
		{
			buffer.reset();  // a pause ends what was not whole
			return;
		}
		buffer.write(chunk, 0, n);
		byte[] data = buffer.toByteArray();
		int start = 0;
		while (start < data.length && data[start] != STX)
			start++;  // the host's ACKs and anything else before a frame
		if (data.length - start < 4)
		{
			keep(data, start);
			return;
		}
		int length = (data[start + 2] & 0xFF) | ((data[start + 3] & 0xFF) << 8);
		if (data.length - start < length + 6)
		{
			keep(data, start);
			return;
		}
		keep(data, start + length + 6);
		byte[] frame = new byte[length + 6];
		System.arraycopy(data, start, frame, 0, frame.length);
		received(frame);
	}

	private void received(byte[] frame)
	{
		int etx = frame.length - 2;
		byte bcc = 0;
		for (int i = 1; i <= etx; i++)
			bcc ^= frame[i];
		if (frame[etx] != ETX || bcc != frame[etx + 1] || frame[4] != SC_CONTROLLER || frame[5] != CE_TERMINAL)
			return;  // no ACK: the host sends it again
		int sequence = frame[1] & 0xFF;
		write(new byte[] {ACK});
		if (sequence == lastSequence)
		{
			if (lastAnswer != null)
				resend();
			return;
		}
		lastSequence = sequence;
		byte[] command = new byte[frame.length - HEADER - 2];
		System.arraycopy(frame, HEADER, command, 0, command.length);
		dispatch(command);
	}

	/** The answer, menu choices as an ASCII digit, once the host has read the ACK. */
	protected byte[] answer(byte[] command)
	{
		byte[] response = pad.process(command);
		if (command.length >= 3 && command[0] == (byte) 0xFF && command[1] == 0x0D && command[2] == 0x01
			&& response.length == 3 && response[1] == (byte) 0x90)
			response = new byte[] {(byte) ('0' + response[0]), response[1], response[2]};
		try
		{
			Thread.sleep(ANSWER_DELAY);
		}
		catch (InterruptedException e)
		{
			return null;
		}
		return response;
	}

	protected synchronized void send(byte[] answer)
	{
		lastAnswer = frame(answer);
		write(lastAnswer);
	}

	private synchronized void resend()
	{
		write(lastAnswer);
	}

	private synchronized byte[] frame(byte[] data)
	{
		byte[] frame = new byte[HEADER + data.length + 2];
		int length = data.length + 20;
		frame[0] = STX;
		frame[1] = txSequence++;
		frame[2] = (byte) length;
		frame[3] = (byte) (length >> 8);
		frame[4] = CE_TERMINAL;
		frame[5] = SC_CONTROLLER;
		frame[10] = (byte) (data.length + 12);
		frame[11] = (byte) ((data.length + 12) >> 8);
		frame[12] = 0x01;
		frame[13] = 0x02;
		frame[16] = (byte) data.length;
		frame[17] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, frame, HEADER, data.length);
		frame[HEADER + data.length] = ETX;
		byte bcc = 0;
		for (int i = 1; i <= HEADER + data.length; i++)
			bcc ^= frame[i];
		frame[frame.length - 1] = bcc;
		return frame;
	}
}
