package sts.drivers.cardholder;

/**
 * This is the base class for the drivers of serial pin pad readers.
 * It defines the patterns to be used in the sending and receiving of messages.
 */
public abstract class STSAbstractLayeredSerialPinPadReader extends STSSerialSmartPinPadReader {
	/** The driver version and date. */
	private static final String version = "Abstract Layered Serial Pin Pad Reader Driver 1.10 07/02/2008";

	/** The layer that handles the physical communications with the smart card reader */
	protected STSCardReaderLayerInterface physicalLayer;

	/**
		 * Returns the driver version and date.
		 *
		 * @return	The relevant details for this driver.
		 */
	public String getVersion() {
		return version;
	}

	/**
	 * Open method which should create the objects that will be used to communicate with the
	 * smart card reader, open the physical port and perform any other initialisation needed.
	 */
	public void open() throws STSCardReaderException {
		super.open();

		// The base implementation assumes the smart card reader connection is a serial one.
		// Subclasses for which this assumption does not apply must override this method.
		physicalLayer = new STSSerialPortLayerWrapper(port);
		// setupLayers runs only after physicalLayer is set, so the layers it builds can use it.
		setupLayers();
	}

	/**
	 * This method is called by open to setup the communications layers needed to exchange messages with the
	 * card reader. Implementations should create the communications layers for transport, APDU and pin pad
	 * as appropriate.
	 */
	protected abstract void setupLayers() throws STSCardReaderException;

	/**
	 * Sends the smart card command through the APDU layer and returns the response.
	 *
	 * @param command  The smart card command sent by the <I>General Interface Layer</I> to the driver.
	 * @param timeout  The timeout value needed for the command.
	 *
	 * @return  The device response to <CODE>command</CODE>, or the error response of the exception raised while handling it.
	 */
	protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
		try	{
			// Exceptions from the APDU layer are returned as their error response bytes, and
			// unsolicited messages are not listened for during ordinary commands.
			return sendAndReceiveAPDULayer(command, timeout, false);
		}
		catch(STSCardReaderException ex) {
			return ex.getErrorResponse();
		}
	}

	/**
	 * This method is called by protocolLayer to send an APDU to the smart card.
	 *
	 * @param command  The APDU to be sent to the smart card.
	 * @param timeout  The timeout value needed for the command.
	 * @param notify   Whether or not to listen for unsolicited messages while receiving the response to the APDU.
	 *
	 * @return  The smart card reader response to the <CODE>command</CODE>.
	 */
	protected abstract byte[] sendAndReceiveAPDULayer(byte[] command, int timeout, boolean notify) throws STSCardReaderException;

	/**
	 * Sends the command through the transport layer and returns the response.
	 *
	 * @return The response to the command, or the error response of the exception raised while handling it.
	 */
	public synchronized byte[] transportLayer(byte[] command, int timeout) {
		try {
			// This uses the same conversion as protocolLayer, and since both methods lock the
			// driver, a transport exchange cannot interleave with an APDU exchange from another
			// thread.
			return sendAndReceiveTransportLayer(command, timeout, false);
		}
		catch(STSCardReaderException ex) {
			return ex.getErrorResponse();
		}
	}

	/**
	 * This method is called by transportLayer for a normal transmission.
	 *
	 * @param command  The original buffer that has been propagated up through the protocol layer (without protocol structure).
	 * @param timeout   The length of time to wait for unsolicited messages if notify is true.
	 * @param notify   If this flag is set to true it assumes the buffer contains one or more unsolicited messages. Its read timeout is set to the
	 *                 value passed in the <CODE>timeout</CODE> parameter and it returns immediately it receives the amount of information determined by the specific protocol.
	 *
	 * @return  The data received from the smart card reader in response to the command.
	 * @exception STSCardReaderException On an error receiving the response.
	 */
	protected abstract byte[] sendAndReceiveTransportLayer(byte[] command, int timeout, boolean notify) throws STSCardReaderException;

	/**
	 * This method is overriden solely to allow other classes to communicate with subclasses.
	 */
	public void interruptTransportLayer() {
		// This delegates so that each concrete driver interrupts its own layers.
		interruptLayers();
	}

	/**
	 * This method gets called by interruptTransportLayer. Subclasses should implement this method
	 * and call the interrupt method of each of their communications layers.
	 */
	protected abstract void interruptLayers();

	/**
	 * Determines, through the physical layer, whether the data received so far forms a complete message.
	 * @param data   The data that has currently been received from the card reader.
	 * @param dataLength   The number of bytes within <CODE>data</CODE>.
	 */
	public boolean isNotify(byte[] data, int dataLength) {
		try	{
			// If the completeness check throws, the data counts as complete, so the read stops
			// instead of waiting.
			return physicalLayer.isMessageComplete(data, dataLength);
		}
		catch(STSCardReaderException ex) {
			return true;
		}
	}
}
