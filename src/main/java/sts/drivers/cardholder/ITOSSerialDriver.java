package sts.drivers.cardholder;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * Driver for ITOS serial pin pad readers.
 */

public class ITOSSerialDriver extends STSSerialSmartHybridPinPadReader {

	private static final String version = "ITOS Serial Driver 1.00 23/05/2008";

	private static final byte[] CANCEL = { -1, 0x0B, 0, 0, 0 };
	private static final byte[] SETUP_KEY_CLICK = { -1, 0x08, 0, 0, 0x04, 0, 0x64, 0x17, 0x70, 0x00 };
	
	// 0 = synchronous, 1 = asynchronous (background) mag stripe reading
	private int readMode = 0;

	private byte[] msr;

	private static int MAXMSRCOUNT = 140;

	private int msrCount;

	private final byte[] ENABLE_BACKGROUND_MSR = { -1, 3, 2, 1, 0 };

	private final byte[] READ_BACKGROUND_MSR = { -1, 3, 2, 2, 0 };

	private final byte[] READ_VERSION = { -1, 0, 1, 0, 0 };

	private static final int LINKLEVELTIMEOUT = 2000;

	private STSAPDUTranslator translator = new STSAPDUTranslator();

	private boolean synced = false;

	private int cancelCounter = 0;

	private static final int CANCEL_RETRY_COUNT = 3;

	private boolean allowResends = true;

	private static final int MAX_SEND_ATTEMPTS = 3;

	private byte[] firmwareVersion = EMV_FIRMWARE_VERSION_DEFAULT; // Default
																	// fw
																	// version

	private int serialPortNotRespCount = 0;

	private static final int REBOOT_PORT_AT_COUNT = 3;
    
    private static final int PORT_DATABITS = 8;
    private static final int PORT_STOPBITS = 2;
    private static final String PORT_PARITY = "None";

	/**
	 * Returns the version of this driver.
	 * 
	 * @return the driver version
	 */
	public String getVersion() {
		return (version);
	}

