/*
 * Stand-in for DioneBOMNative, the JNI bridge to the native board code of the Dione BOM terminal,
 * which switches the power of the PIN pad on its serial line. The library is the device's; here
 * each switch is reported on standard output.
 */
package sts.drivers.cardholder;

public class DioneBOMNative
{
	/** Switches the PIN pad on. */
	public void PinpadOn()
	{
		System.out.println("[BOM] PIN pad power on");
	}

	/** Switches everything the board powers off, the PIN pad included. */
	public void AllOff()
	{
		System.out.println("[BOM] PIN pad power off");
	}
}
