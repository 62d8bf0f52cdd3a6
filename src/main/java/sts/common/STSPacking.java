package sts.common;

/**
 * Conversions between byte arrays and their hex text, BCD (EMV format n) and binary integer forms.
 */
public class STSPacking {

	/** The version and date. */
	private static final String version = "STS Packing 1.00 17/12/2026";

	/** The upper-case hex digits. */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String getVersion() { return version; }

	/**
	 * Returns the bytes as upper-case hex text without separators, e.g. "01029000".
	 */
	public static String fromPackedByte(byte[] data, int offset, int length) {
		StringBuffer sb = new StringBuffer(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Returns the bytes as upper-case hex text with a space between bytes, e.g. "01 02 90 00".
	 */
	public static String fromPackedByteSpaced(byte[] data, int offset, int length) {
		StringBuffer sb = new StringBuffer(length * 3);
		for (int i = offset; i < offset + length; i++) {
			if (i > offset) {
				sb.append(' ');
			}
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Packs <code>srcLen</code> hex characters of <code>hex</code>, from <code>srcOff</code>, into
	 * <code>dest</code> from <code>destOff</code>, two characters a byte. An odd count leaves the last
	 * byte with the padding nibble F in its low half, as in a PIN block.
	 *
	 * @throws STSPackingException  a character is not a hex digit
	 */
	public static void toPackedByte(byte[] dest, int destOff, String hex, int srcOff, int srcLen)
			throws STSPackingException {
		for (int i = 0; i < srcLen; i += 2) {
			int high = hexValue(hex.charAt(srcOff + i));
			int low = (i + 1 < srcLen) ? hexValue(hex.charAt(srcOff + i + 1)) : 0x0F;
			dest[destOff + i / 2] = (byte)((high << 4) | low);
		}
	}

	/**
	 * Returns the BCD digits of the bytes as a number: {0x08, 0x26} gives 826.
	 *
	 * @throws STSPackingException  a nibble is not a decimal digit
	 */
	public static long numericByteArraytoLong(byte[] data, int offset, int length)
			throws STSPackingException {
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			int high = (data[i] >> 4) & 0x0F;
			int low = data[i] & 0x0F;
			if (high > 9 || low > 9) {
				throw new STSPackingException("Not a BCD digit pair: " + fromPackedByte(data, i, 1));
			}
			value = value * 100 + high * 10 + low;
		}
		return value;
	}

	/**
	 * Returns the number as right-aligned BCD in <code>length</code> bytes: 826 in 2 bytes gives
	 * {0x08, 0x26}. Digits that do not fit are dropped from the left.
	 */
	public static byte[] longToNumericByteArray(long value, int length) {
		byte[] result = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			int low = (int)(value % 10);
			value /= 10;
			int high = (int)(value % 10);
			value /= 10;
			result[i] = (byte)((high << 4) | low);
		}
		return result;
	}

	/**
	 * Reads the bytes as one big-endian binary number split into 32-bit ints, most significant
	 * first. A length that is a multiple of four gives one int per four bytes; otherwise the first
	 * int holds the leading length % 4 bytes.
	 */
	public static int[] byteArrayToIntArray(byte[] data, int offset, int length) {
		int[] result = new int[(length + 3) / 4];
		int first = (length % 4 == 0) ? 4 : length % 4;
		int pos = offset;
		for (int i = 0; i < result.length; i++) {
			int count = (i == 0) ? first : 4;
			int v = 0;
			for (int j = 0; j < count; j++) {
				v = (v << 8) | (data[pos++] & 0xFF);
			}
			result[i] = v;
		}
		return result;
	}

	private static int hexValue(char c) throws STSPackingException {
		int v = Character.digit(c, 16);
		if (v < 0) {
			throw new STSPackingException("Not a hex digit: '" + c + "'");
		}
		return v;
	}
}
