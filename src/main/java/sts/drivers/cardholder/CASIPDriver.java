/*
 * Drives a PIN pad card reader over a socket. Each APDU is framed as 'C', a one-digit sequence
 * character, a four-digit decimal length and the data, and the reply must come back framed as 'R',
 * the same sequence character and a length. protocolLayer maps each APDU to a code through the
 * translator. It then answers some codes locally, sends resets with their own timeout, and flags
 * commands that wait for the user so that a timeout sends a cancel instead. getBackgroundTracks
 * polls magnetic stripe data into msr, and getTrack splits it into tracks 1 to 3, adding a check
 * character and a 90 00 status.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;

import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;

public class CASIPDriver extends STSIPSmartHybridPinPadReader {

	private static final String version = "CAS Pin Pad Reader 1.20 27/08/2009";

	private STSAPDUTranslator translator = new STSAPDUTranslator();

	/**
	 * Set to 1 in open; getBackgroundTracks only reads while it is 1.
	 */
	private int readMode = 1;

	private byte msr[];
	/**
	 * After a good read msrCount restarts at MAXMSRCOUNT; each failed read decrements it, so 141
	 * failures in a row discard msr.
	 */
	private static int MAXMSRCOUNT = 140;
	private int msrCount;

	private final byte[] ENABLE_BACKGROUND_MSR = new byte[] { (byte) 0xff, 0x03, 0x02, 0x01, 0x00 };
	private final byte[] READ_BACKGROUND_MSR = new byte[] { (byte) 0xff, 0x03, 0x02, 0x02, 0x00 };
	private final byte[] CANCEL_COMMAND = new byte[] { (byte) 0xff, 0x0b, 0x00, 0x00, 0x00 };
	/**
	 * Returned by getTrack whenever the requested track cannot be taken from msr.
	 */
	private final byte[] NO_TRACK_DATA_AVAILABLE = new byte[] { 0x3b, 0x3f, 0x34, (byte) 0x90, 0x00 };


	/**
	 * Static, so the sequence counter is shared by every instance of this driver.
	 */
	private static int seqNo = 0;
	/**
	 * Set by protocolLayer for commands that wait for the user; sendReceiveMessage reads it on
	 * timeout to decide whether to send a cancel.
	 */
	private boolean waitingUserAction = false;
	private boolean interruptWaitForEvent = false;
	private boolean isTransportLayerInterrupted = false;


	public CASIPDriver() {

	}

	/**
	 * returns version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * opens port
	 */
	public void open() throws STSCardReaderException {

		debugTime("[CASIPDriver-open] Start open\n");

		super.open();

		messageHandler = new STSDisplayMessageLanguage(terminal);
		// Resetting these means a reopened driver starts with no stale track data and a full
		// failure budget.
		readMode = 1;
		msr = null;
		msrCount = MAXMSRCOUNT;

		debugTime("[CASIPDriver-open] Connected to Card Reader\n");

		firstEvent = true;
	}

	/**
	 * gets current mode of reader
	 */
	public int getReadMode() {
		return readMode;
	}

	/**
	 * gets background tracks
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {


		if (clearBuffer) {
			msr = null;
		}
		if (state == false) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if (readMode != 1) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		byte response[] = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		// A reply ending in 8E 0C triggers the enable command and one more read; that second reply
		// is used whatever it holds.
		if ((response.length > 1) && (response[response.length - 2] == (byte) 0x8e) && (response[response.length - 1] == (byte) 0x0c)) {
			exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);

			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		}

		// On 90 00 only replies longer than 11 bytes count as track data; shorter ones clear msr.
		if ((response.length > 1) && (response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == (byte) 0x00)) {
			msrCount = MAXMSRCOUNT;
			if (response.length > 11) {
				msr = response;
			} else {
				msr = null;
			}
		} else {
			// Any other status leaves msr as it was until the failure budget runs out.
			msrCount--;
			if (msrCount < 0) {
				msrCount = MAXMSRCOUNT;
				msr = null;
			}
		}


		return response;

	}

	/**
	 * gets track
	 */
	public byte[] getTrack(int trackNo) {

		debugTime("[CASIPDriver-getTrack] Entered function with:" + trackNo + "\n");

		if (state == false) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if ((trackNo != 1) && (trackNo != 2) && (trackNo != 3)) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		try {
			byte[] tk1 = null;
			byte[] tk2 = null;
			byte[] tk3 = null;

			// With insertion polling off, a fresh read is made here and old data cleared first;
			// otherwise the msr already held is used.
			if (cardInsertionStatusPolling.isEnabled() == false) {
				getBackgroundTracks(true);
			}
			if (msr != null)
				debugBytes("MSR:", msr, false);

			// msr holds three blocks, each a presence byte (0 means present), a two-byte length
			// and the data. For example 00 00 05 plus five bytes puts track 2's block at offset 8.
			if ((msr != null) && (msr.length >= 11) && (msr[msr.length - 2] == (byte) 0x90) && (msr[msr.length - 1] == (byte) 0x00)) {

				int lenTK1 = 0;
				int lenTK2 = 0;
				int lenTK3 = 0;

				int offset = 0;

				if (msr[0] == 0) {
					lenTK1 = ((msr[1] * 256) + (msr[2]));
					if (msr.length > 3 + lenTK1) {
						tk1 = new byte[lenTK1];
						System.arraycopy(msr, offset + 3, tk1, 0, tk1.length);
					}

				}
				// Track 1's length is always skipped, even when its presence byte is nonzero.
				offset = (((msr[1] * 256) + (msr[2]))) + 3;

				if (msr[offset] == 0) {
					lenTK2 = ((msr[offset + 1] * 256) + (msr[offset + 2]));
					// The track is copied only if msr holds all of it; otherwise it stays null and
					// NO_TRACK_DATA_AVAILABLE is returned.
					if (msr.length > 3 + offset + lenTK2) {
						tk2 = new byte[lenTK2];

						System.arraycopy(msr, offset + 3, tk2, 0, tk2.length);
					}

				}
				offset = offset + (((msr[offset + 1] * 256) + (msr[offset + 2]))) + 3;

				if (msr[offset] == 0) {
					lenTK3 = ((msr[offset + 1] * 256) + (msr[offset + 2]));

					if (msr.length > 3 + offset + lenTK3) {
						tk3 = new byte[lenTK3];
						System.arraycopy(msr, offset + 3, tk3, 0, tk3.length);
					}

				}

				byte[] result = null;
				if (trackNo == 1) {
					if (tk1 == null) {
						return NO_TRACK_DATA_AVAILABLE;
					}
					// Three extra bytes are reserved for the check character and the 90 00 status.
					result = new byte[tk1.length + 3];
					System.arraycopy(tk1, 0, result, 0, tk1.length);
				} else if (trackNo == 2) {
					if (tk2 == null) {
						return NO_TRACK_DATA_AVAILABLE;
					}
					result = new byte[tk2.length + 3];
					System.arraycopy(tk2, 0, result, 0, tk2.length);
					// Taking track 2 clears msr, so later reads need msr refilled first.
					msr = null;
				} else if (trackNo == 3) {
					if (tk3 == null) {
						return NO_TRACK_DATA_AVAILABLE;
					}
					result = new byte[tk3.length + 3];
					System.arraycopy(tk3, 0, result, 0, tk3.length);
				}

				// XORs each byte minus 0x30, skipping the first and last track bytes, starting
				// from 0x0b, then XORs 0x0f and sets 0x30. For track 3B 31 32 3F: 0x0b^1=0x0a,
				// ^2=0x08, ^0x0f=0x07, |0x30 gives 0x37.
				byte lrc = 0x0b;
				for (int i = 1; i < result.length - 4; i++) {
					lrc ^= ((byte) result[i]) - 0x30;
				}
				lrc ^= 0x0f;
				lrc |= 0x30;

				result[result.length - 3] = lrc;
				result[result.length - 2] = (byte) 0x90;
				result[result.length - 1] = 0;


				return result;

			} else {
				return NO_TRACK_DATA_AVAILABLE;
			}

		} catch (Exception e) {
			// Malformed lengths that index past msr end up here as an error response.
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Yields '0' to '9' in turn; after '9' seqNo is 10, so the next call wraps to '0'.
	 */
	private char getSeqNumber() {

		if (seqNo >= 10) {
			seqNo = 0;
		}

		char result = (char) (seqNo + 48);
		seqNo++;
		return result;
	}

	/**
	 * Steps back one so the next encodeMessage reuses the sequence character just sent. After '9'
	 * it goes from 10 to 9.
	 */
	private void decrementSeqNumber() {
		if (seqNo <= 0) {
			seqNo = 9;
		}

		seqNo--;
	}

	/**
	 * sends command to protocol layer
	 */
	protected byte[] protocolLayer(byte[] apdu, int timeout) {

		if (state == false) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		int p1 = 0;

		try {
			p1 = translator.translateAPDU(apdu);
		} catch (STSCardReaderException e) {
			return e.getErrorResponse();
		}

		// Cleared first so a flag left from an earlier command cannot trigger a cancel.
		waitingUserAction = false;

		switch (p1) {

			// reset
			case 0:
				// When reset is suppressed the reader is not contacted at all.
				if (terminal.registry.getTerminalSupressReset()) {
					return STSSerialPortConstants.RESP_OK;
				} else {
					byte[] newreset = transportLayer(apdu, terminal.registry.getSmartCardReaderResetTimeout());
					return newreset;

				}

			case 1:
			case 29:

				byte[] verres = transportLayer(apdu, timeout);
				return verres;

			// These codes are answered with RESP_OK and never reach the reader.
			case 2:
			case 18:
			case 19:

				return STSSerialPortConstants.RESP_OK;

			// commands that wait for the user
			case 17:
			case 35:
			case 301:
			case 302:
			case 308:

				waitingUserAction = true;
				return transportLayer(apdu, timeout);


			default:
				waitingUserAction = false;
				return transportLayer(apdu, timeout);
		}
	}

	/**
	 * transport layer
	 */
	public synchronized byte[] transportLayer(byte[] apdu, int timeout) {

		debugBytes("[CASIPDriver-transportLayer] Command in: (" + timeout + ")", apdu, true);

		try {
			byte[] result = sendReceiveMessage(apdu, timeout);
			debugBytes("[CASIPDriver-transportLayer] Return :", result, true);
			return result;

		} catch (Exception e) {
			debugTime("[CASIPDriver-transportLayer] Exception :" + e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		} catch (Error e) {
			debugTime("[CASIPDriver-transportLayer] Error:" + e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}

			return new STSCardReaderException(e.toString()).getErrorResponse();
		}


	}


	/**
	 * sends and receives message
	 */
	public byte[] sendReceiveMessage(byte[] command, int timeout) throws Exception {

		try {

			debugBytes("[CASIPDriver-sendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:", command, true);

			// Reads arrive in chunks of up to 1000 bytes and are gathered in baos until the whole
			// reply is present.
			byte[] b = new byte[1000];

			byte[] requestMessage = encodeMessage(command);

			debugBytes("[CASIPDriver-sendReceiveMessage] Sending Command:", requestMessage, true);


			out.write(requestMessage);
			out.flush();

			byte[] response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			int dataRead  = 0;
			int totalread = 0;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] responseArray = null;
			byte[] length = new byte[4];
			int lengthOfData = 0;

			// The socket timeout makes a blocked read end with InterruptedIOException, which
			// leaves the loop even before the deadline passes.
			long now = System.currentTimeMillis() + timeout;

			soc.setSoTimeout(timeout);
			while ((int) (now - System.currentTimeMillis()) > 0) {
				dataRead = 0;
				try {
					dataRead = in.read(b, 0, b.length);
				} catch (InterruptedIOException iie) {
					debugTime("[CASIPDriver-sendReceiveMessage] Timed out - nothing to read\n");
					break;
				}
				debugTime("[CASIPDriver-sendReceiveMessage] Read (" + dataRead + ") :" + STSPacking.fromPackedByteSpaced(b, 0, dataRead) + "\n");
				totalread += dataRead;
				if (dataRead == -1) {
					debugTime("[CASIPDriver-sendReceiveMessage] dataRead : -1 - Socket ERROR\n");
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}

				baos.write(b, 0, dataRead);

				// The header is 'R', the sequence character and four ASCII digits, which is 6
				// bytes. For R3 0002 90 00, totalread 8 minus 6 covers length 2, so 90 00 is
				// returned and any extra bytes are ignored.
				if (totalread >= 7) {
					responseArray = baos.toByteArray();
					if (responseArray[0] != 'R') {
						throw new STSCardReaderException("Expecting R in header");
					}
					if (responseArray[1] != requestMessage[1]) {
						debugTime("[CASIPDriver-sendReceiveMessage] ERROR - response sequence number (" + (char) (responseArray[1]) + ") does not match original request sequence number ("
						            + (char) (requestMessage[1]) + ")\n");
						throw new STSCardReaderException("Invalid sequence number in response");
					}
					System.arraycopy(responseArray, 2, length, 0, length.length);
					// Non-digit length bytes throw NumberFormatException, which is handled by the
					// outer catch.
					lengthOfData = Integer.parseInt(new String(length));
					if (totalread - 6 >= lengthOfData) {
						response = new byte[lengthOfData];
						System.arraycopy(responseArray, 6, response, 0, response.length);
						debugBytes("[CASIPDriver-sendReceiveMessage] Return:", response);
						return response;
					}

				}

			}

			// On timeout of a user-wait command, the flag is cleared before the recursive call so
			// the cancel itself is never cancelled. The cancel's reply is returned in place of the
			// original reply.
			if (waitingUserAction) {

				debugTime("[CASIPDriver-sendReceiveMessage Sending cancel for user action\n");
				decrementSeqNumber();
				waitingUserAction = false;
				return sendReceiveMessage(CANCEL_COMMAND, terminal.registry.getSmartCardReaderTimeoutInt());
			}

			debugBytes("[CASIPDriver-sendReceiveMessage] Nothing Read - SERIAL_PORT_NOT_RESPONDING\n", STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, true);

			return response;

		} catch (Exception readEx) {

			debugTime("[CASIPDriver-sendReceiveMessage] ERROR :" + readEx.getMessage() + "\n");
			// While the driver is open, the connection is closed and reopened and "not responding"
			// is reported; a failed reconnect throws instead.
			if (!state) {
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			debugTime("[CASIPDriver-sendReceiveMessage] Try closing / opening port \n");
			try {
				closeIP();
				openIP();
				debugTime("[CASIPDriver-sendReceiveMessage] returning SERIAL_PORT_NOT_RESPONDING\n");
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			} catch (Exception e) {
				debugTime("[CASIPDriver-sendReceiveMessage] Exception trying to recover close/open :" + readEx.getMessage() + "\n");
				throw new STSCardReaderException(e.toString());
			}

		}
	}


	/**
	 * Not synchronized, so it can write a cancel while transportLayer holds the lock. It does not
	 * read a reply, and it rewinds the sequence first so the cancel carries the pending command's
	 * sequence character.
	 */
	public void interruptTransportLayer() {


		try {
			debugTime("[CASIPDriver-interruptTransportLayer] Sending ~Cancel\n");
			waitingUserAction = false;
			decrementSeqNumber();
			byte[] requestMessage = encodeMessage(CANCEL_COMMAND);

			out.write(requestMessage);
			out.flush();

		} catch (Exception e) {
			if (isDebugOn()) {
				e.printStackTrace();
			}
			debugTime("[CASIPDriver-interruptTransportLayer] Exception:" + e.getMessage() + "\n");
		}
	}

	/**
	 * Example: a five-byte APDU with seqNo 3 encodes as 'C' '3' '0' '0' '0' '5' followed by the
	 * data. Data shorter than 2 bytes is rejected.
	 */
	private byte[] encodeMessage(byte[] data) throws Exception {

		if (data.length < 2) {
			throw new Exception("[CASIPDriver-encodeMessage] Invalid data");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write('C');

		baos.write(getSeqNumber());

		String lengthOfData = "" + String.valueOf(data.length);
		if (lengthOfData.length() < 4) {
			baos.write(("0000").substring(lengthOfData.length()).getBytes());
		}
		baos.write(lengthOfData.getBytes());
		baos.write(data);

		return baos.toByteArray();
	}


}
