package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;

import sts.common.STSPacking;
import sts.drivers.common.STSSerialPortConstants;

/**
 * 
 *       Driver Class for Ingenico 7505 Pin Pads which require a 2 byte length in front of the APDU commands.
 *       <p>
 *       Some commands and responses require additional processing and are dealt with here.
 *       Communication is achieved via the Ethernet connection.
 */

public class IFPinPadIPHybridDriver extends STSIPSmartHybridPinPadReader {
  
  private final static String version = "Ingenico Pin Pad Reader 7505 1.20 02/08/2006";
  
  private sts.drivers.common.STSAPDUTranslator translator = new sts.drivers.common.STSAPDUTranslator();  // hold list of recognised commands
  private int readMode = 0; // 1 when background MSR reading is available, otherwise 0
  private byte[] msr = null; // hold background msr data
  /**
   * Starting value of the countdown of consecutive failed background reads. With 140, pending data
   * is dropped on the 141st failure in a row.
   */
  private static int MAXMSRCOUNT = 140; // number of failed background reads to accept before emptying the background msr data so we clear any orphaned responses
  /**
   * Reset to MAXMSRCOUNT by open() and by every background read that ends 9000.
   */
  private int msrCount;
  
  private final byte[] ENABLE_BACKGROUND_MSR = { (byte) 0xff,0x03,0x02,0x01,0x00 };
  private final byte[] READ_BACKGROUND_MSR = { (byte) 0xff,0x03,0x02,0x02,0x00 };
  private final byte[] READ_VERSION = { (byte) 0xff,0x00,0x01,0x00,0x00 };
  private final byte[] CANCEL_COMMAND = { (byte) 0xff,0x0b,0x00,0x00,0x00 };
  private final byte[] IF_POWER_OFF = { (byte) 0xff, (byte) 0x83, (byte) 0x22, 0x00, 0x00, 0x00 }; // reader specific variant of power down
  private String emvVersion = null;
  
  /* Constructor */
  public IFPinPadIPHybridDriver() {
  }
  
  /**
   *  Return the version string of this Terminal Driver
   */
  public String getVersion() {
    return version;
  }
  
  /**
   *
   *   Method to Open the Connection
   *
   */
  public void open() throws STSCardReaderException {
    super.open();
    // Background mode is switched on again only by the code 0 branch of protocolLayer. After a
    // reopen, track requests use the immediate read command until that branch runs.
    readMode = 0;
    msr = null;
    msrCount = MAXMSRCOUNT;
    try { Thread.currentThread().sleep(100); } catch (InterruptedException e) {} // short pause after connecting
    debugTime("[IFPinPadIPHybridDriver-open] Connected to Card Reader\n");
    firstEvent = true;
  }
  
 /**
  * Read Mode is background or immediate
  */
  public int getReadMode() {
   return readMode;
  }
  
