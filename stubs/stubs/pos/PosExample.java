// Stand-in for the POS application (the host program that drives the EMVELINK control): one
// chip-and-PIN sale from its command line.
package stubs.pos;

import jpos.EMVELINK;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * Runs one sale through EMVELINK and prints its results.
 * <p>
 * Arguments: parameter file (e.g. config/terminal.properties), amount in minor units,
 * optional transaction type (9C as decimal digits, default 0 = goods) and optional currency
 * code (5F2A, default 826).
 */
public class PosExample
{
	public static void main(String[] args) throws JposException
	{
		if (args.length < 2)
		{
			System.err.println("usage: PosExample parameterFile amount [transactionType [currencyCode]]");
			System.exit(2);
		}
		long amount = Long.parseLong(args[1]);
		int type = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		int currency = args.length > 3 ? Integer.parseInt(args[3]) : 826;

		EMVELINK emvelink = new EMVELINK();
		emvelink.addStatusUpdateListener(new StatusUpdateListener()
		{
			public void statusUpdateOccurred(StatusUpdateEvent e)
			{
				System.out.println("card status " + e.getStatus());
			}
		});

		emvelink.open(args[0]);
		try
		{
			emvelink.claim(1000);
			emvelink.setDeviceEnabled(true);
			emvelink.setAmount(amount);
			emvelink.setTransactionType(type);
			emvelink.setTransactionCurrencyCode(currency);

			emvelink.authorizeSales("1", 60000);

			System.out.println("transaction result (DF07) " + emvelink.getTransactionResult());
			System.out.println("ARC (8A)                  " + emvelink.getAuthRespCode());
			System.out.println("TVR (95)                  " + hex(emvelink.getTerminalVerificationResults()));
			System.out.println("TSI (9B)                  " + hex(emvelink.getTransactStatusInformation()));
			System.out.println("PAN (5A)                  " + emvelink.getApplPAN());
			System.out.println("application label (50)    " + emvelink.getApplLabel());
			System.out.println("CVM results (9F34)        " + emvelink.getTerminalTags("9F34"));

			emvelink.release();
		}
		finally
		{
			emvelink.close();
		}
	}

	private static String hex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; b != null && i < b.length; i++)
		{
			sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1).toUpperCase());
		}
		return sb.toString();
	}
}
