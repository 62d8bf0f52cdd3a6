package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.net.SocketException;

import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * This class is an extension of STSIPSmartPinPadReader and overrules the default behaviour with regards to
 * transport and protocol communication (from the cardreader to the application). HTECCardReaderIPDriver
 * communicates via smartNS with a pinpad (could be internal or external).
 * OBS : this class assumes that it is communicating via smartNS when its methods are called.
 */
public class HTECCardReaderIPDriver extends STSIPSmartPinPadReader {

	private static final String version = "HTECCardReaderIPDriver 1.00 16/05/2005";

	private STSAPDUTranslator translator = new STSAPDUTranslator();

	// cancel APDU
	private final static byte[] CANCEL_APDU = { (byte) 0xFF, 0x0B, 0x00, 0x00, 0x00 };

	// timeout used during a cancel
	private final static int CANCEL_TIMEOUT = 5000; // milliseconds

	// timeout when running reboot
	private final static int REBOOT_TIMEOUT = 15000; // milliseconds

	// initlocal message command - used for:
	// initializing the pinpad and finding & polling the cardreader
	// finding & polling the pinpad
	// rebooting the pinpad/cardreader (all are tied in together, whatever the pinpad does
	// the card reader follows also)
	private final static String INITLOCAL_CMD = "17";

	// exchange apdu command - the main messages to parse to - select, read, normal commands -
	// any valid apdu is acceptable
	private final static String EXCHANGEAPDU_CMD = "93";

	// ok response
	private final static String RESP_OK_STR = "9000";

	// header to be used by pinpad for commands to cardreader
	private final static String HEADER_C = "C";

	// source ID
	private final static String SRCID = "SCID";

	// ref description on the transaction sent
	private final static String TXNREF = "TXNREF";

	// the maximum timeout that can be specified in smartNS
	private final static int SMARTNS_MAX_TIMEOUT = 9999;

	/**
	 * Width of the command ID. The same width locates the command in the response.
	 */
	private final static int SMARTNS_COMMAND_LEN = 2;

	/**
	 * Timeout width in hundredths of a second. Four digits is why buildSmartNSCommand caps the
	 * timeout at 9999.
	 */
	private final static int SMARTNS_TIMEOUT_LEN = 4;

	/**
	 * Width of the reference length field. The response layout also uses this width for the
	 * 2-digit transaction result.
	 */
	private final static int SMARTNS_TXNREF_LENGTH_LEN = 2;

	/**
	 * Each parameter is prefixed with its length in three digits, so a 999-character hex parameter
	 * (499 bytes) is the most this width holds.
	 */
	private final static int SMARTNS_PARAM_LENGTH_LEN = 3;

	// the header length
	private final static int SMARTNS_HEADER_LEN = 1;

	// header position within a smartNS message
	private final static int SMARTNS_HEADER_IDX = 0;

	// the length of the combined smartNS length field
	private final static int SMARTNS_COMBINED_LENGTH_LEN = 4;

	// combined length position within a smartNS message
	private final static int SMARTNS_COMBINED_LENGTH_IDX = SMARTNS_HEADER_IDX + SMARTNS_HEADER_LEN;

	// the header received from the cardreader
	private final static String HEADER_R = "R";

	// header position within a smartNS message received from the card reader
	private final static int SMARTNS_RSP_HEADER_IDX = SMARTNS_HEADER_IDX;

	// combined length position within a smartNS message received from the card reader
	private final static int SMARTNS_RSP_COMLEN_IDX = SMARTNS_RSP_HEADER_IDX + SMARTNS_HEADER_LEN;

	// source ID position within a smartNS message received from the card reader
	private final static int SMARTNS_RSP_SRCID_IDX = SMARTNS_RSP_COMLEN_IDX
			+ SMARTNS_COMBINED_LENGTH_LEN;

	// command ID position within a smartNS message received from the card reader (source ID is 4 chars)
	private final static int SMARTNS_RSP_CMD_IDX = SMARTNS_RSP_SRCID_IDX + 4;

	// transaction ref length position within a smartNS message received from the card reader
	private final static int SMARTNS_RSP_TRANSREF_LEN_IDX = SMARTNS_RSP_CMD_IDX
			+ SMARTNS_COMMAND_LEN;

	// transaction ref position within a smartNS message received from the card reader
	private final static int SMARTNS_RSP_TRANSREF_IDX = SMARTNS_RSP_TRANSREF_LEN_IDX
			+ SMARTNS_TXNREF_LENGTH_LEN;

