/*
 * Stand-in for a hybrid PIN pad on a serial line (see PinPad for the device): it speaks the
 * framing of sts.drivers.cardholder.STSSerialSmartCardReader,
 *     STX(02) LEN_H LEN_L data ETX(03) LRC   (LRC: exclusive or of LEN_H to ETX)
 * answering each framed command with its framed answer. A frame that is not whole within a second,
 * or whose LRC is wrong, is dropped. A command that comes while the pad still waits for the
 * cardholder on the last one cancels that wait, and the last one is not answered.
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
	private final PinPad pad;
	private final SerialPort port;
	private volatile boolean running = true;
	private Worker worker = null;

	public SerialPinPad(PinPad pad, String portName)
		throws IOException
	{
		this.pad = pad;
		port = SerialPort.getCommPort(portName);
		if (!port.openPort())
			throw new IOException("cannot open " + portName);
		port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
	}

	public static void main(String[] args)
		throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: SerialPinPad <settings file> <serial port>");
			System.exit(2);
		}
		PinPad pad = new PinPad(PinPad.loadSettings(args[0]), System.in, System.out);
		System.out.println("[PIN pad] on " + args[1]);
		new SerialPinPad(pad, args[1]).run();
	}

	/** Answers frames until stopped. */
	public void run()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		long frameStart = 0;
		byte[] chunk = new byte[512];
		while (running)
		{
			int n = port.readBytes(chunk, chunk.length);
			if (n < 0)
				break;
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
			byte[] data = buffer.toByteArray();
			// drop anything before a frame start
			int start = 0;
			while (start < data.length && data[start] != 0x02)
				start++;
			if (start > 0)
			{
				buffer.reset();
				buffer.write(data, start, data.length - start);
				data = buffer.toByteArray();
			}
			if (data.length < 3)
				continue;
			int length = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
			if (data.length < length + 5)
				continue;
			buffer.reset();
			buffer.write(data, length + 5, data.length - length - 5);
			if (data[length + 3] != 0x03 || data[length + 4] != lrc(data, 1, length + 3))
				continue;
			byte[] command = new byte[length];
			System.arraycopy(data, 3, command, 0, length);
			if (worker != null && worker.isAlive())
			{
				worker.discard = true;
				pad.cancelWait();
				try
				{
					worker.join();
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			worker = new Worker(command);
			worker.start();
		}
		port.closePort();
	}

	/** Runs one command and sends its answer, unless a later command made it stale. */
	private class Worker extends Thread
	{
		private final byte[] command;
		volatile boolean discard = false;

		Worker(byte[] command)
		{
			super("PIN pad command");
			setDaemon(true);
			this.command = command;
		}

		public void run()
		{
			byte[] answer = frame(pad.process(command));
			if (!discard)
				port.writeBytes(answer, answer.length);
		}
	}

	public void stop()
	{
		running = false;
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
