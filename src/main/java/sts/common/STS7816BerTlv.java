package sts.common;

/**
 * A BER-TLV data object as the ISO 7816 readers send them (reset replies and unsolicited E0
 * templates). It parses like {@link STSBerTlv} and its children are STS7816BerTlv objects.
 */
public class STS7816BerTlv extends STSBerTlv {

	/**
	 * Creates the object <code>tag</code> with the first <code>length</code> bytes of
	 * <code>value</code> (copied; missing bytes are zero). The drivers use it to wrap a reader reply
	 * in a constructed tag such as "FF00" so that the objects in the reply can be walked.
	 */
	public STS7816BerTlv(String tag, int length, byte[] value) {
		this.tag = tag.toUpperCase();
		this.tagBytes = new byte[tag.length() / 2];
		for (int i = 0; i < tagBytes.length; i++) {
			tagBytes[i] = (byte)Integer.parseInt(tag.substring(i * 2, i * 2 + 2), 16);
		}
		this.value = new byte[length];
		System.arraycopy(value, 0, this.value, 0, Math.min(length, value.length));
		this.encodedSize = tagBytes.length + lengthFieldSize(length) + length;
	}

	/**
	 * Parses one data object from the start of <code>data</code>.
	 *
	 * @throws STSBerTlvException  the bytes are not a complete BER-TLV object
	 */
	public STS7816BerTlv(byte[] data) throws STSBerTlvException {
		this(data, 0, (data == null) ? 0 : data.length);
	}

	/**
	 * Parses one data object from <code>length</code> bytes of <code>data</code> from
	 * <code>offset</code>.
	 *
	 * @throws STSBerTlvException  the bytes are not a complete BER-TLV object
	 */
	public STS7816BerTlv(byte[] data, int offset, int length) throws STSBerTlvException {
		parse(data, offset, length);
	}

	protected STSBerTlv createChild(byte[] data, int offset, int length) throws STSBerTlvException {
		return new STS7816BerTlv(data, offset, length);
	}

	public STS7816BerTlv getFirstSTSBerTLV() throws STSBerTlvException {
		return (STS7816BerTlv)super.getFirstSTSBerTLV();
	}

	public STS7816BerTlv getNextSTSBerTLV() throws STSBerTlvException {
		return (STS7816BerTlv)super.getNextSTSBerTLV();
	}
}
