/*
 * Stand-in for a Dione PIN pad on TCP, as sts.drivers.cardholder.DioneIPDriver drives it: the
 * device connects to the host's listening port on 127.0.0.1 and then speaks the Dione block
 * framing and command set of DionePinPad (on the PIN-pad stand-in's core); the host tells its
 * readers apart by the serial number (D0 62 08 00) each answers. When the host drops the
 * connection the device connects again.
 *
 * Run:  java stubs.devices.DioneIPPinPad <settings file> <host TCP port>
 */
package stubs.devices;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import stubs.pinpad.PinPad;

public class DioneIPPinPad extends DionePinPad implements Runnable
{
	/** Time between attempts to connect, ms */
	static final int RECONNECT_DELAY = 200;

	private final int hostPort;
	private Socket socket = null;

	public DioneIPPinPad(PinPad pad, Properties settings, PrintStream display, int hostPort)
	{
		super(pad, settings, display);
		this.hostPort = hostPort;
	}

	public static void main(String[] args)
		throws Exception
	{
		Properties settings = PinPad.settings(args, "DioneIPPinPad <settings file> <host TCP port>", 2);
		DioneIPPinPad device = new DioneIPPinPad(new PinPad(settings, System.in, System.out), settings, System.out, Integer.parseInt(args[1]));
		System.out.println("[PIN pad] Dione IP to 127.0.0.1:" + args[1]);
		device.run();
	}

	/** Connects to the host, and again whenever the connection ends, until stopped. */
	public void run()
	{
		while (isRunning())
		{
			try
			{
				Socket s = new Socket(InetAddress.getLoopbackAddress(), hostPort);
				synchronized (this)
				{
					socket = s;
				}
				show("connected");
				serve(s.getInputStream(), s.getOutputStream());
				s.close();
			}
			catch (IOException e)
			{
				// no host yet, or it went away
			}
			try
			{
				Thread.sleep(RECONNECT_DELAY);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void stop()
	{
		super.stop();
		synchronized (this)
		{
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (IOException e)
			{
				// closed already
			}
		}
	}
}
