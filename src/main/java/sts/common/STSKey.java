package sts.common;

/**
 * A certification authority (payment system) public key of the terminal, used to recover the
 * issuer public key certificate in offline data authentication. It is configured in the EMV data
 * properties under its identifier, the RID followed by the key index in hex (e.g.
 * <code>A00000000392</code>): <code>&lt;id&gt;.modulus</code> and <code>&lt;id&gt;.exponent</code>.
 */
public class STSKey {

	/** The version and date. */
	private static final String version = "STS Key 1.00 17/12/2026";

	private String keyId;
	private byte[] modulus;
	private byte[] exponent;

	public static String getVersion() { return version; }

	/**
	 * @param keyId     RID (5 bytes) and index (1 byte) as hex text
	 * @param modulus   the key modulus
	 * @param exponent  the key exponent
	 * @throws STSPackingException  the identifier is not 6 bytes of hex
	 */
	public STSKey(String keyId, byte[] modulus, byte[] exponent) throws STSPackingException {
		if (keyId.length() != 12)
			throw new STSPackingException("CA key identifier " + keyId + " is not RID and index (6 bytes)");
		byte[] id = new byte[6];
		STSPacking.toPackedByte(id, 0, keyId, 0, 12);
		this.keyId = STSPacking.fromPackedByte(id, 0, 6);
		this.modulus = modulus;
		this.exponent = exponent;
	}

	/** Returns RID and index as upper-case hex text, the key of the terminal's key table. */
	public String getKeyId() { return keyId; }

	public byte[] getModulus() { return modulus; }

	public byte[] getExponent() { return exponent; }

	public String toString() {
		return keyId + " modulus(" + modulus.length + ")=" + STSPacking.fromPackedByte(modulus, 0, modulus.length)
			+ " exponent=" + STSPacking.fromPackedByte(exponent, 0, exponent.length);
	}
}
