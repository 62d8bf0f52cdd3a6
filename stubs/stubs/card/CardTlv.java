// Stand-in for an EMV chip card: BER-TLV and DOL helpers of the card stand-in (EmvCard).
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * BER-TLV building and parsing, DOL handling and hex conversion for the chip-card
 * stand-in. Tags are kept as upper-case hex strings ("9F26").
 */
public class CardTlv
{
	/**
	 * Converts a hex string (spaces allowed) to bytes.
	 * @param hex the hex digits
	 * @return the bytes
	 */
	public static byte[] fromHex(String hex)
	{
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < hex.length(); i++)
		{
			char c = hex.charAt(i);
			if (Character.digit(c, 16) >= 0)
				digits.append(c);
			else if (!Character.isWhitespace(c))
				throw new IllegalArgumentException("not a hex digit: '" + c + "' in " + hex);
		}
		if ((digits.length() % 2) != 0)
			throw new IllegalArgumentException("odd number of hex digits: " + hex);
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return result;
	}

	/**
	 * Converts bytes to an upper-case hex string without spaces.
	 * @param data the bytes
	 * @return the hex string
	 */
	public static String toHex(byte[] data)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
		}
		return sb.toString();
	}

	/**
	 * Encodes one TLV: tag (hex string), BER length, value.
	 * @param tag the tag as hex
	 * @param value the value bytes
	 * @return the encoded object
	 */
	public static byte[] tlv(String tag, byte[] value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] t = fromHex(tag);
		out.write(t, 0, t.length);
		if (value.length < 0x80)
			out.write(value.length);
		else if (value.length < 0x100)
		{
			out.write(0x81);
			out.write(value.length);
		}
		else
		{
			out.write(0x82);
			out.write(value.length >> 8);
			out.write(value.length);
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	/**
	 * Concatenates byte arrays.
	 * @param parts the arrays
	 * @return the concatenation
	 */
	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++)
			out.write(parts[i], 0, parts[i].length);
		return out.toByteArray();
	}

	/**
	 * Reads the tag starting at <code>offset</code>.
	 * @return the number of bytes of the tag
	 */
	private static int tagLength(byte[] data, int offset)
	{
		int n = 1;
		if ((data[offset] & 0x1F) == 0x1F)
		{
			while ((data[offset + n] & 0x80) != 0)
				n++;
			n++;
		}
		return n;
	}

	/**
	 * Parses a DOL (tag + length list) into tags and lengths.
	 * @param dol the DOL bytes
	 * @param tags receives the tags (hex strings)
	 * @param lengths receives the lengths (Integer)
	 */
	public static void parseDol(byte[] dol, Vector tags, Vector lengths)
	{
		int i = 0;
		while (i < dol.length)
		{
			int n = tagLength(dol, i);
			byte[] t = new byte[n];
			System.arraycopy(dol, i, t, 0, n);
			i += n;
			tags.addElement(toHex(t));
			lengths.addElement(Integer.valueOf(dol[i++] & 0xFF));
		}
	}

	/**
	 * Cuts DOL-related data (the values concatenated as a DOL lists them) into a table
	 * tag → value.
	 * @param dol the DOL
	 * @param data the data the terminal built from it
	 * @return the values, or null when the length does not match the DOL
	 */
	public static Hashtable splitDolData(byte[] dol, byte[] data)
	{
		Vector tags = new Vector();
		Vector lengths = new Vector();
		parseDol(dol, tags, lengths);
		Hashtable values = new Hashtable();
		int offset = 0;
		for (int i = 0; i < tags.size(); i++)
		{
			int len = ((Integer) lengths.elementAt(i)).intValue();
			if (offset + len > data.length)
				return null;
			byte[] v = new byte[len];
			System.arraycopy(data, offset, v, 0, len);
			values.put(tags.elementAt(i), v);
			offset += len;
		}
		if (offset != data.length)
			return null;
		return values;
	}

	/**
	 * Returns the total length of the data a DOL asks for.
	 * @param dol the DOL
	 * @return the sum of the lengths
	 */
	public static int dolDataLength(byte[] dol)
	{
		Vector tags = new Vector();
		Vector lengths = new Vector();
		parseDol(dol, tags, lengths);
		int total = 0;
		for (int i = 0; i < lengths.size(); i++)
			total += ((Integer) lengths.elementAt(i)).intValue();
		return total;
	}

	/**
	 * Finds a primitive object in a single template or list of objects (searching
	 * constructed objects).
	 * @param data the encoded objects
	 * @param tag the tag wanted
	 * @return the value, or null
	 */
	public static byte[] find(byte[] data, String tag)
	{
		int i = 0;
		while (i < data.length)
		{
			if (data[i] == 0x00 || data[i] == (byte) 0xFF)
			{
				i++;
				continue;
			}
			int n = tagLength(data, i);
			byte[] t = new byte[n];
			System.arraycopy(data, i, t, 0, n);
			boolean constructed = (data[i] & 0x20) != 0;
			i += n;
			int len = data[i++] & 0xFF;
			if (len == 0x81)
				len = data[i++] & 0xFF;
			else if (len == 0x82)
			{
				len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
				i += 2;
			}
			byte[] v = new byte[len];
			System.arraycopy(data, i, v, 0, len);
			i += len;
			if (toHex(t).equals(tag))
				return v;
			if (constructed)
			{
				byte[] inner = find(v, tag);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}
}
