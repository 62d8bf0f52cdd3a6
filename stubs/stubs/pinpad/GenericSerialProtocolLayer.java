/*
 * Stand-in for the vendor protocol class that STSSerialSmartHybridPinPadReaderProtocol loads by
 * name (registry SmartCardReaderProtocolClass): the tree has no implementation of
 * sts.drivers.cardholder.STSSerialProtocolLayerIF. This one speaks the generic serial framing of
 * STSSerialSmartCardReader, STX(02) LEN_H LEN_L data ETX(03) LRC, to a PIN pad that understands
 * STS-APDUs (such as stubs.pinpad.SerialPinPad), over javax.comm. The card and stripe ports may be
 * one port. Before a PIN entry it shows the amount of the transaction on the pad.
 */
package stubs.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import sts.drivers.cardholder.STSSerialProtocolLayerIF;

public class GenericSerialProtocolLayer implements STSSerialProtocolLayerIF
{
	private static final String version = "Generic STS-APDU serial protocol 1.00";
	private static final byte[] NOT_RESPONDING = {(byte) 0x8E, 0x00};
	private static final byte[] COMMUNICATIONS_ERROR = {(byte) 0x8E, (byte) 0x82};

	private SerialPort cardPort;
	private SerialPort stripePort;
	private boolean synced = false;
	private volatile boolean interrupted = false;
	private boolean debugOn = false;
	private PrintStream debugOut = null;
	private long amount = 0;
	private int currencyCode = 0;

	public GenericSerialProtocolLayer()
	{
	}

	public String getVersion()
	{
		return version;
	}

	public void setDebugOn(boolean debugOn)
	{
		this.debugOn = debugOn;
	}

	public void setDebugOutputStream(PrintStream debugOutputStream)
	{
		this.debugOut = debugOutputStream;
	}

	public void open(String portSC, String portMSR, int baudSC, int baudMSR)
		throws Exception
	{
		cardPort = openPort(portSC, baudSC);
		stripePort = portSC.equals(portMSR) ? cardPort : openPort(portMSR, baudMSR);
		synced = true;
	}

	private static SerialPort openPort(String name, int baud)
		throws Exception
	{
		SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(name).open("GenericSerialProtocolLayer", 2000);
		port.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		return port;
	}

	public void close()
	{
		if (stripePort != null && stripePort != cardPort)
			stripePort.close();
		if (cardPort != null)
			cardPort.close();
		cardPort = null;
		stripePort = null;
	}

	public boolean hasSyncedForFirstTime()
	{
		return synced;
	}

	public void resetSynced()
	{
		synced = false;
	}

	/** Sends the STS-APDU to the pad (stripe commands on the stripe port) and returns its answer. */
	public synchronized byte[] protocolLayer(byte[] command, int timeout)
	{
		SerialPort port = (command.length > 1 && command[0] == (byte) 0xFF && command[1] == 0x03) ? stripePort : cardPort;
		if (port == null)
			return COMMUNICATIONS_ERROR;
		if (amount > 0 && command.length > 3 && command[0] == (byte) 0xFF && command[1] == 0x08
			&& (command[3] == 0x01 || command[3] == 0x02))
		{
			String text = "AMOUNT " + (amount / 100) + "." + (amount % 100 < 10 ? "0" : "") + (amount % 100) + " " + currencyCode;
			exchange(port, PinPad.displayCommand(1, 1, PinPad.ascii(text)), timeout);
		}
		return exchange(port, command, timeout);
	}

	private byte[] exchange(SerialPort port, byte[] command, int timeout)
	{
		interrupted = false;
		try
		{
			InputStream in = port.getInputStream();
			OutputStream out = port.getOutputStream();
			while (in.available() > 0)
				in.read(new byte[in.available()]);
			byte[] frame = SerialPinPad.frame(command);
			debug("send", frame);
			out.write(frame);
			out.flush();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
			byte[] chunk = new byte[512];
			while (!interrupted && System.currentTimeMillis() < deadline)
			{
				port.enableReceiveTimeout((int) Math.min(100, Math.max(1, deadline - System.currentTimeMillis())));
				int n = in.read(chunk, 0, chunk.length);
				if (n > 0)
					answer.write(chunk, 0, n);
				byte[] a = answer.toByteArray();
				if (a.length >= 3)
				{
					int length = ((a[1] & 0xFF) << 8) | (a[2] & 0xFF);
					if (a.length >= length + 5)
					{
						debug("received", a);
						if (a[0] != 0x02 || a[length + 3] != 0x03 || a[length + 4] != SerialPinPad.lrc(a, 1, length + 3))
							return COMMUNICATIONS_ERROR;
						byte[] data = new byte[length];
						System.arraycopy(a, 3, data, 0, length);
						return data;
					}
				}
			}
			return NOT_RESPONDING;
		}
		catch (Exception e)
		{
			if (debugOn && debugOut != null)
				e.printStackTrace(debugOut);
			return COMMUNICATIONS_ERROR;
		}
	}

	public void setAmount(long amount)
	{
		this.amount = amount;
	}

	public void setCashbackAmount(long cashbackAmount)
	{
	}

	public void setTransactionType(int transactionType)
	{
	}

	public void setCurrencyCode(int currencyCode)
	{
		this.currencyCode = currencyCode;
	}

	public void setPinTryCounter(boolean firstAttempt, int triesLeft)
	{
	}

	public void interruptTransportLayer()
	{
		interrupted = true;
	}

	private void debug(String what, byte[] data)
	{
		if (debugOn && debugOut != null)
			debugOut.println("[GenericSerialProtocolLayer] " + what + " " + PinPad.hex(data, " "));
	}
}
