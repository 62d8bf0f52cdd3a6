/*
 * Checks the hex packing and unpacking in STSPacking and its conversions between numbers and BCD
 * or big-endian byte arrays, including the errors raised for characters that are not hex or BCD
 * digits.
 */
package sts.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class STSPackingTest {

	@Test
	void hexRoundTripAndPinPadding() throws Exception {
		byte[] b = new byte[4];
		STSPacking.toPackedByte(b, 0, "01a2F39x", 0, 6);
		assertEquals("01A2F300", STSPacking.fromPackedByte(b, 0, 4));
		assertEquals("A2 F3", STSPacking.fromPackedByteSpaced(b, 1, 2));

		byte[] pinBlock = {0x24, (byte)0xFF, (byte)0xFF, (byte)0xFF};
		// Five digits are an odd count, so only the high nibble of the last byte is written and
		// its F stays: the block reads 24 12 34 5F.
		STSPacking.toPackedByte(pinBlock, 1, "12345", 0, 5);
		assertEquals("2412345F", STSPacking.fromPackedByte(pinBlock, 0, 4));

		assertThrows(STSPackingException.class, () -> STSPacking.toPackedByte(new byte[1], 0, "0G", 0, 2));
	}

	@Test
	void bcdAndBinaryNumbers() throws Exception {
		assertArrayEquals(new byte[] {0x08, 0x26}, STSPacking.longToNumericByteArray(826, 2));
		assertEquals(826, STSPacking.numericByteArraytoLong(new byte[] {0x08, 0x26}, 0, 2));
		assertThrows(STSPackingException.class,
				() -> STSPacking.numericByteArraytoLong(new byte[] {0x08, 0x2F}, 0, 2));
		// Four 0xFF bytes read as the signed int -1.
		assertEquals(-1, STSPacking.byteArrayToIntArray(new byte[] {-1, -1, -1, -1}, 0, 4)[0]);
		assertEquals(0x0102, STSPacking.byteArrayToIntArray(new byte[] {1, 2}, 0, 2)[0]);
	}
}
