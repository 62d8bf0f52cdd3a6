package sts.drivers.cardholder;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * This class implements the Layers to communicate with the Trintech PIN pad
 */
public class TrintechDriver01 extends STSSerialSmartHybridPinPadReader
{

     
	/**
	 * The version of the driver.
	 */
    private static final String version = "Trintech Driver 01 2.00 03/10/2005 ";

    /** Message to cancel the last command sent */
    private static final byte CANCEL[] = {(byte) 0xFF ,0x0B ,0x00 ,0x00 ,0x00 };
    
    /**
     * Message to set up the Key Click for signifying error, warning, confirmation 
     */
    private static final byte SETUP_KEY_CLICK[]={(byte )0xFF ,0x08 ,0x00 ,0x00 ,0x04 ,0x00 ,0x64 ,0x17 ,0x70 ,0x00 };
    
    /** The current mode for reading the Magnetic Reader (synchronous|asynchronous) */
    private int readMode = 0;

    /** Used for storing or reading tracks in the background (async) */
    private byte[] msr;

    /** Number of failed background reads allowed before the cached tracks are cleared */
    private static int MAXMSRCOUNT = 140;

    /** Count of async reads that have failed */
    private int msrCount;

    /** Message to Enable Async reads for background track reads */
    private final byte[] ENABLE_BACKGROUND_MSR = {(byte) 0xff, 0x03, 0x02, 0x01, 0x00};

    /** Message to Read in background track data */
    private final byte[] READ_BACKGROUND_MSR = {(byte) 0xff, 0x03, 0x02, 0x02, 0x00};

    /** Message to Read PINPAD Type and EMV Version */
    private final byte[] READ_VERSION = {(byte) 0xff, 0x00, 0x01, 0x00, 0x00};
    
    /**
     * Timeout in milliseconds for the CANCEL sent after a receive time out.
     */
    private static final int LINKLEVELTIMEOUT=2*1000; 
    
    private STSAPDUTranslator translator = new STSAPDUTranslator();
    /**
     * Flag used to determine if PINPad has established SYNC after powerup.
     */
    private boolean synced = false;
    /** Counts receive time outs while a PIN cancel control is set */
    private int cancelCounter = 0;

    /** How many time outs before we report the serial port as not responding */
    private static final int CANCEL_RETRY_COUNT = 3;
    
    /**
     * Flag used to determine whether we can resend a APDU (Do not want to duplicate state changes)
     */
    private boolean allowResends = true;
    
    /**
     * The maximum number of times we  try to send a APDU (Do not want to duplicate state changes)
     */
    private static final int MAX_SEND_ATTEMPTS = 3;
    
    /**
     *   The EMV Firmware Version, initialised to the default Value
     */
    
    private byte[] firmwareVersion=STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
    
    /**
     * Consecutive SERIAL_PORT_NOT_RESPONDING results; reset when a packet decodes and when the
     * port is rebooted.
     */
    private int serialPortNotRespCount =0;
    
    /**
     * At this count the next transportLayer call power cycles the port before sending.
     */
    private static final int REBOOT_PORT_AT_COUNT =3;
    

    /**
     * Function to return the version
     * 
     * @return String - Version of the Pinpad
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Function to open the connection to the Pinpad device and initialise
     * global fields
     * 
     * @throws STSCardReaderException
     *             Driver Exception Reading Card
     */
    public void open() throws STSCardReaderException
    {
        super.open();
        // Starts in synchronous reads with no cached tracks; background reads only begin once an
        // APDU code 0 command succeeds in protocolLayer. portReboot also comes through here, so a
        // reboot resets the same fields.
        readMode = 0;
        msr = null;
        msrCount = MAXMSRCOUNT;
        // Pad the open
        Thread.currentThread();
        try{Thread.sleep(100);}catch(java.lang.InterruptedException ie){}
    }
    

