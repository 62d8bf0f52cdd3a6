package sts.drivers.cardholder;

/**
 * This exception indicates that a request could not be processed because the smart card reader device
 * is busy.
 */
public class STSCardReaderDeviceBusyException extends STSCardReaderException {
	/** The driver version and date. */
	private static final String version = "Driver device busy exception 1.00 24/10/2008";

	/** The default error message. */
	private static final String DEFAULT_ERROR_MSG = "Driver could not process request because the card reader device is busy";

	/** The name of the class. */
	private static final String CLASS_NAME = "STSCardReaderDeviceBusyException";

	/**
	 * Class constructor.
	 */
	public STSCardReaderDeviceBusyException() {
		super(DEFAULT_ERROR_MSG);
	}

	/**
	 * Class constructor taking another Throwable as a nested exception.
	 */
	public STSCardReaderDeviceBusyException(Throwable ex) {
		// The cause is kept, but the message is always the default one.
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

		// A null message leaves just the class name, which keeps log lines uniform.
		return ((msg != null) ? (CLASS_NAME + ": " + msg) : CLASS_NAME);		
	}
}
