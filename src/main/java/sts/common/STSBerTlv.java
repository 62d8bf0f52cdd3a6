package sts.common;

/**
 * One BER-TLV data object (EMV Book 3 Annex B) together with the attributes the terminal keeps for
 * it: read-only flag, value format, minimum and maximum length, display name and exclusion from DOLs.
 * <p>
 * Tags are handled as upper-case hex text ("9F02"). Tags of one to three bytes and lengths in short
 * form or long form (81 to 84) are accepted. The value of a constructed object is walked child by
 * child with {@link #getFirstSTSBerTLV()} and {@link #getNextSTSBerTLV()}.
 * <p>
 * {@link #getValue()} returns the object's own array, so a change to it changes the object whatever
 * the read-only flag; the flag guards {@link #setValue(long)} only. A new or parsed object is
 * read-only until {@link #setReadWrite()} is called.
 */
public class STSBerTlv {

	/** The version and date. */
	private static final String version = "STS BER-TLV 1.00 17/12/2026";

	/** Format b: a number is stored big-endian in binary. The format of an object nobody set. */
	public static final int FORMAT_BINARY = 0;

	/** Format n: a number is stored as BCD digits, right-aligned and zero-filled. */
	public static final int FORMAT_NUMERIC = 1;

	/** Formats a, an and ans: a number is stored as decimal characters, right-aligned, zero-filled. */
	public static final int FORMAT_ASCII = 2;

	/** Format cn: a number is stored as BCD digits, left-aligned and padded with F nibbles. */
	public static final int FORMAT_COMPRESSED_NUMERIC = 3;

	/** The tag as upper-case hex text. */
	protected String tag;

	/** The tag bytes. */
	protected byte[] tagBytes;

	/** The value; getValue() hands out this array itself. */
	protected byte[] value;

	/** The number of bytes the object took up in the data it was parsed from. */
	protected int encodedSize;

	/** Where the next child is read from the value. */
	private int childOffset = 0;

	private boolean readOnly = true;
	private int format = FORMAT_BINARY;
	private int lengthMin = -1;
	private int lengthMax = -1;
	private String name;
	private boolean excludefromDol = false;

	public static String getVersion() { return version; }

	/**
	 * For subclasses that fill the fields themselves.
	 */
	protected STSBerTlv() {
	}

	/**
	 * Creates the object <code>tag</code> with the first <code>length</code> bytes of
	 * <code>value</code> (copied).
	 *
	 * @throws STSBerTlvException  the tag is not hex text of one to three bytes, or value holds fewer
	 *                             than length bytes
	 */
	public STSBerTlv(String tag, int length, byte[] value) throws STSBerTlvException {
		this(tag, length, value, 0);
	}

	/**
	 * Creates the object <code>tag</code> with the <code>length</code> bytes of <code>source</code>
	 * from <code>offset</code> (copied).
	 *
	 * @throws STSBerTlvException  the tag is not hex text of one to three bytes, or source holds too
	 *                             few bytes
	 */
	public STSBerTlv(String tag, int length, byte[] source, int offset) throws STSBerTlvException {
		this.tagBytes = tagToBytes(tag);
		this.tag = tag.toUpperCase();
		if (length < 0 || source == null || offset < 0 || offset + length > source.length) {
			throw new STSBerTlvException("Tag " + this.tag + ": " + length + " value bytes wanted, "
					+ ((source == null) ? 0 : Math.max(0, source.length - offset)) + " given");
		}
		this.value = new byte[length];
		System.arraycopy(source, offset, this.value, 0, length);
		this.encodedSize = this.tagBytes.length + lengthFieldSize(length) + length;
	}

	/**
	 * Parses one data object from <code>length</code> bytes of <code>data</code> from
	 * <code>offset</code>. Bytes after the object are ignored.
	 *
	 * @throws STSBerTlvException  the bytes are not a complete BER-TLV object
	 */
	public STSBerTlv(byte[] data, int offset, int length) throws STSBerTlvException {
		parse(data, offset, length);
	}

