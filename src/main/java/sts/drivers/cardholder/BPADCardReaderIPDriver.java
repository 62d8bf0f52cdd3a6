package sts.drivers.cardholder;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.commandbuffering.STSAPDUPredictor;
import sts.drivers.common.commandbuffering.STSCommandOptimizer;

/**
 * Card reader driver that wraps each APDU in a smartNS text command sent over IP. Requests start
 * with "C" and responses with "R"; both carry a 4-digit length field and a 4-character source ID.
 */
public class BPADCardReaderIPDriver extends STSIPSmartPinPadReader implements STSCommandOptimizer.APDUExchanger
{
	private static final String version = "BPADCardReaderIPDriver 1.70 10/03/2008";
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	//STS commands
	private static final byte[] CANCEL_APDU =               {(byte)0xFF,(byte)0x0B,0x00,0x00,0x00};
	private static final byte[] LED_APDU =                  {(byte)0xFF,(byte)0x0A,0x01,0x01,0x00};

	private static final String INITLOCAL_CMD_NO_POLLING = "18";
	private static final String EXCHANGEAPDU_CMD = "93";
	private static final String EXTENDED_VERSION_CMD = "13";
	private static final String EXTENDED_VERSION_CMD_PARAM_5 = "5";

	private static final String RESP_OK_STR = "9000";

	//SmartNS
	private static final String HEADER_C = "C";
	private static final String SRCID = "ID_";
	private static final String TXNREF = "TXNREF";
	private static final int SMARTNS_MAX_TIMEOUT = 9999;

	private static final int SMARTNS_COMMAND_LEN = 2;
	private static final int SMARTNS_TIMEOUT_LEN = 4;
	private static final int SMARTNS_TXNREF_LENGTH_LEN = 2;
	private static final int SMARTNS_PARAM_LENGTH_LEN = 3;
	private static final int SMARTNS_HEADER_LEN = 1;
	private static final int SMARTNS_HEADER_IDX = 0;
	private static final int SMARTNS_COMBINED_LENGTH_LEN = 4;
	private static final int SMARTNS_COMBINED_LENGTH_IDX = SMARTNS_HEADER_LEN;

	private static final String HEADER_R = "R";
	private static final int SMARTNS_RSP_HEADER_IDX = 0;
	private static final int SMARTNS_RSP_COMLEN_IDX = SMARTNS_RSP_HEADER_IDX + SMARTNS_HEADER_LEN;
	/**
	 * Source ID starts at 5: one header character plus the 4-digit combined length.
	 */
	private static final int SMARTNS_RSP_SRCID_IDX = SMARTNS_RSP_COMLEN_IDX + SMARTNS_COMBINED_LENGTH_LEN;
	private static final int SMARTNS_RSP_CMD_IDX = SMARTNS_RSP_SRCID_IDX + 4;
	private static final int SMARTNS_RSP_TRANSREF_LEN_IDX = SMARTNS_RSP_CMD_IDX + 2;
	private static final int SMARTNS_RSP_TRANSREF_IDX = SMARTNS_RSP_TRANSREF_LEN_IDX + 2;
	/**
	 * From here on, the positions assume an empty transaction reference, and parseSmartNSResponse
	 * adds lenTransRef to them. With the 6-character "TXNREF", transaction result sits at 19,
	 * status at 21, parameter length at 23..26, and the result field starts at 27.
	 */
	private static final int SMARTNS_RSP_TRANRESULT_IDX = 2 + SMARTNS_RSP_TRANSREF_IDX;
	private static final int SMARTNS_RSP_STATUS_IDX = SMARTNS_RSP_TRANRESULT_IDX + 2;
	private static final int SMARTNS_RSP_LEN_PARAM_IDX = SMARTNS_RSP_STATUS_IDX + 4;
	private static final int SMARTNS_ERROR = 50;
	private static final int SMARTNS_RSP_ERRMSG_IDX = SMARTNS_RSP_LEN_PARAM_IDX + 4;

	private int seqNo = 0;

	private STSCommandOptimizer optimizer;

