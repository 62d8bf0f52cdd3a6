// Stand-in for an EMV chip card: reads the card profile (config/cards/*.properties) of the card
// stand-in (EmvCard) and makes the card's certificates (EMV Book 2) with the test CA key.
package stubs.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A card profile: card-wide settings (ATR, tracks, PIN, keys, PSE) and the applications,
 * each with its tag values, FCI list, records (lists of tags) and rules. The issuer and ICC
 * public key certificates, the Signed Static Application Data and the key remainders are
 * computed here when the records name them.
 */
public class CardProfile
{
	/** One application of the card. */
	public static class Application
	{
		public String id;
		public byte[] aid;
		/** tag (hex) → value; PUT DATA changes it */
		public Hashtable tags = new Hashtable();
		/** tags of the A5 template of the FCI, in order */
		public Vector fci = new Vector();
		/** "sfi.record" → Vector of tags */
		public Hashtable records = new Hashtable();
		public int gpoFormat;
		public int genAcFormat;
		public int intAuthFormat;
		/** status word GET PROCESSING OPTIONS answers with, or -1 */
		public int gpoStatus;
		public boolean blocked;
		Properties props;

		/** @return the value of a tag, or null */
		public byte[] get(String tag)
		{
			return (byte[]) tags.get(tag);
		}

		/** @return the application's setting <code>app&lt;id&gt;.key</code>, or the default */
		public String setting(String key, String def)
		{
			String v = props.getProperty("app" + id + "." + key);
			return (v == null) ? def : v.trim();
		}

		/**
		 * Builds a record (template 70) from the record's tag list and the present tag values.
		 * @return the record, or null when the application has no such record
		 */
		public byte[] record(int sfi, int number)
		{
			Vector list = (Vector) records.get(sfi + "." + number);
			if (list == null)
				return null;
			byte[] body = new byte[0];
			for (int i = 0; i < list.size(); i++)
			{
				String tag = (String) list.elementAt(i);
				byte[] v = get(tag);
				if (v == null)
					throw new IllegalStateException("app" + id + " record " + sfi + "." + number + ": no value for tag " + tag);
				body = CardTlv.concat(body, CardTlv.tlv(tag, v));
			}
			return CardTlv.tlv("70", body);
		}

		/** @return whether a record lists the tag */
		boolean inRecords(String tag)
		{
			for (java.util.Enumeration e = records.elements(); e.hasMoreElements(); )
				if (((Vector) e.nextElement()).contains(tag))
					return true;
			return false;
		}
	}

	private Properties props = new Properties();
	private File dir;

	public byte[] atr;
	public String track1;
	public String track2;
	public String pin;
	public int pinTryLimit;
	public int atc;
	public int lastOnlineAtc;
	public boolean pse;
	public int pseSfi;
	public Hashtable pseTags = new Hashtable();
	public byte[] acKey;
	public byte[] macKey;
	public byte[] encKey;
	public byte[] iccModulus;
	public byte[] iccPrivate;
	public byte[] iccExponent;
	/** applications in the order of the setting <code>apps</code> */
	public Vector applications = new Vector();

	/**
	 * Reads a profile.
	 * @param fileName the profile file
	 * @throws IOException when it (or the CA key file it names) cannot be read
	 */
	public CardProfile(String fileName)
		throws IOException
	{
		File file = new File(fileName);
		dir = file.getAbsoluteFile().getParentFile();
		InputStream in = new FileInputStream(file);
		try
		{
			props.load(in);
		}
		finally
		{
			in.close();
		}
		atr = CardTlv.fromHex(need("atr"));
		track1 = get("track1", null);
		track2 = get("track2", null);
		pin = need("pin");
		pinTryLimit = Integer.parseInt(get("pin.tries", "3"));
		atc = Integer.parseInt(get("atc", "0000"), 16);
		lastOnlineAtc = Integer.parseInt(get("atc.lastonline", "0000"), 16);
		pse = Boolean.valueOf(get("pse", "false")).booleanValue();
		pseSfi = Integer.parseInt(get("pse.sfi", "1"));
		for (java.util.Enumeration e = props.propertyNames(); e.hasMoreElements(); )
		{
			String key = (String) e.nextElement();
			if (key.startsWith("pse.tag."))
				pseTags.put(key.substring(8).toUpperCase(), CardTlv.fromHex(props.getProperty(key)));
		}
		acKey = hex("key.ac");
		macKey = hex("key.mac");
		encKey = hex("key.enc");
		iccModulus = hex("icc.modulus");
		iccPrivate = hex("icc.private");
		iccExponent = hex("icc.exponent");

		StringTokenizer st = new StringTokenizer(need("apps"), " ,");
		while (st.hasMoreTokens())
			applications.addElement(loadApplication(st.nextToken()));
	}

