package sts.common;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Data authentication: the SHA-1 hash and the RSA public key operation of EMV offline data
 * authentication and PIN encipherment (EMV Book 2).
 */
public class STSDa {

	/** The version and date. */
	private static final String version = "STS Data Authentication 1.00 17/12/2026";

	public static String getVersion() { return version; }

	/**
	 * Returns the SHA-1 hash (20 bytes) of the first <code>lengthInBits</code> bits of the data.
	 *
	 * @throws STSDaException  the length is not whole bytes within the data
	 */
	public static byte[] getHash(byte[] data, int lengthInBits) throws STSDaException {
		if (lengthInBits < 0 || lengthInBits % 8 != 0 || lengthInBits / 8 > data.length)
			throw new STSDaException("cannot hash " + lengthInBits + " bits of " + data.length + " bytes");
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(data, 0, lengthInBits / 8);
			return sha.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new STSDaException("SHA-1", e);
		}
	}

	/** The public key modulus. */
	private BigInteger modulus;

	/** The length of the modulus in bytes. */
	private int modulusLength;

	/** The public key exponent. */
	private BigInteger exponent;

	/**
	 * A public key: modulus and exponent (3 or 65537 in EMV).
	 */
	public STSDa(byte[] modulus, int exponent) {
		this.modulus = new BigInteger(1, modulus);
		this.modulusLength = modulus.length;
		this.exponent = BigInteger.valueOf(exponent);
	}

	/**
	 * Returns data^exponent mod modulus in as many bytes as the modulus: the recovery of a
	 * certificate or signature, or the encipherment of a PIN block, with the public key.
	 *
	 * @throws STSDaException  the data is not as long as the modulus, or not below it
	 */
	public byte[] recover(byte[] data) throws STSDaException {
		if (data.length != modulusLength)
			throw new STSDaException("data length " + data.length + " differs from modulus length " + modulusLength);
		BigInteger x = new BigInteger(1, data);
		if (x.compareTo(modulus) >= 0)
			throw new STSDaException("data not below the modulus");
		byte[] r = x.modPow(exponent, modulus).toByteArray();
		byte[] out = new byte[modulusLength];
		int copy = Math.min(r.length, out.length);
		System.arraycopy(r, r.length - copy, out, out.length - copy, copy);
		return out;
	}
}