	/**
	 * Reads the tag, length and value from the data into this object.
	 */
	protected void parse(byte[] data, int offset, int length) throws STSBerTlvException {
		int end = offset + length;
		if (data == null || offset < 0 || length < 0 || end > data.length) {
			throw new STSBerTlvException("No data to parse");
		}
		int pos = offset;

		// tag: a first byte with all five low bits set is followed by more bytes, each but the
		// last with bit 8 set
		if (pos >= end) {
			throw new STSBerTlvException("Missing tag");
		}
		int tagLength = 1;
		if ((data[pos] & 0x1F) == 0x1F) {
			do {
				tagLength++;
				if (pos + tagLength > end) {
					throw new STSBerTlvException("Tag truncated at offset " + pos);
				}
				if (tagLength > 3) {
					throw new STSBerTlvException("Tag longer than three bytes at offset " + pos);
				}
			} while ((data[pos + tagLength - 1] & 0x80) != 0);
		}
		tagBytes = new byte[tagLength];
		System.arraycopy(data, pos, tagBytes, 0, tagLength);
		tag = STSPacking.fromPackedByte(tagBytes, 0, tagLength);
		pos += tagLength;

		// length: short form below 80, otherwise 8n followed by n length bytes
		if (pos >= end) {
			throw new STSBerTlvException("Tag " + tag + ": missing length");
		}
		int valueLength = data[pos++] & 0xFF;
		if (valueLength > 0x7F) {
			int n = valueLength & 0x7F;
			if (n == 0 || n > 4) {
				throw new STSBerTlvException("Tag " + tag + ": unsupported length byte "
						+ STSPacking.fromPackedByte(data, pos - 1, 1));
			}
			if (pos + n > end) {
				throw new STSBerTlvException("Tag " + tag + ": length truncated");
			}
			long l = 0;
			for (int i = 0; i < n; i++) {
				l = (l << 8) | (data[pos++] & 0xFF);
			}
			if (l > Integer.MAX_VALUE) {
				throw new STSBerTlvException("Tag " + tag + ": length " + l + " too large");
			}
			valueLength = (int)l;
		}

		// value
		if (valueLength > end - pos) {
			throw new STSBerTlvException("Tag " + tag + ": length " + valueLength + " exceeds the "
					+ (end - pos) + " bytes available");
		}
		value = new byte[valueLength];
		System.arraycopy(data, pos, value, 0, valueLength);
		encodedSize = pos + valueLength - offset;
	}

	/**
	 * Parses a child object; subclasses return their own type.
	 */
	protected STSBerTlv createChild(byte[] data, int offset, int length) throws STSBerTlvException {
		return new STSBerTlv(data, offset, length);
	}

	/**
	 * Returns the first data object in the value, or null when the value holds none.
	 *
	 * @throws STSBerTlvException  the first object is malformed
	 */
	public STSBerTlv getFirstSTSBerTLV() throws STSBerTlvException {
		childOffset = 0;
		return getNextSTSBerTLV();
	}

	/**
	 * Returns the data object after the one returned last, or null after the last one. '00' bytes
	 * between objects are skipped as padding.
	 *
	 * @throws STSBerTlvException  the next object is malformed
	 */
	public STSBerTlv getNextSTSBerTLV() throws STSBerTlvException {
		while (childOffset < value.length && value[childOffset] == 0x00) {
			childOffset++;
		}
		if (childOffset >= value.length) {
			return null;
		}
		STSBerTlv child = createChild(value, childOffset, value.length - childOffset);
		childOffset += child.encodedSize;
		return child;
	}

	/**
	 * Returns true when bit 6 of the first tag byte marks a constructed object.
	 */
	public boolean isConstructed() {
		return (tagBytes[0] & 0x20) != 0;
	}

	/** Returns the tag as upper-case hex text. */
	public String getTag() {
		return tag;
	}

	/** Returns the value length in bytes. */
	public int getLength() {
		return value.length;
	}

	/** Returns the value array itself (not a copy). */
	public byte[] getValue() {
		return value;
	}

	/**
	 * Stores the number in the existing value length, encoded by format: BCD for n, binary for b,
	 * decimal characters for a/an/ans, left-aligned BCD with F padding for cn.
	 *
	 * @throws STSBerTlvException  the object is read-only, the number is negative or it does not fit
	 */
	public void setValue(long number) throws STSBerTlvException {
		if (readOnly) {
			throw new STSBerTlvException("Tag " + tag + " is read-only");
		}
		if (number < 0) {
			throw new STSBerTlvException("Tag " + tag + ": negative value " + number);
		}
		int length = value.length;
		byte[] encoded;
		switch (format) {
		case FORMAT_NUMERIC:
			if (Long.toString(number).length() > length * 2) {
				throw new STSBerTlvException("Tag " + tag + ": " + number + " does not fit in " + length + " bytes");
			}
			encoded = STSPacking.longToNumericByteArray(number, length);
			break;
		case FORMAT_COMPRESSED_NUMERIC: {
			String digits = Long.toString(number);
			if (digits.length() > length * 2) {
				throw new STSBerTlvException("Tag " + tag + ": " + number + " does not fit in " + length + " bytes");
			}
			encoded = new byte[length];
			try {
				STSPacking.toPackedByte(encoded, 0, digits, 0, digits.length());
			} catch (STSPackingException e) {
				throw new STSBerTlvException("Tag " + tag + ": " + e.getMessage(), e);
			}
			for (int i = (digits.length() + 1) / 2; i < length; i++) {
				encoded[i] = (byte)0xFF;
			}
			break;
		}
		case FORMAT_ASCII: {
			String digits = Long.toString(number);
			if (digits.length() > length) {
				throw new STSBerTlvException("Tag " + tag + ": " + number + " does not fit in " + length + " bytes");
			}
			StringBuffer sb = new StringBuffer(length);
			for (int i = digits.length(); i < length; i++) {
				sb.append('0');
			}
			encoded = STSLanguageUtilities.getSafeBytes(sb.append(digits).toString());
			break;
		}
		default:
			if (length < 8 && (number >>> (length * 8)) != 0) {
				throw new STSBerTlvException("Tag " + tag + ": " + number + " does not fit in " + length + " bytes");
			}
			encoded = new byte[length];
			for (int i = length - 1, shift = 0; i >= 0 && shift < 64; i--, shift += 8) {
				encoded[i] = (byte)(number >>> shift);
			}
			break;
		}
		System.arraycopy(encoded, 0, value, 0, length);
	}