	private String get(String key, String def)
	{
		String v = props.getProperty(key);
		return (v == null) ? def : v.trim();
	}

	private String need(String key)
		throws IOException
	{
		String v = props.getProperty(key);
		if (v == null)
			throw new IOException("card profile: missing setting " + key);
		return v.trim();
	}

	private byte[] hex(String key)
	{
		String v = props.getProperty(key);
		return (v == null) ? null : CardTlv.fromHex(v);
	}

	private Application loadApplication(String id)
		throws IOException
	{
		Application app = new Application();
		app.id = id;
		app.props = props;
		String prefix = "app" + id + ".";
		app.aid = CardTlv.fromHex(need(prefix + "aid"));
		for (java.util.Enumeration e = props.propertyNames(); e.hasMoreElements(); )
		{
			String key = (String) e.nextElement();
			if (key.startsWith(prefix + "tag."))
				app.tags.put(key.substring(prefix.length() + 4).toUpperCase(), CardTlv.fromHex(props.getProperty(key)));
			else if (key.startsWith(prefix + "record."))
			{
				Vector list = new Vector();
				StringTokenizer st = new StringTokenizer(props.getProperty(key), " ,");
				while (st.hasMoreTokens())
					list.addElement(st.nextToken().toUpperCase());
				app.records.put(key.substring(prefix.length() + 7), list);
			}
		}
		StringTokenizer st = new StringTokenizer(get(prefix + "fci", ""), " ,");
		while (st.hasMoreTokens())
			app.fci.addElement(st.nextToken().toUpperCase());
		app.gpoFormat = Integer.parseInt(get(prefix + "gpo.format", "1"));
		app.genAcFormat = Integer.parseInt(get(prefix + "genac.format", "1"));
		app.intAuthFormat = Integer.parseInt(get(prefix + "intauth.format", "1"));
		String sw = get(prefix + "gpo.sw", null);
		app.gpoStatus = (sw == null) ? -1 : Integer.parseInt(sw, 16);
		try
		{
			if (app.inRecords("90") || app.inRecords("93") || app.inRecords("9F46"))
				makeCertificates(app);
			for (java.util.Enumeration e = app.records.keys(); e.hasMoreElements(); )
			{
				String key = (String) e.nextElement();
				int dot = key.indexOf('.');
				app.record(Integer.parseInt(key.substring(0, dot)), Integer.parseInt(key.substring(dot + 1)));
			}
		}
		catch (IllegalStateException e)
		{
			throw new IOException("card profile: " + e.getMessage());
		}
		return app;
	}

	/**
	 * The static data to be authenticated: the records the AFL marks for offline data
	 * authentication (the 70 template's contents for SFI 1-10, the whole record above), then
	 * the values of the tags in the Static Data Authentication Tag List (9F4A).
	 */
	private byte[] staticData(Application app)
	{
		byte[] afl = app.get("94");
		byte[] data = new byte[0];
		for (int i = 0; afl != null && i + 3 < afl.length; i += 4)
		{
			int sfi = (afl[i] & 0xFF) >> 3;
			int first = afl[i + 1] & 0xFF;
			for (int r = first; r < first + (afl[i + 3] & 0xFF); r++)
			{
				byte[] rec = app.record(sfi, r);
				if (rec == null)
					throw new IllegalStateException("app" + app.id + ": AFL names a missing record " + sfi + "." + r);
				if (sfi <= 10)
					rec = CardTlv.find(rec, "70");
				data = CardTlv.concat(data, rec);
			}
		}
		byte[] list = app.get("9F4A");
		if (list != null)
		{
			Vector tags = new Vector();
			int i = 0;
			while (i < list.length)
			{
				int n = ((list[i] & 0x1F) == 0x1F) ? 2 : 1;
				String tag = CardTlv.toHex(Arrays.copyOfRange(list, i, i + n));
				i += n;
				data = CardTlv.concat(data, app.get(tag));
			}
		}
		return data;
	}

