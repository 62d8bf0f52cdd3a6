package sts.drivers.cardholder;

/**
 * This exception indicates that the driver could not communicate with the card reader device.
 */
public class STSCardReaderCommsFailureException extends STSCardReaderException {
	/** The driver version and date. */
	private static final String version = "Driver communication failure exception 1.00 24/10/2008";

	/** The default error message. */
	private static final String DEFAULT_ERROR_MSG = "Driver could not communicate with card reader device";
	
	/** The name of the class. */
	private static final String CLASS_NAME = "STSCardReaderCommsFailureException";

	/**
	 * Class constructor.
	 */
	public STSCardReaderCommsFailureException() {
		super(DEFAULT_ERROR_MSG);
	}

	/**
	 * Class constructor taking another Throwable as a nested exception.
	 */
	public STSCardReaderCommsFailureException(Throwable ex) {
		// A cause alone keeps the default message rather than the cause's text.
		super(DEFAULT_ERROR_MSG, ex);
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