	// transaction result end offset (before adding the transaction ref length)
	private final static int SMARTNS_RSP_TRANRESULT_IDX = SMARTNS_RSP_TRANSREF_IDX
			+ SMARTNS_TXNREF_LENGTH_LEN;

	// status end offset (before adding the transaction ref length)
	private final static int SMARTNS_RSP_STATUS_IDX = SMARTNS_RSP_TRANRESULT_IDX + 2;

	// parameter position (before adding the transaction ref length)
	private final static int SMARTNS_RSP_LEN_PARAM_IDX = SMARTNS_RSP_STATUS_IDX + 4;

	// special smartNS error code
	private final static int SMARTNS_ERROR = 0x32;

	// error msg offset
	private final static int SMARTNS_RSP_ERRMSG_IDX = SMARTNS_RSP_LEN_PARAM_IDX + 4;

	private int generalTimeout = 10000;

	/**
	 * open() - get the channel and make sure the command center is started.
	 **/
	@Override
	public void open() throws STSCardReaderException {

		super.open();

		debugTime("[HTECCardReaderIPDriver-open] Connected to server OK\n");

	}

	/**
	 * getVersion() - return the code running new drivers can always be compared to old ones.
	 **/
	public String getVersion() {

		return version;

	}

	/**
	 * protocolLayer Method
	 */
	synchronized protected byte[] protocolLayer(byte[] command, int timeout) {

		try {

			// dump the command to debug
			debugBytes("[HTECCardReaderIPDriver-protocolLayer] (Timeout:" + timeout
					+ ") Entered with :", command);

			// buffer for the rsp, param is used for smartNS call
			byte[] response = null;

			// The single parameter is the APDU as hex, so a 5-byte command becomes 10 characters.
			String[] param = new String[1];

			// we need to translate some APDUs for the pinpad.
			translator.translateAPDU(command);

			// set param from the command bytes
			param[0] = STSPacking.fromPackedByte(command, 0, command.length);

			// use the generic smartNS wrapper
			response = transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD, timeout, TXNREF, param);

			// get the return data and the two return status and the process command method will handle it.
			return response;

		}

