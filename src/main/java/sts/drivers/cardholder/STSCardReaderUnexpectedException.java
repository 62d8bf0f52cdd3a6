package sts.drivers.cardholder;

/**
 * This exception indicates that the driver did not succeed in handling a request for an unexpected reason
 * (e.g. p1 or p2 was invalid).
 */
public class STSCardReaderUnexpectedException extends STSCardReaderException {
	/** The driver version and date. */
	private static final String version = "Driver unexpected exception 1.00 24/10/2008";

	/** The default error message. */
	private static final String DEFAULT_ERROR_MSG = "Driver encountered an unexpected error";

	/** The name of the class. */
	private static final String CLASS_NAME = "STSCardReaderUnexpectedException";

	/**
	 * Class constructor.
	 */
	public STSCardReaderUnexpectedException() {
		// This delegates to the message constructor so the default message is used.
		this(DEFAULT_ERROR_MSG);
	}

	/**
	 * Class constructor taking a custom message.
	 */
	public STSCardReaderUnexpectedException(String msg) {
		super(msg);
	}

	/**
	 * Class constructor taking another Throwable as a nested exception.
	 */
	public STSCardReaderUnexpectedException(Throwable ex) {
		// A cause alone keeps the default message rather than the cause's text.
		super(DEFAULT_ERROR_MSG, ex);
	}

	/**
	 * Class constructor taking a custom message and another Throwable as a nested exception.
	 */
	public STSCardReaderUnexpectedException(String msg, Throwable ex) {
		super(msg, ex);
	}

	/**
	 * Returns the driver version and date.
	 *
	 * @return  The relevant details for this driver.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns a string representation of this class. Used in logging.
	 */
	public String toString() {
		String msg = getMessage();

		// Without a message only the class name is printed; otherwise the result is the class
		// name, a colon and the message.
		return ((msg != null) ? (CLASS_NAME + ": " + msg) : CLASS_NAME);
	}
}
