package sts.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import sts.common.STSPacking;

/**
 * The terminal's trace log. Every component writes to it through
 * <code>log(source, transactionNo, level, message[, data])</code>; levels run from 0 (errors)
 * through 1 (information) and 2 (detail) to 3 (debugging).
 * <p>
 * This implementation writes one line a call to standard error. The terminal chooses the
 * implementation by class name, so a replacement extends this class and keeps a public no-argument
 * constructor.
 */
public class STSLogging {

	public STSLogging() {
	}

	/**
	 * Writes <code>message</code> with the time, level, transaction number and source class.
	 */
	public void log(Object source, int transactionNo, int level, String message) {
		write(format(source, transactionNo, level, message));
	}

	/**
	 * Writes <code>message</code> as above, followed by <code>data</code> as spaced hex.
	 */
	public void log(Object source, int transactionNo, int level, String message, byte[] data) {
		write(format(source, transactionNo, level, message) + " ["
				+ ((data == null) ? "null" : STSPacking.fromPackedByteSpaced(data, 0, data.length)) + "]");
	}

	/**
	 * Writes one finished line; replacements that keep the line layout override this.
	 */
	protected void write(String line) {
		System.err.println(line);
	}

	private String format(Object source, int transactionNo, int level, String message) {
		String name = (source == null) ? "-"
				: (source instanceof Class) ? ((Class)source).getName() : source.getClass().getName();
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " L" + level + " #" + transactionNo
				+ " " + name + ": " + message;
	}
}