    /**
     * Function to use the Track Number and send the read track message to the
     * Reader
     * 
     * @param trackNo
     *            Track Number to Read (only 2 is supported)
     * 
     * @return Byte Array to send back to the client
     */
    public byte[] getTrack(int trackNo)
    {
        // Only track 2 is read. Synchronous mode asks the pad for it; asynchronous mode takes it
        // from the cache filled by getBackgroundTracks. Either way the cache is emptied
        // afterwards.
        try
        {
            if (!state)
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            switch (trackNo)
            {
            case 2:

                // Synchronous
                if (readMode != 1)
                {
                    byte track2Message[] = {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte) trackNo, 0x00};                
                    response = exchangeAPDU(track2Message,this.globalTimeout+15000); // Pinpad timeout
                    
                    if (this.response.length < 2)
                        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                    if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00)
                    {
                        // Reply layout is a status byte 0x00, two length bytes high first, the
                        // data, then 90 00. For {00,00,03,a,b,c,90,00}, ln is 3, 3+3 <= 6, and the
                        // result is {a,b,c,90,00}.
                        int ix = 0;
                        if (response.length >= 5 && response[ix++] == 0x00)
                        {
                            int ln = response[ix++] * 256 + response[ix++];
                            if (ix + ln > response.length - 2)
                                response = STSSerialPortConstants.RESP_OK; // Better than indexing Error                               
                            else
                            {
                                byte temp[] = response;
                                // The last byte stays zero from allocation, so writing 0x90
                                // completes the 90 00 trailer.
                                response = new byte[ln + 2];
                                System.arraycopy(temp, ix, response, 0, response.length - 2);
                                response[response.length - 2] = (byte) 0x90;
                            }
                        } 
                        else 
                        	response = STSSerialPortConstants.RESP_OK;
                    }
                }
                // Asynchronous
                else
                {
                    // Incase we forgot to enable the read
                    if (!cardInsertionStatusPolling.isEnabled())
                        getBackgroundTracks(true);

                    // Set first so every break below leaves RESP_OK as the result.
                    response = STSSerialPortConstants.RESP_OK; // Setting the response before

                    // The cache must hold at least 11 bytes and end in 90 00.
                    if (msr == null || msr.length < 11
                            || msr[msr.length - 2] != (byte) 0x90
                            || msr[msr.length - 1] != 0x00)
                        break;
                    // Skips the first block (status, two length bytes, data) to reach the next
                    // block's status byte. With msr[1..2] = 00 05, traceOffset is 8.
                    int traceOffset = msr[1] * 256 + msr[2] + 3;
                    // anything other than 0 is a error in tracks
                    if (traceOffset <= msr.length - 7 && msr[traceOffset++] == 0x00)
                    {
                        int length = msr[traceOffset++] * 256 + msr[traceOffset++];
                        // The copied data must end at least 5 bytes before the end of msr.
                        if (traceOffset + length <= msr.length - 5)
                        {
                            response = new byte[length + 2];
                            System.arraycopy(msr,traceOffset,response,0,response.length - 2);
                            //Assuming there is a track 1 & 3 and we only need track 2
                            response[response.length - 2] =(byte) 0x90;
                        }
                    }
                }
                break;
            default:
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }
            // Clear the MSR Cache after reading the track
            msr = null;
         
