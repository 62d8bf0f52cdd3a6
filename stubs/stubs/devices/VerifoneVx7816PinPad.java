/*
 * Stand-in for a Verifone Vx PIN pad with the 7816 block protocol and an internal printer, as
 * sts.drivers.cardholder.VerifoneVx7816Driver and VerifoneVx7816InternalPrinterDriver drive it.
 * It speaks the Dione block framing and command set of DionePinPad (on the PIN-pad stand-in's
 * core) and adds:
 *   DE D7 01|04 00 Lc  PIN entry (plaintext, enciphered), answered as DE D5 is
 *   D2 A1 P1 00 Lc     print: the data is text, 0D prints the line, 14 standard font,
 *                      1B 44 double width, 1B 43 double height (both: double size),
 *                      1B 42 n feeds n lines, the first printing the line when there is one:
 *                      90 00
 * The printed lines show as "[printer] <font>: <text>", the feeds as "[printer] feed <n>".
 *
 * Run:  java stubs.devices.VerifoneVx7816PinPad <settings file> <serial port>
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import stubs.pinpad.PinPad;

public class VerifoneVx7816PinPad extends DionePinPad
{
	private final ByteArrayOutputStream printLine = new ByteArrayOutputStream();
	private boolean doubleWidth = false;
	private boolean doubleHeight = false;

	public VerifoneVx7816PinPad(PinPad pad, Properties settings, PrintStream display)
	{
		super(pad, settings, display);
	}

	public static void main(String[] args)
		throws Exception
	{
		Properties settings = PinPad.settings(args, "VerifoneVx7816PinPad <settings file> <serial port>", 2);
		VerifoneVx7816PinPad device = new VerifoneVx7816PinPad(new PinPad(settings, System.in, System.out), settings, System.out);
		System.out.println("[PIN pad] Verifone Vx on " + args[1]);
		device.serveSerial(args[1]);
	}

	protected byte[] command(int nad, byte[] c)
	{
		if (nad == NAD_PINPAD && c.length >= 4)
		{
			int cla = c[0] & 0xFF;
			int ins = c[1] & 0xFF;
			if (cla == 0xDE && ins == 0xD7)
				return pin(c);
			if (cla == 0xD2 && ins == 0xA1)
				return print(value(c, 4));
		}
		return super.command(nad, c);
	}

	private synchronized byte[] print(byte[] data)
	{
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i] & 0xFF;
			if (b == 0x0D)
				printLine();
			else if (b == 0x14)
			{
				doubleWidth = false;
				doubleHeight = false;
			}
			else if (b == 0x1B && i + 1 < data.length)
			{
				int code = data[++i] & 0xFF;
				if (code == 0x44)
					doubleWidth = true;
				else if (code == 0x43)
					doubleHeight = true;
				else if (code == 0x42 && i + 1 < data.length)
				{
					int lines = data[++i] & 0xFF;
					if (printLine.size() > 0 && lines > 0)
					{
						printLine();
						lines--;
					}
					if (lines > 0)
						printed("feed " + lines);
				}
			}
			else
				printLine.write(b);
		}
		return OK;
	}

	private void printLine()
	{
		String font = doubleWidth && doubleHeight ? "double size" : doubleWidth ? "double width" : doubleHeight ? "double height" : "standard";
		printed(font + ": " + new String(printLine.toByteArray(), StandardCharsets.ISO_8859_1));
		printLine.reset();
	}

	private void printed(String line)
	{
		display.println("[printer] " + line);
		display.flush();
	}
}