	/**
	 * Open this driver.
	 * 
	 * @throws STSCardReaderException
	 *             if the Smart Card Reader cannot be opened
	 */
	public void open() throws STSCardReaderException {
		super.open();

		// Reset the mag stripe
		readMode = 0;
		msr = null;
		// Restarts the failure countdown used by getBackgroundTracks.
		msrCount = MAXMSRCOUNT;
		Thread.currentThread();
		try {
			// Short settle pause after opening; an interrupt only ends it early.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Read one of the readers tracks. Only track 2 is supported. In
	 * synchronous mode the track is requested from the reader; in asynchronous
	 * mode the track is taken from the background mag stripe buffer, which is
	 * refreshed first if card insertion polling is not enabled.
	 * 
	 * @param trackNo
	 *            the track number to be returned
	 * 
	 * @return the track data followed by an <b>SW1SW2 of 0x9000</b> if
	 *         successful, or 0x3B 3F 34 90 00 if no track data was found.
	 *         <p>
	 *         If an error occurs, the returned byte array will contain the
	 *         appropriate error response as defined by
	 *         {@link sts.drivers.common.STSSerialPortConstants}.
	 */
	public byte[] getTrack(int trackNo) {
		try {
			if (state == false)
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			if (trackNo != 2)
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			if(readMode != 1){
				byte[] DETECT_MS_TRACK2 = { -1, 3, 2, 0, 3, 0, 0, (byte)trackNo, 0 };
				response = exchangeAPDU(DETECT_MS_TRACK2, globalTimeout + 15000);

				if (response.length < 2)
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

				if (response[response.length - 2] == (byte) 0x90
						&& response[response.length - 1] == 0) {

					int ix = 0;
					if ((response.length >= 5) && (response[ix++] == 0)) {
						int ln = response[ix++] * 256 + response[ix++];
						// Layout is 00, a two-byte length, the data, then 90 00. For 00 00 05
						// d1..d5 90 00: ix = 3, ln = 5, 3 + 5 <= 8, so five bytes are copied.
						if (ix + ln > response.length - 2)
							// Track data not found
							response = STSSerialPortConstants.RESP_OK;
						else {
							byte[] temp = response;
							response = new byte[ln + 2];
							System.arraycopy(temp, ix, response, 0,
									response.length - 2);
							// The final 00 of the status word comes from the zero-filled new
							// array.
							response[response.length - 2] = (byte) 0x90;
						}
					} else
						response = STSSerialPortConstants.RESP_OK;
						
				}
			}
			else // Reader is in mag stripe reader mode and therefore always polling for cards.
			{
				
				// With insertion polling enabled the buffer is not refreshed here, and whatever
				// msr already holds is used.
				if(!cardInsertionStatusPolling.isEnabled()){	
					
					getBackgroundTracks(true);
				
				}
				
				response = STSSerialPortConstants.RESP_OK;

				if (msr != null && msr.length >= 11
						&& msr[msr.length - 2] == (byte) 0x90
						&& msr[msr.length - 1] == 0) {

					// Skips the first length-prefixed block (length in msr[1..2] plus three header
					// bytes). The track block follows as 00, a two-byte length, then data. With
					// msr[1..2] = 00 02 the track block starts at index 5.
					int ix = msr[1] * 256 + msr[2] + 3;

					if (ix <= msr.length - 7 && msr[ix++] == 0) {

						int ln = msr[ix++] * 256 + msr[ix++];

						// The track data must end at least five bytes before the end of msr.
						if (ix + ln <= msr.length - 5) {
							response = new byte[ln + 2];
							System.arraycopy(msr, ix, response, 0, response.length - 2);
							response[response.length - 2] = (byte) 0x90;
						}
					}
				}
			}

			// Convert empty responses to a track response expressing "missing
			// track 2"
			msr = null;
			if (response.length == 2 && response[0] == (byte) 0x90
					&& response[1] == 0) {
				byte[] noData = { 0x3B, 0x3F, 0x34, (byte) 0x90, 0 };
				return noData;
			} else {
				return response;
			}

		} catch (Exception e) {
			msr = null;
			debugTime("[ItosDriver-getTrack] Exception:" + e.getMessage() + "\n");
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}

	}

	/**
	 * Reads the background mag stripe buffer of the reader. Only supported
	 * when the reader is in asynchronous read mode. If background reading is
	 * not enabled on the reader it is enabled and the buffer is read again.
	 * A successful response longer than 11 bytes is kept as the current mag
	 * stripe data.
	 * 
	 * @param clearBuffer
	 *            when TRUE the stored mag stripe data is cleared first
	 * @return the response of the reader, or an error response as defined by
	 *         sts.drivers.common.STSSerialPortConstants.
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
		
		if (clearBuffer)
			msr = null;

	
		if(state==false)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

		if(readMode!= 1)
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		
		response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
			
		// If read mag stripe is not enabled then enable it.
		if(response.length > 1 && response[response.length - 2] == (byte) 0x8E
				&& response[response.length - 1] == 12) 
		{
			exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);		
			
		}

		
		if(response.length > 1 && response[response.length - 2] == (byte) 0x90
				&& response[response.length - 1] == 0) {
			msrCount = MAXMSRCOUNT;
			// A successful reply of 11 bytes or fewer holds no swipe and clears msr.
			if (response.length > 11)
				msr = response;
			else {
				msr = null;
			}

		} else {
			// Failed reads keep the last swipe until MAXMSRCOUNT + 1 (141) failures in a row, then
			// drop it.
			msrCount--;
			if (msrCount < 0) {
				msrCount = MAXMSRCOUNT;
				msr = null;
			}
		}

		return response;

	}
	
	public int getReadMode(){
		return readMode;	
	}

	/**
	 * This is the ITOS specific protocol layer. It processes an APDU and
	 * returns the APDU response from the reader.
	 * <p>
	 * @param command the APDU command to send to the reader
	 * @param timeout the timeout in MilliSeconds for this criticalSection
	 * @return the response from the reader <b>minus</b> the Protocol Layer Bytes.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		byte[] response = null;

		if (state == false)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		int APDUCode = 0;
		try {
			APDUCode = translator.translateAPDU(command);
		} catch (STSCardReaderException e) {
			return e.getErrorResponse();
		}
			
		//Reset allowResends to true. It is set false below for commands that must not be resent.
		allowResends = true;
		
		// Go through the protocol layer. Generally we will just do a transport layer transaction
		// but in special cases we need additional control
		switch (APDUCode) {

		case 0:
		{ 
		    //Setup the port to 8 datbits / 2 stop / no parity
		    this.port.connection.setDatabits(PORT_DATABITS);
		    // Overridable, so subclasses can change only the stop bits.
		    this.port.connection.setStopbits(getPortStopbits());
		    this.port.connection.setParity(PORT_PARITY);
            
		    try {
		        // Port settings are applied before the first transaction is sent.
		        this.port.updateSerialPortParameters(this.port.connection);
		    } catch(STSSerialPortException e) {
		        return new STSCardReaderException(e.toString()).getErrorResponse();
		    }
            
		    response=transportLayer(command, timeout);
		

			if(response[0] == (byte)0x90 && response[1] == 0){
						
				//Set up the key click
				transportLayer(SETUP_KEY_CLICK, timeout);
				
				//Enable mag stripe ready 
				byte[] enbBckMagResponse = transportLayer(ENABLE_BACKGROUND_MSR, timeout);
				
				//If enabling background mag stripe reading succeeds, use asynchronous read mode.
				readMode = 0;	
				if(enbBckMagResponse[0] == (byte)0x90 && enbBckMagResponse[1] == 0){
					debugTime("[ItosDriver-protocolLayer] Setting readMode to Asyncronous for mag stripe reading\n");
					readMode = 1;
				}
			}
		} 
         return response; // success 
         
		 case 6:
             response=transportLayer(command, timeout);
             // A success here is exactly three bytes ending 90 00. The first after sync was lost
             // (timeout or port reboot) raises firstEvent once.
             if(response.length == 3 && response[1] == (byte) 0x90 && response[2] == 0){
                 if(!synced){
                     //First successful response since losing sync: flag the first event.
                     firstEvent = true;
                     synced = true;
                 }
         		 
             }
             return response; // success
		     case 17:
             case 301:
             case 302:
                 //No resends for these commands
                 allowResends=false;
                 break;
             
		     case 29:
                 // Answered from READ_VERSION, not by sending the command itself.
                 return getEMVVersion(timeout);
                 
             default:
                 //nop
		}
                
		response = transportLayer(command, timeout);

		
		return (response);
	}

    /**
     * Returns the number of stopbits to send with each byte to the reader.
     * @return the number of stopbits to send with each byte to the reader
     */
    protected int getPortStopbits() {
        return PORT_STOPBITS;
    }

	private byte[] getEMVVersion(int timeout) {
		
		byte[] fullVersion = exchangeAPDU(READ_VERSION, timeout);
		
		//Take the 32 byte EMV version at offset 64 and append 90 00
		if (fullVersion != null && fullVersion.length > 2 && fullVersion[fullVersion.length - 2] == (byte) 0x90 &&
			fullVersion[fullVersion.length - 1] == 0x00){
			
			byte[] emvVersion = new byte[34];
			
			try {
				// Needs a reply of at least 98 bytes; a shorter one throws here and yields the
				// default version.
				System.arraycopy(fullVersion, 64, emvVersion, 0, emvVersion.length);
				emvVersion[32] = (byte) 0x90;
				emvVersion[33] = (byte) 0x00;
				return emvVersion;
				
			} catch (Exception e) {
				return EMV_FIRMWARE_VERSION_DEFAULT;
			}
			
		}else
			return EMV_FIRMWARE_VERSION_DEFAULT;
		
	}

	private static final byte STX = 2;
	private static final byte ETX = 3;
	private static final byte DLE = 16;
	private static final byte[] NO_DATA = new byte[0];

	/**
	 * This is the ITOS specific transport layer. It wraps the request data
	 * with packet information (STX, DLE escaping, ETX and LRC), sends it to
	 * the reader and unwraps the response.
	 * <p>
	 * @param command
	 *            the message to be sent using the transport layer of the
	 *            reader
	 * @param timeout
	 *            the timeout in MilliSeconds for this criticalSection
	 * @return the decoded response from the reader, or an error response.
	 */
	public synchronized byte[] transportLayer(byte[] command, int timeout){
		
		byte[] response = null;
		byte[] sendData = null; 
		byte[] previousData = null;
		int sendAttempts = 0;
		
		try{
			//reboot the port after repeated non-responses
			if (serialPortNotRespCount >= REBOOT_PORT_AT_COUNT) {
				debugTime(String.valueOf(new StringBuffer(
						"[ItosDriver01-transportLayer] "
								+ "Going to portReboot due to :")
						.append(serialPortNotRespCount).append(
								" SERIAL_PORT_NOT_RESPONDING\n")));
				// Cleared before the reboot, so another reboot needs three more non-responses.
				serialPortNotRespCount = 0;
				portReboot();
			}

			int timeReceiveRemaining = 0;
			final int PROCESS_TIME = 500;

			int maxSendAttempt = MAX_SEND_ATTEMPTS;
			if (allowResends == false)
				maxSendAttempt = 1;

			for (int i = 1; i <= maxSendAttempt; i++) {
				debugTime("[ItosDriver01-transportLayer] Send attempts :" + i
						+ " of " + maxSendAttempt + "\n");
				response = null;
				previousData = null;
				sendData = encodeMessage(command);

				long stopReceiveMessageTime = System.currentTimeMillis()
						+ timeout;
				timeReceiveRemaining = (int) (stopReceiveMessageTime - System
						.currentTimeMillis());

				// The remaining time is measured right after it is set, so this is in effect
				// timeout > 500. With 500 ms or less no attempt is sent and
				// SERIAL_PORT_NOT_RESPONDING is returned.
				if (timeReceiveRemaining > PROCESS_TIME) {
					if (response != null)
						previousData = response;
					debugBytes("[ItosDriver01-transportLayer] (Timeout:"
							+ timeout + ") Request ", sendData, true);

					response = port
							.physicalLayerAdvanced(sendData, timeout, false,
									(sendData != null && sendData.length != 0));

					sendData = NO_DATA;
					debugBytes("[ItosDriver01-transportLayer] Response",
							response, true);
					if (response.length == 0) {
						//on a time out while a pin cancel is pending, send a cancel
						if (terminal.pinVerification.getPinCancelControl() != 0) {
							cancelCounter++;
							if (cancelCounter >= CANCEL_RETRY_COUNT) {
								cancelCounter = 0;
								synced = false;
								debugTime("[ItosDriver01-transportLayer] cancelCounter==CANCEL_RETRY_COUNTER "
										+ "return SERIAL_PORT_NOT_RESPONDING cnt:"
										+ serialPortNotRespCount + "\n");
								synced = false;
								serialPortNotRespCount++;
								return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
							}

							// While a PIN cancel is pending, a timeout sends CANCEL and returns
							// its result instead of resending the request. Three timeouts in a row
							// give SERIAL_PORT_NOT_RESPONDING.
							return transportLayer(CANCEL,
									LINKLEVELTIMEOUT);
						} else
							debugTime("[ItosDriver01-transportLayer] Time out - SP not responding - try RESEND request\n");

					} else {

						if (previousData != null) {
							byte[] temp = new byte[response.length
									+ previousData.length];
							System.arraycopy(previousData, 0, temp, 0,
									previousData.length);
							System.arraycopy(response, 0, temp,
									previousData.length, response.length);
							response = temp;
							debugBytes(
									"[ItosDriver01-transportLayer] PrevData+Response",
									response);
						}

						// check validation of response
						int idxSTX = getSTX(response);
						int idxETX = getETX(response);
						debugTime("[ItosDriver01-transportLayer] idxSTX :"
								+ idxSTX + " idxETX : " + idxETX + "\n");
						// The ETX must not be the last byte, so that an LRC byte follows it.
						if (idxSTX != -1 && idxETX != -1
								&& idxSTX < idxETX && idxETX < response.length - 1) {

							// The frame runs from STX through ETX plus the following LRC byte; STX
							// at 0 and ETX at 4 give 6 bytes.
							byte[] encodedMessage = new byte[idxETX - idxSTX + 2];

							for (int ix = idxSTX; ix < idxETX + 2; ix++)
								encodedMessage[ix - idxSTX] = response[ix];

							byte[] decodedMessage = decodeMessage(encodedMessage);

							if (decodedMessage != null) {
								debugBytes(
										"[ItosDriver01-transportLayer] Decoded Message:",
										decodedMessage);
								// Callers read SW1 SW2 from the last two bytes, so shorter
								// payloads are reported as a communications error.
								if (decodedMessage.length < 2)
									return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
								cancelCounter = 0;
								serialPortNotRespCount = 0;
								return decodedMessage;
							}
							debugTime("[ItosDriver01-transportLayer] Bad checksum - try RESEND request\n");
						} else
							debugTime("[ItosDriver01-transportLayer] BAD ETX or STX - try RESEND request\n");
					}
				}
			}

			if (response == null || response.length == 0) {
				debugTime("[ItosDriver01-transportLayer] "
						+ "returning SERIAL_PORT_NOT_RESPONDING : Cnt:"
						+ serialPortNotRespCount + "\n");
				synced = false;
				serialPortNotRespCount++;
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			
			debugTime("[ItosDriver01-transportLayer] returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");
			return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

		}
		catch(Exception e){
			debugTime("[ItosDriver-transportLayer] Exception:" + e.getMessage() + "\n");
			return new STSCardReaderException(e.toString()).getErrorResponse();
	
		}
	}
	
	/**
	 * Checks whether the received data is a notification, i.e. whether the
	 * last unescaped ETX before the final byte is found.
	 * <p>
	 * 
	 * 
	 * @param data
	 *            the byte array of the data
	 * @param length
	 *            the length of data. The data might have extra bytes at the end
	 *            so we don't use the data.length.
	 * @return a bool which shows if it is a notify.
	 * 
	 */
	public boolean isNotify(byte[] data, int length){
		
		try{
			//check if we have zero bytes !
			if(length == 0)
				return true;
			    //find the last etx 
				for (int ix = length -1; ix >= 0; ix--)
				{
					if (data[ix] == ETX)
					{
						int conseqDLE = 0;
						
						if (ix < length - 1)
						{
							for (int innerLoop = ix - 1; (innerLoop >= 0) && (data[innerLoop] == DLE); innerLoop--)	
								conseqDLE++;

							if (isEven(conseqDLE)) 
							{
								return true;
							}
							else
							{
								return false;
							}
						}
						
					}
				}
				return false;
			}
		catch(Exception e){
			debugTime("[ItosDriver-isNotify] Exception:" + e.getMessage() + "\n");
			// Any failure is treated as a notify.
			return true;
		}
		
	}
	
	/**
	 * Interrupt the transport layer's current transaction by interrupting the
	 * physical layer of the serial port.
	 */
	public void interruptTransportLayer(){
		 try
         {
		 	port.interruptPhysicalLayer();
  
         }
		 catch (Exception e)
         {
          debugTime("[ItosDriver01-interruptTransportLayer] Exception :" + 
                    e.getMessage() + "\n");
         }
		 catch ( Error er)
         {
            debugTime("[ItosDriver01-interruptTransportLayer] Error :" +
                    er.getMessage() +  "\n");
         }
	}

	/**
	 * Frames as STX, data with each STX, ETX or DLE preceded by DLE, ETX, then an LRC over the
	 * unescaped data XOR ETX. For data 01 02 this gives 02 01 10 02 03 00, since 01^02^03 = 00.
	 */
	private byte[] encodeMessage(byte[] message) {
		byte[] encodedMessage = null;
		byte LRC = 0;
		int totalSpecialChars = 0;
		int encodedIdx = 1; // Because we know to add STX at index=0
		for (int ix = 0; ix < message.length; ix++) {
			LRC ^= message[ix];
			if ((message[ix] == STX) || (message[ix] == ETX)
					|| (message[ix] == DLE))
				totalSpecialChars++;
		}
		LRC ^= ETX;
		encodedMessage = new byte[1 + message.length + totalSpecialChars + 1
				+ 1];
		encodedMessage[0] = STX;
		for (int ix = 0; ix < message.length; ix++) {
			if ((message[ix] == STX) || (message[ix] == ETX)
					|| (message[ix] == DLE)) {
				encodedMessage[encodedIdx] = DLE;
				encodedIdx++;
			}
			encodedMessage[encodedIdx] = message[ix];
			encodedIdx++;
		}
		encodedMessage[encodedIdx] = ETX;
		encodedMessage[encodedIdx + 1] = LRC;

		return encodedMessage;
	}

	private byte[] decodeMessage(byte[] message) {

		int origMessLen = message.length;

		int countDLE = 0;
		// the encode message should be at least 4 Bytes long.
		// STX DATA ETX LRC
		if (origMessLen < 4 || message[0] != STX
				|| message[origMessLen - 2] != ETX) {

			debug("[ItosDriver01-decodeMessage] Message format bad - length:"
					+ origMessLen + "\n");
			return null;
		}

		// Each byte is sign-extended into this int, so the running XOR stays equal to the
		// sign-extended LRC byte and compares correctly with the signed last byte.
		int LRC = 0;

		// count the number of DLE bytes
		for (int ix = 1; ix < origMessLen - 2; ix++) {
			if (DLE == message[ix]) {
				ix++;
				countDLE++;
			}
		}

		// Drop STX, ETX, LRC and one byte per escape; e.g. 02 01 10 02 03 00 gives 6 - 1 - 3 = 2
		// data bytes.
		byte[] decodedMessage = new byte[origMessLen - countDLE - 3];

		int decodeIdx = 0;

		for (int ix = 1; ix < origMessLen - 2; ix++) {
			if (DLE == message[ix])
				ix++;
			decodedMessage[decodeIdx] = message[ix];
			LRC ^= message[ix];
			decodeIdx++;
		}
		LRC ^= ETX;
		if (LRC != message[origMessLen - 1]) {

			debugTime("ItosDriver01-decodeMessage] Invalid checksum " + LRC
					+ " and " + message[origMessLen - 1] + "\n");
			return null;
		} else
			return decodedMessage;
	}

	private int getSTX(byte[] message) {
		int counter = 0;
		int conseqDLE = 0;
		for (counter = message.length-1; counter >= 0; counter--) {
			conseqDLE = 0;
			// Scanning back from the end, this returns the last STX not escaped by an odd run of
			// DLE bytes. In ETX DLE STX, the DLE is taken as the previous frame's LRC byte, not an
			// escape, when the ETX itself is unescaped.
			if (message[counter] == STX) {
				if (counter > 1 && message[counter - 1] == DLE
						&& message[counter - 2] == ETX) {
					for (int innerLoop = counter - 3; (innerLoop >= 0)
							&& (message[innerLoop] == DLE); innerLoop--)
						conseqDLE++;

					if (isEven(conseqDLE)) {
						return counter;
					}
				}

				else if (counter <= 1
						|| (message[counter - 1] != ETX || message[counter - 2] == DLE)) {
					conseqDLE = 0;

					for (int innerLoop = counter - 1; (innerLoop >= 0)
							&& (message[innerLoop] == DLE); innerLoop--)
						conseqDLE++;

					if (isEven(conseqDLE)) {
						return counter;
					}
				}
			}
		}

		return -1;
	}

	private int getETX(byte[] message) {
		int counter = 0;
		int conseqDLE = 0;
		for (counter = message.length-1; counter >= 0; counter--) {
			conseqDLE = 0;
			if (message[counter] == ETX) {
				// An ETX right after an unescaped ETX is the LRC byte of a frame, so it is skipped
				// and the scan moves on to the real ETX.
				if (counter > 0 && message[counter - 1] == ETX) {

					for (int innerLoop = counter - 2; (innerLoop >= 0)
							&& (message[innerLoop] == DLE); innerLoop--)
						conseqDLE++;

					if (isEven(conseqDLE)) {
						continue;
					}
				}
				conseqDLE = 0;

				for (int innerLoop = counter - 1; (innerLoop >= 0)
						&& (message[innerLoop] == DLE); innerLoop--)
					conseqDLE++;

				if (isEven(conseqDLE)) {
					return counter;
				}

			}
		}

		return -1;
	}

	private boolean isEven(int a) {
		if ((a % 2) == 0)
			return true;
		else
			return false;

	}
	
    /**
     * Close and then re-open the serial port.
     */
	public void portReboot() {
		try {

			synced = false;
			debugTime("[ItosDriver01-portReboot] - Doing Close\n");
			close();
			// Gives the port one second between close and open.
			Thread.sleep(1000);
			debugTime("[ItosDriver01-portReboot] - Doing Open\n");
			open();
		} catch (Exception e) {
			debugTime("[ItosDriver01-portReboot] Exception :" + e.getMessage()
					+ "\n");
		} catch (Error e) {
			debugTime("[ItosDriver01-portRebboot] Error:" + e.getMessage()
					+ "\n");
		}

	}


}
