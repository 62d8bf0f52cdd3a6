package sts.drivers.cardholder;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Serial driver for the ARGON hybrid PIN pad reader.
 * Messages are framed as STX data ETX LRC, with STX, ETX and DLE bytes in the data escaped by a DLE.
 */
public class ArgonDriver extends STSSerialSmartHybridPinPadReader{
	// ***********************************************
	// Private statics
	// ***********************************************
	private static final String version         = "ARGON Driver 1.20 27/08/2009";
	private static final byte[] CANCEL         = new byte[] { (byte) 0xFF, (byte) 0x0B, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	private static final byte[] SETUP_KEY_CLICK = new byte[] //
	                        { (byte) 0xFF, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0x00, (byte) 0x64, (byte) 0x17, (byte) 0x70,
	                                (byte) 0x00 };

	private              int  readMode          = 0;
	private              byte msr[];
	private static       int  MAXMSRCOUNT       = 140; // consecutive empty background reads before the cached MSR data is dropped
	private int            msrCount;
	private final byte[]   ENABLE_BACKGROUND_MSR = new byte[] { (byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x00 };
	private final byte[]   READ_BACKGROUND_MSR   = new byte[] { (byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x02, (byte) 0x00 };
	private final byte[]   RESET                 = new byte[] { (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	// ***********************************************
	// Private constants
	// ***********************************************
	private static final int LINKLEVELTIMEOUT = 2000;
	
	// ***********************************************
	// Private variables
	// ***********************************************
	private STSAPDUTranslator translator  = new STSAPDUTranslator();
	private boolean           synced      = false;
	private int				  cancelCounter = 0;
	private static final int  CANCEL_RETRY_COUNT = 3;
	private boolean			  allowResends = true;
	private static int        MAX_SEND_ATTEMPTS=3;

	/**
	 * @return the driver version string
	 */
	public String getVersion()
	{
		return version;
	}

	// ***********************************************
	// Public Methods
	// ***********************************************
	public void open ()throws STSCardReaderException{
		super.open();
		// Background MSR mode stays off until a command with code 0 enables it again.
		readMode   = 0;
		msr        = null;
		msrCount   = MAXMSRCOUNT;
		// Short pause after opening the port
		Thread.currentThread();
		try{
			Thread.sleep(100);
		}catch (InterruptedException e){}
	} // end open
	
	/**
	 * @param track unsigned byte (1 or 2) for track
	 * @return The data (&lt&lt data &gt&gt SW1 SW2)
	 */
	synchronized public byte[] getTrack(int track){
		try{
			if(!state)
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			// Only track 2 is supported
			if(track != 2)
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			if(readMode != 1){
				// Build the apdu
				debugTime("[ArgonDriver-getTrack] Sync mode\n");
				byte[] clientTPDU = new byte[] { (byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x00, (byte) 0x03, (byte) 0x00, (byte) 0x00,
				                (byte) track, (byte) 0 };
				// Exchange APDU with a timeout longer than the global timeout
				response = exchangeAPDU(clientTPDU,globalTimeout + 15000);
				if(response.length < 2)
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				if(response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00){
					int ix = 0;
					if(response.length >= 5 && response[ix++] == (byte) 0){
						// Two big-endian length bytes follow a leading 0. Example: 00 00 05 d1..d5
						// 90 00 gives ln 5 and a 7-byte result of the five data bytes plus 90 00.
						int ln = response[ix++] * 256 + response[ix++];
						// Can we extract trackData ?
						if(ix + ln > response.length - 2)
							response = STSSerialPortConstants.RESP_OK;
						else{
							// Extract trackData from response
							byte[] temp = response;
							response = new byte[ln + 2];
							System.arraycopy(temp,ix,response,0,response.length - 2);
							// The final 0x00 of the status word comes from array initialisation.
							response[response.length - 2] = (byte) 0x90;
						}
					}else
						response = STSSerialPortConstants.RESP_OK;
				}
			 }else{
					debugTime("[ArgonDriver-getTrack] ASync mode\n");
					// With card insertion polling enabled, msr is expected to be filled by the
					// polling calls to getBackgroundTracks instead of being read here.
					if(!cardInsertionStatusPolling.isEnabled()){
					// Attempt to get background tracks
					getBackgroundTracks(true);
					}
					
					response = STSSerialPortConstants.RESP_OK;
					debugBytes("[ArgonDriver-getTrack] msr:",msr,true);
					if(msr != null && msr.length >= 11 && msr[msr.length - 2] == (byte) 0x90 && msr[msr.length - 1] == (byte) 0x00){
						// Skips a first block whose length is in bytes 1 and 2, plus those three
						// header bytes. The track block after it has the same layout and must end
						// at least 5 bytes before the end of msr. Example: msr[1..2] = 00 02 puts
						// the track block at index 5.
						int ix = msr[1] * 256 + msr[2] + 3;
						if(ix <= msr.length - 7 && msr[ix++] == (byte) 0){
							int ln = msr[ix++] * 256 + msr[ix++];
							// Can we extract trackData ?
							if(ix + ln <= msr.length - 5)
							{
								// Extract trackData from response
								response = new byte[ln + 2];
								System.arraycopy(msr,ix,response,0,response.length - 2);
								response[response.length - 2] = (byte) 0x90;
							}
						}
					}
			}
			// Cleared after every read so cached track data is returned at most once.
			msr = null;
			// If no data available return &lt&ltNo Data&gt&gt SW1 SW2
			if(response.length == 2 && response[0] == (byte) 0x90 && response[1] == (byte) 0x00){
		     // Returned instead of a bare 9000 when no track data was extracted.
		     byte[] noData = {
                (byte) 0x3B,(byte) 0x3F,(byte) 0x34,(byte) 0x90,(byte) 0x00
            };
            return noData;
			}// end if 
			else
				return response;
		}catch (Exception e){
			msr = null;
			debugTime(new StringBuffer("[ArgonDriver-getTrack] Exception:").append(e.getMessage()).append("\n").toString());
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}// end getTrack

	   /**
    * Reads the magnetic stripe tracks from the reader's background cache.
    * 
    * @param clearBuffer clear the cached MSR data before reading
    * @return the reader response (data SW1 SW2)
    */
   synchronized public byte[] getBackgroundTracks(boolean clearBuffer){
   	  debugTime(new StringBuffer("[ArgonDriver-getBackgroundTracks] entered with :").append(clearBuffer?"true":"false").append("\n").toString());
   	  if(clearBuffer)
   			msr=null;
   		if(!state)
   			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
   			if(readMode != 1)
   				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
   			
   		// Read the background MSR data
   		debugTime("[ArgonDriver-getBackgroundTracks] Exchange APDU - read background track\n");
   		response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
   		debugBytes("[ArgonDriver-getBackgroundTracks] result of background read:",response,true);
   		// On '8E0C' enable background MSR and read again
   		if(response.length > 1 && response[response.length - 2] == (byte) 0x8E && response[response.length - 1] == (byte) 0x0C){
   			// A 8E0C status triggers enabling background MSR and one re-read.
   			exchangeAPDU(ENABLE_BACKGROUND_MSR,globalTimeout);
   			response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
   		}
   		// Check if data cache is available
   		if(response.length > 1 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00){
   			// MSR data available
   			msrCount = MAXMSRCOUNT;
   			// Responses of 11 bytes or fewer are not kept, since getTrack needs at least 11.
   			if(response.length > 11)
   				msr=response;
   			else
   				msr= null;
   		}else{
   			// No data
   			msrCount--;
   			// Starting from MAXMSRCOUNT, 141 consecutive reads without 9000 drop the cache. Any
   			// 9000 read restores the count.
   			if(msrCount < 0){
   				// Too many consecutive empty reads - drop the cached data
   				msrCount           = MAXMSRCOUNT;
   				msr      = null;
   			}
   		}// end else
   		return response;
   	}// end getBackgroundTracks

	public int getReadMode(){
		return readMode;
	}

	protected byte[] protocolLayer ( byte[] command, int timeout ) {
		debug("\n");
		byte[] response = null;
		if(!state)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		int APDUCode;
		// Translate the APDU
		try{
			APDUCode = translator.translateAPDU(command);
		}catch (STSCardReaderException e){
			return e.getErrorResponse();
		}
		// Reset on every call so the single-send limit applies only to the command codes listed
		// below.
		allowResends = true;
      	switch(APDUCode){
			case 0:
				response = transportLayer(command,timeout);
				if(response[0] == (byte) 0x90 && response[1] == (byte) 0x00){
					// Enable background MSR polling
					byte[] enbBckMagResponse = transportLayer(ENABLE_BACKGROUND_MSR,timeout);
					// readMode becomes 1 only if enabling background MSR also succeeds. Otherwise
					// getTrack uses the synchronous read command.
					readMode = 0;
					if(enbBckMagResponse[0] == (byte) 0x90 && enbBckMagResponse[1] == (byte) 0x00)	{
						debugTime("[ArgonDriver-protocolLayer] Setting readMode to Asyncronous for mag stripe reading\n");
						readMode = 1;
					}// end if
				}
				return response;
			case 6:
				response = transportLayer(command,timeout);
				// Only the first 3-byte 9000 reply after synced was cleared sets firstEvent. Port
				// timeouts and portReboot clear synced again.
				if(response.length == 3 && response[1] == (byte) 0x90 && response[2] == (byte) 0x00 && !synced){
					firstEvent = true; // Signal for first card event check
					synced     = true; // Turn off sync command needed check
				}// end if
				return response;
			case 13:
				// Answered here without sending anything to the reader.
				return STSSerialPortConstants.RESP_OK;
			case 17:
			case 301:
			case 302:
			case 306:
				allowResends = false;			// these commands are sent only once
				break;
			default:
				break;
		}// end switch
		return transportLayer(command,timeout);
	} // end protocolLayer
	  
	
	private static final byte STX = (byte) 0x02;
	private static final byte ETX = (byte) 0x03;
	private static final byte DLE = (byte) 0x10;
	private static final byte[] NO_DATA = new byte[0];
	
	private int serialPortNotRespCount=0;
	private static final int REBOOT_PORT_AT_COUNT=3;
	
	
	synchronized public byte[] transportLayer(byte[] command, int timeout){
		byte[] response = null;
		byte[] sendData = null;
		byte[] previousData = null;
		int sendAttempts = 0;
		try{
    		// If already had 3 SP not responding - reboot port on entry
    		if(serialPortNotRespCount >= REBOOT_PORT_AT_COUNT){
                debugTime(new StringBuffer("[ArgonDriver-transportLayer] Going to portReboot due to :").append(serialPortNotRespCount).append(" SERIAL_PORT_NOT_RESPONDING\n").toString());
    			serialPortNotRespCount=0;
    			portReboot();
    		}// end if
    		
		int timeReceiveRemaining=0;
		int PROCESS_TIME = 500;
		int maxSendAttempt=MAX_SEND_ATTEMPTS;
		// A positive registry value overrides MAX_SEND_ATTEMPTS, and allowResends false then
		// forces a single attempt.
		if(terminal.registry.getSmartCardReaderTransportLayerMaxSendAttemps() > 0)
			maxSendAttempt=terminal.registry.
		getSmartCardReaderTransportLayerMaxSendAttemps();
		if (!allowResends )
			maxSendAttempt=1;
		sendData=encodeMessage(command);
		for(int i=1;i<=maxSendAttempt;i++){
            debugTime(new StringBuffer("[ArgonDriver-transportLayer] Send attempts :").append(i).append(" of ").append(maxSendAttempt).append("\n").toString());
    		//For each attempt - reload timeout
    		long stopReceiveMessageTime=System.currentTimeMillis()+timeout;
    		// The deadline is set just before this check, so only a timeout above PROCESS_TIME
    		// sends anything. With 500 ms or less every attempt is skipped and
    		// SERIAL_PORT_NOT_RESPONDING is returned.
    		if((timeReceiveRemaining=(int) (stopReceiveMessageTime-System.currentTimeMillis()))> PROCESS_TIME){
      		    if(response!=null)
      		    	previousData=response;
        		debugBytes(new StringBuffer("[ArgonDriver-transportLayer] (Timeout:").append(timeout).append(") Request ").toString(),sendData,true);
        		response = port.physicalLayer(sendData,timeout);
        		sendData=NO_DATA;  // Don't resend data if more response bytes are needed
        		debugBytes("[ArgonDriver-transportLayer] Response",response,true);
        		// If response.length=0 resend APDU
        		if(response.length == 0){
        			// Time out: send CANCEL when pin cancel control is set
        			if(terminal.pinVerification.getPinCancelControl() != 0)
        			{
        				// With PIN cancel control set, each timeout sends CANCEL through a nested
        				// call and returns that result instead of retrying the command. After
        				// CANCEL_RETRY_COUNT consecutive timeouts the counter resets and the port
        				// is reported not responding. A decoded reply also resets the counter.
        				cancelCounter++;
            			if(cancelCounter == CANCEL_RETRY_COUNT){
            				cancelCounter = 0;
        					synced = false;
            				debugTime("[ArgonDriver-transportLayer] cancelCounter==CANCEL_RETRY_COUNTER return SERIAL_PORT_NOT_RESPONDING\n");
    					
            				synced = false;
            				serialPortNotRespCount++;
            				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            				}
           				// The nested call keeps the current allowResends value and re-enters this
           				// synchronized method on the same thread.
           				return transportLayer(CANCEL,LINKLEVELTIMEOUT);
        			}
        			debugTime("[ArgonDriver-transportLayer] Time out - SP not responding - try RESEND request\n");
        			sendData=encodeMessage(command);
        		}
        		// Decode the response; return it if the frame and checksum are valid
        		else {
        			// reconstruct data from previous responses
        			if(previousData!=null){
        				byte[] temp=new byte[response.length+previousData.length];
        				System.arraycopy(previousData,0,temp,0,previousData.length);
        				System.arraycopy(response,0,temp,previousData.length,response.length);
        				response=temp;
        			 debugBytes("[ArgonDriver-transportLayer] PrevData+Response",response);
        			}
        			int idxSTX=getSTX(response);
        			int idxETX=getETX(response);
        			debugTime(new StringBuffer("[ArgonDriver-transportLayer] idxSTX :").append(idxSTX).append(" idxETX : ").append(idxETX).append("\n").toString());
        			// The ETX must not be the last byte because the LRC follows it. The copy runs
        			// from STX through the LRC, so idxSTX 0 and idxETX 3 give 5 bytes.
        			if(idxSTX!=-1 && idxETX!=-1 && idxSTX < idxETX && idxETX <response.length -1){
        				byte[] encodedMessage = new byte[idxETX-idxSTX+2];
        				int ix;
        				for(ix=idxSTX; ix<idxETX+2; ix++)
        					encodedMessage[ix-idxSTX]=response[ix];
        				byte[] decodedMessage = decodeMessage(encodedMessage);
        				if(decodedMessage!=null){
        			 		debugBytes("[ArgonDriver-transportLayer] Decoded Message:",decodedMessage);
        			 		// Check size is correct
        			 		if(decodedMessage.length  <  2)
        			 			return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        			 		cancelCounter = 0;
            				serialPortNotRespCount=0;
        					return decodedMessage;
        			 	}
        			 	else{
        			 		debugTime("[ArgonDriver-transportLayer] Bad checksum - try RESEND request\n");
        			 		sendData=encodeMessage(command);
        			 	}
        			 }
        			 else
        			 	debugTime("[ArgonDriver-transportLayer] BAD ETX or STX - try RESEND request\n");
        			}// end else
        		}// end if
    		}// end for				
            // Null means no attempt was sent and empty means the last attempt timed out. Anything
            // else failed framing or checksum.
            if(response==null || response.length == 0) {
            	debugTime("[ArgonDriver-transportLayer] returning SERIAL_PORT_NOT_RESPONDING\n");
				synced = false;
				serialPortNotRespCount++;
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
             }else {
             	debugTime("[ArgonDriver-transportLayer] returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");
     			return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
     		}        
        } // end try
    	catch(Exception e){
    		// Both Exception and Error are turned into an error response rather than thrown to the
    		// caller.
    		debugTime(new StringBuffer("[TrintechDriver-transportLayer] Exception:").append(e.getMessage()).append("\n").toString());
    		return new STSCardReaderException(e.toString()).getErrorResponse();
    	}
		catch(Error er){
    		debugTime(new StringBuffer("[TrintechDriver-transportLayer] Error:").append(er.getMessage()).append("\n").toString());
    		return new STSCardReaderException(er.toString()).getErrorResponse();
    	}
	}// end transportLayer
     
    	/**
    	 * Returns true on empty input and on any exception. Only the last ETX that still has a
    	 * byte after it, the LRC, is examined. The result says whether that ETX is unescaped.
    	 */
    	public boolean isNotify(byte[] data, int length){
    		try{
    			if(length == 0)
    				return true;
    			//Find the ETX
    			int ix;
    			int conseqDLE ;
    			for(ix = length - 1; ix>=0; ix--){
    				// Find an ETX with no DLEs preceeding
    
    				if(data[ix]==ETX && ix < length-1){
    					conseqDLE = 0;	// lets count the number of consecutive DLE's.
   						int innerLoop = ix-1;
   						while (innerLoop >= 0 && data[innerLoop] == DLE){
   							conseqDLE++;
   							innerLoop--;
   					}
                       if(isEven(conseqDLE))			
    						return true;
    					else
    						return false;
    				}// end if
    			}// end for
    			return false;
    		}// end try
    		catch(Exception e){
    			debugTime(new StringBuffer("[TrintechDriver-isNotify] Exception:").append(e.getMessage()).append("\n").toString());
    			return true;
    		}// end catch
    	}// end isNotify
        
         public void interruptTransportLayer() {
           try{
               port.interruptPhysicalLayer();
           }
           catch(Exception e) {
               debugTime(new StringBuffer("[ArgonDriver-interruptTransportLayer] Exception :").append(e.getMessage()).append("\n").toString());
           }
           catch(Error er) {
               debugTime(new StringBuffer("[ArgonDriver-interruptTransportLayer] Error :").append(er.getMessage()).append("\n").toString());
           }
       }
 

    /**************************  Private framing methods ************************/
    
	private byte[] encodeMessage(byte[] message){
		// Example: data {0x10, 0x05} becomes STX DLE 0x10 0x05 ETX LRC, six bytes, with LRC = 0x10
		// ^ 0x05 ^ 0x03 = 0x16. The LRC covers the data before escaping, which matches
		// decodeMessage.
		byte[] encodedMessage=null;
		byte LRC = 0;
		int totalSpecialChars=0;
		int encodedIdx=1;
		// Add bytes to LRC
		int ix;
		for(ix = 0; ix<message.length; ix++){
			LRC ^= message[ix];
			if(message[ix]==STX || message[ix]==ETX || message[ix]==DLE)
				totalSpecialChars++;	
		}// end for
		LRC ^= ETX;	
		encodedMessage = new byte[1+message.length+totalSpecialChars+1+1]; //Total size includes STX, DLE escapes, ETX and LRC checksum
		encodedMessage[0]=STX;
		for(ix = 0; ix<message.length; ix++){
			if(message[ix]==STX || message[ix]==ETX || message[ix]==DLE){
				encodedMessage[encodedIdx]=DLE;
				encodedIdx++;
			}
			encodedMessage[encodedIdx]=message[ix];
			encodedIdx++;
			
		}
		encodedMessage[encodedIdx]  = ETX;
		encodedMessage[encodedIdx+1]  = LRC;
		return encodedMessage;
	}//end encodeMessage
	
	
	/**
	 * Reverses encodeMessage by dropping the leading STX, each escaping DLE, the ETX and the LRC,
	 * so the result is the frame length minus the DLE count minus 3. The LRC is the XOR of the
	 * unescaped data bytes and ETX. A mismatch, or a frame shorter than 4 bytes, returns null.
	 */
	private byte[] decodeMessage(byte[] message){
		int origMessLen = message.length;
		int idx;
		int ix;
		int countDLE=0;
		int LRC=0;
		// Minimum frame: STX, one data byte, ETX and LRC checksum
		if (origMessLen >= 4  && message[0] == (byte) STX  && message[origMessLen - 2]  == (byte) ETX) {
			// Count total DLE bytes
			for(idx=1; idx<origMessLen-2; idx++){
				if(DLE == message[idx]){
					// Skip the escaped byte so a doubled DLE counts as one escape, not two.
					idx++;
					countDLE++;		
				}// end if
			} // end for always skip the final 2 bytes
			
			byte[] decodedMessage = new byte[origMessLen-countDLE-3];
			// Decode the message		
			for(idx=1, ix=0; idx<origMessLen-2; idx++){
				if(DLE == message[idx]){
					// Skip the DLE only copy the actual byte
					idx++;
				}// end if
				decodedMessage[ix]=message[idx];
				LRC ^= message[idx];
				ix++;
			} // end decoder for
			LRC ^= ETX;
			if (LRC != message[origMessLen-1]) {
				debugTime(new StringBuffer("ArgonDriver-decodeMessage] Invalid checksum ").append(LRC).append(" and ").append(message[origMessLen-1]).append("\n").toString());
				return null;
			}			
			return decodedMessage;
		}// end if
		else{
			debug(new StringBuffer("[ArgonDriver-decodeMessage] Message format bad - length:").append(origMessLen).append("\n").toString());
			return null;
		}// end else
	}//end decodeMessage

    /**
     * Scans from the end and returns the index of the last STX that an odd run of DLEs does not
     * escape, or -1.
     */
    private int getSTX(byte[] message){
		int counter,innerLoop;
	    int conseqDLE;
		for(counter = message.length-1; counter >= 0; counter--){
			conseqDLE = 0;
			if(message[counter]==STX){
				//the previous bytes were ETX and DLE
				if(counter > 1 && message[counter-1] == DLE && message[counter-2]==ETX){
					innerLoop = counter - 3;	// lets count the number of consecutive DLE's.		
					while (innerLoop >= 0 && message[innerLoop] == DLE) {
						innerLoop--;
						conseqDLE++;
					}
					if(isEven(conseqDLE))
						return counter;
				}
				else if (counter > 1 && message[counter-1] == ETX && message[counter-2]!=DLE){
					// An unescaped ETX directly before: not taken as a frame start
				}
				else{
					conseqDLE=0;	// lets count the number of consecutive DLE's.
					innerLoop = counter - 1;
					while (innerLoop >= 0 && message[innerLoop] == DLE) {
							innerLoop--;
						    conseqDLE++;
					}
					if(isEven(conseqDLE)){
						return counter;
					}
				}
			}
		} //end of for
		return -1;
	}
   
	/**
	 * Scans from the end and returns the index of the last ETX that an odd run of DLEs does not
	 * escape, or -1.
	 */
	private int getETX(byte[] message){
		int counter,innerLoop;
	    int conseqDLE;
		for(counter = message.length-1; counter >= 0; counter--){
			conseqDLE = 0;
			if(message[counter]==ETX){
               if( counter > 0 && message[counter-1]==ETX) {
					innerLoop = counter -2;
					while (innerLoop >= 0 && message[innerLoop] == DLE) {
						innerLoop--;
						conseqDLE++;
					}
					if(isEven(conseqDLE)){
						conseqDLE=0;
						continue;
					}
					else{
						return counter;
					}					
				}
				else{
					innerLoop = counter - 1;
					while (innerLoop >= 0 && message[innerLoop] == DLE) {
						innerLoop--;
						conseqDLE++;
					}
					if (isEven(conseqDLE)){
						return counter;
					}
				}
			}// end if
		} //end of for
		return -1;
	} //end getETX
    
	/**
	 * Compares the float half with the integer half; they differ only for odd values. 3 gives 1.5
	 * against 1, and 4 gives 2 against 2. Callers use this to treat a byte after an even run of
	 * DLEs as unescaped.
	 */
	private boolean isEven(int value){
		float f = value;
		if (f/2 == value/2)
			return true;
		else
		return false;
	}
	
	/**
	 * Clears synced so the next sync command sets firstEvent again. Failures during close or open
	 * are only logged.
	 */
	public void portReboot(){
		try{
			synced = false;
			debugTime("[ArgonDriver-portReboot] - Doing Close\n");
			close();
			Thread.sleep(1000);
			debugTime("[ArgonDriver-portReboot] - Doing Open\n");
			open();
		}
		catch(Exception e){
			debugTime(new StringBuffer("[ArgonDriver-portReboot] Exception :").append(e.getMessage()).append("\n").toString());
		}
		catch(Error e){
			debugTime(new StringBuffer("[ArgonDriver-portRebboot] Error:").append(e.getMessage()).append("\n").toString());
		}
	}

}// end ArgonDriver