	/**
	 * Issuer Public Key Certificate (90, remainder 92, exponent 9F32, CA index 8F) signed with
	 * the test CA key; Signed Static Application Data (93) and ICC Public Key Certificate (9F46,
	 * remainder 9F48, exponent 9F47) signed with the issuer key.
	 */
	private void makeCertificates(Application app)
		throws IOException
	{
		Properties ca = new Properties();
		File caFile = new File(need("ca.file"));
		if (!caFile.isAbsolute())
			caFile = new File(dir, need("ca.file"));
		InputStream in = new FileInputStream(caFile);
		try
		{
			ca.load(in);
		}
		finally
		{
			in.close();
		}
		byte[] caModulus = CardTlv.fromHex(caSetting(ca, "modulus"));
		byte[] caPrivate = CardTlv.fromHex(caSetting(ca, "private"));
		if (app.get("8F") == null)
			app.tags.put("8F", CardTlv.fromHex(caSetting(ca, "index")));

		byte[] issuerModulus = CardTlv.fromHex(need("issuer.modulus"));
		byte[] issuerPrivate = CardTlv.fromHex(need("issuer.private"));
		byte[] issuerExponent = CardTlv.fromHex(get("issuer.exponent", "03"));
		byte[] pan = app.get("5A");
		if (pan == null)
			throw new IOException("app" + app.id + ": certificates need the PAN (tag 5A)");

		// issuer identifier: leftmost 6 digits of the PAN, padded with F
		byte[] issuerId = new byte[] { pan[0], pan[1], pan[2], (byte) 0xFF };
		byte[] head = CardTlv.concat(new byte[] { 0x02 }, issuerId, CardTlv.fromHex(get("issuer.cert.expiry", "1230")),
			CardTlv.fromHex(get("issuer.cert.serial", "000001")),
			new byte[] { 0x01, 0x01, (byte) issuerModulus.length, (byte) issuerExponent.length });
		app.tags.put("90", CardCrypto.certificate(caModulus, caPrivate, head, issuerModulus, issuerExponent, new byte[0]));
		byte[] rem = CardCrypto.remainder(caModulus.length - 36, issuerModulus);
		if (rem.length > 0)
			app.tags.put("92", rem);
		app.tags.put("9F32", issuerExponent);

		if (app.inRecords("9F46"))
		{
			if (iccModulus == null || iccPrivate == null || iccExponent == null)
				throw new IOException("app" + app.id + ": ICC certificate needs icc.modulus, icc.private, icc.exponent");
			// exponent and remainder first: the signed records may hold them
			byte[] iccRem = CardCrypto.remainder(issuerModulus.length - 42, iccModulus);
			if (iccRem.length > 0)
				app.tags.put("9F48", iccRem);
			app.tags.put("9F47", iccExponent);
		}
		if (app.inRecords("93") || app.inRecords("9F46"))
		{
			byte[] sda = staticData(app);
			if (app.inRecords("93"))
			{
				byte[] dac = app.get("9F45");
				if (dac == null)
					dac = new byte[2];
				byte[] pad = new byte[issuerModulus.length - 26];
				Arrays.fill(pad, (byte) 0xBB);
				byte[] fields = CardTlv.concat(new byte[] { 0x03, 0x01 }, dac, pad);
				app.tags.put("93", CardCrypto.sign(issuerModulus, issuerPrivate, fields, sda));
			}
			if (app.inRecords("9F46"))
			{
				byte[] panField = new byte[10];
				Arrays.fill(panField, (byte) 0xFF);
				System.arraycopy(pan, 0, panField, 0, pan.length);
				byte[] iccHead = CardTlv.concat(new byte[] { 0x04 }, panField, CardTlv.fromHex(get("icc.cert.expiry", "1230")),
					CardTlv.fromHex(get("icc.cert.serial", "000001")),
					new byte[] { 0x01, 0x01, (byte) iccModulus.length, (byte) iccExponent.length });
				app.tags.put("9F46", CardCrypto.certificate(issuerModulus, issuerPrivate, iccHead, iccModulus, iccExponent, sda));
			}
		}
	}

	private String caSetting(Properties ca, String key)
		throws IOException
	{
		String v = ca.getProperty(key);
		if (v == null)
			throw new IOException("CA key file: missing setting " + key);
		return v.trim();
	}
}
