/*
 * Drives a USB hybrid PIN pad card reader: protocolLayer maps each command through
 * STSAPDUTranslator to a code and then answers it locally, adds reader-specific handling (reset
 * and reconnect, retried card insertion, PIN time-out mapping, firmware version) or passes it on
 * to transportLayer. transportLayer exchanges the command over connectionUSB, retrying and
 * reopening the link as needed. A successful reset enables background magnetic stripe reading and
 * sets readMode to 1; getBackgroundTracks then polls the buffered swipe into msr, and getTrack
 * consumes msr once, or in readMode 0 asks the reader directly, before reformatIfMsrTrack2 rewraps
 * the track data. open clears that state, so background mode returns only after another reset.
 * getBackgroundTracks, getTrack and reformatIfMsrTrack2 all write the inherited response field.
 */
package sts.drivers.cardholder;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

public abstract class IFUSBSmartHybridPinPadReader extends STSUSBSmartHybridPinPadReader {
    private static final String version = "IFUSBSmartHybridPinPadReader 1.70 01/04/2005";
    
    /**
     * Upper bound for both the card-insertion retries in protocolLayer and the exchange loop in
     * transportLayer.
     */
    private static final int MAX_SEND_ATTEMPTS = 3;
    /**
     * Milliseconds to wait after the reader acknowledges a reset, before the USB link is closed
     * and reopened.
     */
    private static final int RESET_SLEEP_TIME = 5000;
    /**
     * Further wait in milliseconds before background stripe reading is enabled; applied even when
     * the reset itself is suppressed.
     */
    private static final int AFTER_RESET_SLEEP_TIME = 5000;
    