  /**
   *
   *  Method to read the Background MSR data and keep it for a following track request.
   *
   *  A reader response of 8e0c means that the background MSR is not enabled, so it is
   *  re-enabled and read again.
   *  Blanking the data does not mean the background track handling is disabled so do not reset readMode.
   */
  public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
    // This clear runs before the state checks, so pending data is dropped even when an error is
    // returned.
    if(clearBuffer) msr = null; // caller decides whether pending data is cleared
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    if (readMode != 1) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    byte[] response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
    // A disabled background reader (8e0c) gets one re-enable and one retry, no more. The length
    // guard keeps the trailing-byte checks inside the array.
    if(response.length>1 && response[response.length-2]==(byte)0x8e && response[response.length-1]==(byte)0x0c) {
      exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout); // re-enable
      response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout); // read again
    }
    if(response.length>1 && response[response.length-2]==(byte)0x90 && response[response.length-1]==(byte)0x00) {
      // if response ok then reset msr count for this track
      msrCount = MAXMSRCOUNT;
      // A 9000 reply of 11 bytes or fewer is treated as no card data pending.
      if(response.length>11) msr = response; else msr = null;
    } else {
      // if any response from reader then wait until we get the timeout consecutive number of them before removing from buffer
      msrCount--;
      // The countdown starts at 140, so data is dropped when it goes below zero, on the 141st
      // consecutive non-9000 reply. Any reply ending 9000 restarts it.
      if(msrCount<0) {
        msrCount = MAXMSRCOUNT;
        msr = null;
      }
    }
    return response; // return full response
  }
  
  /**
   *
   *  Command to request the track data for the desired track.
   *
   */
  public synchronized byte[] getTrack(int trackNo) {
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    // Only track 2 is served, so every successful reply is reformatted as track 2.
    if (trackNo != 2) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    byte[] response = STSSerialPortConstants.RESP_OK;
    if (readMode != 1) {
      byte[] command = {(byte)0xff,0x03,0x02,0x00,0x03,0x00,0x00,(byte)trackNo,(byte)0x00};
      response = exchangeAPDU(command,globalTimeout);
      if (response.length < 2)
        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
      if (response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00) {
        // reader returns the track data as 00 len len data ... 90 00
        int ix = 0;
        // For example 00 00 03 a1 a2 a3 90 00 gives ln = 3 and becomes a1 a2 a3 90 00.
        if(response.length>=5 && response[ix++]==(byte)0) {
          int ln = response[ix++]*256+response[ix++];
          // A declared length running into the status bytes yields RESP_OK with no track data.
          if(ix+ln>response.length-2)
            response = STSSerialPortConstants.RESP_OK;
          else {
            // extract the track data and append the success status
            byte[] temp = response;
            response = new byte[ln+2];
            System.arraycopy(temp,ix,response,0,response.length-2);
            response[response.length-2] = (byte)0x90;
          }
        } else
          response = STSSerialPortConstants.RESP_OK;
      }
    } else {
      // fetch the background msr data unless card insertion polling already does so
      if(!cardInsertionStatusPolling.isEnabled()) getBackgroundTracks(true); // get background msr data and wipe any pending msr data
      if(msr!=null && msr.length>=11) {
        if(msr[msr.length-2]==(byte)0x90&&msr[msr.length-1]==(byte)0x00) {
          // skip the leading length-prefixed item and return the track data that follows
          int ix = (msr[1]&0xff)*256+(msr[2]&0xff)+3;
          if(ix<=msr.length-7 && msr[ix++]==(byte)0) {
            int ln = msr[ix++]*256+msr[ix++];
            // At least 5 bytes must follow the track data, the last two being the status.
            if(ix+ln<=msr.length-5) {
              response = new byte[ln+2];
              System.arraycopy(msr,ix,response,0,response.length-2);
              response[response.length-2] = (byte)0x90;
            }
          }
        }
      }
    }
    // Cleared in both modes, so one swipe answers only one track request.
    msr = null; // clear msr data as reply now returned
    return reformatIfMsrTrack2(response);
  }
  
 /**
  * Reformat IF MSR track2 from no control chars and LRC to contain control chars and control char LRC
  * and add a 0x90 to indicate no error by the IF reader.
  * @param ifMsr
  * @return
  */
  private byte[] reformatIfMsrTrack2(byte[] ifMsr)
  {
    // The caller must pass at least 2 bytes. Example: 05 03 90 00 becomes 3b 35 33 3f 32 90 00.
    // The end sentinel overwrites the first status byte, and the LRC 02 is 0b^05^03^0f.
    if (ifMsr[ifMsr.length-2] == (byte)0x90 && ifMsr[ifMsr.length-1] == (byte)0x00)  // only reformat successful responses
    {
      byte[] response = new byte[ifMsr.length + 3];
      System.arraycopy(ifMsr, 0, response, 1, ifMsr.length); // add Start sentinel (0x0b = ';')
      response[0] = 11;
      response[response.length-4] = 15; // add End sentinel (0x0f = '?')
      byte lrc = 0;
      // The LRC covers the low nibbles, because it is taken before the 0x30 is OR'd in.
      for (int ix=0; ix < response.length-3; ix++) // calc control chars LRC
        lrc ^= response[ix];
      response[response.length-3] = lrc; // store control chars LRC
      for (int ix=0; ix < response.length-2; ix++)
        response[ix] |= 0x30; // set 0x30 on control chars to put in range 0x30-0x3f
      response[response.length-2] = (byte)0x90; // add 0x90
      return response;
    }
    else return ifMsr;
  }
  
  //----------------------------------------------------------------------------------------------- 

  protected byte[] protocolLayer(byte[] command, int timeout) {
    
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR; // ...if reader not activated
    int APDUCode = 0;
    byte[] pinResp = null;                        // Exception for PIN Commands......
    
    try { APDUCode = translator.translateAPDU(command); } 
    catch (STSCardReaderException e) { return e.getErrorResponse(); }
    
    switch (APDUCode) {
      case 0 :
        byte[] response;
        // With reset suppressed, nothing is sent and no settle delay is needed. The background
        // probe below still runs if the reply passes the check.
        if(!terminal.registry.getTerminalSupressReset()) {
          response = transportLayer(command,timeout);
          // give the reader time to finish initialising
          try { Thread.currentThread().sleep(5000); } catch (InterruptedException e) {}
        } else
          response = STSSerialPortConstants.RESP_OK; // ...if Terminal Supress Reset Enabled - Return RESP_OK with no Version/Details.
        if(response.length>1&&response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00) {
          // discover whether MSR will work in background mode
          byte[] resp = transportLayer(ENABLE_BACKGROUND_MSR,timeout);
          // Cleared before probing, so a failed probe leaves the driver in immediate track
          // reading.
          readMode = 0;
          if(resp[0]==(byte)0x90&&resp[1]==(byte)0x00)
            readMode = 1;
        }
        return response;
      // acknowledged without sending to the reader
      case 16 :
        return STSSerialPortConstants.RESP_OK;
      // Get EMV Version.....
      case 29 :     
        return getEMVVersion(timeout);   
      // reader specific power down command
      case 30 :
        return transportLayer(IF_POWER_OFF,timeout);
      // acknowledged without sending to the reader
      case 19 :
        return STSSerialPortConstants.RESP_OK;
      case 6 :
        response = STSSerialPortConstants.INVALID_PARAMETERS;
        // A bare 9000 is retried, not accepted. Any other 2-byte reply is returned at once. A
        // 3-byte reply is accepted only if it ends 9000. After three tries the last reply is
        // returned as it is.
        for(int ix=0; ix<3; ix++) {                                     // try get card insertion status 3 times
          response = transportLayer(command,timeout);                   // send command
          // a 2 byte error or a 3 byte response ending 9000 is returned, anything else is retried
          switch(response.length) {
            case 2:
              if(response[0]==(byte)0x90&&response[1]==(byte)0x00)
                break;
              return response;
            case 3:
              if(response[1]==(byte)0x90&&response[2]==(byte)0x00)
                return response;
              break;
            default:
              break;
          }
          terminal.logging.log(this,0,0, "CMD_CARD_INSERTION: invalid card insertion response, resync. and try again("+(ix+1)+") got",response);
        }
        return response; // return whatever we eventually got
      case 10 :
      case 11 :
        response = transportLayer(command,timeout);
        // Only the first byte is rewritten, and this is done in the array that transportLayer
        // returned.
        if(response[0]==(byte)0x23) // report 0x23 as 0x3b
          response[0] = (byte)0x3b;
        return response;
      // return acknowledgement only for the following commands
      case 200 :
      case 201 :
      case 202 :
      case 203 :
      case 204 :
      case 205 :
      case 206 :
      case 207 :
      case 208 :
      case 209 :
      case 210 :
      case 211 :
      case 212 :
      case 213 :
        return STSSerialPortConstants.RESP_OK;
      case 301 :    
      case 302 :          
        // Here the error is matched on the first two bytes of the reply, not on the trailing
        // status.
        pinResp = transportLayer(command,timeout);                     // Send command & get response
        // map the reader's 8e86 error response to not responding
        if((pinResp[0]==(byte)0x8e&&pinResp[1]==(byte)0x86))
          return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
        else
          return pinResp;
      default: 
        return transportLayer(command,timeout);                     // Send command & get response
    }
  }
  
  //----------------------------------------------------------------------------------------------- 
  // Determine the EMV Version of Firmware.
  //
  // The version is taken from bytes 20 to 27 of the response to the READ_VERSION command,
  // followed by 9000. If this fails the default version is returned.
  //-----------------------------------------------------------------------------------------------
  private byte[] getEMVVersion(int timeout) {
    // The EMV version is read from bytes 20 to 27 of the reply.
    byte[] fullVersion = exchangeAPDU(READ_VERSION,timeout);                    // Send command 
    
    if(fullVersion!=null&&
       fullVersion.length>2&&
       fullVersion[fullVersion.length-2]==(byte)0x90&&
       fullVersion[fullVersion.length-1]==(byte)0x00) {
      byte[] emvVersion = new byte[10];                                       // 8 version bytes + 2 status bytes
      // get version from bytes 20 onwards
      try {
        // Ten bytes are copied, so a reply shorter than 30 bytes throws and the default is
        // returned. The last two copied bytes are then overwritten with 9000.
        System.arraycopy(fullVersion, 20, emvVersion, 0, emvVersion.length);
        emvVersion[8]= (byte)0x90;                                              // 9000 resp
        emvVersion[9]=0x00;                                                     //
      }
      catch (Exception e) {
        return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;           // Return Default on exception
      }
      
      return emvVersion;
    }
    else {                                                                      // if error then return default version.
      return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
    }
  }
  

  //----------------------------------------------------------------------------------------------- 
  //   Function to Add Length bytes to the Message 
  //----------------------------------------------------------------------------------------------- 
  private byte[] addLenToCommand(byte[] command) {
    // A 5-byte command becomes 00 05 followed by the command. Lengths above 65535 lose their high
    // bits.
    byte[] commandWithLen = new byte[command.length+2];           // Add 2 bytes for the LEN 
    commandWithLen[0] = (byte)(command.length >> 8);              // Two Len Bytes in Socket Message 
    commandWithLen[1] = (byte)command.length;
    System.arraycopy(command, 0, commandWithLen, 2, command.length);
    return commandWithLen;
  }
  
  //----------------------------------------------------------------------------------------------- 
  //   Function to Exchange the Command & Return the Response
  //----------------------------------------------------------------------------------------------- 
  public synchronized byte[] transportLayer(byte[] command, int timeout) {
    debugBytes("[IFPinPadIPHybridDriver-transportLayer] Command in: ("+timeout+")", command,true );  
    try {  
      byte[] response = sendReceiveMessage(addLenToCommand(command), timeout);    // Tell Driver to send command 
      debugBytes("[IFPinPadIPHybridDriver-transportLayer] Return :", response,true);            
      return response;                                                                                     
    }
    catch (Exception e) {
      debugTime("[IFPinPadIPHybridDriver-transportLayer] Exception :"+e.getMessage());
      if(isDebugOn()) e.printStackTrace();                                                             
      return new STSCardReaderException(e.toString()).getErrorResponse(); // ...if command failed return failure                                                                                          
    }
  }


 /**
  * Function to send the command to the device and receive back the response data.
  * @param command
  * @param timeout
  * @return
  * @throws Exception
  */
  public byte[] sendReceiveMessage(byte[] command, int timeout) throws Exception {
   byte[] bigBuffer; // read up to 1000 bytes at a time
   try {
     debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:", command,true);
     bigBuffer = new byte[1000];              // create 1000 byte buffer
     out.write(command);                     // Write the Hex Data to the Output socket
     out.flush();                         // Flush the Port
     byte[] response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING; // Response from Port
     ByteArrayOutputStream responseArray = new ByteArrayOutputStream(); // Buffer to hold data for processing by caller
     int totalRead = 0;             // total number read
     boolean needMoreData = true;  // still waiting for the full message
     int dataRead = 0;
     // The deadline covers the whole exchange, so a slow multi-part reply can still time out.
     long stopReceiveMessageTime = System.currentTimeMillis() + timeout; // set timeout in milliseconds
     int timeReceiveRemaining = 0;
     int expectedLength = 0; // Required Length of Response
     boolean cancelSent = false; // cancel command already sent after a timeout
     
     // set the read socket timeout to expected timeout
     soc.setSoTimeout(timeout);
     
     while ((timeReceiveRemaining=(int)(stopReceiveMessageTime-System.currentTimeMillis()))>0) {
       if(needMoreData) {
         debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Waiting to read ...\n");
         // if there is any data waiting , or blocked waiting,
         // read it in the byte array
         try {
           // The socket timeout equals the whole timeout, so one blocking read can use up the
           // entire budget.
           dataRead = in.read(bigBuffer, 0, bigBuffer.length);
         } catch(java.io.InterruptedIOException e) {
           debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Socket Timed out\n");
           // if pin cancel key is enabled, send cancel command to terminal
           if(terminal.pinVerification.getPinCancelControl()!=0 && !cancelSent) {
             debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Send CANCEL COMMAND\n");
             out.write(addLenToCommand(CANCEL_COMMAND));
             out.flush();
             cancelSent = true;
             // The first timeout with cancel control on restarts the deadline once. The loop keeps waiting
             // for the reader's reply to the cancel.
             stopReceiveMessageTime = System.currentTimeMillis() + timeout;  // set another timeout
             continue; // continue in loop to see if any response expected next or time next timeout occurs
           }
           debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] SERIAL PORT NOT RESPONDING\n");
           return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING; // if no pin cancel key then exit with timeout status
         }
         debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Read (" + dataRead + ") :" + STSPacking.fromPackedByteSpaced(bigBuffer,0,dataRead)+"\n");
         if(dataRead==-1) {
           // socket closed, stop waiting
           debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] dataRead : -1 - Socket ERROR\n");
           break;
         }
         totalRead += dataRead;
         if(dataRead==0)
           debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] dataRead : 0\n");
         // Append the byte array to the byteArraryOutputStream
         responseArray.write(bigBuffer,0,dataRead);
         // first time round, so grab expected length
         if(totalRead>1 && expectedLength == 0) {
           // The expected length comes from the first two bytes of the data received so far.
           // It does not count those 2 length bytes, hence the +2 below.
           byte[] head = responseArray.toByteArray();
           expectedLength |= (((short)head[0])<<8) & 0xff00;
           expectedLength |=  ((short)head[1])     & 0xff;
         }  
           // assume we have full message if received data either equals or exceeds expected length
         if(totalRead>=expectedLength+2) {  
           // Any bytes beyond the expected length stay in the response.
           response = responseArray.toByteArray();
           needMoreData = false;
         }  else
           needMoreData = true;
       }
       // if we've got a full message, exit
       if(!needMoreData) {
         debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Total Read :", response, true);
         // The 2 length bytes are stripped, and a reply with no payload counts as an error.
         if(response.length > 2) { // cut off LEN
           byte[] resp = new byte[response.length-2];
           System.arraycopy(response, 2, resp, 0, resp.length);
           return resp;
         } else {
           debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Response too short ", response, true);
           return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
         }
       }
     }
     // At this point we have timed out
     if(totalRead>0) {  
       // Partial data at the deadline is a general error, while no data at all means not
       // responding.
       debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Total Read:"+totalRead+" but expecting:"+expectedLength+" return SERIAL_PORT_GENERAL_ERROR\n", responseArray.toByteArray());
       return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
     }
     debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Nothing Read - SERIAL_PORT_NOT_RESPONDING\n", STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING,true);
     return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
   }
   catch(Exception e) {
     debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Socket gone down ! ERROR :" + e.getMessage()+"\n");
     debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Try closing / opening port \n");
     // try to recover the connection
     try {	
       // Reopening also resets readMode and msr. The original exception is rethrown even when
       // recovery succeeds, so the caller still sees the failure.
       close();
       open();
     } catch(Exception e2) {
       debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] ERROR trying to recover close/open :" + e.getMessage()+"\n");
       throw new STSCardReaderException(e2.toString());
     }
     throw new STSCardReaderException(e.toString());
   }
  }
  
  //----------------------------------------------------------------------------------------------- 
  // Method to interrupt/cancel encipher pin 
  //-----------------------------------------------------------------------------------------------   
  public void interruptTransportLayer() {
   // Not synchronized, so it can write the cancel while a transportLayer call is blocked reading.
   // The reply to the cancel is consumed by that waiting read.
   debugTime("[IFPinPadIPHybridDriver-interruptTransportLayer] Entered function\n");
    try {
      out.write(addLenToCommand(CANCEL_COMMAND));
      out.flush();      
    }
    catch (Exception e) {
      if(isDebugOn()) e.printStackTrace();
      debugTime("[IFPinPadIPHybridDriver-interruptTransportLayer] Exception:"+e.getMessage());
    }
  }
  
 /**
   * Power off the card
   */
  public byte[] powerOff() {
    // This sends the inherited POWER_OFF, while code 30 in protocolLayer sends IF_POWER_OFF.
    return exchangeAPDU(POWER_OFF, globalTimeout);
  }
}
