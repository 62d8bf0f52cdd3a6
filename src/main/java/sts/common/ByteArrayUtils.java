package sts.common;

/**
 * Comparisons of byte arrays, mostly of reader replies against status words.
 */
public class ByteArrayUtils {

	/**
	 * Returns true when <code>data</code> ends with <code>tail</code>, e.g. a reader reply ending with
	 * the status word 90 00.
	 */
	public static boolean check(byte[] data, byte[] tail) {
		if (data == null || tail == null || data.length < tail.length) {
			return false;
		}
		int start = data.length - tail.length;
		for (int i = 0; i < tail.length; i++) {
			if (data[start + i] != tail[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when both arrays hold the same bytes (two nulls are equal).
	 */
	public static boolean checkEqual(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
