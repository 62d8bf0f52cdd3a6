// Stand-in for the POS application (the host program that drives the EMVELINK control): one
// chip-and-PIN sale from its command line.
package stubs.pos;

import java.util.Hashtable;

import jpos.EMVELINK;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import sts.common.STSPacking;

/**
 * Runs one sale through EMVELINK and prints its results.
 * <p>
 * Arguments: parameter file (e.g. config/terminal.properties), amount in minor units,
 * optional transaction type (9C as decimal digits, default 0 = goods) and optional currency
 * code (5F2A, default 826), then options name=value:
 * <ul>
 * <li>terminalTags=hex TLVs: set in the terminal data before the sale (setTerminalTags)</li>
 * <li>force: the merchant forces approval (setForceApproval)</li>
 * <li>async: the sale runs in async mode (setAsyncMode); the POS waits for the control to be
 * idle</li>
 * <li>voidPin: async sale; when the PIN entry starts the POS voids it (authorizeVoidPin, the
 * transaction is cancelled)</li>
 * <li>while the sale waits (result 6, 7, 8, 10, 11, 12), authorizeCompletion after:
 * completionAmount=n (result 10, setAmount), cashback=n (result 12, setAmountOther),
 * attendant=n (results 6, 7, 8, 11: setAttendantAction, 2 approves); n,n,... for a sale that
 * waits more than once</li>
 * <li>void: authorizeVoid of the waiting sale</li>
 * <li>authCode=code: replaces the authorisation code (89) after the sale (setAuthCode)</li>
 * </ul>
 */
public class PosExample
{
	public static void main(String[] args) throws JposException
	{
		if (args.length < 2)
		{
			System.err.println("usage: PosExample parameterFile amount [transactionType [currencyCode]]"
				+ " [terminalTags=hex] [force] [async] [voidPin] [completionAmount=n] [cashback=n] [attendant=n] [void]"
				+ " [authCode=code]");
			System.exit(2);
		}
		long amount = Long.parseLong(args[1]);
		Hashtable options = new Hashtable();
		int n = 2;
		while (args.length > n && args[n].matches("\\d+"))
		{
			n++;
		}
		int type = n > 2 ? Integer.parseInt(args[2]) : 0;
		int currency = n > 3 ? Integer.parseInt(args[3]) : 826;
		for (int i = n; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			options.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
		}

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
			if (options.containsKey("terminalTags"))
				emvelink.setTerminalTags((String) options.get("terminalTags"), true);
			if (options.containsKey("force"))
				emvelink.setForceApproval(true);
			emvelink.setAsyncMode(options.containsKey("async") || options.containsKey("voidPin"));

			emvelink.authorizeSales("1", 60000);
			if (options.containsKey("voidPin"))
			{
				// 3: PIN entry is active
				while (emvelink.getState() == JposConst.JPOS_S_BUSY
					&& emvelink.getTerminal().pinVerification.getPinCancelControl() != 3)
					sleep();
				if (emvelink.getState() == JposConst.JPOS_S_BUSY)
					emvelink.authorizeVoidPin("1", 60000, true);
			}
			waitIdle(emvelink);
			int result = emvelink.getTransactionResult();
			System.out.println("authorizeSales: result   " + result);
			while (isWaiting(result))
			{
				if (options.containsKey("void"))
				{
					emvelink.authorizeVoid("1", 60000);
					waitIdle(emvelink);
					System.out.println("authorizeVoid: result    " + emvelink.getTransactionResult());
					break;
				}
				String key = result == 10 ? "completionAmount" : result == 12 ? "cashback" : "attendant";
				// a comma separated list gives one value for each time the sale waits
				String value = (String) options.remove(key);
				if (value == null)
				{
					System.out.println("waiting (" + key + "= not given)");
					break;
				}
				if (value.indexOf(',') >= 0)
				{
					options.put(key, value.substring(value.indexOf(',') + 1));
					value = value.substring(0, value.indexOf(','));
				}
				if (result == 10)
					emvelink.setAmount(Long.parseLong(value));
				else if (result == 12)
					emvelink.setAmountOther(Long.parseLong(value));
				else
					emvelink.setAttendantAction(Integer.parseInt(value));
				emvelink.authorizeCompletion("1", 60000);
				waitIdle(emvelink);
				result = emvelink.getTransactionResult();
				System.out.println("authorizeCompletion: result " + result);
			}
			if (options.containsKey("authCode"))
				emvelink.setAuthCode((String) options.get("authCode"));

			System.out.println("transaction result (DF07) " + emvelink.getTransactionResult());
			System.out.println("ARC (8A)                  " + emvelink.getAuthRespCode());
			System.out.println("TVR (95)                  " + hex(emvelink.getTerminalVerificationResults()));
			System.out.println("TSI (9B)                  " + hex(emvelink.getTransactStatusInformation()));
			System.out.println("PAN (5A)                  " + emvelink.getApplPAN());
			System.out.println("application label (50)    " + emvelink.getApplLabel());
			System.out.println("CVM results (9F34)        " + emvelink.getTerminalTags("9F34"));
			System.out.println("authorisation code (89)   " + emvelink.getAuthCode());
			System.out.println("approval forced (DF41)    " + emvelink.wasApprovalForced());
			System.out.println("script results (DF04)     " + emvelink.getTerminalTags("DF04"));

			emvelink.release();
		}
		finally
		{
			emvelink.close();
		}
	}

	private static boolean isWaiting(int result)
	{
		return result == 6 || result == 7 || result == 8 || result == 10 || result == 11 || result == 12;
	}

	/** In async mode the call returns at once: the control is busy until the transaction ends. */
	private static void waitIdle(EMVELINK emvelink) throws JposException
	{
		while (emvelink.getState() == JposConst.JPOS_S_BUSY)
		{
			sleep();
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
			// go on polling
		}
	}

	private static String hex(byte[] b)
	{
		return b == null ? "" : STSPacking.fromPackedByte(b, 0, b.length);
	}
}
