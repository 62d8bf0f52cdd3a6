// Stand-in for an EMV chip card (ICC) with its payment applications: answers the APDUs a
// terminal sends, computing each response from the card profile and the command.
package stubs.card;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * An EMV chip card driven by a card profile (see {@link CardProfile}). The PIN-pad stand-in
 * powers it, reads its ATR and passes it the ISO APDUs; {@link #exchange} returns the
 * response data followed by SW1 SW2. The PIN try counter, the ATC and the blocked states
 * last as long as the object; everything else is reset with each power-on.
 * <p>
 * Commands: SELECT (PSE, AID by full or partial name, next occurrence), READ RECORD,
 * GET PROCESSING OPTIONS, GET DATA, VERIFY (plaintext PIN), GET CHALLENGE, INTERNAL
 * AUTHENTICATE, GENERATE AC, EXTERNAL AUTHENTICATE and the issuer script commands PIN
 * CHANGE/UNBLOCK, APPLICATION BLOCK and PUT DATA (secure messaging MAC).
 * <p>
 * Cryptography: session keys are derived from the profile's master keys (key.ac, key.mac,
 * key.enc) with the ATC: 3DES(MK, ATC||F0||00..) || 3DES(MK, ATC||0F||00..). The cryptogram
 * 9F26 is the ISO 9797-1 algorithm 3 MAC (padding method 2) with the AC session key over the
 * CDOL data as sent || AIP || ATC || CVR (the 3 bytes after the CVR length in 9F10). The ARPC
 * in 91 is 3DES(AC session key, ARQC XOR (ARC || 00 00 00 00 00 00)). A script command's MAC is
 * the leftmost 4 bytes of the same MAC with the MAC session key over CLA INS P1 P2 Lc || ATC ||
 * ARQC || command data without the MAC; a new PIN is a format-2 PIN block enciphered with
 * 3DES ECB under the ENC session key.
 */
public class EmvCard
{
	private static final int SW_OK = 0x9000;
	private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();

	/** cryptogram types as in P1 of GENERATE AC and in the CID */
	private static final int AAC = 0x00;
	private static final int TC = 0x40;
	private static final int ARQC = 0x80;

	private CardProfile profile;
	private SecureRandom random = new SecureRandom();

	// lasting card data
	private int atc;
	private int lastOnlineAtc;
	private int pinTries;
	private String pin;

	// session (reset at power-on and, for the application part, at each SELECT)
	private boolean powered;
	/** 0 nothing, 1 PSE, 3 application */
	private int selectedDf;
	private CardProfile.Application app;
	private byte[] lastSelectName;
	private int lastSelectIndex;
	private boolean gpoDone;
	private int genAcCount;
	private int firstAcType;
	private byte[] arqc;
	private boolean extAuthDone;
	private boolean extAuthOk;
	private int cvr2;
	private int cvr3;
	private int scriptCount;

	/**
	 * Loads the card from a profile file.
	 * @param profileFile e.g. config/cards/visa-sda.properties
	 * @throws IOException when the profile or the CA key file cannot be read
	 */
	public EmvCard(String profileFile)
		throws IOException
	{
		profile = new CardProfile(profileFile);
		atc = profile.atc;
		lastOnlineAtc = profile.lastOnlineAtc;
		pinTries = profile.pinTryLimit;
		pin = profile.pin;
	}

	/** @return the Answer To Reset from the profile */
	public byte[] getAtr()
	{
		return profile.atr.clone();
	}

	/**
	 * Powers the card (cold or warm reset): the session starts afresh.
	 * @return the ATR
	 */
	public byte[] powerOn()
	{
		powered = true;
		selectedDf = 0;
		app = null;
		lastSelectName = null;
		resetApplicationSession();
		return getAtr();
	}

	/** Warm reset; same as {@link #powerOn}. @return the ATR */
	public byte[] reset()
	{
		return powerOn();
	}

	/** Removes the power. */
	public void powerOff()
	{
		powered = false;
	}