    private STSAPDUTranslator translator;
    /**
     * Sent in place of the pending command by transportLayer when an open link gives a null reply
     * and PIN cancel control is set.
     */
    private static final byte[] CANCEL = { (byte) 0xFF, (byte) 0x0B, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    
    /**
     * Link used by transportLayer and interruptTransportLayer; a null value makes transportLayer
     * reconnect before sending.
     */
    protected STSUSBCardReader connectionUSB;
    
    /**
     * Set to 1 only when ENABLE_BACKGROUND_MSR is acknowledged after a reset, otherwise 0; it
     * selects how getTrack obtains the track.
     */
    private int readMode = 0;
    /**
     * Last background reply that ended in 9000 and was longer than 11 bytes; getTrack empties it
     * after each call.
     */
    private byte[] msr;
    /**
     * Consecutive failed background polls tolerated before msr is dropped; msrCount counts down
     * from it and is restored on each OK poll.
     */
    private static int MAXMSRCOUNT = 140;
    private int msrCount;
    
    private final byte[] ENABLE_BACKGROUND_MSR = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x00};
    private final byte[] READ_BACKGROUND_MSR = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x02, (byte) 0x00};
    private final byte[] READ_VERSION = {(byte) 0xFF, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x00};

    private String emvVersion = null;

    public IFUSBSmartHybridPinPadReader() {
        super();
        translator = new STSAPDUTranslator();
    }
   
    public String getVersion() {
        return version;
    }
   
    /**
     * Resets the background-read state, so getTrack uses direct reads until the next successful
     * reset enables background mode again.
     */
    public void open() throws STSCardReaderException {
        super.open();
        readMode = 0;
        msr = null;
        msrCount = MAXMSRCOUNT;
    }

    public int getReadMode() {
        return readMode;
    }
    
    /**
     * Polls the reader's buffered swipe, discarding msr first when clearBuffer is set; returns the
     * raw reply, or an error constant when the port is closed or background mode is off.
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
       if (clearBuffer) msr = null;
       if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
       if (readMode != 1) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
       response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
       if ((response.length > 1) && (response[response.length-2] == (byte)0x8E) && 
           (response[response.length-1] == (byte)0x0C)) { // Background reading not enabled - enable it and read again
       	// One enable-and-retry only; the second read's reply is used whatever it says.
       	exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
       	response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
       }
       if ((response.length > 1) && (response[response.length-2] == (byte)0x90) && 
       	(response[response.length-1] == (byte)0x00)) { // Response OK, something was read
       	msrCount = MAXMSRCOUNT; //Start over, something is here...
       	// A 9000 reply of 11 bytes or fewer carries no track data, so it empties msr rather than
       	// keeping an older swipe.
       	if (response.length > 11) { // Something more than ACK is here
           msr = response;
       	} else msr = null;
       } else {
       	// msrCount starts at 140, so msr survives 140 failed polls in a row and is dropped on the
       	// 141st, when the count reaches -1.
       	msrCount--;
       	if (msrCount < 0) { // Drop stale data after too many failed reads
       		msrCount = MAXMSRCOUNT;
       		msr = null;
       	}
       }
       return response;
    }
    
    /**
     * Returns track 2 data followed by the status word, passed through reformatIfMsrTrack2; other
     * track numbers and a closed port give error constants.
     */
    public synchronized byte[] getTrack (int trackNo) {
       if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
       if (trackNo != 2) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER; // only track 2 is supported
       if (readMode != 1) {
       	// Direct read, used while background mode is off; trackNo is always 2 by this point.
       	byte[] command = {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x00, 
       	                  (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) trackNo,
       	                  (byte) 0x00};
       	response = exchangeAPDU(command, globalTimeout);
       	if (response.length < 2)
            return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
       	if ((response[response.length-2] == (byte)0x90) && 
       	    (response[response.length-1] == (byte)0x00)) {
       	//response received well, gonna adopt it ...
       	int ix = 0;
       	// Direct reply layout is a 00 byte, a two-byte length, the data, then the status word.
       	// Example: 00 00 03 A B C 90 00 gives ix 3 and ln 3, and 3+3 fits within length minus 2,
       	// so the result is A B C 90 00, the last byte being zero from array creation.
       	if ((response.length >= 5) && (response[ix++] == (byte) 0x00)) {
       		int ln = response[ix++] * 256;
       		ln += response[ix++];
       		if (ix+ln > response.length - 2) {
       			// Length does not fit the response - return plain OK
       			response = STSSerialPortConstants.RESP_OK;
       		} else {
       		   byte[] temp = response;
       		   response = new byte[ln+2];
       		   System.arraycopy(temp, ix, response, 0, response.length - 2);
       		   response[response.length - 2] = (byte)0x90;	   
       		}
       	} else {
       		// Replies shorter than 5 bytes or not starting with 00 still count as success but
       		// carry no data.
       		response = STSSerialPortConstants.RESP_OK;
       	}
       	}
       } else {
        // Without polling, msr is cleared and refilled by a fresh background read here; with
        // polling, it holds whatever earlier getBackgroundTracks calls stored.
        if (!cardInsertionStatusPolling.isEnabled()) {
          getBackgroundTracks(true); // Clear buffer if polling is not enabled
        }
        // Stays a plain OK when msr is empty or cannot be parsed.
        response = STSSerialPortConstants.RESP_OK;
       	if ((msr != null) && (msr.length >= 11) && (msr[msr.length-2] == (byte)0x90) && (msr[msr.length-1] == (byte)0x00)) {
           // Example: msr[1]=00 and msr[2]=05 give ix 8, the first byte after the 3-byte header
           // and its 5-byte unsolicited payload.
           int ix = (msr[1] & 0xFF) * 256 + (msr[2] & 0xFF) + 3; // Skip unsolicited header
           if (ix <= msr.length-7){// Must have at least this to follow and "OK"
           	  if (msr[ix++] == (byte) 0x00) {
        		    int ln = msr[ix++] * 256;
        		    ln += msr[ix++];
        		    if (ix+ln <= msr.length-5) {// Stretch goes to the ACK before BCC/ETX
        		        response = new byte[ln+2];
        		        System.arraycopy(msr, ix, response, 0, response.length - 2);
        		        response[response.length - 2] = (byte)0x90;	   
        		    }
           	  }
           }
       	}
       }
       // Each buffered swipe is handed out at most once: past the early error returns, msr is
       // emptied on every path, direct reads included.
       msr = null;
       return reformatIfMsrTrack2(response);
    }
    
    /**
     * Wraps OK data as 0B, the data, 0F and an XOR check byte, sets the 0x30 bits on all of these,
     * and ends with 90 00; non-OK replies pass through. Example: 01 02 90 00 becomes 0B 01 02 0F
     * 07 (07 being the XOR of 0B, 01, 02 and 0F), then 3B 31 32 3F 37 90 00.
     */
    private byte[] reformatIfMsrTrack2(byte[] ifMsr) {
    	if ((ifMsr[ifMsr.length-2] != (byte)0x90) || (ifMsr[ifMsr.length-1] != (byte)0x00)) {
    		return ifMsr; // Not an OK response - leave it unchanged
    	}
    	// Three bytes longer than the input: the copied 90 slot becomes ETX, the copied 00 slot
    	// takes the check byte, and the last two bytes hold the new status word.
    	response = new byte[ifMsr.length+3];
    	System.arraycopy(ifMsr, 0, response, 1, ifMsr.length); // Shift data right by one
    	response[0] = 0x0B; // Set STX
    	response[response.length - 4] = 0x0F;	// Set ETX
    	byte lrc = 0;
    	// The check byte is computed before the 0x30 bits are set, so it comes from the raw
    	// values.
    	for (int ix = 0; ix < response.length-3; ix++) lrc ^= response[ix];
    	response[response.length-3] = lrc;   // Set LRC
    	// The final byte is never written and stays zero from array creation.
    	for (int ix = 0; ix < response.length-2; ix++) {
    		response[ix] = (byte) (response[ix] | 0x30); // Set data bits
    	}
    	response[response.length - 2] = (byte) 0x90; // Restore OK
    	return response;
    }
    
    /**
     * Translation errors return the exception's own error response without touching the reader.
     */
    protected byte[] protocolLayer(byte[] command, int timeout) {
    	if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        
        debugBytes ("[IFUSBSmartHybridPinPadReader-protocolLayer] Bytes into IFPinPadUSBDriver protocolLayer",command);
      
        byte[] response;
        int APDUCode;
        
        try {
            APDUCode = translator.translateAPDU(command);
        }
        catch (STSCardReaderException e) {
            return e.getErrorResponse();
        }
        
        switch (APDUCode) {
            case 0 : // reset reader
                Thread t = Thread.currentThread();
                // With reset suppressed by the registry, the reader is not reset but still gets
                // the delay and background-read enable below, and the caller sees RESP_OK.
                if (!terminal.registry.getTerminalSupressReset()) {
                    response = transportLayer(command, timeout);
                    //just to be sure, Check for a 9000 response. The reader is 
                    //supposed to respond with 9000 only after its internal reset
                    if ((null != response) && (response.length > 1) && 
                    	(response[0] == (byte) 0x90) && (response[1] == (byte) 0x00)) {
                    	debugTime("[IFUSBSmartHybridPinPadReader-protocolLayer] Received 9000 in response to reset reader - sleeping "+RESET_SLEEP_TIME+" ms, then closeUSB(), openUSB\n");
                    	try{
                    		Thread.sleep(RESET_SLEEP_TIME);
                    	} catch(InterruptedException ie){}
                    	// The link is reopened after the reader resets; a reopen failure returns a
                    	// communications error and skips enabling background reads.
                    	try{
                    		closeUSB();// close the link after reset
                    		openUSB(); // and open it again
                    	} catch(STSCardReaderException cre) { // Something happened, report some kind of error
                    		debugTime("[IFUSBSmartHybridPinPadReader-protocolLayer] Could not openUSB link after reset - returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                    		return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                    	}
                    } else {
                    	debugTime("[IFUSBSmartHybridPinPadReader-protocolLayer] Did not receive 9000 in response to reset reader\n");
                        // A non-9000 reset reply is returned directly, leaving readMode as it was.
                        return response;
                    }
                } else {
                    response = STSSerialPortConstants.RESP_OK;
                }
                try{
              	  Thread.sleep(AFTER_RESET_SLEEP_TIME); // Wait a little to be sure all is stable
              	  // Then enable reading with background checking
                } catch(InterruptedException ie){}
              // Sent through transportLayer directly, bypassing translation; readMode becomes 1
              // only if this reply starts with 90 00, while the reset reply is returned either
              // way.
              byte[] responseMSR = transportLayer(ENABLE_BACKGROUND_MSR,timeout);
              readMode = 0; // Initially - not working and so irrelevant
              if ((responseMSR[0] == (byte)0x90) && (responseMSR[1] == (byte)0x00)) {
                 readMode = 1; // Signal we are ready and we have success
              }
              return response;
            case 6 : // card insertion
                // the reader sometimes returns an invalid response,
                // so we try multiple times
                response = STSSerialPortConstants.INVALID_PARAMETERS;
                // Per attempt, a two-byte reply other than 90 00 returns at once and a three-byte
                // reply ending 90 00 returns; a bare 90 00 or any other length is logged and
                // retried, and after three attempts the last reply is returned as it is.
                for (int ix = 0; ix < MAX_SEND_ATTEMPTS; ix++) {
                    response = transportLayer(command, timeout);
                    switch (response.length) {
                        case 2 :
                            if (response[0] == (byte) 0x90 && response[1] == (byte) 0x00) break;
                            return response;
                        case 3 :
                            if (response[1] == (byte) 0x90 && response[2] == (byte) 0x00) return response;
                            break;
                        default:
                            break;
                    }
                    terminal.logging.log(this, 0, 0, "CMD_CARD_INSERTION: invalid card insertion response, resync. and try again(" + (ix+1) + ") got", response);
                }
                return response;
            case 10 :
            case 11 :
          	response = transportLayer(command,timeout);
          	if((response[0]&0xFF)==0x23) {
          		//map 0x23 to the ATR TS byte 0x3B
          		response[0] = 0x3B;
          	}
              break;
            // Codes 16, 19 and 200 to 213 are answered with RESP_OK without reaching the reader.
            case 16 :
                response = STSSerialPortConstants.RESP_OK;
                break;
            case 19 :
                response = STSSerialPortConstants.RESP_OK;
                break;
            case 29 : // EMV firmware version
                response = getEMVVersion(timeout);
                break;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
                response = STSSerialPortConstants.RESP_OK;
                break;
            case 301: // PIN entry
            case 302:
                response = transportLayer(command, timeout);
        	if (response[0] == (byte) 0x8e && response[1] == (byte) 0x86) {
                  //time-out from the pinpad is reported as not responding
                  response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                }
                break;
            // All other codes go to the reader unchanged.
            default :
                response = transportLayer(command, timeout);
        }
      
        return response;
    }
   
    /**
     * Reads the full version reply and keeps the eight bytes from offset 20, followed by 90 00; a
     * reply that is null, two bytes or less, not ending in 90 00, or shorter than 30 bytes yields
     * EMV_FIRMWARE_VERSION_DEFAULT.
     */
    private byte[] getEMVVersion(int timeout) {
        if (null != emvVersion) {
            return emvVersion.getBytes();
        }
        
        byte[] fullVersion = exchangeAPDU(READ_VERSION, timeout);
        if (fullVersion == null || fullVersion.length <= 2 || fullVersion[fullVersion.length - 2] != (byte) 0x90 || fullVersion[fullVersion.length - 1] != (byte) 0x00) {
            return EMV_FIRMWARE_VERSION_DEFAULT;
        }
        
        byte[] emvVersion = new byte[10];       
        
        try {
            System.arraycopy(fullVersion, 20, emvVersion, 0, emvVersion.length);
            // The bytes copied from offsets 28 and 29 are overwritten with the status word.
            emvVersion[8] = (byte) 0x90;
            emvVersion[9] = (byte) 0x00;
        } catch (Exception e) {
            return EMV_FIRMWARE_VERSION_DEFAULT;
        }
        
        return emvVersion;
    }
          
    /**
     * Sends the command up to MAX_SEND_ATTEMPTS times, reopening the link between tries. It is
     * synchronized, while interruptTransportLayer is not, so another thread can abort an exchange
     * that is in progress.
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
       boolean trySendingCancel = false;
       byte[] response = null;
       int sendAttempt = 1;
       
       if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
       try {
          // Stays -1 unless a null reply was seen, so a run that ends only in exceptions returns a
          // communications error.
          int status = -1;
          if (connectionUSB == null) {
              debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] ConnectionUSB==null, Calling closeUSB(), openUSB()\n");
              closeUSB();
              openUSB(); // try it again - and we'll see how it goes
              firstEvent = true; // For any possible starterUp reset or something
          }
          do { // Try loop 
        	debugBytes ("[IFUSBSmartHybridPinPadReader-transportLayer] Bytes into IFPinPadUSBDriver transportLayer",command);
            try {
              response = connectionUSB.exchangeAPDU(command, timeout);
              if (null == response) {
            	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Response was null and getStatus():"+(status = connectionUSB.getStatus())+" - Attempt:"+sendAttempt+" of "+MAX_SEND_ATTEMPTS+"\n");
            	switch(status) {
                  case(0):// Link closed
                    debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Link status closed - Going to closeUSB(), openUSB(), exchangeAPDU(.) again\n");
                    closeUSB();// I really do not know what has happened, try to re-establish connection and then to exchange APDU
                    openUSB();
                    break;
                  case(1):// Link open
                    // The first null reply on an open link with PIN cancel control set swaps the
                    // command for CANCEL; later attempts keep sending CANCEL, and its reply is
                    // what the caller gets.
                    if (!trySendingCancel && (terminal.pinVerification.getPinCancelControl() != 0) ) {
                        debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Null response and open USB Link - sending CANCEL\n");
                        command = CANCEL; // Give a chance to verify, if pin not in mode, it will pass on
                        trySendingCancel = true;
                    } else {
                    	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Link status open - Going to closeUSB(), openUSB(),exchangeAPDU(.) again\n");
                    	closeUSB();// I really do not know what has happened, try to re-establish connection and then to exchange APDU
                    	openUSB();
                    }
                    break;
                  case(2):// Link failed
                  	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Link status failed - Going to closeUSB(), openUSB(), exchangeAPDU(.) again\n");
                  	closeUSB();// I really do not know what has happened, try to re-establish connection and then to exchange APDU
                  	openUSB();
                  	break;
                    default:
                    	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] No such status result ["+status+"] is defined - check DLL for code\n");
                    	// An unknown status ends the loop at once with a null reply.
                    	sendAttempt = MAX_SEND_ATTEMPTS+1;
                    	break;
                }
              } else {
                // Set past the limit so that the increment below ends the loop; a reply on attempt
                // 1 leaves sendAttempt at 5.
                sendAttempt = MAX_SEND_ATTEMPTS+1; // Got a response - stop trying
              }
                sendAttempt++;
            } catch (UnsatisfiedLinkError er) {
              sendAttempt++;
              debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Exception in loop "+er.getMessage()+" Tryin closeUSB(),openUSB() \n");
              closeUSB();
              openUSB();
            } catch (Exception e) {
              sendAttempt++;
              // Some kind of error so let's try to close connection
              // and "reboot channel"
            	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Exception in loop "+e.getMessage()+" Tryin closeUSB(),openUSB()\n ");
            	closeUSB();
            	openUSB();
            }
            
          } while (sendAttempt <= MAX_SEND_ATTEMPTS);
          if (null == response) {
        	  // A silent but open link is reported as not responding; a closed or failed link is
        	  // reported as a communications error.
        	  if (status == 1) { // Link is open
              debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] After 3 attempts, response is still null - but link is open returning SERIAL_PORT_NOT_RESPONDING");
              return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
        	  } else {// Gave up - never going to send again
              debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] After 3 attempts, response is still null - returning SERIAL_PORT_COMMUNICATIONS_ERROR");
              return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        	  }
          }
      } catch (UnsatisfiedLinkError er) {
      	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] UnsatisfiedLinkError - Can not find DLL\n");
      	return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
      } catch (Exception e) {
      	debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Exception - "+e.getMessage()+"\n");
      	debugBytes ("[IFUSBSmartHybridPinPadReader-transportLayer] Exception - Bytes response from IFPinPadUSBDriver protocolLayer",response);
      	return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
      }
      
      debugBytes ("[IFUSBSmartHybridPinPadReader-transportLayer] Bytes response from IFPinPadUSBDriver protocolLayer",response);
      return response;
	}
            
    /**
     * Asks the link to abort an exchange in progress; the result is only logged, and nothing is
     * sent when there is no link.
     */
    public void interruptTransportLayer() {
    	debugTime("[IFUSBSmartHybridPinPadReader-interruptTransportLayer] In interruptTransportLayer - calling abortExchangeAPDU\n");
    	if (connectionUSB != null) {
            boolean result = connectionUSB.abortExchangeAPDU();
            debugTime("[IFUSBSmartHybridPinPadReader-interruptTransportLayer]result of abortExchangeAPDU:"+result+"\n");
    	} else
    		debugTime("[IFUSBSmartHybridPinPadReader-interruptTransportLayer] Can not abortExchangeAPDU - connection is null\n");
    }

}