	/**
	 * Returns the value as a number, decoded by format (see {@link #setValue(long)}).
	 *
	 * @throws STSBerTlvException  the value is not a number in its format, or too long for a long
	 */
	public long getValueAsLong() throws STSBerTlvException {
		switch (format) {
		case FORMAT_NUMERIC:
			if (value.length > 9) {
				throw new STSBerTlvException("Tag " + tag + ": too long for a number");
			}
			try {
				return STSPacking.numericByteArraytoLong(value, 0, value.length);
			} catch (STSPackingException e) {
				throw new STSBerTlvException("Tag " + tag + ": " + e.getMessage(), e);
			}
		case FORMAT_COMPRESSED_NUMERIC: {
			String digits = STSPacking.fromPackedByte(value, 0, value.length);
			int f = digits.indexOf('F');
			return parseDecimal((f < 0) ? digits : digits.substring(0, f));
		}
		case FORMAT_ASCII:
			return parseDecimal(STSLanguageUtilities.getByteString(value).trim());
		default:
			long number = 0;
			for (int i = 0; i < value.length; i++) {
				if (number >>> 55 != 0) {
					throw new STSBerTlvException("Tag " + tag + ": too long for a number");
				}
				number = (number << 8) | (value[i] & 0xFF);
			}
			return number;
		}
	}

	private long parseDecimal(String digits) throws STSBerTlvException {
		try {
			return Long.parseLong(digits);
		} catch (NumberFormatException e) {
			throw new STSBerTlvException("Tag " + tag + ": '" + digits + "' is not a number", e);
		}
	}

	public void setReadWrite() {
		readOnly = false;
	}

	public void setReadOnly() {
		readOnly = true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/** Sets the value format, one of the FORMAT_ constants. */
	public void setFormat(int format) {
		this.format = format;
	}

	public int getFormat() {
		return format;
	}

	/** Returns the minimum value length; negative means no limit. */
	public int getLengthMin() {
		return lengthMin;
	}

	public void setLengthMin(int lengthMin) {
		this.lengthMin = lengthMin;
	}

	/** Returns the maximum value length; negative means no limit. */
	public int getLengthMax() {
		return lengthMax;
	}

	public void setLengthMax(int lengthMax) {
		this.lengthMax = lengthMax;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExcludefromDol() {
		return excludefromDol;
	}

	public void setExcludefromDol(boolean excludefromDol) {
		this.excludefromDol = excludefromDol;
	}

	/**
	 * Returns the bytes of a tag given as hex text of one to three bytes.
	 */
	protected static byte[] tagToBytes(String tag) throws STSBerTlvException {
		if (tag == null || tag.length() == 0 || tag.length() > 6 || tag.length() % 2 != 0) {
			throw new STSBerTlvException("Invalid tag '" + tag + "'");
		}
		byte[] bytes = new byte[tag.length() / 2];
		try {
			STSPacking.toPackedByte(bytes, 0, tag, 0, tag.length());
		} catch (STSPackingException e) {
			throw new STSBerTlvException("Invalid tag '" + tag + "'", e);
		}
		return bytes;
	}

	/**
	 * Returns the number of bytes the length field takes for a value of this length.
	 */
	protected static int lengthFieldSize(int length) {
		if (length < 0x80) return 1;
		if (length <= 0xFF) return 2;
		if (length <= 0xFFFF) return 3;
		if (length <= 0xFFFFFF) return 4;
		return 5;
	}
}
