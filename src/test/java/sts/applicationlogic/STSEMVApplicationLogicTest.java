package sts.applicationlogic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import sts.common.STSBerTlv;

/**
 * The rules of the EMV kernel: terminal action analysis, floor limit and random selection, the
 * CVM list, and the TVR bits of a failed SDA or DDA.
 */
class STSEMVApplicationLogicTest {

	private static final byte[] ZERO = new byte[5];

	@Test
	void terminalActionAnalysisDeniesThenGoesOnlineThenUsesDefaults() {
		byte[] tvr = {0x00, 0x00, (byte)0x80, 0x00, 0x00};          // CVM not successful
		byte[] codes = {0x00, 0x00, (byte)0x80, 0x00, 0x00};
		// issuer denial wins over everything
		assertEquals(STSEMVApplicationLogic.AAC, STSEMVApplicationLogic.terminalActionAnalysis(tvr, ZERO, codes, ZERO, codes, ZERO, ZERO, true));
		// online capable: terminal online code matches, else approve offline
		assertEquals(STSEMVApplicationLogic.ARQC, STSEMVApplicationLogic.terminalActionAnalysis(tvr, ZERO, codes, ZERO, ZERO, ZERO, ZERO, true));
		assertEquals(STSEMVApplicationLogic.TC, STSEMVApplicationLogic.terminalActionAnalysis(tvr, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, true));
		// a missing IAC online counts as all ones
		assertEquals(STSEMVApplicationLogic.ARQC, STSEMVApplicationLogic.terminalActionAnalysis(tvr, ZERO, ZERO, ZERO, null, null, null, true));
		// offline only: the default codes decide (a missing IAC default is all ones)
		assertEquals(STSEMVApplicationLogic.AAC, STSEMVApplicationLogic.terminalActionAnalysis(tvr, ZERO, codes, ZERO, ZERO, ZERO, null, false));
		assertEquals(STSEMVApplicationLogic.TC, STSEMVApplicationLogic.terminalActionAnalysis(tvr, ZERO, codes, ZERO, ZERO, ZERO, ZERO, false));
		assertEquals(STSEMVApplicationLogic.TC, STSEMVApplicationLogic.terminalActionAnalysis(new byte[5], null, null, null, null, null, null, false));
	}

	@Test
	void floorLimitAndRandomSelectionSetTheirBits() {
		byte[] tvr = new byte[5];
		assertFalse(STSEMVApplicationLogic.checkFloorLimit(9999, 10000, tvr));
		assertEquals(0, tvr[3]);
		assertTrue(STSEMVApplicationLogic.checkFloorLimit(10000, 10000, tvr));
		assertEquals((byte)0x80, tvr[3]);

		tvr = new byte[5];
		// under the threshold: the target percentage (20) against the random number
		assertFalse(STSEMVApplicationLogic.checkRandomSelection(1000, 10000, 5000, 20, 80, 21, tvr));
		assertTrue(STSEMVApplicationLogic.checkRandomSelection(1000, 10000, 5000, 20, 80, 20, tvr));
		assertEquals(0x10, tvr[3]);
		// close to the floor limit the biased percentage rises towards the maximum (80)
		tvr = new byte[5];
		assertTrue(STSEMVApplicationLogic.checkRandomSelection(9500, 10000, 5000, 20, 80, 70, tvr));
	}

	@Test
	void cvmListChoosesTheFirstSatisfiedAndSupportedRule() {
		// X = 50.00; plaintext PIN if supported, signature if under X, no CVM always
		byte[] list = {0, 0, 0x13, (byte)0x88, 0, 0, 0, 0, 0x41, 0x03, 0x5E, 0x06, 0x1F, 0x00};
		long[] conditions = {1000, 1, 0x00, 0};
		byte[] tvr = new byte[5];
		byte[] cvmResults = new byte[3];
		byte[] pinAndSignature = {0, (byte)0xA8, 0};
		byte[] signatureOnly = {0, 0x28, 0};

		assertEquals(8, STSEMVApplicationLogic.selectCvmRule(list, 8, pinAndSignature, conditions, tvr, cvmResults));
		assertEquals(10, STSEMVApplicationLogic.selectCvmRule(list, 8, signatureOnly, conditions, tvr, cvmResults));
		// over X the signature rule is skipped
		conditions[0] = 6000;
		assertEquals(12, STSEMVApplicationLogic.selectCvmRule(list, 8, signatureOnly, conditions, tvr, cvmResults));
		assertArrayEquals(new byte[5], tvr);

		// an unsupported PIN that does not allow the next rule fails verification
		byte[] strict = {0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x00, 0x1F, 0x00};
		assertEquals(-1, STSEMVApplicationLogic.selectCvmRule(strict, 8, signatureOnly, conditions, tvr, cvmResults));
		assertEquals((byte)0x90, tvr[2]);
		assertArrayEquals(new byte[] {0x01, 0x00, 0x01}, cvmResults);
	}