	/**
	 * Opens the port, executes the init function then builds the optimizers.
	 * @throws STSCardReaderException if there is a problem
	 */
	public void open()
	throws STSCardReaderException
	{
		super.open();

		debugTime("[BPADCardReaderIPDriver-open] Connected to server OK\n");

		//Get the predictors to use for optimising the init sequence
		String[] optimisers = terminal.registry.getSmartCardReaderOptimisers();
		STSAPDUPredictor[] predictors = new STSAPDUPredictor[optimisers.length];
		for (int i = 0; i < optimisers.length; i++)
		{
				try
				{
					// Each name must be a class with a public no-argument constructor that
					// implements STSAPDUPredictor. Any failure, including the cast, aborts open.
					// An empty list gives an optimizer with no predictors.
					predictors[i] = (STSAPDUPredictor)Class.forName(optimisers[i]).newInstance();
				}
				catch(Exception e)
				{
					throw new STSCardReaderException("Could not create optimiser "+optimisers[i], e);
				}
		}

		//Create the optimizer
		this.optimizer = new STSCommandOptimizer(predictors, this);
	}

	/**
	 * Closes reader.
	 */
	public void close()
	{
		super.close();
	}

	/**
	 * Returns the version name of the driver.
	 * @return version name of the driver
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Exchanges an APDU with the card reader.
	 * @param apdu the APDU to send
	 * @param timeout in milliseconds
	 * @return the response APDU
	 */
	public STSResponseAPDU exchangeAPDUUnoptimised(STSAPDU apdu, int timeout)
	{
		if(isDebugOn())
			debugTime("[BPADCardReaderIPDriver-exchangeAPDU] Doing exchange (Timeout:"+timeout+") Entered with :"+apdu);
		// Calls super.exchangeAPDU rather than this.exchangeAPDU so traffic issued by the
		// optimizer does not pass through the optimizer again.
		return new STSResponseAPDU(super.exchangeAPDU(apdu.getAPDU(), timeout));
	}

	/**
	 * Exchanges an APDU through the optimizer, or directly when no optimizer
	 * has been built yet.
	 * @param command to be transmitted to the card reader
	 * @param timeout in milliseconds
	 * @return response from the card reader
	 */
	public byte[] exchangeAPDU(byte[] command, int timeout)
	{
		debugBytes("[BPADCardReaderIPDriver-exchangeAPDU] (Timeout:"+timeout+") Entered with :", command, true);
		// optimizer stays null until open() has loaded every predictor, so exchanges made during
		// super.open() go straight to the reader.
		if (optimizer == null) return super.exchangeAPDU(command, timeout);
                byte[] bytes = optimizer.exchangeAPDU(new STSAPDU(command), timeout).getAPDU();
                return bytes;
	}

