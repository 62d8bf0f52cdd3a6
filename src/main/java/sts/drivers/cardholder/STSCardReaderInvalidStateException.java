package sts.drivers.cardholder;

/**
 * This exception indicates that the driver is in an invalid state for the requested function.
 */
public class STSCardReaderInvalidStateException extends STSCardReaderException {
	/** The driver version and date. */
	private static final String version = "Driver invalid state exception 1.00 24/10/2008";

	/** The default error message. */
	private static final String DEFAULT_ERROR_MSG = "Driver is in an inappropriate state to perform the requested function";

	/** The name of the class. */
	private static final String CLASS_NAME = "STSCardReaderInvalidStateException";

	/**
	 * Class constructor.
	 */
	public STSCardReaderInvalidStateException() {
		super(DEFAULT_ERROR_MSG);
	}

	/**
	 * Class constructor.
	 */
	public STSCardReaderInvalidStateException(Throwable ex) {
		// The cause is kept, but the message is always the default one.
		super(DEFAULT_ERROR_MSG, ex);
	}

	/**
	 * Returns the version and date associated with this driver.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns a string representation of this class.
	 */
	public String toString() {
		String msg = getMessage();
		
		// Without a message only the class name is returned.
		return ((msg != null) ? (CLASS_NAME + ": " + msg) : CLASS_NAME);
	}
}
