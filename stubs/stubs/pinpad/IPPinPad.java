/*
 * Stand-in for a hybrid PIN pad reached over TCP (see PinPad for the device): it listens on
 * 127.0.0.1 and speaks the framing of sts.drivers.cardholder.STSIPSmartCardReader, a two byte
 * length (high byte first) before each command and each answer. A new connection from the host
 * cancels a wait for the cardholder that an earlier one left behind.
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
	private final PinPad pad;
	private final ServerSocket server;

	public IPPinPad(PinPad pad, int port)
		throws IOException
	{
		this.pad = pad;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args)
		throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: IPPinPad <settings file> <TCP port>");
			System.exit(2);
		}
		PinPad pad = new PinPad(PinPad.loadSettings(args[0]), System.in, System.out);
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
				Thread connection = new Thread("PIN pad connection")
				{
					public void run()
					{
						try
						{
							serve(socket);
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

	private void serve(Socket socket)
		throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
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
			byte[] answer = pad.process(command);
			byte[] message = new byte[answer.length + 2];
			message[0] = (byte) (answer.length >> 8);
			message[1] = (byte) answer.length;
			System.arraycopy(answer, 0, message, 2, answer.length);
			out.write(message);
			out.flush();
		}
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