            // A two byte 90 00 carries no track, so the caller gets this fixed reply instead.
            if (response.length == 2 && response[0] == (byte) 0x90 && response[1] == 0x00)
            {
                byte[] noData = {';', '?', '4', (byte) 0x90, 0x00};
                return noData;
            } else
            {
                return response;
            }
        } 
        catch (Exception e)
        {
            // A failed read also discards the cached tracks.
            msr = null;
            debugTime("[TrintechDriver-getTrack] Exception:" + e.getMessage()+"\n");
            return new STSCardReaderException(e.toString())
                .getErrorResponse();
        }   
    }
    
    

    /**
     * Function to fetch the track data read in the background by the trintech unit
     * 
     * @param clearBuffer
     *            True - Clear the Buffer False - Keep any cached messages
     * 
     * @return byte[] Response received from the Card Reader
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer)
    {
    	// Clear the MSR first incase we use it
    	if (clearBuffer)
            msr = null;

        // clearBuffer empties the cache before these checks, so it is emptied even when an error
        // is returned.
        if (!state)
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        // Only available once background reads were enabled (readMode 1).
        if (readMode != 1)
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

        // Problem with Read Track cache queue - enable background reading again and retry
        if (response.length > 1
                && response[response.length - 2] == (byte) 0x8E
                && response[response.length - 1] == 0x0C)
        {
            // On 8E 0C, enable background reads again and retry the read once; the enable reply is
            // not checked.
            exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
            response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
        }

        if (response.length > 1
                && response[response.length - 2] == (byte) 0x90
                && response[response.length - 1] == 0x00)
        { 
        	// Got Data
            msrCount = MAXMSRCOUNT;
            // Replies of 11 bytes or fewer are treated as holding no tracks.
            if (response.length > 11)
                msr = response;
            else
                msr = null;
        } 
        else
        { 
        	// Nothing in MSR
            msrCount--;
            // msrCount starts at MAXMSRCOUNT, so the cache is cleared after 141 consecutive failed
            // reads and the count starts over; any successful read resets it.
            if (msrCount < 0)
            {
                msrCount = MAXMSRCOUNT;
                msr = null;
            }
        }
        return response;
    }
    
   /**
    *	Function to get the Read Mode of the Magnetic reader
    *	@return 0=Synchronous|1=Asynchronous
    */
    public int getReadMode(){
    	return readMode;
    }

    /**
     * Function to send the APDU message to the Communication Layer to be
     * translated, sent and retrieved
     * 
     * @param command
     *            APDU to send to the Pinpad
     * @return byte[] Response received from the Card Reader
     */
    protected byte[] protocolLayer(byte[] command, int timeout)
    {
        // Routes by the translator's APDU code: code 0 also re-arms key clicks and background
        // reads, code 6 watches for the power up sync, code 29 reads the EMV version, and PIN
        // commands get a single send attempt.
        byte[] response = null;
        int APDUCode;

        if (!state)
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        try { APDUCode = translator.translateAPDU(command); }
        catch (STSCardReaderException e) {return e.getErrorResponse(); }
        // Reset on every call, so only the PIN cases below send without retries.
        allowResends = true;
        switch (APDUCode)
        {
        case 0:
            response = transportLayer(command,timeout);
            
            // reset normal Magstripe background reading 
            if (response[0] == (byte) 0x90 && response[1] == 0x00)
            {
            	// Set up the key click
            	transportLayer(SETUP_KEY_CLICK,timeout);
                // readMode becomes 1 only when the pad accepts the enable; otherwise reads stay
                // synchronous.
                byte[] enbBckMagResponse = transportLayer(ENABLE_BACKGROUND_MSR,timeout);
                //command bits had been set to the default position (synchronous) 
                readMode = 0;
                //check to see if background mag read is on              
                if (enbBckMagResponse[0] == (byte) 0x90 && enbBckMagResponse[1] == 0x00)
                {
                    debugTime("[TrintechDriver-protocolLayer] Setting readMode to Asyncronous for mag stripe reading\n");
                    readMode = 1;
                }
            }
            break;
        case 6:
            response = transportLayer(command,timeout);
            /*
             * A three byte response ending in 0x90 0x00 before the PINPAD has synced
             * means it has just been powered up and synced.
             * So we have to set the FirstEvent to true to the cardInsertion status polling to run.
             */
            if((response.length==3)&&(response[1] == (byte) 0x90 && response[2] == 0x00)&&(!synced))
            {
            	// synced is cleared again when the port stops responding or is rebooted, so the
            	// next sync reply raises firstEvent again.
            	firstEvent=true;
            	synced=true;
            }
            break;
        case 29:
        	return getEMVVersion(timeout);
        
        case 17://Verify PIN
        case 301:// Change PIN
        case 302:// Unblock Pin
        	// Falls through to default; these change PIN state, so transportLayer makes a single
        	// attempt.
        	allowResends = false;
        default:
        	return transportLayer(command,timeout);
            
        }
        
        
        return response;
    }
    
    /* Gets the EMV Version of the reader and replaces the response with the default for other products*/
    private byte[] getEMVVersion(int timeout)
    {
		// Returns 32 bytes from offset 64 of the READ_VERSION reply followed by 90 00. The copy
		// needs a reply of at least 98 bytes; a shorter one throws and, like any failed or non 90
		// 00 reply, gives the default version.
		byte fullVersion[]=exchangeAPDU(READ_VERSION,timeout);
		if((fullVersion==null)||(fullVersion.length<=2)||(!((fullVersion[fullVersion.length-2]==(byte )0x90)&&(fullVersion[fullVersion.length-1]==0x00))))
		{
			return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
		}
		byte[] emvVersion=new byte[34];
		try
		{
			System.arraycopy(fullVersion, 64, emvVersion, 0,emvVersion.length);
			emvVersion[emvVersion.length-2]= (byte)0x90;
			emvVersion[emvVersion.length-1]= (byte)0x00;
			return emvVersion;
		}catch(Exception e) {return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;}
    }

    // Message Decode/Encode Terminators
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte DLE = 0x10;

	private final static byte[] NO_DATA = new byte[] {};

    /** 
     * Interface for interactive messages only
     * 
     */
    public synchronized byte[] transportLayer(byte[] command,int timeout)
    {
        // Sends one framed command and returns the decoded reply. Makes up to MAX_SEND_ATTEMPTS
        // sends, or one when resends are off. Returns SERIAL_PORT_NOT_RESPONDING when nothing came
        // back and SERIAL_PORT_COMMUNICATIONS_ERROR when bytes came back but no packet decoded.
        byte [] response=null;
        byte [] sendData=null; 
        byte [] previousData=null;
        int sendAttempts = 0;
        try
        {
        	
        	if(serialPortNotRespCount>=REBOOT_PORT_AT_COUNT)
        	{
        		debugTime("[TrintechDriver01-transportLayer] Going to portReboot due to :"+serialPortNotRespCount+" SERIAL_PORT_NOT_RESPONDING\n");
        		serialPortNotRespCount=0;
        		portReboot();
        	}
        	int timeReceiveRemaining=0;
        	final int PROCESS_TIME =500;
        	int maxSendAttempt = MAX_SEND_ATTEMPTS;
        	if(!allowResends) maxSendAttempt = 1;
            // Allow up to maxSendAttempt attempts to send the message before going wrong
        	for ( int i =1; i<=maxSendAttempt;i++)
            {
        		debugTime("[TrintechDriver01-transportLayer] Send attempts :"+i+" of "+maxSendAttempt+"\n");
        		response=null;
        		previousData=null;
        		sendData=encodeMessage(command);
        		long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
        		
        		timeReceiveRemaining = (int ) (stopReceiveMessageTime - System.currentTimeMillis());
    			// The deadline was just set from timeout, so this holds only when timeout exceeds
    			// 500 ms; a shorter timeout sends nothing and the call ends as not responding.
    			if(timeReceiveRemaining > PROCESS_TIME) // We have to atleast have PROCESS TIME left to Process any Receive
    			{	// Still we have some UNUSED TIME
	    			
	    			if(response !=null)
	                    previousData=response;
	                
	            	debugBytes("[TrintechDriver01-transportLayer] (Timeout:"+timeout+") Request ", sendData, true);
		    		response=port.physicalLayerAdvanced(sendData,timeout, false, (sendData == null || sendData.length == 0 ? false : true ));    
		    		sendData = NO_DATA;
		    		debugBytes("[TrintechDriver01-transportLayer] Response", response, true);
		    		
		    		// serial port time out on physical layer
		    		if(response.length==0)
		    		{
		    			// With a PIN cancel control set, send a cancel; after CANCEL_RETRY_COUNT time outs report the port as not responding
		    			// Without it, resend the request
		    			if(terminal.pinVerification.getPinCancelControl() != 0)
		    			{
		    				cancelCounter++;
		    				if(cancelCounter >= CANCEL_RETRY_COUNT)
				    		{
				    			cancelCounter = 0;
				    			synced=false;
				    			debugTime("[TrintechDriver01-transportLayer] cancelCounter==CANCEL_RETRY_COUNTER return SERIAL_PORT_NOT_RESPONDING cnt:"+serialPortNotRespCount+"\n");
				    			synced=false;
				    			serialPortNotRespCount++;
				    			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				    		}
		    				// The reply to CANCEL is returned in place of the command's reply; a
		    				// time out there comes back here and counts again.
		    				return transportLayer(CANCEL,LINKLEVELTIMEOUT);
		    			}
		    			 
		    			
		    			debugTime("[TrintechDriver01-transportLayer] Time out - SP not responding - try RESEND request\n");
		    			
		    			
		    		}
		    		else
		    		{	// Got Response Process Response
				            if(previousData!=null)
				            {
			                    byte[] temp = new byte[response.length + previousData.length];
			                    System.arraycopy(previousData, 0, temp, 0, previousData.length);
			                    System.arraycopy(response, 0, temp, previousData.length, response.length);
			                    response = temp;
			                    debugBytes("[TrintechDriver01-transportLayer] PrevData+Response",response);
				            }
				    			
				            // A packet consists of (STX)(content)(ETX)(LRC)
				            // Content is made up of ((DLE-data)...(data) ...)
				            // check if you have one complete packet in the response
			                int idxSTX = getSTX(response);
			                int idxETX = getETX(response);	
							debugTime("[TrintechDriver01-transportLayer] idxSTX :"+idxSTX + " idxETX : " + idxETX + "\n");
				            // Both indexes are the last ones in the buffer, so with several
				            // packets only the latest is used. The ETX must be followed by at
				            // least one byte, the LRC.
				            if(idxSTX !=-1 && idxETX !=-1 && idxSTX < idxETX && idxETX < response.length -1)
				            {
				            	// ETX is followed by the LRC
			                    byte[] encodedMessage = new byte[idxETX - idxSTX + 2 ];
			                    // Copies STX through LRC; STX at 0 and ETX at 5 give 7 bytes.
			                    for (int ix= idxSTX ; ix < idxETX + 2 ; ix++)
			            			encodedMessage[ix - idxSTX] = response[ix];
			                    byte[] decodedMessage = decodeMessage(encodedMessage);
					            if(decodedMessage != null)
				            	{
					            	debugBytes("[TrintechDriver01-transportLayer] Decoded Message:",decodedMessage);
				                    // A reply needs at least the two status bytes.
				                    if (decodedMessage.length < 2){
				                        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				                    }
				                	// A decoded packet clears both failure counters.
				                	cancelCounter=0;
				                	serialPortNotRespCount=0;
				                    return decodedMessage;
				            	} else debugTime("[TrintechDriver01-transportLayer] Bad checksum - try RESEND request\n");
				            	
				            }
				            else debugTime("[TrintechDriver01-transportLayer] BAD ETX or STX - try RESEND request\n");
				                
					    } // End Reponse Processing
    			} // End of Valid Process Time
            } // End OF For Loop
            
            /// Unable to get response from Serial port
            if(response == null || response.length == 0)
            {
                debugTime("[TrintechDriver01-transportLayer] returning SERIAL_PORT_NOT_RESPONDING : Cnt:"+serialPortNotRespCount+"\n");
                // Clearing synced lets the next power up sync reply in protocolLayer raise
                // firstEvent again.
                synced=false;
            	serialPortNotRespCount++;
               return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
            
            debugTime("[TrintechDriver01-transportLayer] returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");
            return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        
        }
        catch(Exception e)
        {
            debugTime("[TrintechDriver-transportLayer] Exception:"+e.getMessage()+"\n");
            return new STSCardReaderException(e.toString())
                            .getErrorResponse();
        }
    }

    /**
     * Function to specify weather the packet we are recieving is a diagnostic
     * or a MSR track data packet
     * 
     * @param data
     *            Byte array to check if it should be expelled from the queue
     * 
     * @return boolean Weather or not to store the contents or expell the data
     */
    public boolean isNotify(byte data[], int length)
    {
    	// Returns true when the buffer holds a frame end. Scanning back, the last ETX with a byte
    	// after it decides, and an even run of DLE before it marks a real ETX. An empty buffer or
    	// an exception also gives true; no such ETX gives false.
    	try{
	        if(length==0) return true;
			for (int ix = length -1; ix >=0 ; ix--)
		    {
				if (data[ix] == ETX)
	            {
					// Count the DLE bytes before the ETX
					// Even - the ETX ends a message
					// Odd - the ETX is stuffed data
	                if(ix < length-1)//We have LRC
	                {
	                	int conseqDLE=0;
	                	for (int innerLoop = ix -1 ; innerLoop >=0  && data[innerLoop] == DLE ; innerLoop--)
	                	{
	                		conseqDLE++;
	                	}
	                	 if(!isEven(conseqDLE)) {// Odd
	                		 return false;
	                	 } else return true;// Even
	                }
	            }
			}
			return false;
    	} catch(Exception e){
    		debugTime("[TrintechDriver-isNotify] Exception:"+e.getMessage()+"\n");
    	}
        return true;
    }
    
    /**
     * Exceptions and Errors are only logged.
     */
    public void interruptTransportLayer(){
    	try
    	{
            port.interruptPhysicalLayer();
    	} catch(java.lang.Exception e){
    		debugTime("[TrintechDriver01-interruptTransportLayer] Exception :"+e.getMessage()+"\n");
    	} catch(java.lang.Error er){
    		debugTime("[TrintechDriver01-interruptTransportLayer] Error :"+er.getMessage()+"\n");
    	}
    }
    
    /** 
     * Frames a message for the PINPad as
     *  [STX, message with every STX, ETX and DLE preceded by a DLE, ETX, LRC]
     * where the LRC is the XOR of the message bytes and the ETX.
     * */
    private  byte[] encodeMessage(final byte[] message)
    {
    	byte[] encodedMessage=null;
    	byte LRC=0 ;
    	int totalSpecialChars=0;
    	int encodedIdx=1;
    	int ix;
    	// Worked example: {90, 10} gives 02 90 10 10 03 83, with one DLE stuffed and LRC 90^10^03
    	// = 83.
    	for (ix = 0; ix < message.length; ix++)
        {
    		LRC=(byte)(LRC^message[ix]);
    		if((message[ix]==STX)||(message[ix]==ETX)||(message[ix]==DLE)) totalSpecialChars++;
        }
    	// LRC also covers the closing ETX
    	LRC=(byte)(LRC^ETX);
		// STX, data, one DLE per special byte, ETX, LRC.
		encodedMessage= new byte[1+message.length+totalSpecialChars+1+1];
		encodedMessage[0]=STX;
		for (ix = 0; ix < message.length; ix++)
        {
			if((message[ix]==STX)||(message[ix]==ETX)||(message[ix]==DLE))
			{
				encodedMessage[encodedIdx]=DLE;
    			encodedIdx++;
			}
			encodedMessage[encodedIdx]=message[ix];
			encodedIdx++;
        }
		encodedMessage[encodedIdx]=ETX;
		encodedMessage[encodedIdx + 1] = LRC;
        return encodedMessage;
    }
    
    
    /**
     * Removes the framing and stuffing and checks the LRC; returns null on a bad frame or
     * checksum. Needs at least STX, one byte, ETX and LRC.
     */
    private byte[] decodeMessage(final byte[] message)
{
	int origMessLen = message.length;
    int countDLE=0;  
    int LRC=0;
    
    // Decoded Message to be
    // size will be the length of the decoded message
    if(origMessLen>=4&&message[0]==STX&&message[origMessLen-2]==ETX)
    {    
        int decodeIdx = 0;
        int ix=0;
        // Calculate the number of stuffing DLE bytes
        for (ix = 1; ix < origMessLen-2; ix++)//Skip STX and the trailing ETX and LRC
        {
            if(DLE == message[ix])
            {
                // The byte after a DLE is data even when it is STX, ETX or DLE, so it is skipped
                // here.
                ix++;
                countDLE++;
            }
        }
        // Three bytes fewer for STX, ETX and LRC.
        byte[] decodedMessage =new byte[origMessLen -countDLE-3];
        for (ix = 1; ix < origMessLen-2; ix++)
        {
            if(DLE == message[ix]) ix++;//skip this
            decodedMessage[decodeIdx] = message[ix];
            LRC=LRC^message[ix];//LRC covers the unstuffed data
            decodeIdx++;
        }
     	LRC=LRC^ETX;
    	// LRC is an int built from sign-extended bytes; XOR keeps the sign extension, so it equals
    	// the signed LRC byte exactly when the checksums match.
    	if(LRC!=message[origMessLen-1])
    	{
	            debugTime("TrintechDriver01-decodeMessage] Invalid checksum "+ LRC+ " and "+  message[origMessLen-1]+"\n");
	    			return null;
    	}
    	return decodedMessage;
    }   
    debug("[TrintechDriver01-decodeMessage] Message format bad - length:"+origMessLen+"\n");
    return null;
}
    /**
     * Searches from the end, so the last packet start in the buffer is returned; -1 if none. An
     * STX right after an unstuffed ETX is that packet's LRC.
     */
    private int getSTX(byte[] message)
    {
		int counter=0;
		for (counter = message.length - 1; counter >= 0; counter--)
		{
			int conseqDLE=0;
            if (STX == message[counter])
            {
            	// An STX starts a packet when an even number of DLE bytes precede it,
            	// counting the DLE bytes before an ETX that is followed by a DLE.
            	// An STX directly after an unstuffed ETX does not start a packet.
            	
            	if(  (counter >1)&& message[counter-1] == DLE && message[counter-2] == ETX)
            	{
	            	 // ETX, DLE, STX: with an even DLE run before the ETX, that ETX ends a packet
	            	 // and the DLE is its LRC, so this STX starts the next one.
	            	 for (int innerLoop = counter -3 ; innerLoop >=0  && message[innerLoop] == DLE ; innerLoop--)
	            		                    		conseqDLE++;
	            	 if(isEven(conseqDLE)) return counter;	
            	}else 	if(  (counter >1)&& message[counter-1] == ETX && message[counter-2] != DLE){
            		// not a packet start
            	}else{
            		// Any other STX is unstuffed when an even run of DLE directly precedes it.
            		conseqDLE = 0;
	            	 for (int innerLoop = counter -1 ; innerLoop >=0  && message[innerLoop] == DLE ; innerLoop--)
	            		                    		conseqDLE++;
	            	 // even - STX
	            	 if(isEven(conseqDLE)) return counter;
            	}
            }
        }
		return -1;
    }
    
    /**
     * Searches from the end for the last unstuffed ETX; -1 if none.
     */
    private int getETX(byte[] message)
    {
		int counter=0;
		for (counter = message.length - 1; counter >= 0; counter--)
        {
                        
            int conseqDLE=0;
            if (ETX == message[counter] )
            {
            	
            	
            	// ETX, ETX: an odd DLE run before the first makes it stuffed data, so this one
            	// ends the packet. With an even run the first ends the packet and this one is its
            	// LRC, so the search goes on.
            	if(  (counter >0)&& message[counter-1] == ETX )
            	{
	            	 for (int innerLoop = counter -2 ; innerLoop >=0  && message[innerLoop] == DLE ; innerLoop--)
	            		                    		conseqDLE++;
	            	 // odd - ETX
	            	 if(!isEven(conseqDLE)) return counter;	
            	}else {
            		conseqDLE = 0;
	            	 for (int innerLoop = counter -1 ; innerLoop >=0  && message[innerLoop] == DLE ; innerLoop--)
	            		                    		conseqDLE++;
	            	// Even - ETX
	            	 if(isEven(conseqDLE)) return counter;
            	}
            }
        }  
		return -1;
    }
    private boolean isEven(int a){return (a%2==0)?true:false;}
    
    
    /**
     * Power cycle this Serial Port
     * 
     */
    public void portReboot()
    {
    	try
    	{
    		// Closes through the superclass, waits 1 s, then runs this class's open, which also
    		// resets read mode, the track cache and the miss count. Failures are only logged.
    		synced = false;
    		debugTime("[TrintechDriver01-portReboot] - Doing Close\n");
    		super.close();
    		Thread.sleep(1000);
    		debugTime("[TrintechDriver01-portReboot] - Doing Open\n");
    		open();
    	} catch(java.lang.Exception e){
    		debugTime("[TrintechDriver01-portReboot] Exception :"+e.getMessage()+"\n");
    	} catch(java.lang.Error er){
    		debugTime("[TrintechDriver01-portRebboot] Error:"+er.getMessage()+"\n");
    	}
    }
}
