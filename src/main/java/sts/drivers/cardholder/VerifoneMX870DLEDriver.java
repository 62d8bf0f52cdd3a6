/*
 * Drives a serial PIN pad by turning APDUs into framed link messages and back. protocolLayer
 * answers a few commands locally, rewrites display and menu text to UTF-8, and passes the rest to
 * transportLayer. transportLayer escapes the APDU, has sendMessage frame it as STX, data, ETX, LRC
 * and resend it until ACKed, then has receiveMessage gather bytes until a frame decodes and ACK or
 * NAK it. Bytes that arrive unasked reach isNotify, which starts a thread running run to read one
 * frame and hand it to the listeners; syncCommsInProgress keeps that reader from starting during a
 * synchronous exchange. Track 2 data comes from background reads that getBackgroundTracks caches
 * and getTrack parses once and then clears.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

public class VerifoneMX870DLEDriver extends STSSerialSmartHybridPinPadReader implements Runnable {

	private static final String version = "Verifone Pin Pad Reader MX870 DLE 1.00 11/10/2006";

	public VerifoneMX870DLEDriver() {
	}

	public String getVersion() {
		return VerifoneMX870DLEDriver.version;
	}

	// Constants
	private static final int LINKLEVELTIMEOUT = 2000;
	/**
	 * Each send attempt waits up to LINKLEVELTIMEOUT ms for an ACK, so three unanswered attempts
	 * take about 3 x 2000 = 6000 ms before sendMessage sends EOT and gives up; run also uses
	 * LINKLEVELTIMEOUT as its receive timeout.
	 */
	private static final int SENDATTEMPTS = 3;

	// Message elements
	private static final int STRT = 0;
	private static final int DATA = 1;

	/**
	 * ASCII control bytes of the link protocol; encodeMessage escapes each of them, DLE included,
	 * when it appears in payload data, and getSTX/getETX count the DLEs before a delimiter to tell
	 * escaped bytes from real ones.
	 */
	private static final byte STX = 02;
	private static final byte ETX = 03;
	private static final byte EOT = 04;
	private static final byte ENQ = 05;
	private static final byte ACK = 06;
	private static final byte NAK = 21;
	private static final byte DLE = 16;

	/**
	 * Empty result that receiveMessage returns on timeout or interrupt, which transportLayer tells
	 * apart from null (failure).
	 */
	private static final byte[] NO_DATA = new byte[0];
	private static final byte[] EOT_DATA = {EOT};
	private static final byte[] ENQ_DATA = {ENQ};
	private static final byte[] ACK_DATA = {ACK};
	private static final byte[] NAK_DATA = {NAK};

	/**
	 * APDU that sendCancelCommand frames and sends when a command gets no usable reply.
	 */
	private static final byte[] CANCEL = {(byte) 0xFF, (byte) 0x0B, 0x00, 0x00, 0x00};


	/**
	 * Set by interruptTransportLayer(); a synchronous receiveMessage whose read comes back empty
	 * clears it and returns NO_DATA. Async reads ignore it, so it stays set until the next
	 * synchronous empty read.
	 */
	boolean interruptTransportLayer = false;

	/**
	 * True during a synchronous transportLayer exchange or while the async reader started by
	 * isNotify runs; isNotify starts no new reader while it is set.
	 */
	private boolean syncCommsInProgress = false;
	/**
	 * Copy of the bytes that triggered isNotify; run only logs it.
	 */
	private byte[] asyncData = new byte[0];

	private STSAPDUTranslator translator = new STSAPDUTranslator();

	/**
	 * Set once a command numbered 301, 302 or 306 has been sent and cleared by 10 or 11; while it
	 * is set, the next such command first waits 2 s and shows message 26 before message 25.
	 */
	private boolean sameTransaction = false;

	/**
	 * Used by getBackgroundTracks: a read answered with status 8E 0C is followed by an enable and
	 * a second read.
	 */
	private static final byte[] ENABLE_BACKGROUND_MSR = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x01, 0x00};
	private static final byte[] READ_BACKGROUND_MSR = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x02, 0x00};
	/**
	 * Last successful background read longer than 11 bytes; getTrack parses it and clears it, and
	 * commands 25/27 and a long run of failed reads also clear it.
	 */
	private byte[] backgroundMsrCache = null;
	/**
	 * Countdown of failed background reads, reloaded to MAXMSRCOUNT on each successful read.
	 */
	private int resetBackgroundMsrCount = 0;
	private static final int MAXMSRCOUNT = 140;

	// Commands handled locally are answered here, the rest are sent to the pin pad
	protected byte[] protocolLayer(final byte[] command, final int timeout) {

		// Returns a response APDU ending in two status bytes and does not throw: a closed reader
		// gives GENERAL_ERROR, an APDU the translator rejects gives that exception's error
		// response, and any other exception becomes an error response built from its text.
		try {
			super.debug("\n");

			byte[] apdu = command;

			if (!super.state) {
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

			}

			// Check to see if the requested command is to be processed locally or on the pin pad
			int cardreaderCommand;
			try {
				cardreaderCommand = translator.translateAPDU(apdu);
			} catch (final STSCardReaderException ex) {
				return ex.getErrorResponse();
			}

			// Dispatches on the number translateAPDU returns; 0, 10, 11 and unlisted numbers go
			// straight to transportLayer, and 10/11 also end the sameTransaction run so the next
			// 301/302/306 skips the pause.
			switch (cardreaderCommand) {
				case 0:
					return transportLayer(apdu, timeout);
				case 10:
				case 11:
					sameTransaction = false;
					return transportLayer(apdu, timeout);
				case 13:
				case 19:
					// Nothing to send to the pin pad
					return STSSerialPortConstants.RESP_OK;
				// The cached background track data is dropped before these are sent, so a later
				// getTrack cannot return data read before them.
				case 25:
				case 27:
					deleteBackgoundMsr();
					return transportLayer(apdu, timeout);
				case 32:
					return displayStringCodeTable(apdu, timeout);
				case 301:
				case 302:
				case 306:
					// For the second and later of these commands in one run, a 2-second pause and
					// message 26 come before message 25; an interrupted sleep is ignored.
					if (sameTransaction) {
						try {
							Thread.sleep(2000);
						} catch (Exception ex) {
						}
						displayMessage(26);
					}
					displayMessage(25);
					sameTransaction = true;
					return transportLayer(apdu, timeout);
				case 308:
					// Menu text is converted to UTF-8 and sent as a customer action command, so a
					// pin pad that does not answer gets a cancel.
					return executeMenuSelectionAPDU(apdu, timeout);
				default:
					return transportLayer(apdu, timeout);
			}
		} catch (final Exception err) {
			super.debugTime("[VerifoneMX870DLEDriver-protocolLayer] Exception :" + err.toString() + "\n");
			return new STSCardReaderException(err.toString()).getErrorResponse();

		}

	}

	/* Interface through which we access the transport layer */
	public synchronized byte[] transportLayer(final byte[] message, final int timeout, final boolean customerActionCommand) {
		// Same as the two-argument form, except that when customerActionCommand is set and the
		// reply ends in the two SERIAL_PORT_NOT_RESPONDING status bytes, a cancel is sent and its
		// reply returned. A cancel failing with STSCardReaderException returns that exception's
		// error response; any other failure returns the original NOT_RESPONDING reply.
		final byte[] response = transportLayer(message, timeout);
		if ((!customerActionCommand) || (response == null) || (response.length < 2) || (response[response.length - 2] != STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0])
				|| (response[response.length - 1] != STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])) {
			return response;
		}
		// Customer action command received no response from PIN PAD so we cancel it.
		super.debugTime("[VerifoneMX870DLEDriver-transportLayer] CustomerActionCommand received SERIAL_PORT_NOT_RESPONDING, cancelling their command\n");
		try {
			return sendCancelCommand(timeout);
		} catch (final STSCardReaderException ex) {
			super.debugTime("[VerifoneMX870DLEDriver-transportLayer] Cancel command failed " + ex.getMessage() + "\n");

			// Already have a formatted response from connector
			return ex.getErrorResponse();
		} catch (final Exception ex) {
			super.debugTime("[VerifoneMX870DLEDriver-transportLayer] Cancel command failed " + ex.getMessage() + "\n");
			return response;
		}
	}

	/* Interface through which we access the transport layer */
	public synchronized byte[] transportLayer(final byte[] message, final int timeout) {

		// Runs one synchronous exchange: escape the APDU, send it until ACKed, then wait up to
		// timeout ms for the reply frame. No ACK maps to NOT_RESPONDING, a failed or malformed
		// receive or a reply under 2 bytes to COMMUNICATIONS_ERROR, and any thrown exception,
		// including one from the cancel, to an error response.
		super.debugBytes("[VerifoneMX870DLEDriver-transportLayer] timeout:" + timeout + " entered with:", message, true);

		final byte[] encodedCommand = encodeMessage(message);

		super.debugBytes("[VerifoneMX870DLEDriver-transportLayer] Encoded as :", encodedCommand, true);

		try {
			final byte[] response;
			// Stops isNotify from starting its async reader while this exchange uses the port; the
			// finally block clears it on every exit.
			syncCommsInProgress = true;
			byte[] additionalData = sendMessage(encodedCommand);
			if (additionalData == null) {
				super.debugTime("[VerifoneMX870DLEDriver-transportLayer] SERIAL_PORT_NOT_RESPONDING\n");
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			response = receiveMessage(additionalData, timeout, false);
			if (response == null) {
				super.debugTime("[VerifoneMX870DLEDriver-transportLayer] NULL - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			} // No response to our command: if PIN cancel control is set we send a cancel
			// An empty reply means the wait timed out or was interrupted; with PIN cancel control
			// set, the pending command is cancelled and the cancel's own reply is returned instead
			// of NOT_RESPONDING.
			if ((response.length == 0) && (super.terminal.pinVerification.getPinCancelControl() != 0)) {
				super.debugTime("[VerifoneMX870DLEDriver-transportLayer] PIN Bypass - sending cancel command\n");
				return sendCancelCommand(timeout);

			}

			if (response.length == 0) {
				super.debugTime("[VerifoneMX870DLEDriver-transportLayer] NO DATA - SERIAL_PORT_NOT_RESPONDING\n");
				super.firstEvent = true;
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			if (response.length < 2) {
				super.debugTime("[VerifoneMX870DLEDriver-transportLayer] SHORT DATA - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}
			super.debugBytes("[VerifoneMX870DLEDriver-transportLayer] timeout:" + timeout + " exit with:", response, true);
			return response;

		} catch (final Exception err) {
			super.debugTime("[VerifoneMX870DLEDriver-transportLayer] Exception:" + err.toString() + "\n");
			return new STSCardReaderException(err.toString()).getErrorResponse();

		} catch (final Error ex) {
			super.debugTime("[VerifoneMX870DLEDriver-transportLayer] Error:" + ex.toString() + "\n");
			return new STSCardReaderException(ex.toString()).getErrorResponse();

		} finally {
			syncCommsInProgress = false;
		}
	}

	/**
	 * Frames and sends CANCEL, then waits up to timeout ms for its reply. Failures are thrown as
	 * STSCardReaderException carrying NOT_RESPONDING (no ACK) or COMMUNICATIONS_ERROR (no valid
	 * frame), so callers can return getErrorResponse() as is; an empty reply is returned
	 * unchanged.
	 */
	private byte[] sendCancelCommand(final int timeout) throws UnsupportedCommOperationException, IOException, STSCardReaderException {
		final byte[] additionalData = sendMessage(encodeMessage(CANCEL));
		if (additionalData == null) {
			super.debugTime("[VerifoneMX870DLEDriver-transportLayer] CANCEL - SERIAL_PORT_NOT_RESPONDING\n");
			throw new STSCardReaderException(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
		}
		final byte[] response = receiveMessage(additionalData, timeout, false);
		if (response == null) {
			super.debugTime("[VerifoneMX870DLEDriver-transportLayer] CANCEL - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
			throw new STSCardReaderException(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
		}
		return response;
	}

	/**
	 * Frames an already escaped message and sends it until the pin pad ACKs, returning the bytes
	 * that came after the ACK (possibly none), or null after three attempts without ACK or on any
	 * exception.
	 */
	private byte[] sendMessage(final byte[] message) throws UnsupportedCommOperationException, IOException {

		try {
			super.debugBytes("[VerifoneMX870DLEDriver-sendMessage] entered with:", message);

			// Three extra bytes for STX, ETX and LRC. The LRC starts as ETX and is XORed with each
			// message byte, so it covers the escaped data and ETX but not STX. Example: message 41
			// 42 gives 02 41 42 03 00, since 03 ^ 41 ^ 42 = 00.
			final byte txdata[] = new byte[message.length + 3];

			txdata[STRT] = STX;
			txdata[txdata.length - 2] = ETX;
			final int LRC = txdata.length - 1;

			txdata[LRC] = ETX;

			for (int ix = 0, iy = 1; ix < message.length; ix++) {
				txdata[iy] = message[ix];
				txdata[LRC] ^= txdata[iy++];
			}

			for (int sendAttempts = 0; sendAttempts < VerifoneMX870DLEDriver.SENDATTEMPTS; sendAttempts++) {
				super.debugBytes("[VerifoneMX870DLEDriver-sendMessage] send attempt:" + (sendAttempts + 1) + " timeout:" + VerifoneMX870DLEDriver.LINKLEVELTIMEOUT + " sending:", txdata);
				// Each attempt resends the whole frame and reads for up to 2000 ms; a reply with
				// no ACK in it, such as a NAK, just leads to the next attempt.
				final byte[] rxdata = super.port.physicalLayer(txdata, VerifoneMX870DLEDriver.LINKLEVELTIMEOUT);
				super.debugBytes("[VerifoneMX870DLEDriver-sendMessage] received:", rxdata);
				int ix = 0;
				// Finds the first ACK in the reply. Anything after it is the start of the pin pad's
				// answer and is handed on to receiveMessage.
				while (ix < rxdata.length && rxdata[ix] != ACK) {
					ix++;
				}
				if (ix < rxdata.length) {
					final byte[] additionalData = new byte[rxdata.length - ix - 1];
					System.arraycopy(rxdata, ix + 1, additionalData, 0, additionalData.length);
					super.debugBytes("[VerifoneMX870DLEDriver-sendMessage] returning additional data:", additionalData);
					return additionalData;
				}
			}
			// Retries exceeded: send EOT as no response
			super.debugBytes("[VerifoneMX870DLEDriver-sendMessage] timeout:" + VerifoneMX870DLEDriver.LINKLEVELTIMEOUT + " send attempts exceeded: sent EOT", VerifoneMX870DLEDriver.EOT_DATA);
			// The EOT is written without waiting for a reply; null is then returned so
			// transportLayer reports NOT_RESPONDING.
			super.port.physicalLayerWriteOnly(VerifoneMX870DLEDriver.EOT_DATA, 0);

		} catch (final Exception ex) {
			super.debugTime("[VerifoneMX870DLEDriver-sendMessage] Exception: " + ex.toString() + "\n");
		} catch (final Error er) {
			super.debugTime("[VerifoneMX870DLEDriver-sendMessage] Error: " + er.toString() + "\n");

		}

		super.debugTime("[VerifoneMX870DLEDriver-sendMessage] returning null\n");
		return null;
	}

	/**
	 * Collects bytes until a whole frame decodes, ACKs it and returns the unescaped payload.
	 * Returns NO_DATA when the timeout passes with nothing received or a synchronous read is
	 * interrupted, and null when bytes came but no valid frame formed, when an async read gets a
	 * bad LRC, or on any exception. additionalData holds bytes sendMessage already read after the
	 * ACK.
	 */
	private synchronized byte[] receiveMessage(byte[] additionalData, final int timeout, final boolean async) throws UnsupportedCommOperationException, IOException {

		byte[] rxdata;
		byte[] newrxdata;

		if (additionalData == null) {
			additionalData = VerifoneMX870DLEDriver.NO_DATA;
		}

		rxdata = additionalData;
		// Entering with data makes the first pass check it for a frame before reading;
		// receiveAttempts is decremented on that pass so it is not counted in the logged attempt
		// number.
		boolean skip = rxdata.length != 0;
		final long expiryTime = java.lang.System.currentTimeMillis() + timeout;
		int remainingTimeout = timeout, receiveAttempts = 1;
		newrxdata = VerifoneMX870DLEDriver.NO_DATA;

		try {
			super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] timeout:" + timeout + " entered with", rxdata);
			while (true) {
				if (java.lang.System.currentTimeMillis() > expiryTime) {
					super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] timeout expired: data so far", rxdata);
					break;
				}

				// If we enter with some data then we want to see if there is a valid message, if there is not proceed to get more data
				if (skip) {
					skip = false;
					receiveAttempts--;
				} else {
					super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] receive attempt:" + receiveAttempts + " timeout:" + remainingTimeout + " data so far", rxdata);
					// Each read gets only the time left until expiryTime, so the whole call stays
					// near timeout however many reads it takes.
					newrxdata = super.port.physicalLayerAdvanced(VerifoneMX870DLEDriver.NO_DATA, remainingTimeout, false, false);
					remainingTimeout = (int) (expiryTime - java.lang.System.currentTimeMillis());
					super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] new received", newrxdata);

					final byte[] temp = rxdata;
					rxdata = new byte[rxdata.length + newrxdata.length];
					System.arraycopy(temp, 0, rxdata, 0, temp.length);
					System.arraycopy(newrxdata, 0, rxdata, temp.length, newrxdata.length);
					super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] data so far now", rxdata);

					// An empty read with time left just reads again; with none left, an empty
					// buffer returns NO_DATA and partial data breaks out to return null.
					if (newrxdata.length == 0) {
						if (async || !interruptTransportLayer) {
							if (remainingTimeout > 0) {
								super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] no data received: still some timeout remaining: received", rxdata);
								receiveAttempts++;
								continue;
							} else if (rxdata.length == 0) {
								super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] no data received: returning NO_DATA: received", rxdata);
								return VerifoneMX870DLEDriver.NO_DATA;
							} else {
								break;
							}
						} else {
							// Consumes the interrupt request so the next synchronous exchange is
							// not cut short by it.
							interruptTransportLayer = false;
							super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] interrupted: returning NO_DATA: received", rxdata);
							return VerifoneMX870DLEDriver.NO_DATA;
						}
					}
				}
				super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] rxData :", rxdata);

				// We have some data - Check data received to see if there is at least one valid message
				final int stxPtr = getSTX(rxdata);
				final int etxPtr = getETX(rxdata);
				super.debugTime("[VerifoneMX870DLEDriver-receiveMessage] getSTX:" + stxPtr + " getETX:" + etxPtr + "\n");
				// Needs an STX before the ETX and at least one byte after the ETX for the LRC,
				// otherwise more data is read; bytes before the STX and after the LRC are dropped.
				if ((stxPtr != -1) && (etxPtr != -1) && (stxPtr < etxPtr) && (rxdata.length > etxPtr + 1)) {

					// We seem to have found a valid packet - get what we think is valid then see if we can decode it ok.
					final byte[] encodedMessage = new byte[etxPtr - stxPtr + 2];

					for (int ix = stxPtr; ix < etxPtr + 2; ix++) {
						encodedMessage[ix - stxPtr] = rxdata[ix];
					}

					final byte[] returnData = decodeMessage(encodedMessage);

					if (returnData != null) {

						super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] sent ACK: received", rxdata);
						super.port.physicalLayerWriteOnly(VerifoneMX870DLEDriver.ACK_DATA, 0);
						super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] returning received message:", returnData);
						return returnData;
					} else {
						super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] Bad LRC sent NAK: received", rxdata);
						super.port.physicalLayerWriteOnly(VerifoneMX870DLEDriver.NAK_DATA, 0);
						if (async) {
							break;
						}
						// After a NAK the buffer is emptied so the resent frame is parsed on its
						// own, still within the same overall timeout.
						rxdata = NO_DATA;
					}
				}
				receiveAttempts++;
			}
		} catch (final Exception ex) {
			if (super.isDebugOn()) {
				super.debugTime("[VerifoneMX870DLEDriver-receiveMessage] Exception: " + ex.toString() + "\n");
				ex.printStackTrace();
			}
		} catch (final Error err) {
			super.debugTime("[VerifoneMX870DLEDriver-receiveMessage] Error: " + err.toString() + "\n");
		} finally {
			// Clears the flag isNotify set before starting this reader, so a later notification
			// can start another.
			if (async) {
				syncCommsInProgress = false;
			}
		}

		super.debugBytes("[VerifoneMX870DLEDriver-receiveMessage] returning null: received", rxdata);
		return null;
	}

	/**
	 * Puts DLE before every STX, ETX, DLE, EOT, ENQ, ACK and NAK byte so none can be taken for a
	 * delimiter. Example: 01 03 10 becomes 01 10 03 10 10. The first pass only counts such bytes
	 * so the output is allocated at its exact size.
	 */
	private byte[] encodeMessage(final byte[] message) {

		byte encodedMessage[] = null;

		// First we calculate the new number of bytes from any special characters found in the clear text message
		int totalSpecialChars = 0;
		for (int ix = 0; ix < message.length; ix++) {
			if ((message[ix] == STX) || (message[ix] == ETX) || (message[ix] == DLE) || (message[ix] == EOT) || (message[ix] == ENQ) || (message[ix] == ACK) || (message[ix] == NAK)) {
				totalSpecialChars++;
			}
		}

		// Now we create a new buffer to hold the encoded message, as each special character
		// in the clear text message is written as DLE followed by that character
		encodedMessage = new byte[message.length + totalSpecialChars];
		int encodedIdx = 0;
		for (int ix = 0; ix < message.length; ix++) {
			if ((message[ix] == STX) || (message[ix] == ETX) || (message[ix] == DLE) || (message[ix] == EOT) || (message[ix] == ENQ) || (message[ix] == ACK) || (message[ix] == NAK)) {

				encodedMessage[encodedIdx] = DLE;
				encodedIdx++;
			}
			encodedMessage[encodedIdx] = message[ix];
			encodedIdx++;
		}
		return encodedMessage;
	}

	/**
	 * This method receives an encoded message and locates the last STX that is not escaped by a DLE, searching back from the end of the message.
	 */
	private int getSTX(final byte message[]) {

		// An STX counts when the run of DLEs right before it is even: 10 02 is escaped, 10 10 02
		// is an escaped DLE then a real STX. An STX directly after an ETX not preceded by DLE is
		// skipped as that frame's LRC, and in ETX DLE STX the DLE is taken as the LRC, so the DLEs
		// before the ETX are counted instead. Returns the index, or -1.
		int conseqDLE;

		for (int counter = message.length - 1; counter >= 0; counter--) {
			conseqDLE = 0;
			if (message[counter] == STX) {
				if ((counter > 1) && (message[counter - 1] == DLE) && (message[counter - 2] == ETX)) {
					for (int innerLoop = counter - 3; innerLoop >= 0; innerLoop--) {
						if (message[innerLoop] == DLE) {
							conseqDLE++;
						} else {
							break;
						}
					}
					if (isEven(conseqDLE)) {
						return counter;
					}
				} else if ((counter <= 1) || (message[counter - 1] != ETX) || (message[counter - 2] == DLE)) {
					conseqDLE = 0;
					for (int innerLoop = counter - 1; innerLoop >= 0; innerLoop--) {
						if (message[innerLoop] == DLE) {
							conseqDLE++;
						} else {
							break;
						}
					}
					if (isEven(conseqDLE)) {
						return counter;
					}
				}

			}
		}
		return -1;

	}

	/**
	 * This method receives an encoded message and locates the last ETX that is not escaped by a DLE, searching back from the end of the message.
	 */
	private int getETX(final byte message[]) {
		// An ETX counts when preceded by an even run of DLEs. For two ETXs in a row, an even run
		// before the first means it ends the frame and the second is its LRC, so the later one is
		// skipped and the earlier found on the next step; an odd run means the first is escaped
		// data and the second is returned. Returns -1 if none.
		int conseqDLE;

		for (int counter = message.length - 1; counter >= 0; counter--) {
			conseqDLE = 0;
			if (message[counter] == ETX) {
				if ((counter > 0) && (message[counter - 1] == ETX)) {
					for (int innerLoop = counter - 2; innerLoop >= 0; innerLoop--) {
						if (message[innerLoop] == DLE)
                         {
                            conseqDLE++;
                        } else {
                            break;
                        }
					}
					if (!isEven(conseqDLE)) {
						return counter;
					}
				} else {
					conseqDLE = 0;
					for (int innerLoop = counter - 1; innerLoop >= 0; innerLoop--) {
						if (message[innerLoop] == DLE) {
							conseqDLE++;
						} else {
							break;
						}
					}
					if (isEven(conseqDLE)) {
						return counter;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * This method tests if the number passed in is even and returns true if it is or false if odd
	 */
	private boolean isEven(final int numberToCheck) {
		return ((numberToCheck % 2) == 0);
	}

	/**
	 * Checks and unescapes one frame STX, data, ETX, LRC, returning the payload, or null for a
	 * null, short or malformed frame or a wrong LRC; the LRC is recomputed over every byte between
	 * STX and the LRC, DLEs and ETX included, as sendMessage builds it.
	 */
	private synchronized byte[] decodeMessage(final byte[] message) {

		if (message == null) {
			super.debug("[VerifoneMX870DLEDriver-decodeMessage] message is null\n");
			return null;
		}
		super.debugBytes("[VerifoneMX870DLEDriver-decodeMessage] Entered with :", message);
		int countDLE = 0;
		int LRC = 0;

		if ((message.length >= 4) && (message[0] == STX) && (message[message.length - 2] == ETX)) {

			// Counts escapes only: the byte after each DLE is skipped, so an escaped DLE (10 10)
			// counts once.
			for (int ix = 1; ix < message.length - 2; ix++) {
				if (DLE == message[ix]) {
					countDLE++;
					ix++;
				}
			}

			// Bytes are sign-extended to int, and the XOR of sign-extended bytes is the sign
			// extension of their byte XOR, so the comparison with the signed LRC byte is exact.
			for (int ix = 1; ix < message.length - 1; ix++) {
				LRC ^= message[ix];
			}

			if (LRC != message[message.length - 1]) {
				super.debugTime("VerifoneMX870DLEDriver-decodeMessage] Invalid checksum " + LRC + " and " + message[message.length - 1] + "\n");
				return null;
			}

			// Length minus STX, ETX, LRC and one byte per escape. Example: 02 41 10 03 03 51 has
			// one escape and LRC 41^10^03^03 = 51, giving 41 03.
			final byte decodedMessage[] = new byte[message.length - countDLE - 3];

			int decodeIdx = 0;

			for (int ix = 1; ix < message.length - 2; ix++) {
				if (DLE == message[ix]) {
					ix++;
				}
				decodedMessage[decodeIdx] = message[ix];
				decodeIdx++;
			}
			return decodedMessage;

		} else {
			super.debugTime("[VerifoneMX870DLEDriver-decodeMessage] Message format bad - length:" + message.length + "\n");
		}
		return null;
	}

	/**
	 * Returns false when the given bytes hold nothing of interest: no ETX with a byte after it and
	 * no ACK, NAK, ENQ or EOT; a length of zero or less skips this check. Otherwise, if no
	 * exchange or async read is running, it marks one as running, copies the bytes and starts a
	 * thread running run; it then returns true, as it also does on exception.
	 */
	public boolean isNotify(final byte[] data, final int length) {

		try {
			if (length > 0) {
				boolean interestingDataGrabbed = false;
				for (int ix = 0; ix < length; ix++) {
					if (((data[ix] == ETX) && (ix + 1 < length)) || (data[ix] == ACK) || (data[ix] == NAK) || (data[ix] == ENQ) || (data[ix] == EOT)) {
						interestingDataGrabbed = true;
						break;
					}
				}
				if (!interestingDataGrabbed) {
					return false;
				}
			}

			// else need to listen to rest of message
			if (!syncCommsInProgress) {
				syncCommsInProgress = true;
				asyncData = new byte[length];
				System.arraycopy(data, 0, asyncData, 0, asyncData.length);
				(new Thread(this)).start();
			}
			return true;

		} catch (final Exception err) {
			super.debugTime("[VerifoneMX870DLEDriver-isNotify] Exception: " + err.toString() + "\n");
			return true;
		}
	}

	/**
	 * Reads one frame with the async rules of receiveMessage and a 2000 ms timeout, starting from
	 * no data, and passes a non-empty payload to every registered listener as an STSEvent built
	 * with 0, holding the listener list's lock meanwhile.
	 */
	public void run() {

		super.debugBytes("[VerifoneMX870DLEDriver-run] async data received", asyncData, true);
		try {

			final byte[] message = receiveMessage(null, VerifoneMX870DLEDriver.LINKLEVELTIMEOUT, true);
			if ((message != null) && (message.length > 0)) {
				super.debugBytes("[VerifoneMX870DLEDriver-run] async data event:", message);
				synchronized (super.ioEventListeners) {
					for (int ix = 0; ix < super.ioEventListeners.size(); ix++) {
						((STSEventListener) super.ioEventListeners.elementAt(ix)).eventOccurred(new STSEvent(this, 0, message));
					}
				}
			}
		} catch (final Exception err) {
			super.debugTime("[VerifoneMX870DLEDriver-run] Exception: " + err.toString() + "\n");
		}
	}

	/**
	 * The flag is set before the port is interrupted; when a synchronous read next comes back
	 * empty, receiveMessage returns NO_DATA, and transportLayer then sends a cancel if PIN cancel
	 * control is set or reports NOT_RESPONDING.
	 */
	public void interruptTransportLayer() {
		try {
			super.debugTime("[VerifoneMX870DLEDriver-interruptTransportLayer] Interrupting transport layer\n");
			interruptTransportLayer = true;
			super.port.interruptPhysicalLayer();
		} catch (final Exception err) {
			super.debugTime("[VerifoneMX870DLEDriver-interruptTransportLayer Exception:" + err.toString() + "\n");
		} catch (final Error err) {
			super.debugTime("[VerifoneMX870DLEDriver-interruptTransportLayer] Error:" + err.toString() + "\n");
		}
	}

	/**
	 * Returns the pin pad's raw reply. A 90 00 reply reloads the countdown and replaces the cache,
	 * or clears it if the reply is 11 bytes or less. Other replies count down: from 140 after a
	 * success it takes 141 failures in a row to clear the cache, while before any success the
	 * first failure clears it (0 goes to -1).
	 */
	public synchronized byte[] getBackgroundTracks(final boolean clearBuffer) {
		if (clearBuffer) {
			deleteBackgoundMsr();
		}
		if (!super.state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if (getReadMode() != 1) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		byte[] response = super.exchangeAPDU(VerifoneMX870DLEDriver.READ_BACKGROUND_MSR, super.globalTimeout);
		if ((response.length > 1) && (response[response.length - 2] == (byte) 0x8E) && (response[response.length - 1] == (byte) 0x0C)) {
			super.exchangeAPDU(VerifoneMX870DLEDriver.ENABLE_BACKGROUND_MSR, super.globalTimeout);
			response = super.exchangeAPDU(VerifoneMX870DLEDriver.READ_BACKGROUND_MSR, super.globalTimeout);
		}
		if ((response.length > 1) && (response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 0x00)) {
			resetBackgroundMsrCount = VerifoneMX870DLEDriver.MAXMSRCOUNT;
			if (response.length > 11) {
				backgroundMsrCache = response;
			} else {
				deleteBackgoundMsr();
			}
		} else {
			resetBackgroundMsrCount--;
			if (resetBackgroundMsrCount < 0) {
				resetBackgroundMsrCount = VerifoneMX870DLEDriver.MAXMSRCOUNT;
				deleteBackgoundMsr();
			}
		}
		return response;
	}

	public int getReadMode() {
		return 1;
	}

	/**
	 * Returns track 2 data followed by 90 00, a fixed no-data reply, or an error status; any other
	 * track number is not supported. The cache is cleared after it is parsed, and also on
	 * exception, so a cached read is returned at most once.
	 */
	public synchronized byte[] getTrack(final int trackNumber) {

		try {
			if (!super.state) {
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			if (trackNumber != 2) {
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}

			if (getReadMode() != 1) {
				// Pin pad not used for card capture
				final byte[] command = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, 0x00, (byte) 0x03, 0x00, 0x00, (byte) trackNumber, 0x00};
				super.response = super.exchangeAPDU(command, super.globalTimeout + 15000);
				if (super.response.length < 2) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}
				if ((super.response[super.response.length - 2] == (byte) 0x90) && (super.response[super.response.length - 1] == 0x00)) {
					int ix = 0;
					if ((super.response.length >= 5) && (super.response[ix++] == 0)) {
						final int ln = super.response[ix++] * 256 + super.response[ix++];
						if (ix + ln > super.response.length - 2) {
							super.response = STSSerialPortConstants.RESP_OK;
						} else {
							final byte[] temp = super.response;
							super.response = new byte[ln + 2];
							System.arraycopy(temp, ix, super.response, 0, super.response.length - 2);
							super.response[super.response.length - 2] = (byte) 0x90;
						}
					} else {
						super.response = STSSerialPortConstants.RESP_OK;
					}
				}
			} else {
				// Card capture using pin pad
				if (!super.cardInsertionStatusPolling.isEnabled()) {
					getBackgroundTracks(true);
				}
				super.response = STSSerialPortConstants.RESP_OK;
				if ((backgroundMsrCache != null) && (backgroundMsrCache.length >= 11)) {
					if ((backgroundMsrCache[backgroundMsrCache.length - 2] == (byte) 0x90) && (backgroundMsrCache[backgroundMsrCache.length - 1] == 0x00)) {
						// The cache starts with a block whose 2-byte big-endian length sits at
						// bytes 1-2; ix skips it to the next block, which must start with 0 and
						// carry its own 2-byte length. Example: a 16-byte cache with first length
						// 2 gives ix 5; byte 5 is 0, bytes 6-7 give ln 3, and bytes 8-10 are
						// returned since 8 + 3 <= 16 - 5.
						int ix = ((backgroundMsrCache[1] & 0xFF) * 256) + (backgroundMsrCache[2] & 0xFF) + 3;
						if (ix <= backgroundMsrCache.length - 7) {
							if (backgroundMsrCache[ix++] == 0) {
								final int ln = backgroundMsrCache[ix++] * 256 + backgroundMsrCache[ix++];
								if (ix + ln <= backgroundMsrCache.length - 5) {
									super.response = new byte[ln + 2];
									System.arraycopy(backgroundMsrCache, ix, super.response, 0, super.response.length - 2);
									// The last byte is still 0 from allocation, completing the 90
									// 00 status.
									super.response[super.response.length - 2] = (byte) 0x90;
								}
							}
						}
					}
				}
			}
			deleteBackgoundMsr();
			// A bare 90 00 means no track was found and is replaced with a fixed three-byte
			// payload plus 90 00.
			if ((super.response.length == 2) && (super.response[0] == (byte) 0x90) && (super.response[1] == 0x00)) {
				final byte[] noData = {0x3B, 0x3F, 0x34, (byte) 0x90, 0x00};
				return noData;
			}
			return super.response;
		} catch (final Exception ex) {
			deleteBackgoundMsr();
			super.debugTime("[TrintechDriver-getTrack] Exception:" + ex.getMessage() + "\n");
			return new STSCardReaderException(ex.toString()).getErrorResponse();
		}
	}

	private void deleteBackgoundMsr() {
		backgroundMsrCache = null;
	}

	/**
	 * Re-encodes display text from ISO-8859-n, n taken from byte 5, to UTF-8. The text runs from
	 * byte 8 to just before the final byte; the first 8 bytes are kept, byte 5 becomes 0, a
	 * trailing 0 is appended and byte 4 is set to the UTF-8 length plus 3 for bytes 5-7. Example:
	 * with table 1, header, E9 and a final byte become header, C3 A9, 00 with byte 4 = 5. A code
	 * table with no matching charset throws and yields an error response.
	 */
	public byte[] displayStringCodeTable(final byte[] disPlayStringAPDU, final int timeoutIn) {
		try {
			super.debugBytes("[VerifoneMX870DLEDriver-displayStringCodeTable] Entered with:", disPlayStringAPDU, true);
			final int codeTable = disPlayStringAPDU[5] & 0xFF;
			final byte latin1Bytes[] = new byte[disPlayStringAPDU.length - 9];
			System.arraycopy(disPlayStringAPDU, 8, latin1Bytes, 0, latin1Bytes.length);
			super.debugBytes("[VerifoneMX870DLEDriver-displayStringCodeTable] Display text (" + codeTable + ":", latin1Bytes, true);
			final String iso8859Str = new String(latin1Bytes, "ISO-8859-" + codeTable);
			final byte[] utf8Bytes = iso8859Str.getBytes("UTF-8");
			final byte utf8EncAPDU[] = new byte[8 + utf8Bytes.length + 1];
			System.arraycopy(disPlayStringAPDU, 0, utf8EncAPDU, 0, 8);
			System.arraycopy(utf8Bytes, 0, utf8EncAPDU, 8, utf8Bytes.length);
			utf8EncAPDU[5] = 0x00; // Display string code
			utf8EncAPDU[utf8EncAPDU.length - 1] = 0x00; // Expected value
			utf8EncAPDU[4] = (byte) (utf8Bytes.length + 3);
			return transportLayer(utf8EncAPDU, timeoutIn);
		} catch (final Exception ex) {
			if (super.isDebugOn()) {
				super.debugTime("[VerifoneMX870DLEDriver-displayStringCodeTable]ERROR :" + ex.getMessage() + "\n");
				ex.printStackTrace();
			}
			return new STSCardReaderException(ex.toString()).getErrorResponse();
		}
	}

	/**
	 * Input: byte 5 code table, byte 6 title length L, L title bytes, a prompt count, then entries
	 * of code table, length and text up to the last byte. Each text becomes 0, UTF-8 length, UTF-8
	 * bytes; the count is copied, and a negative code table byte is read as 1. Example: header,
	 * Lc, 01 02 41 42 01 01 01 43, Le gives header, 08, 00 02 41 42 01 00 01 43.
	 */
	private byte[] executeMenuSelectionAPDU(final byte[] command, final int timeoutIn) {
		try {
			super.debugBytes("[VerifoneMX870DLEDriver-displayStringCodeTable] Entered with:", command, true);
			final ByteArrayOutputStream payload = new ByteArrayOutputStream(command.length);
			int codeTable = command[5];
			if (codeTable < 0) {
				codeTable = 1;
			}
			int length = command[6] & 0xFF;
			byte[] utf8bytes = new String(command, 7, length, "ISO-8859-" + codeTable).getBytes("UTF-8");
			payload.write(0);
			payload.write(utf8bytes.length);
			payload.write(utf8bytes);
			
			
			final int promptCount = command[7 + length];
			payload.write(promptCount);
            int offset = 7 + length + 1;
          
			while ( offset < command.length - 1) {
				
				codeTable = command[offset];
				if (codeTable < 0) {
					codeTable = 1;
				}
				length = command[offset+1] & 0xFF;
				utf8bytes = new String(command, offset+2, length, "ISO-8859-" + codeTable).getBytes("UTF-8");
				payload.write(0);
				payload.write(utf8bytes.length);
				payload.write(utf8bytes);
				offset = offset + 2 + length;
			}
			final byte[] payloadBytes = payload.toByteArray();
			final byte[] newCommand = new byte[5 + payloadBytes.length];
			System.arraycopy(command, 0, newCommand, 0, 4);	// CLA, INS etc
			newCommand[4] = (byte) payloadBytes.length;
			System.arraycopy(payloadBytes, 0, newCommand, 5, payloadBytes.length);
			// Sent as a customer action command, so a NOT_RESPONDING reply leads to a cancel.
			return transportLayer(newCommand, timeoutIn, true);
		} catch (final Exception ex) {
			if (super.isDebugOn()) {
				super.debugTime("[VerifoneMX870DLEDriver-displayStringCodeTable]ERROR :" + ex.getMessage() + "\n");
				ex.printStackTrace();
			}
			return new STSCardReaderException(ex.toString()).getErrorResponse();
		}
	}
}