	@Test
	void staticDataAuthenticationFailureSetsSdaFailed() throws Exception {
		Keys keys = new Keys();
		byte[] staticData = {0x5A, 0x08, 0x40, 0x00, 0x12, 0x34, 0x56, 0x78, (byte)0x90, 0x17};
		Hashtable icc = keys.iccData();
		put(icc, "93", keys.signedStaticData(staticData));

		byte[] tvr = new byte[5];
		assertNotNull(STSEMVApplicationLogic.performSDA(icc, keys.ca(), staticData, tvr, Calendar.getInstance()));
		assertEquals(0x02, tvr[0]);                          // SDA selected, nothing failed

		tvr = new byte[5];
		byte[] tampered = staticData.clone();
		tampered[9] ^= 1;
		assertNull(STSEMVApplicationLogic.performSDA(icc, keys.ca(), tampered, tvr, Calendar.getInstance()));
		assertEquals(0x42, tvr[0]);

		tvr = new byte[5];
		icc.remove("93");
		assertNull(STSEMVApplicationLogic.performSDA(icc, keys.ca(), staticData, tvr, Calendar.getInstance()));
		assertEquals(0x62, tvr[0]);                          // ICC data missing too
	}

	@Test
	void dynamicDataAuthenticationFailureSetsDdaFailed() throws Exception {
		Keys keys = new Keys();
		Hashtable icc = keys.iccData();
		byte[] tvr = new byte[5];
		// no ICC public key certificate
		assertNull(STSEMVApplicationLogic.performDDA(icc, keys.ca(), new byte[0], new byte[4], new byte[64], tvr, Calendar.getInstance()));
		assertEquals(0x28, tvr[0]);
		// an ICC public key certificate the issuer key does not recover
		tvr = new byte[5];
		byte[] certificate = new byte[92];
		Arrays.fill(certificate, (byte)0x55);
		put(icc, "9F46", certificate);
		put(icc, "9F47", new byte[] {3});
		assertNull(STSEMVApplicationLogic.performDDA(icc, keys.ca(), new byte[0], new byte[4], new byte[64], tvr, Calendar.getInstance()));
		assertEquals(0x08, tvr[0]);
	}

	private static void put(Hashtable table, String tag, byte[] value) throws Exception {
		table.put(tag, new STSBerTlv(tag, value.length, value));
	}

	/**
	 * A CA key and an issuer key (exponent 3) with the issuer certificate of a card.
	 */
	private static class Keys {
		final RSAPrivateKey caKey;
		final RSAPrivateKey issuerKey;

		Keys() throws Exception {
			caKey = generate(1024);
			issuerKey = generate(1024 - 36 * 8);           // fits the certificate without remainder
		}

		byte[][] ca() {
			return new byte[][] {unsigned(caKey.getModulus(), 128), {3}};
		}

		Hashtable iccData() throws Exception {
			Hashtable icc = new Hashtable();
			byte[] issuerModulus = unsigned(issuerKey.getModulus(), 92);
			byte[] x = new byte[128];
			x[0] = 0x6A;
			x[1] = 0x02;
			x[2] = 0x40; x[3] = 0x00; x[4] = 0x12; x[5] = (byte)0xFF;     // issuer identifier 400012
			x[6] = 0x12; x[7] = 0x49;                                     // expires 12/2049
			x[8] = 0x00; x[9] = 0x00; x[10] = 0x01;
			x[11] = 0x01; x[12] = 0x01; x[13] = 92; x[14] = 1;
			System.arraycopy(issuerModulus, 0, x, 15, 92);
			sign(x, new byte[] {3}, caKey);
			put(icc, "8F", new byte[] {(byte)0x92});
			put(icc, "90", x);
			put(icc, "9F32", new byte[] {3});
			put(icc, "5A", new byte[] {0x40, 0x00, 0x12, 0x34, 0x56, 0x78, (byte)0x90, 0x17});
			return icc;
		}

		byte[] signedStaticData(byte[] staticData) throws Exception {
			byte[] x = new byte[92];
			Arrays.fill(x, (byte)0xBB);
			x[0] = 0x6A;
			x[1] = 0x03;
			x[2] = 0x01;
			x[3] = (byte)0xDA;
			x[4] = (byte)0xC1;
			sign(x, staticData, issuerKey);
			return x;
		}

		/** Puts the hash and trailer into the recovered form, then signs it in place. */
		private static void sign(byte[] x, byte[] extra, RSAPrivateKey key) throws Exception {
			int n = x.length;
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(x, 1, n - 22);
			sha.update(extra);
			System.arraycopy(sha.digest(), 0, x, n - 21, 20);
			x[n - 1] = (byte)0xBC;
			byte[] signed = unsigned(new BigInteger(1, x).modPow(key.getPrivateExponent(), key.getModulus()), n);
			System.arraycopy(signed, 0, x, 0, n);
		}

		private static RSAPrivateKey generate(int bits) throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			RSAPrivateKey key;
			do {
				generator.initialize(new RSAKeyGenParameterSpec(bits, BigInteger.valueOf(3)));
				key = (RSAPrivateKey)generator.generateKeyPair().getPrivate();
			} while (key.getModulus().bitLength() != bits);
			return key;
		}

		private static byte[] unsigned(BigInteger value, int length) {
			byte[] bytes = value.toByteArray();
			byte[] result = new byte[length];
			int n = Math.min(bytes.length, length);
			System.arraycopy(bytes, bytes.length - n, result, length - n, n);
			return result;
		}
	}
}