	/** @return track 1 of the magnetic stripe (without sentinels), or null */
	public String getTrack1()
	{
		return profile.track1;
	}

	/** @return track 2 of the magnetic stripe (without sentinels), or null */
	public String getTrack2()
	{
		return profile.track2;
	}

	private void resetApplicationSession()
	{
		gpoDone = false;
		genAcCount = 0;
		firstAcType = -1;
		arqc = null;
		extAuthDone = false;
		extAuthOk = false;
		cvr2 = 0x80;    // second GENERATE AC not requested
		cvr3 = 0;
		scriptCount = 0;
	}

	/**
	 * Processes one command APDU.
	 * @param apdu CLA INS P1 P2 [Lc data] [Le]
	 * @return the response data followed by SW1 SW2
	 */
	public byte[] exchange(byte[] apdu)
	{
		if (!powered)
			return sw(0x6F00);
		if (apdu.length < 4)
			return sw(0x6700);
		int cla = apdu[0] & 0xFF;
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		byte[] data = new byte[0];
		if (apdu.length > 5)
		{
			int lc = apdu[4] & 0xFF;
			if (apdu.length != 5 + lc && apdu.length != 6 + lc)
				return sw(0x6700);
			data = Arrays.copyOfRange(apdu, 5, 5 + lc);
		}
		switch (ins)
		{
			case 0xA4:
				return cla == 0x00 ? select(p1, p2, data) : sw(0x6E00);
			case 0xB2:
				return cla == 0x00 ? readRecord(p1, p2) : sw(0x6E00);
			case 0xA8:
				return cla == 0x80 ? getProcessingOptions(data) : sw(0x6E00);
			case 0xCA:
				return cla == 0x80 ? getData(p1, p2) : sw(0x6E00);
			case 0x20:
				return cla == 0x00 ? verify(p1, p2, data) : sw(0x6E00);
			case 0x84:
				if (cla != 0x00)
					return sw(0x6E00);
				byte[] challenge = new byte[8];
				random.nextBytes(challenge);
				return ok(challenge);
			case 0x88:
				return cla == 0x00 ? internalAuthenticate(data) : sw(0x6E00);
			case 0xAE:
				return cla == 0x80 ? generateAc(p1, data) : sw(0x6E00);
			case 0x82:
				return cla == 0x00 ? externalAuthenticate(data) : sw(0x6E00);
			case 0x24:
			case 0x1E:
				return cla == 0x84 ? script(apdu, ins, p1, p2, data) : sw(0x6E00);
			case 0xDA:
				return (cla == 0x84 || cla == 0x04) ? script(apdu, ins, p1, p2, data) : sw(0x6E00);
			default:
				return sw(0x6D00);
		}
	}

