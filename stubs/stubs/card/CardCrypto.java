// Stand-in for an EMV chip card: the cryptography of the card stand-in (EmvCard) - RSA
// certificates and signatures (EMV Book 2), SHA-1, DES MACs and cryptograms.
package stubs.card;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA, SHA-1 and DES operations of the chip-card stand-in, done with the JDK providers.
 */
public class CardCrypto
{
	/**
	 * Raw RSA with a private key: data^d mod n.
	 * @param modulus n
	 * @param privateExponent d
	 * @param data the block, as long as the modulus
	 * @return the signed block, as long as the modulus
	 */
	public static byte[] rsaPrivate(byte[] modulus, byte[] privateExponent, byte[] data)
	{
		try
		{
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.ENCRYPT_MODE, kf.generatePrivate(spec));
			byte[] out = rsa.doFinal(data);
			if (out.length == modulus.length)
				return out;
			byte[] padded = new byte[modulus.length];
			System.arraycopy(out, 0, padded, padded.length - out.length, out.length);
			return padded;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("RSA: " + e, e);
		}
	}

	/**
	 * SHA-1 of the concatenated parts.
	 */
	public static byte[] sha1(byte[]... parts)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (int i = 0; i < parts.length; i++)
				md.update(parts[i]);
			return md.digest();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("SHA-1: " + e, e);
		}
	}

	/**
	 * Builds a signed EMV data block (Book 2): header 6A, the fields, the SHA-1 hash of the
	 * fields and <code>hashExtra</code>, trailer BC; then signs it with the private key.
	 * @param modulus signer's modulus (the block is as long)
	 * @param privateExponent signer's private exponent
	 * @param fields the data between header and hash (format byte first), already padded
	 * @param hashExtra data hashed after the fields but not in the block
	 * @return the signature (certificate)
	 */
	public static byte[] sign(byte[] modulus, byte[] privateExponent, byte[] fields, byte[] hashExtra)
	{
		if (fields.length + 22 != modulus.length)
			throw new IllegalArgumentException("signed data length " + (fields.length + 22) + " != modulus length " + modulus.length);
		byte[] block = CardTlv.concat(new byte[] { 0x6A }, fields, sha1(fields, hashExtra), new byte[] { (byte) 0xBC });
		return rsaPrivate(modulus, privateExponent, block);
	}

	/**
	 * Public key certificate (issuer format 02, ICC format 04): the leftmost part of the
	 * certified modulus goes into the certificate (padded with BB), the rest is the remainder.
	 * @param caModulus certifying key's modulus
	 * @param caPrivate certifying key's private exponent
	 * @param head the fields before the key: format, identifier/PAN, expiry, serial, hash and PK
	 *        algorithm indicators, PK length, PK exponent length
	 * @param modulus the certified key's modulus
	 * @param exponent the certified key's public exponent
	 * @param staticData the static data to authenticate (ICC certificate), else empty
	 * @return the certificate
	 */
	public static byte[] certificate(byte[] caModulus, byte[] caPrivate, byte[] head, byte[] modulus, byte[] exponent, byte[] staticData)
	{
		int room = caModulus.length - 22 - head.length;
		byte[] keyPart = new byte[room];
		Arrays.fill(keyPart, (byte) 0xBB);
		System.arraycopy(modulus, 0, keyPart, 0, Math.min(room, modulus.length));
		byte[] fields = CardTlv.concat(head, keyPart);
		return sign(caModulus, caPrivate, fields, CardTlv.concat(remainder(caModulus.length - 22 - head.length, modulus), exponent, staticData));
	}

	/**
	 * The part of a modulus that does not fit into a certificate.
	 * @param room bytes of the modulus the certificate holds
	 * @param modulus the modulus
	 * @return the remainder (may be empty)
	 */
	public static byte[] remainder(int room, byte[] modulus)
	{
		if (modulus.length <= room)
			return new byte[0];
		return Arrays.copyOfRange(modulus, room, modulus.length);
	}

	/**
	 * Triple-DES ECB encryption of whole blocks with a double-length key.
	 */
	public static byte[] des3(byte[] key, byte[] data)
	{
		try
		{
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3Key(key), "DESede"));
			return c.doFinal(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("DESede: " + e, e);
		}
	}

	/**
	 * Triple-DES ECB decryption of whole blocks with a double-length key.
	 */
	public static byte[] des3Decrypt(byte[] key, byte[] data)
	{
		try
		{
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(des3Key(key), "DESede"));
			return c.doFinal(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("DESede: " + e, e);
		}
	}

	private static byte[] des3Key(byte[] key)
	{
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		return k;
	}

	/**
	 * ISO/IEC 9797-1 MAC algorithm 3 (single DES CBC with the left key half, the last block
	 * triple-DES) over the data padded by method 2 (80 00..), double-length key.
	 * @return the 8-byte MAC
	 */
	public static byte[] mac(byte[] key, byte[] data)
	{
		try
		{
			int len = (data.length / 8 + 1) * 8;
			byte[] padded = new byte[len];
			System.arraycopy(data, 0, padded, 0, data.length);
			padded[data.length] = (byte) 0x80;
			Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES"), new IvParameterSpec(new byte[8]));
			byte[] cbc = c.doFinal(padded);
			byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
			Cipher d = Cipher.getInstance("DES/ECB/NoPadding");
			d.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
			last = d.doFinal(last);
			Cipher e = Cipher.getInstance("DES/ECB/NoPadding");
			e.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 0, 8), "DES"));
			return e.doFinal(last);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("MAC: " + e, e);
		}
	}

	/**
	 * Session key for an ATC: the two halves are 3DES(key, ATC || F0 || 00..) and
	 * 3DES(key, ATC || 0F || 00..).
	 */
	public static byte[] sessionKey(byte[] key, byte[] atc)
	{
		byte[] left = new byte[8];
		byte[] right = new byte[8];
		left[0] = atc[0];
		left[1] = atc[1];
		left[2] = (byte) 0xF0;
		right[0] = atc[0];
		right[1] = atc[1];
		right[2] = (byte) 0x0F;
		return CardTlv.concat(des3(key, left), des3(key, right));
	}
}