		catch (STSCardReaderException e) {

			// dump the exception to debug
			if (isDebugOn()) {
				e.printStackTrace();
			}

			debugTime("[HTECCardReaderIPDriver-protocolLayer] Exception :"
					+ e.getMessage());

			// The failure is returned as the exception's error response bytes rather than thrown.
			return e.getErrorResponse();

		}

	}

	protected void cardInsertionStatusPolling_ActionPerformed(ActionEvent e) {

		// When state is false the socket is reopened before the superclass polling runs. A failed
		// reopen is only logged, and polling still proceeds.
		if (!state) {

			// Attempt to reconnect to Socket

			debugTime("[HTECCardReaderIPDriver-cardInsertionStatusPolling_ActionPerformed] STS_CLOSED ->try to re-establish socketException\n");
			try {
				open();
			} catch (Exception e2) {
				debugTime("[HTECCardReaderIPDriver-cardInsertionStatusPolling_ActionPerformed] Could not reestablish socket\n");
			}

		}

		super.cardInsertionStatusPolling_ActionPerformed(e);

	}

	/**
	 * wrapper for any calls to the pinpad which are not normal b61850 apdu packets - if not apdu packets, then they're
	 * smartNS (finding the pinpad, finding the cardreader, getting the cardreader status, polling for user/merchant
	 * data etc.
	 **/
	private byte[] transportLayer(String header, String srcID, String cmdID, int timeout, String txnRef,
			String param[]) {

		try {

			String resultNS = "";
			String debugParam = "";

			// if we were called with params, i.e. merchant or user data, then add them
			if (param != null && param.length != 0) {

				for (int i = 0; i < param.length; i++) {

					// get the param into a buffer for debug
					debugParam += ("(Param[" + i + "]:" + param[i] + ")");

				}// for params

			}// if params != null

			// dump the entries received by the method
			debugTime("[HTECCardReaderIPDriver-transportLayer] Entered with header:" + header + " | srcID:" + srcID + " | timeout:" + timeout + " |txnRef:" + txnRef + " |" + debugParam + "\n");

			// build the smartNS command
			String commandNS = buildSmartNSCommand(header, srcID, cmdID, timeout, txnRef, param);

			debugTime("[HTECCardReaderIPDriver-transportLayer] smartNS Command :"
					+ commandNS + "\n");

			// get the response
			String responseNS = sendReceiveMessage(commandNS, timeout);

			debugTime("[HTECCardReaderIPDriver-transportLayer] smartNS Response :" + responseNS + "\n");

			resultNS = parseSmartNSResponse(responseNS, header, srcID, cmdID, txnRef);

			// if the result is blank assume it was a command which doesn't return anything, then just add ok
			if (resultNS.length() == 0) {
				// An empty parameter is treated as success, so the caller always receives status
				// bytes.
				resultNS = "9000";
			}

			debugTime("[HTECCardReaderIPDriver-transportLayer] smartNS Result :"
					+ resultNS + "\n");

			// Two hex characters make one byte, so "9000" becomes {0x90, 0x00}.
			byte[] resultByte = new byte[resultNS.length() / 2];

			// translate the string into the respective bytes... if length is bad -> return error.
			try {

				STSPacking.toPackedByte(resultByte, 0, resultNS, 0, resultNS.length());

			} catch (STSPackingException e) {

				// the result could not be packed into bytes

				// transform the string in bytes
				byte[] message = resultNS.getBytes();

				/*
				 * we now have to workout how many bytes we need to reserve for this answer which
				 * is:
				 * bytes of the message + 2 status words
				 */
				resultByte = new byte[message.length + 2];

				// When the text is not packable hex, its characters are returned as bytes followed
				// by status 8E 80.
				System.arraycopy(message, 0, resultByte, 0, message.length);

				// copy in the status words
				resultByte[(resultByte.length - 2)] = (byte) 0x8E;
				resultByte[(resultByte.length - 1)] = (byte) 0x80;

			}

			return resultByte;

			// catch any errors coming from smartNS methods
		} catch (Exception e) {

			// dump the error to debug
			debugTime("[HTECCardReaderIPDriver-transportLayer] Exception :"
					+ e.getMessage() + "\n");

			// log the state of the exception
			if (isDebugOn()) {
				e.printStackTrace();
			}

			// return the exception
			return (new STSCardReaderException(e.toString())).getErrorResponse();

		}

	}

	/*
	 * sendReceiveMessage() - send a specified string on the socket and listen for the reply
	 * on the socket for a specified time period and return results.
	 */
	public String sendReceiveMessage(String command, int timeout) throws Exception {

		try {

			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] Entered with (Timeout:"
					+ timeout + ") Command:" + command + "\n");

			// This size limits one read, not the message. Longer replies are accumulated across
			// several reads in totalRead.
			byte[] bigBuffer = new byte[1000]; // using a big buffer because it makes reading quicker

			/* write to the socket */
			out.writeBytes(command);

			/* flush the stream down */
			out.flush();

			// we have to receive the entire stream which may be split across a couple of
			// messages so we need to catch all this - below vars will allow that

			StringBuffer totalRead = new StringBuffer();

			// keep looping while we have not yet received the entire stream
			boolean haveReceivedHeader = false;

			boolean needMoreData = true;

			// length announced in the header, kept across reads
			int expectedLength = 0;

			// current system time
			long stopReceiveMessageTime = System.currentTimeMillis() + timeout;

			// remaing to use for the timeout
			int timeReceiveRemaining = 0;

			// check how much time we have left to use
			while ((timeReceiveRemaining = (int) (stopReceiveMessageTime - System.currentTimeMillis())) > 0) {

				int dataRead = 0;
				if (needMoreData) {

					// write the read to the dataRead from the socket input stream (length of data read)
					// up to the length of bigbuffer.
					dataRead = in.read(bigBuffer, 0, bigBuffer.length);

					// check for an end of stream before trying to read it
					if (dataRead == -1) {
						// End of stream does not end the exchange. The loop keeps retrying until
						// the deadline passes and then reports a timeout.
						continue;
					}

					// only the bytes read into big buffer are turned into a string
					String readThisLoop = new String(bigBuffer, 0, dataRead);

					totalRead.append(readThisLoop);

				}

				// we haven't got the header yet and there's enough data for it
				if ((!haveReceivedHeader) && (totalRead.toString().length() >= (SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN))) {

					haveReceivedHeader = true;

					// read the header value from the start
					debugTime("[HTECCardReaderDriver-sendReceiveMessage] Received HEADER:"
							+ totalRead.toString().substring(SMARTNS_HEADER_IDX, SMARTNS_HEADER_IDX + SMARTNS_HEADER_LEN)
							+ " COMBINED_LENGTH:" + totalRead.toString().substring(SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX + SMARTNS_COMBINED_LENGTH_LEN)
							+ "\n");

					// A non-numeric length field throws NumberFormatException, which the general
					// catch below wraps as STSCardReaderException.
					expectedLength = asciiToInt(totalRead.toString().substring(SMARTNS_COMBINED_LENGTH_IDX,
							SMARTNS_COMBINED_LENGTH_IDX + SMARTNS_COMBINED_LENGTH_LEN));

				}// on first loop with enough data

				// check if the total length will now be read
				if ((haveReceivedHeader)
						&& (totalRead.toString().length() >= (expectedLength + SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN))) {

					// Exactly header, length field and body are returned. Any extra characters
					// read in the same chunk are dropped. Example: "R0020" followed by 20
					// characters returns 25 characters.
					String smartNSresponse = totalRead.toString().substring(
							SMARTNS_HEADER_IDX, SMARTNS_HEADER_IDX
							+ (expectedLength + SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN));

					return smartNSresponse;

				}

				needMoreData = true;

			}

			// if we make it here, we have timed out
			throw new STSCardReaderException("Timed out listening in on socket");

		} catch (SocketException e) {

			// Usu. this exception is thrown when the pinpad was unplugged. We could try to recover by
			// cleaning all streams/Socket , and opening them up

			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] Socket gone down ! ERROR :" + e.getMessage() + "\n");
			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] Try closing / opening port \n");

			try {
				// The socket is reopened for later calls, but the original failure is still
				// thrown, so the current exchange fails.
				close();
				open();
			} catch (Exception e2) {

				debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] ERROR trying to recover close/open :" + e.getMessage()
						+ "\n");
				throw new STSCardReaderException(e2.toString());
			}

			// Don't forget to re-throw the exception
			throw new STSCardReaderException(e.toString());

		} catch (Exception e) {

			// The timeout exception thrown inside the try also ends up here and is rewrapped, so
			// its message carries the class name from toString().
			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] ERROR :"
					+ e.getMessage() + "\n");

			if (isDebugOn()) {
				e.printStackTrace();
			}

			throw new STSCardReaderException(e.toString());

		}

	}

	/**
	 * transportLayer()
	 */
	public byte[] transportLayer(byte[] command, int timeout) {

		// This override always returns the general error. Exchanges with the card reader go
		// through protocolLayer instead.
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

	}

	/**
	 * interruptTransportLayer()
	 * only logs that it was called
	 */
	@SuppressWarnings("javadoc")
	public void interruptTransportLayer() {

		// Nothing is interrupted, so a pending read in sendReceiveMessage runs until its own
		// deadline.
		debugTime("[HTECCardReaderIPDriver-interruptTransportLayer] Entered function\n");

	}

	/**
	 * Build a smartNS message which is to be sent to the cardreader
	 * */
	private String buildSmartNSCommand(String header, String srcID, String cmdID, int timeout,
			String txnRef, String[] params) throws STSCardReaderException {

		try {

			/*
			 * have to assume timeout is milliseconds for an API, but smartNS uses 1/100 of a second, so try
			 * and convert to the right format
			 */
			timeout = timeout / 10;

			// cap the max timeout, the message cannot tolerate more
			if (timeout > SMARTNS_MAX_TIMEOUT) {
				// Example: 5000 ms becomes 500 and 120000 ms becomes 12000, which is capped to
				// 9999 (99.99 s). Integer division drops anything under 10 ms.
				timeout = SMARTNS_MAX_TIMEOUT;
			}

			StringBuffer buf = new StringBuffer();

			// "LLLL" only reserves the four length characters and is overwritten below once the
			// final size is known. The source ID is not padded, so it must already be four
			// characters to line up with the response parsing.
			buf.append(header + "LLLL" + srcID + padString(cmdID, SMARTNS_COMMAND_LEN, '0')
					+ intToAscii(timeout, SMARTNS_TIMEOUT_LEN) + intToAscii(txnRef.length(),
							SMARTNS_TXNREF_LENGTH_LEN) + txnRef);

			// if we have params support we add them as well
			if (params != null && params.length != 0) {

				// The parameter count is appended as plain decimal with no fixed width, so one
				// parameter adds the single character "1".
				buf.append(params.length);

				for (int i = 0; i < params.length; i++) {

					// add the params to the command
					buf.append(intToAscii(params[i].length(), SMARTNS_PARAM_LENGTH_LEN));
					buf.append(params[i]);

				}// for

			}// params!=null

			// The combined length covers everything after the header and the length field.
			// Example: for a 5-byte APDU with timeout 5000 the body is
			// SCID(4)+93(2)+0500(4)+06(2)+TXNREF(6)+1(1)+010(3)+10 hex characters, which is 32,
			// giving "0032".
			int leng = buf.toString().length() - SMARTNS_HEADER_LEN - SMARTNS_COMBINED_LENGTH_LEN;

			/*
			 * this is the length to go into smartNS message, as a fixed width string
			 */
			String totalLen = intToAscii(leng, SMARTNS_COMBINED_LENGTH_LEN);

			/*
			 * put the length into the buf right after the header (flexible so if header length ever changes)
			 * the length would change as well still being in the right place
			 */
			replace(buf, SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX
					+ SMARTNS_COMBINED_LENGTH_LEN, totalLen);

			return buf.toString();

		} catch (Exception e) {

			String msg = "Exception building smartNS command:" + e.getMessage();

			debugTime("[HTECCardReaderIPDriver-buildSmartNSCommand] " + msg + "\n");

			// log the state of the exception
			if (isDebugOn()) {
				e.printStackTrace();
			}

			throw new STSCardReaderException(msg);

		}// catch

	}// buildSMARTNScommand

	/**
	 * parse the returned smartNS message to check the validity of the response
	 */
	private String parseSmartNSResponse(String response, String header, String srcID, String cmdID,
			String txnRef) throws STSCardReaderException {

		try {

			// return parameter from the smartNS message
			String result = null;

			// need to check that we got a result back from the card reader
			if (!HEADER_R.equals(response.substring(0, SMARTNS_HEADER_LEN))) {
				// A response shorter than the fields being read throws
				// StringIndexOutOfBoundsException, which is caught below.
				throw new STSCardReaderException("does not start with R");
			}

			// need to check to see that pinpad has the right id
			if (!srcID.equals(response.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_CMD_IDX))) {
				throw new STSCardReaderException("does not have source ID:" + srcID);
			}

			// the returned message has to contain the correct command
			if (!cmdID.equals(response.substring(SMARTNS_RSP_CMD_IDX, SMARTNS_RSP_CMD_IDX + SMARTNS_COMMAND_LEN))) {
				throw new STSCardReaderException("does not have commmand ID:" + cmdID);
			}

			// the transaction ref has a length
			int lenTransRef = 0;

			try {

				// With L as the transaction reference length, the response is laid out as: R at 0,
				// combined length at 1-4, source ID at 5-8, command at 9-10, L at 11-12, reference
				// from 13, a 2-digit result at 13+L, a 2-digit status at 15+L, a 4-digit parameter
				// length at 17+L, and the parameter from 21+L. For TXNREF (L=6) that gives result
				// at 19-20, status at 21-22, length at 23-26 and the parameter from 27.
				lenTransRef = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_LEN_IDX,
						SMARTNS_RSP_TRANSREF_LEN_IDX + SMARTNS_TXNREF_LENGTH_LEN));

			} catch (NumberFormatException e) {

				throw new STSCardReaderException("does not have valid length of txnref entry for length of txnref");

			}

			// the transaction ref returned has to match our reference
			if (!txnRef.equals(response.substring(SMARTNS_RSP_TRANSREF_IDX, SMARTNS_RSP_TRANSREF_IDX
					+ lenTransRef))) {
				// The compared length comes from the response, so a reference of a different
				// length never matches.
				throw new STSCardReaderException("does not have txnRef:" + txnRef);
			}

			// place holders for the integer within the parsed smartns response
			int transResult = -1;

			int smartNSStatus = -1;

			int retParaLen = -1;

			// extract the transaction result which has to be an integer
			try {

				transResult = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX
						+ lenTransRef, SMARTNS_RSP_TRANRESULT_IDX + lenTransRef));

			} catch (NumberFormatException e) {

				throw new STSCardReaderException("does not have valid entry for transaction result");

			}

			// extract the status which has to be an integer
			try {

				smartNSStatus = Integer.parseInt(response.substring(SMARTNS_RSP_TRANRESULT_IDX
						+ lenTransRef, SMARTNS_RSP_STATUS_IDX + lenTransRef));

			} catch (NumberFormatException e) {

				throw new STSCardReaderException("does not have valid entry for status result");

			}

			// extract the parameter length, this is an integer
			try {

				retParaLen = Integer.parseInt(response.substring(SMARTNS_RSP_STATUS_IDX
						+ lenTransRef, SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef));

			} catch (NumberFormatException e) {

				throw new STSCardReaderException("does not have valid entry for length of parameter field");

			}

			// now extract the return parameter
			result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef, SMARTNS_RSP_LEN_PARAM_IDX
					+ lenTransRef + retParaLen);

			/*
			 * if the transaction result or status is the smartNS error code, then the error text
			 * received from the smartNS server is returned with our own status words added
			 */

			if (transResult == SMARTNS_ERROR || smartNSStatus == SMARTNS_ERROR) {

				/*
				 * skip past the parameter field and the error message offset
				 */
				result = response.substring((SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef
						+ retParaLen + SMARTNS_RSP_ERRMSG_IDX), response.length());

				// hard code the status words so that the error response is sent back correctly
				result += "8E82";

			}

			// In the error case the text starts 21+L+retParaLen+25 characters in, which is 25
			// characters after the parameter field ends. SMARTNS_ERROR is 0x32, so it matches a
			// decimal field reading "50".
			return result;

		} catch (Exception e) {

			// catch all general errors caused by getting this far
			if (isDebugOn()) {
				e.printStackTrace();
			}

			// Every failure, including the checks above and substring overruns on a short
			// response, is rethrown with the full response text in its message.
			String msg = "Exception parsing response :(" + response + ") :" + e.getMessage();

			debugTime("[HTECCardReaderIPDriver-parseSmartNSResponse] " + msg + "\n");

			throw new STSCardReaderException(msg);

		}

	}

	/**
	 * Replaces the characters between start and end with those of str, appending past the end of the buffer
	 */
	private static void replace(StringBuffer buffer, int start, int end, String str)
			throws StringIndexOutOfBoundsException {

		if (start < 0) {
			throw new StringIndexOutOfBoundsException("start is negative");
		}

		if (start > buffer.length()) {
			throw new StringIndexOutOfBoundsException("start exceeds length");
		}

		if (start > end) {
			throw new StringIndexOutOfBoundsException("start exceeds end");
		}

		// iy is just an independent index in the str (with the character to copy)
		int iy = 0;

		// str must hold at least end - start characters or charAt throws. Characters beyond that
		// are ignored. Positions past the buffer end are appended.
		for (int ix = start; ix < end; ix++) {

			// if we're trying to overwrite something that isn't there then append it
			if (ix >= buffer.length()) {

				buffer.append(str.charAt(iy++));

			}

			// else set it
			else {

				buffer.setCharAt(ix, str.charAt(iy++));

			}

		}

	}

	/**
	 * convert the integer into a string - sometimes the smartNS command messages require the string to fit the
	 * requirements of their header length for string - a basic padding and conversion.
	 */
	private static String intToAscii(int number, int returnSize) {

		// convert integer to string
		String numberStr = Integer.toString(number);

		// string buffer to modify - replaces
		StringBuffer strBuf = new StringBuffer(numberStr);

		/*
		 * if the number does not fill the length, then have to
		 * prepend extra zeros. Length required in smartNS commands is a fixed length
		 */
		for (int i = 0; i < (returnSize - numberStr.length()); i++) {
			// The result is padded but never shortened, so intToAscii(12345, 4) returns "12345".
			strBuf.insert(0, '0');
		}

		return strBuf.toString();

	}

	/**
	 * pad the string on the left with the padder character up to the required size
	 */
	private static String padString(String padMe, int returnSize, char padder) {

		// string buffer to modify - replaces
		StringBuffer strBuf = new StringBuffer(padMe);

		/*
		 * if the string does not fill the length, then have to
		 * prepend extra padding. Length required in smartNS commands is a fixed length
		 */
		for (int i = 0; i < (returnSize - padMe.length()); i++) {
			// As in intToAscii, a string already longer than returnSize is returned unchanged.
			strBuf.insert(0, padder);
		}

		return strBuf.toString();

	}

	/**
	 * return an ASCII value as an integer
	 */
	private int asciiToInt(String ascii) {

		// Integer.parseInt throws NumberFormatException on non-digit text, and callers rely on
		// their own catch blocks for it.
		int value = Integer.parseInt(ascii);

		return value;

	}

}
