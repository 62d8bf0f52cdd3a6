package sts.logging.application;

import java.util.logging.Level;
import java.util.logging.Logger;

import sts.common.STSPacking;

/**
 * A per-class application log over java.util.logging: trace is FINER, debug FINE, warn WARNING
 * and error SEVERE, so the platform's logging configuration decides what is written. Each entry
 * names the method it comes from.
 */
public class STSAppLog {

	private final Logger logger;
	private final String className;

	private STSAppLog(Class c) {
		this.className = c.getName();
		this.logger = Logger.getLogger(className);
	}

	/** Returns the log for class <code>c</code>. */
	public static STSAppLog getLogger(Class c) {
		return new STSAppLog(c);
	}

	public void trace(String method, String message) {
		logger.logp(Level.FINER, className, method, message);
	}

	public void debug(String method, String message) {
		logger.logp(Level.FINE, className, method, message);
	}

	/** Logs the message followed by the data as spaced hex. */
	public void debug(String method, String message, byte[] data) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, className, method, message
					+ ((data == null) ? "null" : STSPacking.fromPackedByteSpaced(data, 0, data.length)));
		}
	}

	public void debug(String method, String message, Throwable t) {
		logger.logp(Level.FINE, className, method, message, t);
	}

	public void warn(String method, String message) {
		logger.logp(Level.WARNING, className, method, message);
	}

	public void error(String method, String message, Throwable t) {
		logger.logp(Level.SEVERE, className, method, message, t);
	}
}
