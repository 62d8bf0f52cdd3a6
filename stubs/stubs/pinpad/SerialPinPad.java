/*
 * Stand-in for a hybrid PIN pad on a serial line (see PinPad for the device): it speaks the
 * framing of sts.drivers.cardholder.STSSerialSmartCardReader,
 *     STX(02) LEN_H LEN_L data ETX(03) LRC   (LRC: exclusive or of LEN_H to ETX)
 * answering each framed command with its framed answer. A frame that is not whole within a second,
 * or whose LRC is wrong, is dropped. A command that comes while the pad still waits for the
 * cardholder on the last one cancels that wait, and the last one is not answered.
 *
 * The device stand-ins on a serial line (stubs.devices) extend this class: they keep the line,
 * its reading and the running of commands, and change only the framing (read, answer, send).
 *
 * Run:  java stubs.pinpad.SerialPinPad <settings file> <serial port>
 * e.g. with a pty pair made by
 *     socat -d -d pty,raw,echo=0,link=/tmp/x pty,raw,echo=0,link=/tmp/y
 * the pad takes /tmp/y and the terminal's SmartCardReaderPort0 is /tmp/x.
 */
package stubs.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;

public class SerialPinPad implements Runnable
{
	protected final PinPad pad;
	protected final SerialPort port;
	protected volatile boolean running = true;
	/** true when a cancel command (FF 0B) is answered by the command it cancels (see Command) */
	protected boolean cancelKeepsAnswer = false;
	private Command worker = null;
	/** the bytes read and not yet used (see buffered, keep) */
	protected final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private long frameStart = 0;

	public SerialPinPad(PinPad pad, String portName)
		throws IOException
	{
		this(pad, portName, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
	}

	/** The pad on the line at 9600 bits/s, 8 data bits (on a pty the settings mean nothing). */
	protected SerialPinPad(PinPad pad, String portName, int stopBits, int parity)
		throws IOException
	{
		this.pad = pad;
		port = openPort(portName, stopBits, parity);
	}

	public static SerialPort openPort(String portName, int stopBits, int parity)
		throws IOException
	{
		SerialPort port = SerialPort.getCommPort(portName);
		if (!port.openPort())
			throw new IOException("cannot open " + portName);
		port.setComPortParameters(9600, 8, stopBits, parity);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		return port;
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "SerialPinPad <settings file> <serial port>", 2), System.in, System.out);
		System.out.println("[PIN pad] on " + args[1]);
		new SerialPinPad(pad, args[1]).run();
	}

	/** Reads the line until stopped. */
	public void run()
	{
		byte[] chunk = new byte[512];
		while (running)
		{
			int n = port.readBytes(chunk, chunk.length);
			if (n < 0)
				break;
			read(chunk, n);
		}
		port.closePort();
	}

	public void stop()
	{
		running = false;
	}

	/** Takes the bytes read (none when the line was quiet for the read time-out). */
	protected void read(byte[] chunk, int n)
	{
		byte[] data = buffered(chunk, n);
		// drop anything before a frame start
		int start = 0;
		while (start < data.length && data[start] != 0x02)
			start++;
		keep(data, start);
		data = buffer.toByteArray();
		if (data.length < 3)
			return;
		int length = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
		if (data.length < length + 5)
			return;
		keep(data, length + 5);
		if (data[length + 3] != 0x03 || data[length + 4] != lrc(data, 1, length + 3))
			return;
		byte[] command = new byte[length];
		System.arraycopy(data, 3, command, 0, length);
		dispatch(command);
	}

	/**
	 * Adds the bytes read to those kept; what is not whole a second after it began is dropped.
	 * @return the bytes kept
	 */
	protected byte[] buffered(byte[] chunk, int n)
	{
		if (n > 0)
		{
			if (buffer.size() == 0)
				frameStart = System.currentTimeMillis();
			buffer.write(chunk, 0, n);
		}
		else if (buffer.size() > 0 && System.currentTimeMillis() - frameStart > 1000)
		{
			buffer.reset();
		}
		return buffer.toByteArray();
	}

	/** Keeps of the bytes only those from <code>from</code> on. */
	protected void keep(byte[] data, int from)
	{
		buffer.reset();
		buffer.write(data, from, data.length - from);
	}

	/**
	 * Runs the command on a thread of its own (see Command): a command that comes while the last
	 * one still waits for the cardholder cancels that wait, and the last one is not answered.
	 */
	protected void dispatch(final byte[] command)
	{
		worker = Command.start(pad, worker, new Command(getClass().getSimpleName() + " command", command)
		{
			protected byte[] answer()
			{
				return SerialPinPad.this.answer(command);
			}

			protected void send(byte[] answer)
			{
				SerialPinPad.this.send(answer);
			}
		}, cancelKeepsAnswer);
	}

	/** Ends the command still running, if any; its answer is not sent. */
	protected void endCommand()
	{
		Command.end(pad, worker, true);
	}

	/** The answer to a command, as the line carries it; null for none. */
	protected byte[] answer(byte[] command)
	{
		return frame(pad.process(command));
	}

	/** Sends the answer of a command that is not stale. */
	protected void send(byte[] answer)
	{
		write(answer);
	}

	protected synchronized void write(byte[] bytes)
	{
		port.writeBytes(bytes, bytes.length);
	}

	static byte[] frame(byte[] data)
	{
		byte[] frame = new byte[data.length + 5];
		frame[0] = 0x02;
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[data.length + 3] = 0x03;
		frame[data.length + 4] = lrc(frame, 1, data.length + 3);
		return frame;
	}

	static byte lrc(byte[] data, int offset, int length)
	{
		byte lrc = 0;
		for (int i = offset; i < offset + length; i++)
			lrc ^= data[i];
		return lrc;
	}
}