	private static byte[] sw(int sw)
	{
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte[] ok(byte[] data)
	{
		return CardTlv.concat(data, sw(SW_OK));
	}

	private static boolean startsWith(byte[] aid, byte[] name)
	{
		return name.length <= aid.length && Arrays.equals(Arrays.copyOf(aid, name.length), name);
	}

	// ---------------------------------------------------------------- SELECT

	private byte[] select(int p1, int p2, byte[] name)
	{
		if (p1 != 0x04 || (p2 != 0x00 && p2 != 0x02))
			return sw(0x6A86);
		if (Arrays.equals(name, PSE))
		{
			if (!profile.pse || p2 != 0x00)
				return sw(0x6A82);
			selectedDf = 1;
			app = null;
			byte[] a5 = CardTlv.tlv("88", new byte[] { (byte) profile.pseSfi });
			byte[] lang = (byte[]) profile.pseTags.get("5F2D");
			if (lang != null)
				a5 = CardTlv.concat(a5, CardTlv.tlv("5F2D", lang));
			byte[] codeTable = (byte[]) profile.pseTags.get("9F11");
			if (codeTable != null)
				a5 = CardTlv.concat(a5, CardTlv.tlv("9F11", codeTable));
			return ok(CardTlv.tlv("6F", CardTlv.concat(CardTlv.tlv("84", name), CardTlv.tlv("A5", a5))));
		}

		// by AID, full or partial; P2=02 asks for the next application matching the same name
		int start = 0;
		if (p2 == 0x02)
		{
			if (lastSelectName == null || !Arrays.equals(lastSelectName, name))
				return sw(0x6A82);
			start = lastSelectIndex + 1;
		}
		for (int i = start; i < profile.applications.size(); i++)
		{
			CardProfile.Application a = (CardProfile.Application) profile.applications.elementAt(i);
			if (name.length >= 5 && startsWith(a.aid, name))
			{
				lastSelectName = name;
				lastSelectIndex = i;
				selectedDf = 3;
				app = a;
				resetApplicationSession();
				byte[] a5 = new byte[0];
				for (int t = 0; t < a.fci.size(); t++)
				{
					String tag = (String) a.fci.elementAt(t);
					if (a.get(tag) != null)
						a5 = CardTlv.concat(a5, CardTlv.tlv(tag, a.get(tag)));
				}
				byte[] fci = CardTlv.tlv("6F", CardTlv.concat(CardTlv.tlv("84", a.aid), CardTlv.tlv("A5", a5)));
				return CardTlv.concat(fci, sw(a.blocked ? 0x6283 : SW_OK));
			}
		}
		lastSelectName = name;
		lastSelectIndex = profile.applications.size();
		return sw(0x6A82);
	}

	private byte[] directoryEntry(CardProfile.Application a)
	{
		byte[] entry = CardTlv.tlv("4F", a.aid);
		String[] tags = { "50", "87", "9F12" };
		for (int i = 0; i < tags.length; i++)
			if (a.get(tags[i]) != null)
				entry = CardTlv.concat(entry, CardTlv.tlv(tags[i], a.get(tags[i])));
		return CardTlv.tlv("61", entry);
	}

	// ---------------------------------------------------------------- READ RECORD

	private byte[] readRecord(int record, int p2)
	{
		if ((p2 & 0x07) != 0x04 || record == 0)
			return sw(0x6A86);
		int sfi = p2 >> 3;
		if (selectedDf == 1)
		{
			// PSE directory: one application entry per record
			if (sfi != profile.pseSfi)
				return sw(0x6A82);
			if (record > profile.applications.size())
				return sw(0x6A83);
			return ok(CardTlv.tlv("70", directoryEntry((CardProfile.Application) profile.applications.elementAt(record - 1))));
		}
		if (selectedDf != 3)
			return sw(0x6985);
		byte[] rec = app.record(sfi, record);
		if (rec != null)
			return ok(rec);
		for (java.util.Enumeration e = app.records.keys(); e.hasMoreElements(); )
			if (((String) e.nextElement()).startsWith(sfi + "."))
				return sw(0x6A83);
		return sw(0x6A82);
	}

	// ---------------------------------------------------------------- GET PROCESSING OPTIONS

	private byte[] getProcessingOptions(byte[] data)
	{
		if (selectedDf != 3)
			return sw(0x6985);
		if (app.gpoStatus >= 0)
			return sw(app.gpoStatus);
		if (app.blocked || gpoDone)
			return sw(0x6985);
		if (data.length < 2 || data[0] != (byte) 0x83 || (data[1] & 0xFF) != data.length - 2)
			return sw(0x6A80);
		byte[] pdol = app.get("9F38");
		int expected = (pdol == null) ? 0 : CardTlv.dolDataLength(pdol);
		if (data.length - 2 != expected)
			return sw(0x6700);
		if (atc >= 0xFFFF)
			return sw(0x6985);
		atc++;
		gpoDone = true;
		byte[] aip = app.get("82");
		byte[] afl = app.get("94");
		if (app.gpoFormat == 2)
			return ok(CardTlv.tlv("77", CardTlv.concat(CardTlv.tlv("82", aip), CardTlv.tlv("94", afl))));
		return ok(CardTlv.tlv("80", CardTlv.concat(aip, afl)));
	}

	// ---------------------------------------------------------------- GET DATA

	private byte[] getData(int p1, int p2)
	{
		String tag = CardTlv.toHex(new byte[] { (byte) p1, (byte) p2 });
		byte[] value = null;
		if (tag.equals("9F36"))
			value = twoBytes(atc);
		else if (tag.equals("9F13"))
			value = twoBytes(lastOnlineAtc);
		else if (tag.equals("9F17"))
			value = new byte[] { (byte) pinTries };
		else if (app != null && (tag.equals("9F4F") || tag.equals("9F14") || tag.equals("9F23")))
			value = app.get(tag);
		if (value == null)
			return sw(0x6A88);
		return ok(CardTlv.tlv(tag, value));
	}

	private static byte[] twoBytes(int v)
	{
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	// ---------------------------------------------------------------- VERIFY

	/**
	 * Reads the PIN out of a format-2 PIN block (2N, digits, F padding).
	 * @return the PIN digits, or null when the block is malformed
	 */
	private static String pinFromBlock(byte[] block)
	{
		if (block.length != 8 || (block[0] & 0xF0) != 0x20)
			return null;
		int n = block[0] & 0x0F;
		if (n < 4 || n > 12)
			return null;
		String hex = CardTlv.toHex(block).substring(2);
		for (int i = 0; i < hex.length(); i++)
		{
			char c = hex.charAt(i);
			if (i < n ? !Character.isDigit(c) : c != 'F')
				return null;
		}
		return hex.substring(0, n);
	}

	private byte[] verify(int p1, int p2, byte[] data)
	{
		if (p1 != 0x00 || p2 != 0x80)
			return sw(0x6A86);
		if (selectedDf != 3)
			return sw(0x6985);
		if (pinTries == 0)
			return sw(0x6983);
		if (data.length == 0)
			return sw(0x63C0 | pinTries);
		String entered = pinFromBlock(data);
		if (entered == null)
			return sw(0x6A80);
		cvr2 |= 0x04;    // offline PIN verification performed
		if (entered.equals(pin))
		{
			pinTries = profile.pinTryLimit;
			cvr2 &= ~0x02;
			return sw(SW_OK);
		}
		pinTries--;
		cvr2 |= 0x02;    // offline PIN verification failed
		if (pinTries == 0)
			cvr3 |= 0x40;    // PIN try limit exceeded
		return sw(0x63C0 | pinTries);
	}

	// ---------------------------------------------------------------- INTERNAL AUTHENTICATE

	private byte[] internalAuthenticate(byte[] ddolData)
	{
		if (selectedDf != 3)
			return sw(0x6985);
		if (profile.iccModulus == null || (app.get("82")[0] & 0x20) == 0)
			return sw(0x6D00);
		// ICC Dynamic Data: length and value of the ICC Dynamic Number
		byte[] number = new byte[8];
		random.nextBytes(number);
		byte[] dynamicData = CardTlv.concat(new byte[] { (byte) number.length }, number);
		byte[] pad = new byte[profile.iccModulus.length - dynamicData.length - 25];
		Arrays.fill(pad, (byte) 0xBB);
		byte[] fields = CardTlv.concat(new byte[] { 0x05, 0x01, (byte) dynamicData.length }, dynamicData, pad);
		byte[] sdad = CardCrypto.sign(profile.iccModulus, profile.iccPrivate, fields, ddolData);
		if (app.intAuthFormat == 2)
			return ok(CardTlv.tlv("77", CardTlv.tlv("9F4B", sdad)));
		return ok(CardTlv.tlv("80", sdad));
	}

	// ---------------------------------------------------------------- GENERATE AC

	/** @return the amount (BCD n12) as a number, or 0 when absent */
	private static long amount(Hashtable values, String tag)
	{
		byte[] v = (byte[]) values.get(tag);
		if (v == null)
			return 0;
		return Long.parseLong(CardTlv.toHex(v));
	}

	/** @return whether the value has a bit set that the profile's mask (hex) names */
	private static boolean masked(byte[] value, String mask)
	{
		if (value == null || mask == null)
			return false;
		byte[] m = CardTlv.fromHex(mask);
		for (int i = 0; i < Math.min(m.length, value.length); i++)
			if ((value[i] & m[i]) != 0)
				return true;
		return false;
	}

	/**
	 * The card's decision at the first GENERATE AC: AAC when the TVR has a bit of the
	 * rule1.decline.tvr mask or the amount exceeds rule1.decline.amount; otherwise, where a TC
	 * was asked for, ARQC when the TVR has a bit of rule1.online.tvr, the amount exceeds
	 * rule1.online.amount or the offline transactions since the last online one exceed the
	 * upper consecutive offline limit (9F23).
	 */
	private int firstDecision(int requested, Hashtable values)
	{
		if (requested == AAC || app.blocked)
			return AAC;
		byte[] tvr = (byte[]) values.get("95");
		long amount = amount(values, "9F02");
		String limit = app.setting("rule1.decline.amount", null);
		if (masked(tvr, app.setting("rule1.decline.tvr", null)) || (limit != null && amount > Long.parseLong(limit)))
			return AAC;
		if (requested == ARQC)
			return ARQC;
		limit = app.setting("rule1.online.amount", null);
		byte[] ucol = app.get("9F23");
		if (masked(tvr, app.setting("rule1.online.tvr", null))
			|| (limit != null && amount > Long.parseLong(limit))
			|| (ucol != null && atc - lastOnlineAtc > (ucol[0] & 0xFF)))
			return ARQC;
		return TC;
	}

	/**
	 * The card's decision at the second GENERATE AC: TC only where a TC was asked for, the
	 * Authorisation Response Code (8A) is one of rule2.approve.arc, and - with
	 * rule2.issuerauth=required, after an online authorisation (ARC not Y3/Z3) - issuer
	 * authentication passed.
	 */
	private int secondDecision(int requested, Hashtable values)
	{
		byte[] arc = (byte[]) values.get("8A");
		boolean offline = arc != null && (Arrays.equals(arc, "Y3".getBytes()) || Arrays.equals(arc, "Z3".getBytes()));
		if (offline)
			cvr2 |= 0x01;    // unable to go online
		if (requested != TC || app.blocked)
			return AAC;
		boolean approved = false;
		StringTokenizer st = new StringTokenizer(app.setting("rule2.approve.arc", "3030"), " ,");
		while (st.hasMoreTokens())
			if (arc != null && Arrays.equals(arc, CardTlv.fromHex(st.nextToken())))
				approved = true;
		if (!approved)
			return AAC;
		if ("required".equals(app.setting("rule2.issuerauth", "")) && !offline && !extAuthOk)
			return AAC;
		return TC;
	}

	private byte[] generateAc(int p1, byte[] data)
	{
		if (selectedDf != 3 || !gpoDone)
			return sw(0x6985);
		int requested = p1 & 0xC0;
		if (requested == 0xC0)
			return sw(0x6A86);
		Hashtable values;
		int type;
		if (genAcCount == 0)
		{
			values = CardTlv.splitDolData(app.get("8C"), data);
			if (values == null)
				return sw(0x6700);
			type = firstDecision(requested, values);
			firstAcType = type;
			cvr2 = (cvr2 & 0x0F) | 0x80 | (type == ARQC ? 0x20 : type == TC ? 0x10 : 0x00);
		}
		else if (genAcCount == 1 && firstAcType == ARQC && requested != ARQC)
		{
			values = CardTlv.splitDolData(app.get("8D"), data);
			if (values == null)
				return sw(0x6700);
			type = secondDecision(requested, values);
			cvr2 = (cvr2 & 0x3F) | (type == TC ? 0x40 : 0x00);
		}
		else
			return sw(0x6985);
		genAcCount++;

		byte[] atcBytes = twoBytes(atc);
		byte[] cvr = new byte[] { 0x03, (byte) cvr2, (byte) cvr3, (byte) (scriptCount << 4) };
		byte[] key = CardCrypto.sessionKey(profile.acKey, atcBytes);
		byte[] ac = CardCrypto.mac(key, CardTlv.concat(data, app.get("82"), atcBytes, Arrays.copyOfRange(cvr, 1, 4)));
		if (type == ARQC)
			arqc = ac;
		byte[] iad = CardTlv.concat(new byte[] { 0x06, 0x01, 0x0A }, cvr);
		byte[] cid = new byte[] { (byte) type };
		if (app.genAcFormat == 2)
			return ok(CardTlv.tlv("77", CardTlv.concat(CardTlv.tlv("9F27", cid), CardTlv.tlv("9F36", atcBytes),
				CardTlv.tlv("9F26", ac), CardTlv.tlv("9F10", iad))));
		return ok(CardTlv.tlv("80", CardTlv.concat(cid, atcBytes, ac, iad)));
	}

	// ---------------------------------------------------------------- EXTERNAL AUTHENTICATE

	private byte[] externalAuthenticate(byte[] data)
	{
		if (selectedDf != 3 || arqc == null || genAcCount != 1 || extAuthDone)
			return sw(0x6985);
		if (data.length < 10 || data.length > 16)
			return sw(0x6700);
		extAuthDone = true;
		byte[] x = arqc.clone();
		x[0] ^= data[8];
		x[1] ^= data[9];
		byte[] arpc = CardCrypto.des3(CardCrypto.sessionKey(profile.acKey, twoBytes(atc)), x);
		if (Arrays.equals(arpc, Arrays.copyOf(data, 8)))
		{
			extAuthOk = true;
			lastOnlineAtc = atc;
			return sw(SW_OK);
		}
		cvr2 |= 0x08;    // issuer authentication performed and failed
		return sw(0x6300);
	}

	// ---------------------------------------------------------------- issuer scripts

	private byte[] script(byte[] apdu, int ins, int p1, int p2, byte[] data)
	{
		if (selectedDf != 3 || arqc == null)
			return sw(0x6985);
		if (data.length < 4)
			return sw(0x6700);
		byte[] body = Arrays.copyOf(data, data.length - 4);
		byte[] atcBytes = twoBytes(atc);
		byte[] key = CardCrypto.sessionKey(profile.macKey, atcBytes);
		byte[] mac = CardCrypto.mac(key, CardTlv.concat(Arrays.copyOf(apdu, 5), atcBytes, arqc, body));
		if (!Arrays.equals(Arrays.copyOf(mac, 4), Arrays.copyOfRange(data, data.length - 4, data.length)))
			return sw(0x6988);
		switch (ins)
		{
			case 0x24:    // PIN CHANGE/UNBLOCK
				if (p1 != 0x00 || (p2 != 0x00 && p2 != 0x02))
					return sw(0x6A86);
				if (p2 == 0x02)
				{
					if (body.length != 8)
						return sw(0x6700);
					String newPin = pinFromBlock(CardCrypto.des3Decrypt(CardCrypto.sessionKey(profile.encKey, atcBytes), body));
					if (newPin == null)
						return sw(0x6A80);
					pin = newPin;
				}
				pinTries = profile.pinTryLimit;
				break;
			case 0x1E:    // APPLICATION BLOCK
				app.blocked = true;
				break;
			case 0xDA:    // PUT DATA
				String tag = (p1 == 0) ? CardTlv.toHex(new byte[] { (byte) p2 }) : CardTlv.toHex(new byte[] { (byte) p1, (byte) p2 });
				app.tags.put(tag, body);
				break;
		}
		scriptCount++;
		return sw(SW_OK);
	}
}