	/**
	 * Sends a command transparently to the card reading device which responds back.
	 * @param command to be transmitted to the card reader
	 * @param timeout in milliseconds
	 * @return response from the card reader
	 */
	protected byte[] protocolLayer(byte[] command, int timeout)
	{
		try
		{
			debugBytes("[BPADCardReaderIPDriver-protocolLayer] (Timeout:"+timeout+") Entered with :", command, true);
			byte[] response = null;
			String[] param = new String[2];


			// Translate the APDU and decide how to treat the result for PIN entry
			int APDUCode = translator.translateAPDU(command);
			switch (APDUCode)
			{
				case 0 : // reset
					//supress reset.. just return RESP_OK
					if(terminal.registry.getTerminalSupressReset())
					{
						debugTime("[BPADCardReaderIPDriver] Supress reset - return RESP_OK");
						return STSSerialPortConstants.RESP_OK;
					}
					else
					{
						// The reset is replaced by LED_APDU sent through this same method. The
						// recursion relies on LED_APDU not translating to code 0.
						byte[] resetResp = protocolLayer(LED_APDU, timeout);
						return resetResp;
					}
				case 1: // version
					String[] paramVer = new String[1];
					paramVer[0] = EXTENDED_VERSION_CMD_PARAM_5;
					byte[] respVer = transportLayer(HEADER_C, SRCID, EXTENDED_VERSION_CMD,  timeout, TXNREF, paramVer, true);
					return respVer;

				case 301: // PIN entry
				case 302:
					debugTime("[BPADCardReaderIPDriver-protocolLayer] doing Pin entry...\n");

					// The APDU is sent as hex text, with the timeout in milliseconds as decimal
					// text in the second parameter, while the header carries timeout / 100. For
					// 30000 ms the parameter is "30000" and the header field "0300".
					param[0] = STSPacking.fromPackedByte(command, 0, command.length);
					param[1] = new Integer(timeout).toString();

				byte[] resp =
				transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD, timeout, TXNREF, param, false);

					// A response ending 8E 0A marks cancel or timeout. Only pinCancelControl 1 or
					// 2 turns it into COMMAND_WAS_CANCELLED; other values pass the reader's
					// response through.
					if((resp != null) && (resp.length > 1) && (resp[resp.length-2] == (byte) 0x8E) && (resp[resp.length-1] == (byte)0x0a) )
					{
						// They have either pressed cancel or timeout
						int pinCancelControl = terminal.pinVerification.getPinCancelControl();
						if( (pinCancelControl == 1) || (pinCancelControl == 2) )
							resp = STSSerialPortConstants.COMMAND_WAS_CANCELLED;
					}

					return resp;
				default:
					param[0] = STSPacking.fromPackedByte(command, 0, command.length);
					param[1] = new Integer(timeout).toString();

					return transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD, timeout, TXNREF, param, false);
			}
		}
		catch(STSCardReaderException e)
		{
			if(isDebugOn())
				e.printStackTrace();
			debugTime("[BPADCardReaderIPDriver-protocolLayer] Exception :"+e.getMessage());
			return e.getErrorResponse();
		}
	}

	/**
	 * Sends a smartNS command to the server and converts its result to bytes.
	 * @param header header of smartNS msg
	 * @param srcID source ID
	 * @param cmdID command ID
	 * @param timeout timeout in milliseconds
	 * @param txnRef transaction reference
	 * @param params string params for command
	 * @param apduGetVersion true to return the result as text followed by 9000
	 * @return Command response or error response from the card reader
	 */
	private synchronized byte[] transportLayer(String header, String srcID, String cmdID, int timeout,
																						String txnRef, String[] params, boolean apduGetVersion)
	{
		try
		{
			// the sequence number lets the response be matched to this request
			srcID = srcID + seqNo;
			seqNo++;
			// srcID is "ID_" plus one digit, so it is always 4 characters, the width compared at
			// SMARTNS_RSP_SRCID_IDX. Wrapping at 10 keeps one digit; a late response to an earlier
			// request carries another digit and is skipped unless it is exactly ten requests old.
			if(seqNo == 10)
				seqNo = 0;

			// seqNo has already advanced here; a failed reopen returns an error response without
			// sending anything.
			if (!this.ipState)
			{
				debugTime("[BPADCardReaderIPDriver-transportLayer] ipState is closed - trying to reopen before semding message\n");
				try
				{
					this.openIP();
				}
				catch (Exception ec)
				{
					return new STSCardReaderException(ec.toString()).getErrorResponse();
				}
			}

			try
			{
				// The extra 5000 ms keeps the socket read timeout longer than the receive deadline
				// in tryReceiveMessage. A failure to set it is ignored.
				soc.setSoTimeout(timeout+5000); // adds a cushion for the server response
			}
			catch (Exception ex) {}

			String resultNS = "";

			String debugParam = "";
			if (params != null && params.length !=0)
				for(int i=0;i<params.length; i++)
					debugParam += "(Param["+i+"]:"+params[i]+")";

			debugTime("[BPADCardReaderIPDriver-transportLayer] Entered with header:"+header+
										" | srcID:"+srcID+" | timeout:"+timeout+" |txnRef:"+txnRef+
										" |"+debugParam+"\n");

			String commandNS = buildSmartNSCommand(header, srcID, cmdID, timeout, txnRef, params);

			debugTime("[BPADCardReaderIPDriver-transportLayer] smartNS Command :"+commandNS+"\n");
			try{
				String responseNS 			= sendReceiveMessage(srcID, commandNS,timeout);
				debugTime("[BPADCardReaderIPDriver-transportLayer] smartNS Response :"+responseNS+"\n");
				resultNS = parseSmartNSResponse(responseNS, header, srcID, cmdID, txnRef);
				// An empty result field counts as success and becomes 9000.
				if(resultNS.length() == 0)
					resultNS = RESP_OK_STR;

				debugTime("[BPADCardReaderIPDriver-transportLayer] smartNS Result :"+resultNS+"\n");
				if(apduGetVersion)
				{
					byte[] versionByte = STSLanguageUtilities.getSafeBytes(resultNS);
					byte[] resultByte = new byte[versionByte.length + 2];
					System.arraycopy(versionByte, 0, resultByte, 0, versionByte.length);
					resultByte[resultByte.length -2] = (byte)0x90;
					resultByte[resultByte.length -1] = 0x00;
					return resultByte;
				}
			}
			catch (Exception e)
			{
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
	    // The result is hex text, two characters per byte, e.g. "6F009000" gives 6F 00 90 00.
	    byte[] resultByte = new byte[resultNS.length()/2];
			try
			{
				STSPacking.toPackedByte (resultByte, 0, resultNS, 0, resultNS.length());
				return resultByte;
			}
			catch(STSPackingException e)
			{
				// The response is probably an error string.
				byte[] message = resultNS.getBytes();
				resultByte = new byte[message.length + 2];
				System.arraycopy(message, 0, resultByte, 0, message.length);
				resultByte[resultByte.length -2] = (byte)0x8E;
				resultByte[resultByte.length -1] = (byte)0x80;
				return resultByte;
			}
		}
		catch(Exception e)
		{
			debugTime
				("[BPADCardReaderIPDriver-transportLayer] Exception :" + e.getMessage() + "\n");
			if(isDebugOn()){
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Does the actual messaging to the server.
	 * @param command string to send to the server
	 * @throws IOException if there is a problem
	 */
	private void trySendMessage(String command)
	throws IOException
	{
		out.writeBytes(command);
		out.flush();
	}

	/**
	 * Does the actual message receiving from the server.
	 * @param srcID source ID the response must carry
	 * @param command string sent to the server
	 * @param timeout in milliseconds
	 * @return server response
	 * @throws Exception if there is a problem
	 */
	private String tryReceiveMessage(String srcID, String command, int timeout)
	throws Exception
	{
		byte[] bigBuffer = new byte[1000];
		StringBuffer totalRead = new StringBuffer();
		boolean haveReceivedHeader = false;
		boolean needMoreData = true;

		long stopReceiveMessageTime  = System.currentTimeMillis() + timeout;
		int  timeReceiveRemaining   = 0;
		int  dataRead               = 0;
		int  expectedLength         = 0;

		// The deadline is only checked between reads. Each read can block for the socket timeout,
		// timeout + 5000 ms, so a wait can overrun the deadline.
		while ((timeReceiveRemaining = (int)(stopReceiveMessageTime - System.currentTimeMillis())) > 0)
		{
			if (needMoreData)
			{
				// will return number of bytes read into the buffer
				dataRead = in.read(bigBuffer,0,bigBuffer.length);
				if (dataRead == -1)
				{
					debugTime("[BPADCardReaderDriver-tryReceiveMessage] read() returned -1");
					throw new SocketException("Input stream closed (read returned -1)");
				}

				String readThisLoop = new String(bigBuffer, 0, dataRead);
				totalRead.append(readThisLoop); // accumulate everything read to string buffer
			}
			// check whether the header and combined length have arrived
			if (!haveReceivedHeader && totalRead.toString().length() >= SMARTNS_HEADER_LEN+SMARTNS_COMBINED_LENGTH_LEN)
			{
				haveReceivedHeader = true;

					debugTime("[BPADCardReaderDriver-tryReceiveMessage] "+
						"Received HEADER:"+totalRead.toString().substring(0, 1)+
						" COMBINED_LENGTH:"+totalRead.toString().substring(SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX+SMARTNS_COMBINED_LENGTH_LEN)+"\n");
				expectedLength =
					asciiToInt(totalRead.toString().substring(SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX+SMARTNS_COMBINED_LENGTH_LEN));
			}
			// try to see if we received at least till the end of the message
			if(haveReceivedHeader &&
							 totalRead.toString().length() >= SMARTNS_HEADER_LEN+SMARTNS_COMBINED_LENGTH_LEN+expectedLength)
			{
				// extract upto the expectedlength
				String smartNSresponse = totalRead.toString().substring(0,SMARTNS_HEADER_LEN+SMARTNS_COMBINED_LENGTH_LEN+expectedLength);
				if (!srcID.equals(smartNSresponse.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4)))
				{
					debugTime("[BPADCardReaderDriver-tryReceiveMessage] srcid"+srcID+" mistmatch with "+
										 smartNSresponse.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4)+" Keep Listening\n");

					// Skip this message and keep reading till we find correct one.
					haveReceivedHeader = false;
					totalRead.delete(0, smartNSresponse.length());
					needMoreData = totalRead.length() == 0;
				}
				else
				{
					return smartNSresponse;
				}
			}
			else
				needMoreData = true;
		}
		// in case we are not able to read in expected time...
		throw new SocketTimeoutException("Timed out listening in on socket");
	}
	/**
	 * Does the sending and receiving of smartNS messages
	 * @param srcID source ID the response must carry
	 * @param command smartNS command to send to the server
	 * @param timeout in milliseconds
	 * @return server smartNS response string
	 * @throws STSCardReaderException if there is a problem
	 */
	private String trySendReceiveMessage(String srcID, String command, int timeout)
	throws STSCardReaderException
	{
		debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] "+
							"Entered with (Timeout:"+timeout+") Command:"+command+"\n");
		String smartNSResponse;
		try
		{
			trySendMessage(command);
			smartNSResponse = tryReceiveMessage(srcID, command, timeout);
		}
		catch (SocketTimeoutException te)
		{
			debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] No response in time", te);
			throw new STSCardReaderException(te.toString(), te);
		}
		catch (IOException ie)
		{
			// try closing the socket and reopen the connection
			debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] Socket gone down ! ERROR :",ie);
			if (!state)
				throw new STSCardReaderException(ie.toString(), ie);

			try
			{
				debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] "+
									"Try closing / opening port \n");
				closeIP();
				openIP();
				trySendMessage(command);
				smartNSResponse = tryReceiveMessage(srcID, command, timeout);
				debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] "+
									"Closing / opening port : successful\n");
				debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] "+
									"Receiving message : successful\n");
			}
			catch (Exception ii)
			{
				debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] ERROR while reconnecting or retrying command", ii);
				// The message holds the first failure and the cause holds the retry failure.
				throw new STSCardReaderException(ie.toString(),ii);
			}
		}
		catch (Exception e)
		{
			debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] ERROR while trying command", e);
			throw new STSCardReaderException(e.toString(), e);
		}

		return smartNSResponse;
	}

	/**
	 * Does the sending and receiving of smartNS messages.
	 * @param srcID source ID the response must carry
	 * @param command smartNS command to send to the server
	 * @param timeout in milliseconds
	 * @return server smartNS response string
	 * @throws Exception if there is a problem
	 */
	public String sendReceiveMessage(String srcID, String command, int timeout) throws Exception
	{
		return trySendReceiveMessage(srcID, command, timeout);
	}

	/**
	 * Not used by this driver; always returns a general error.
	 * @param command command to be transmitted to the card reading device
	 * @param timeout in milliseconds
	 * @return general error response
	 */
	public byte[] transportLayer(byte[] command, int timeout)
	{
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	/**
	 * Only logs the call; nothing is interrupted.
	 */
	public void interruptTransportLayer()
	{
		debugTime("[BPADCardReaderIPDriver-interruptTransportLayer] Entered function\n");
	}

	private String buildSmartNSCommand(String header, String srcID, String cmdID, int timeout,
																		String txnRef, String[] params)
	throws STSCardReaderException
	{
		try
		{
			StringBuffer buf ;
			int leng;
			// Integer division: 5000 ms gives 50, and anything under 100 ms gives 0.
			timeout = timeout / 100 ; // convert milliseconds to the server's timeout units

			// "LLLL" is a placeholder for the combined length, filled in below
			buf = new StringBuffer();
			// Example for the version command with 5000 ms: "C" "0023" "ID_0" "13" "0050" "06"
			// "TXNREF" "1" "001" "5".
			buf.append(header + "LLLL" + srcID +
								 padString(cmdID,2,'0') +
												 intToAscii(timeout,SMARTNS_TIMEOUT_LEN) +
												 intToAscii(txnRef.length(),2) +
												 txnRef);

			if (params != null && params.length !=0)
			{
				// The parameter count is written without padding, so it is one digit only while
				// there are fewer than 10 parameters. This driver sends 1 or 2.
				buf.append(params.length);

				for (int i=0;i< params.length;i++)
				{
					buf.append(intToAscii(params[i].length(),SMARTNS_PARAM_LENGTH_LEN));
					buf.append(params[i]);
				}
			}

			// Counts everything after the 5-character header and length prefix, 23 in the example
			// above.
			leng = buf.toString().length()- SMARTNS_HEADER_LEN - SMARTNS_COMBINED_LENGTH_LEN;
			String totalLen = intToAscii(leng,SMARTNS_COMBINED_LENGTH_LEN);
			replace(buf,
							SMARTNS_COMBINED_LENGTH_IDX,
							SMARTNS_COMBINED_LENGTH_IDX+SMARTNS_COMBINED_LENGTH_LEN,
							totalLen);

			return buf.toString();
		}
		catch(Exception e)
		{
			String msg = "Exception building smartNS command:"+e.getMessage();
			debugTime("[BPADCardReaderIPDriver-buildSmartNSCommand] "+
								 msg+"\n");
			if(isDebugOn())
				e.printStackTrace();
			throw new STSCardReaderException(msg);
		}
	}

	private byte[] convertRespToBytes(String response)
	{
		return null;
	}

	/**
	 * Checks a smartNS response against the request and extracts its result.
	 * @param response smartNS response string from the server
	 * @param header header of smartNS msg
	 * @param srcID source ID
	 * @param cmdID command ID
	 * @param txnRef transaction reference
	 * @return the result field, or the error message followed by 8E82 on error
	 * @throws STSCardReaderException if the response is invalid
	 */
	private String parseSmartNSResponse(String response, String header, String srcID, String cmdID, String txnRef)
	throws STSCardReaderException
	{
		try
		{
			String result = null;
			int smartNSStatus =0;
			int transResult =0;
			int lenTransRef =0;
			int retParaLen =0;

			// Every field is cut at a fixed width. A response too short for a field throws
			// StringIndexOutOfBoundsException, which is rethrown as STSCardReaderException.
			if(!HEADER_R.equals(response.substring(SMARTNS_HEADER_IDX, SMARTNS_HEADER_LEN)))
				throw new STSCardReaderException("does not start with "+HEADER_R);

			if(!srcID.equals(response.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4)))
				throw new STSCardReaderException("does not have source ID:"+srcID);

			if(!cmdID.equals(response.substring(SMARTNS_RSP_CMD_IDX, SMARTNS_RSP_CMD_IDX+2)))
				throw new STSCardReaderException("does not have commmand ID:"+cmdID);

			try
			{
				lenTransRef = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_LEN_IDX, SMARTNS_RSP_TRANSREF_LEN_IDX+2));
			}
			catch(NumberFormatException ee)
			{
				throw new STSCardReaderException("does not have valid length of txnref entry for length of txnref");
			}

			// The length comes from the response, and the reference must equal the request's
			// txnRef exactly.
			if(!txnRef.equals(response.substring(SMARTNS_RSP_TRANSREF_IDX, SMARTNS_RSP_TRANSREF_IDX+lenTransRef) ) )
				throw new STSCardReaderException("does not have txnRef:"+txnRef);

			try
			{
				// get the TRANSACTION RESULT
				transResult = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX+lenTransRef, SMARTNS_RSP_TRANSREF_IDX+2+lenTransRef));
			}
			catch(NumberFormatException ee)
			{
				throw new STSCardReaderException("does not have valid entry for transaction result");
			}

			try
			{
				// get the status
				smartNSStatus = Integer.parseInt(response.substring(SMARTNS_RSP_TRANRESULT_IDX+lenTransRef, SMARTNS_RSP_TRANRESULT_IDX+2 +lenTransRef));
			}
			catch(NumberFormatException ee)
			{
				throw new STSCardReaderException("does not have valid entry for status result");
			}

			try
			{
				retParaLen = Integer.parseInt(response.substring(SMARTNS_RSP_STATUS_IDX+lenTransRef , SMARTNS_RSP_STATUS_IDX+4+lenTransRef ));
			}
			catch(NumberFormatException ee)
			{
				throw new STSCardReaderException("does not have valid entry for length of parameter field");
			}

			// extract the result
			result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX    + lenTransRef,
																		 SMARTNS_RSP_LEN_PARAM_IDX  + lenTransRef + retParaLen	);

			// On error the server's message follows the parameter field
			if( (transResult == SMARTNS_ERROR)|| (smartNSStatus == SMARTNS_ERROR)  )
			{
				result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX  + lenTransRef  + retParaLen + SMARTNS_RSP_ERRMSG_IDX 	,response.length());

				result +=  "8E82"; // tags the server's message as an error
			}
			return result;
		}

		catch(Exception e)
		{
			if(isDebugOn())
				e.printStackTrace();
			String msg = "Exception parsing response :("+response+") :" + e.getMessage();
			debugTime("[BPADCardReaderIPDriver-parseSmartNSResponse] "+
								 msg+"\n");
			throw new STSCardReaderException(msg);
		}
	}

	/**
	 * Overwrites the characters from start to end with those of replacement,
	 * appending where the buffer is too short.
	 * @param buffer buffer to be changed
	 * @param start position in the buffer to start the changes
	 * @param end position in the buffer to end the changes
	 * @param replacement string replacement for position in buffer
	 * @throws StringIndexOutOfBoundsException if passed parameters are incorrect
	 */
	 private static void replace(StringBuffer buffer, int start, int end, String replacement)
	 throws StringIndexOutOfBoundsException
	 {
 		if (start < 0)
 			throw new StringIndexOutOfBoundsException("start is negative");
 		if (start > buffer.length())
 			throw new StringIndexOutOfBoundsException("start exceeds length");
 		if (start > end)
 			throw new StringIndexOutOfBoundsException("start exceeds end");

 		int iy = 0;
 		// Writes exactly end - start characters, so replacement must be at least that long or
 		// charAt throws.
 		for (int ix = start; ix < end; ix++)
 		{
 			// past the end of the buffer, so append
 			if(ix >= buffer.length())
 				buffer.append(replacement.charAt(iy++));
 			else // overwrite the existing character
 				buffer.setCharAt(ix, replacement.charAt(iy++));
 		}
	}

	/**
	 * Converts an integer to a string with a certain length.
	 * @param number number to convert to string
	 * @param returnSize size of string required
	 * @return the string with the required length and integer representation
	 */
	private static String intToAscii(int number, int returnSize)
	{
		String numberStr = Integer.toString(number);
		StringBuffer strBuf = new StringBuffer(numberStr);

		// Numbers wider than returnSize come back unshortened and shift every later field. A
		// timeout of 1,000,000 ms or more gives a five-digit timeout field.
		for(int i=0; i< returnSize - numberStr.length(); i++)
			strBuf.insert(0, '0');
		return strBuf.toString();
	}

	/**
	 * Pads a string with a certain length.
	 * @param padMe the string to be padded
	 * @param returnSize size of string required
	 * @param padder character used to pad the string with
	 * @return the padded string with the required length and string representation
	 */
	private static String padString(String padMe, int returnSize, char padder)
	{
		StringBuffer strBuf = new StringBuffer(padMe);
		for(int i=0; i< returnSize - padMe.length(); i++)
			strBuf.insert(0, padder);
		return strBuf.toString();
	}

	/**
	 * Converts a string to an Integer.
	 * @param ascii the string to convert to an Integer
	 * @return the Integer representation of the string parameter
	 */
	private int asciiToInt(String ascii)
	{
		int value = java.lang.Integer.parseInt(ascii);
		return value;
	}
}
