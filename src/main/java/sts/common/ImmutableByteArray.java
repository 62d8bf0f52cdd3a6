package sts.common;

import java.util.Arrays;

/**
 * A byte array that cannot change: it is copied in and copied out.
 */
public final class ImmutableByteArray {

	/** The bytes; null when made from a null array. */
	private final byte[] array;

	private ImmutableByteArray(byte[] array) {
		this.array = array;
	}

	/**
	 * Returns an ImmutableByteArray holding a copy of <code>array</code>.
	 */
	public static ImmutableByteArray getInstance(byte[] array) {
		return new ImmutableByteArray((array == null) ? null : array.clone());
	}

	/**
	 * Returns a copy of the bytes.
	 */
	public byte[] getArray() {
		return (array == null) ? null : array.clone();
	}

	/**
	 * Returns true when these bytes end with the bytes of <code>tail</code>.
	 */
	public boolean endsWith(ImmutableByteArray tail) {
		return ByteArrayUtils.check(array, tail.array);
	}

	public boolean equals(Object o) {
		return (o instanceof ImmutableByteArray) && Arrays.equals(array, ((ImmutableByteArray)o).array);
	}

	public int hashCode() {
		return Arrays.hashCode(array);
	}

	/**
	 * Returns the bytes as spaced upper-case hex, e.g. "01 02 90 00", for logging.
	 */
	public String toString() {
		return (array == null) ? "null" : STSPacking.fromPackedByteSpaced(array, 0, array.length);
	}
}
