/*
 * Stand-in for a hybrid PIN pad reached over TCP (see PinPad for the device): it listens on
 * 127.0.0.1 and speaks the framing of sts.drivers.cardholder.STSIPSmartCardReader, a two byte
 * length (high byte first) before each command and each answer. A new connection from the host
 * cancels a wait for the cardholder that an earlier one left behind.
 *
 * The device stand-ins reached over TCP (stubs.devices) extend this class: they keep the listening
 * and the connections, and change only the framing (serve, received, frame).
 *
 * Run:  java stubs.pinpad.IPPinPad <settings file> <TCP port>
 */
package stubs.pinpad;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IPPinPad implements Runnable
{
	protected final PinPad pad;
	private final ServerSocket server;
	/** true when a cancel command (FF 0B) is answered by the command it cancels (see Command) */
	protected boolean cancelKeepsAnswer = false;
	private Command worker = null;

	public IPPinPad(PinPad pad, int port)
		throws IOException
	{
		this.pad = pad;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args)
		throws Exception
	{
		PinPad pad = new PinPad(PinPad.settings(args, "IPPinPad <settings file> <TCP port>", 2), System.in, System.out);
		IPPinPad ipPad = new IPPinPad(pad, Integer.parseInt(args[1]));
		System.out.println("[PIN pad] on 127.0.0.1:" + ipPad.getPort());
		ipPad.run();
	}

	/** The port listened on. */
	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Serves connections until stopped. */
	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket socket = server.accept();
				pad.cancelWait();
				Thread connection = new Thread(getClass().getSimpleName() + " connection")
				{
					public void run()
					{
						try
						{
							serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
						}
						catch (IOException e)
						{
							// the host went away
						}
						finally
						{
							try
							{
								socket.close();
							}
							catch (IOException e)
							{
								// closed already
							}
						}
					}
				};
				connection.setDaemon(true);
				connection.start();
			}
			catch (IOException e)
			{
				// stopped
			}
		}
	}

	/** Reads the commands of a connection until the host ends it. */
	protected void serve(DataInputStream in, OutputStream out)
		throws IOException
	{
		while (true)
		{
			int length;
			try
			{
				length = in.readUnsignedShort();
			}
			catch (EOFException e)
			{
				return;
			}
			byte[] command = new byte[length];
			in.readFully(command);
			received(command, out, 0);
		}
	}

	/**
	 * A command came; this pad answers it at once.
	 * @param seq the mark of the command that its answer carries, for the framings that have one
	 */
	protected void received(byte[] command, OutputStream out, int seq)
		throws IOException
	{
		out.write(frame(pad.process(command), seq));
		out.flush();
	}

	/**
	 * Runs the command on a thread of its own (see Command): a command that comes while the last
	 * one still waits for the cardholder ends that wait, and the last one is not answered.
	 */
	protected synchronized void dispatch(final byte[] command, final OutputStream out, final int seq)
	{
		worker = Command.start(pad, worker, new Command(getClass().getSimpleName() + " command", command)
		{
			protected byte[] answer()
			{
				return frame(pad.process(command), seq);
			}

			protected void send(byte[] answer)
			{
				try
				{
					out.write(answer);
					out.flush();
				}
				catch (IOException e)
				{
					// the host went away
				}
			}
		}, cancelKeepsAnswer);
	}

	/** The answer as the line carries it: its length in two bytes (high first), the answer. */
	protected byte[] frame(byte[] answer, int seq)
	{
		byte[] message = new byte[answer.length + 2];
		message[0] = (byte) (answer.length >> 8);
		message[1] = (byte) answer.length;
		System.arraycopy(answer, 0, message, 2, answer.length);
		return message;
	}

	public void stop()
	{
		try
		{
			server.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
