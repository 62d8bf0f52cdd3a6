/*
 * Checks how STSBerTlv parses and encodes BER-TLV data objects. The tests build byte arrays from
 * hex text and parse them into objects whose children are read through a first/next cursor.
 * Malformed tags, lengths and truncated values raise STSBerTlvException. The last test unlocks
 * objects of the binary, numeric and ASCII formats, writes one number into each and reads it back.
 */
package sts.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class STSBerTlvTest {

	/**
	 * Packs two hex digits per byte, so "7012" becomes {0x70, 0x12}. The array is sized by
	 * s.length() / 2, and every string passed in has an even length.
	 */
	private static byte[] hex(String s) throws STSPackingException {
		byte[] b = new byte[s.length() / 2];
		STSPacking.toPackedByte(b, 0, s, 0, s.length());
		return b;
	}

	/** A READ RECORD template: 70 holding a nested A5, a two-byte and a three-byte tag, '00' padding. */
	@Test
	void parsesNestedTemplateWithMultiByteTags() throws Exception {
		// The length byte 0x12 is 18, the sum of 5A (4 bytes), A5 (7), the padding 00 (1) and
		// DF8106 (6). The trailing 9000 lies outside the template.
		byte[] record = hex("7012" + "5A024761" + "A5055F2D02656E" + "00" + "DF810602ABCD" + "9000");
		// Passing length - 2 leaves out the status bytes 90 00, so parsing stops exactly at the
		// template's end.
		STSBerTlv t = new STSBerTlv(record, 0, record.length - 2);
		assertEquals("70", t.getTag());
		assertTrue(t.isConstructed());

		// The children are walked by a cursor held in t, so these calls must come in this order.
		// The nested A5 keeps a cursor of its own.
		STSBerTlv c = t.getFirstSTSBerTLV();
		assertEquals("5A", c.getTag());
		assertArrayEquals(hex("4761"), c.getValue());
		c = t.getNextSTSBerTLV();
		assertEquals("A5", c.getTag());
		STSBerTlv inner = c.getFirstSTSBerTLV();
		assertEquals("5F2D", inner.getTag());
		assertEquals("en", new String(inner.getValue()));
		assertNull(c.getNextSTSBerTLV());
		c = t.getNextSTSBerTLV();
		assertEquals("DF8106", c.getTag());
		assertFalse(c.isConstructed());
		assertNull(t.getNextSTSBerTLV());
	}

	@Test
	void parsesLongFormLengths() throws Exception {
		byte[] data = new byte[5 + 300];
		// 82 says two length bytes follow, and 0x012C is 300, so the 5 header bytes plus 300 fill
		// the array.
		System.arraycopy(hex("9F4B82012C"), 0, data, 0, 5);
		data[data.length - 1] = 0x77;
		STSBerTlv t = new STSBerTlv(data, 0, data.length);
		assertEquals(300, t.getLength());
		assertEquals(0x77, t.getValue()[299]);

		// the readers write 81 even for short lengths
		STSBerTlv w = new STS7816BerTlv(hex("2081039F1C00"));
		assertEquals("9F1C", w.getFirstSTSBerTLV().getTag());
	}

	@Test
	void malformedDataThrows() throws Exception {
		assertThrows(STSBerTlvException.class, () -> new STSBerTlv(hex("9F0206000000"), 0, 6));   // value cut short
		assertThrows(STSBerTlvException.class, () -> new STSBerTlv(hex("9F818101000100"), 0, 7)); // four-byte tag
		assertThrows(STSBerTlvException.class, () -> new STSBerTlv(hex("5A80"), 0, 2));           // indefinite length
		assertThrows(STSBerTlvException.class, () -> new STSBerTlv(hex("5A847FFFFFFF0000"), 0, 8)); // length near the int maximum
		assertThrows(STSBerTlvException.class, () -> new STSBerTlv("9G", 1, new byte[1]));
		// The first child 5A 02 4761 is whole. The one byte 9F left in the 5-byte value starts a
		// two-byte tag with no second byte, which is found only when the cursor reaches it.
		STSBerTlv t = new STSBerTlv(hex("20055A0247619F"), 0, 7);                                  // child tag truncated
		assertNotNull(t.getFirstSTSBerTLV());
		assertThrows(STSBerTlvException.class, () -> t.getNextSTSBerTLV());
	}

	/** EMVELINK.setAmount writes one amount into 81 (binary) and 9F02 (numeric). */
	@Test
	void sameAmountEncodesByFormat() throws Exception {
		STSBerTlv binary = new STSBerTlv("81", 4, new byte[4]);
		STSBerTlv numeric = new STSBerTlv("9F02", 6, new byte[6]);
		numeric.setFormat(STSBerTlv.FORMAT_NUMERIC);
		STSBerTlv text = new STSBerTlv("89", 6, new byte[6]);
		text.setFormat(STSBerTlv.FORMAT_ASCII);

		assertThrows(STSBerTlvException.class, () -> binary.setValue(123456));  // read-only until unlocked
		for (STSBerTlv t : new STSBerTlv[] {binary, numeric, text}) {
			t.setReadWrite();
			t.setValue(123456);
			assertEquals(123456, t.getValueAsLong());
		}
		assertArrayEquals(hex("0001E240"), binary.getValue());
		assertArrayEquals(hex("000000123456"), numeric.getValue());
		assertEquals("123456", new String(text.getValue()));

		// Six bytes hold twelve BCD digits, and 1234567890123 has thirteen.
		assertThrows(STSBerTlvException.class, () -> numeric.setValue(1234567890123L)); // 13 digits in n12
		assertThrows(STSBerTlvException.class, () -> binary.setValue(0x100000000L));
		numeric.getValue()[0] = 0x0A;                                                  // live array, not BCD
		assertThrows(STSBerTlvException.class, () -> numeric.getValueAsLong());
	}
}
