/*
 * Drives a serial hybrid PIN pad reader by turning smart-card style command APDUs into framed
 * serial messages and turning the replies back into APDU-style responses. protocolLayer asks the
 * translator for a code for each command: some codes are answered locally, some are rewritten, and
 * the rest pass through transportLayer. transportLayer sets up the link on first use or after a
 * failure, then pairs sendMessage (frame, escape, wait for the matching ACK) with receiveMessage
 * (collect, unescape, LRC and length check, ACK). The synced flag and the txcnt/rxcnt sequence
 * bits are shared across calls, and the methods that change them are synchronized. Magnetic track
 * 2 can be read on request or from a background read cached in msr, and getTrack reformats what it
 * finds.
 */
package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * This class is responsible for handling the HTEC SPP Hybrid Pin Pad Reader.
 */
public class HTECSPPDriver 
    extends STSSerialSmartHybridPinPadReader  {
  
  private final static String version = "HTEC SPP Pin Pad Reader 1.00 24/06/2006";
  /**
   * Maps each command APDU to the integer code that protocolLayer switches on; a translation
   * failure is returned as that exception's error response.
   */
  private STSAPDUTranslator translator = new STSAPDUTranslator();
  
  // M.S.R. Background read Mode support ....
  private int readMode = 0; // 0 = read on request, 1 = background read mode
  /**
   * Last background MSR response that ended in 90 00 and was longer than 11 bytes, kept until
   * getTrack consumes it or msrCount runs out.
   */
  private byte []msr = null;
  /**
   * Number of consecutive failed background reads tolerated before the cached msr is dropped.
   */
  private static int MAXMSRCOUNT = 140;
  /**
   * Counts down on each background read that does not end in 90 00 and is reset to MAXMSRCOUNT on
   * success, so a good read outlives short gaps in reader answers.
   */
  private int msrCount = 0;
  /**
   * Sent only after a background read reports status 8E 0C, followed by a second
   * READ_BACKGROUND_MSR.
   */
  private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF,(byte)0x03,(byte)0x02,(byte)0x01,(byte)0x00};
  private final byte[] READ_BACKGROUND_MSR = {(byte)0xFF,(byte)0x03,(byte)0x02,(byte)0x02,(byte)0x00};
  
  private final byte[] READ_VERSION = {(byte)0xFF,(byte)0x00,(byte)0x01,(byte)0x00,(byte)0x00};
  /**
   * Sent in place of any command the translator maps to code 30.
   */
  private final byte [] IF_POWER_OFF = {(byte)0xFF,(byte)0x83,(byte)0x22,(byte)0x00,(byte)0x00,(byte)0x00};
  private String emvVersion = null;
    
  /**
   * After this number of SERIAL_PORT_NOT_RESPONDING results the serial port is rebooted.
   */
  private int serialPortNotRespCnt = 0;
  /**
   * Checked only on the link setup path: when serialPortNotRespCnt reaches this value, portReboot
   * runs before the next setup attempt.
   */
  private final int REBOOT_PORT_AT_CNT = 10;

  //*****************************************************************************
  /**
  * Method getVersion
  */
  public String getVersion()
  {
    return version;
  }

  //*****************************************************************************
  /**
   * Method open
   * @throws STSCardReaderException
   */
  public void open() throws STSCardReaderException
  {
    // The superclass open runs first, so the resets below are applied on top of the port the
    // superclass has opened.
    super.open();
      
    // Forces the next transportLayer call to redo the link setup handshake before it sends any
    // command.
    synced = false;
      
    readMode = 0;
    msr = null;
    // Starting at MAXMSRCOUNT gives a fresh cache the full failure allowance.
    msrCount = MAXMSRCOUNT;
      
    // each time the serial port is opened, delay for 100ms
    try
    {
       // The 100 ms pause also follows every portReboot, because portReboot calls open.
       Thread.currentThread().sleep(100);
    }
    catch (InterruptedException f)
    {
       //Interrupted during sleep
    }

  }
      
  //*****************************************************************************
  /**
   * Method getReadMode
   * @return int
   */
  public int getReadMode()
  {
    return readMode;
  }

  //*****************************************************************************
  /**
   * Method getBackgroundTracks
   * @param flush
   * @return byte[]
   */
  public synchronized byte[] getBackgroundTracks(boolean flush)
  {      
     // Returns the raw reader response, or an error constant, and updates the msr cache as a side
     // effect. For example, with msrCount at 140, the first 140 consecutive non-90 00 replies
     // count it down to 0, and the 141st drops it below zero, which clears msr and restores the
     // count.
     try
    { 
      // Flushing happens before the state and mode checks, so the cache is cleared even when the
      // call then returns an error.
      if (flush)
      {
          msr = null;
      }
      if (!state) 
      {
          return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      }
      if(readMode != 1)
      {
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
      // The reply goes into the inherited response field, which other methods of this class also
      // overwrite.
      response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
  
      // on 8E 0C enable background MSR reading and read again
      if(response.length > 1 && 
         response[response.length -2] == (byte)(0x8E) && 
         response[response.length -1] == 0x0C )
      {
            // Enables background reading, ignores the reply and reads once more. If the second
            // read fails too, it falls into the failure branch below.
            exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
            response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
      }
            
      if(response.length > 1 && 
           response[response.length -2] == (byte)0x90 && 
            response[response.length -1] == 0x00)
      {
            msrCount = MAXMSRCOUNT;
            // A 90 00 reply of 11 bytes or fewer is treated as holding no track and clears the
            // cache.
            if(response.length > 11)
            {    
                msr = response;  
            }
            else msr = null;
      }
      else
      {
          msrCount--;
          if(msrCount < 0)
          {
              msrCount = MAXMSRCOUNT;
              msr = null;
          }
      }
      return response;
    }
    catch (Exception e)
    {
      debugTime("[HTECSPPDriver-getBackgroundTrack2] Exception :" + e.getMessage() + "\n");
      // Exceptions, including those from short replies, become the error response of an
      // STSCardReaderException rather than propagating.
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }
   
  //*****************************************************************************
  /**
    * Method getTrack
    * @param trackNo
   * @return byte[]
   */
  public synchronized byte[] getTrack(int trackNo)
  {
    int offset;
    int ctr;
    try
    {
      // Only track 2 is supported. Every success path ends in reformatIfMsrTrack2, so a caller
      // gets either the wrapped track or a status.
      if(!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      if(trackNo != 2)
      {
        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
      if(readMode != 1)
      {
        // Direct read request. The track number is placed in the second-to-last byte.
        byte[] readTrack2 = {(byte)0xFF,0x03,0x02,0x00/*CellIndex*/,0x03,0x00,0x00,(byte)trackNo,0x00};
        response = exchangeAPDU(readTrack2,globalTimeout);
        // Fewer than two bytes cannot carry a status word.
        if(response.length < 2) return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        if(response[response.length -2] != (byte)0x90 || 
           response[response.length -1] != 0x00)
        {
          // no tracks: pass back what we got
        }
        else // happy .... 
        {
          offset = 0;
          if(response.length >= 5)
          {
            // The reply starts with a tag byte that must be 0, then a two-byte big-endian length,
            // then the track bytes, then 90 00. A non-zero tag means the reply is not used and
            // RESP_OK is returned.
            if(response[offset++] != 0) {response = STSSerialPortConstants.RESP_OK; /* ignore whole track code */} 
            else
            { 
              // Example: 00 00 05 d1 d2 d3 d4 d5 90 00 gives len 5 with offset 3. Since 3+5=8 is
              // not more than 10-2, the five data bytes are extracted.
              int len = response[offset++] * 256 + response[offset++];
              // Rejects a declared length that would run into the status word or past the end of
              // the array.
              if(offset + len > response.length-2) {response = STSSerialPortConstants.RESP_OK; /* ignore whole track code */} 
              else
              {
                byte[] tmp = response;
                // The new array is two bytes longer than the data. Only 0x90 is written below, and
                // the final byte stays 0x00 from Java's zero initialisation, which forms 90 00.
                response = new byte[len + 2];
                System.arraycopy(tmp, offset, response, 0,
                                   response.length-2);   
                response[response.length-2] = (byte)0x90;
              }
            }  
          }
          else
          {
            // A 90 00 reply shorter than 5 bytes cannot hold a tag and a length, so it is reported
            // as RESP_OK with no track.
            response = STSSerialPortConstants.RESP_OK;
          }
        }
      }
      else // IF mode
      {         
        // Without card insertion polling, nothing else refreshes msr, so a background read is done
        // now with the cache flushed first. With polling enabled, the value cached by earlier
        // polls is used.
        if(!cardInsertionStatusPolling.isEnabled()) getBackgroundTracks(true);
        response = STSSerialPortConstants.RESP_OK; // unhappy until told otherwise
        // The cache is used only if it is at least 11 bytes and ends in 90 00. Otherwise RESP_OK
        // is passed on.
        if(msr == null || msr.length < 11 || msr[msr.length -2] != (byte)0x90 || 
                    msr[msr.length -1] != 0x00)
         {
            // no tracks: leave response as ok
         }
          else // happy .... 
         {
            // Bytes 1 and 2 give the length of the first block. Adding 3 for its tag and length
            // bytes moves ctr to the second block, which holds the track.
            ctr = msr[1] * 256 + msr[2];
            ctr += 3; // skip the first block (tag and two length bytes)
            // Needs at least 7 bytes after ctr: the tag, two length bytes, and a trailing area of
            // at least 4 bytes that includes the status word.
            if(ctr <= msr.length-7)
            { 
               if(msr[ctr++] != 0) {} // leave reponse as ok "skip track"
               else
               { 
                   int len = msr[ctr++] * 256 + msr[ctr++];
                   // The track must end at least 5 bytes before the end of msr. Otherwise the
                   // track is skipped and RESP_OK is kept.
                   if(ctr + len > msr.length-5) {}  // skip track
                   else
                   {
                      // As in the direct path, the zero-initialised last byte completes the 90 00
                      // status.
                      response = new byte[len + 2];
                      System.arraycopy(msr, ctr, response, 0,
                                         response.length-2);   
                      response[response.length-2] = (byte)0x90;
                   }
               }  
            }
          }  
      }
      // The cache is cleared whichever branch ran, so each background read yields track data to
      // getTrack only once.
      msr = null; // mark as done
      // Only responses ending in 90 00 are wrapped. Any other status is returned unchanged.
      return reformatIfMsrTrack2(response);    
    }
    catch (Exception e)
    {
      debugTime("[HTECSPPDriver-getTrack] Exception :" + e.getMessage() + "\n");
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }
    
  //*****************************************************************************
  /**
   * Method reformatIfMsrTrack2
   * Wraps successful track data as IFD MSR track 2 data: start tag, track data,
   * MSR marker and LRC, all ORed with 0x30, followed by 90 00.
   * @param in
   * @return byte[]
   */
  private byte[] reformatIfMsrTrack2(byte[] in)
  {
    try
    {
      // An input shorter than two bytes throws here, and the catch turns that into an error
      // response.
      if( in[in.length-2] == (byte)0x90 && in[in.length-1] == 0x00)
      {
          // The copy starts at index 1, so the input's 90 sits at length-4 and its 00 sits at
          // length-3. The marker and LRC below overwrite those two bytes, and the new 90 00 is
          // appended.
          response = new byte[in.length + 3]; // + start tag, marker, LRC
          System.arraycopy(in, 0, response, 1,
                             in.length);
          response[0] = 0x0B; // IFD start tag               
          
          // Writes marker byte 0x0F (3 ORed with 0x0C) where the input's 0x90 was.
          response[response.length -4] = (byte)(3 | 0x0C); // include MSR
          
          byte cc = 0;
          // The LRC is the XOR of the start tag, the data and the marker. Example: data 05 09
          // gives 0B^05^09^0F = 08.
          for(int x = 0;x < response.length-3;x++)cc ^= response[x];
          response[response.length-3] = cc;
   
          // now +0x30 everything
          for(int x = 0;x < response.length-2;x++) response[x] = (byte)( (int)(response[x] & 0xFF) | (int)0x30);
          // The last byte is left at its zero-initialised 0x00. Continuing the example, the result
          // is 3B 35 39 3F 38 90 00, with every byte before the status ORed with 0x30.
          response[response.length-2] = (byte)0x90;
          return response;
      }
      return in;
           
    }
    catch (Exception e)
    {
      debugTime("[HTECSPPDriver-reformatIfMsrTrack2] Exception :" + e.getMessage() + "\n");
      return new STSCardReaderException(e.toString()).getErrorResponse();
    
    }    
  }
    
  //*****************************************************************************
  /**
   * Method protocolLayer
   * @param command
   * @param timeout
   * @return byte[]
   */
  protected byte[] protocolLayer(byte[] command, int timeout)
  {
    try
    {
      int translateCode;
      byte[] res;
  
      if(!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      try
      {
        // Codes returned here decide below whether the device is contacted at all.
        translateCode = translator.translateAPDU(command);
      }
      catch (STSCardReaderException stsre){
          return stsre.getErrorResponse();
      }
  
      switch(translateCode)
      {
        // The command is sent, but its reply is discarded. After a fixed 5 second wait, RESP_OK is
        // returned whatever the device answered.
        case 0:
            transportLayer(command,timeout);
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException ie)
            {
                //Interrupted during sleep
            }
            return STSSerialPortConstants.RESP_OK;
        case 30:
            return transportLayer(IF_POWER_OFF,timeout);
        // These codes return RESP_OK without sending anything to the device.
        case 12:
        case 13:
        case 16:
        case 19:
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
            return STSSerialPortConstants.RESP_OK;
        case 6: // card insertion
            res = STSSerialPortConstants.INVALID_PARAMETERS;
            // Up to three tries. A reply of two bytes that is not 90 00 is an error status and is
            // returned at once. A three-byte reply ending in 90 00 is accepted. Anything else
            // clears synced, so the next transportLayer call sets up the link again before it
            // resends.
            for(int i = 0;i < 3;i++)
            {
                res = transportLayer(command,timeout);
                // a two byte status other than 90 00 is passed back as is
                if(res.length == 2 && 
                    !(res[0] == (byte)0x90 && 
                      res[1] == (byte)0x00)) return res;
                if(res.length == 3 && 
                    res[1] == (byte)0x90 && 
                    res[2] == (byte)0x00) return res;
                terminal.logging.log(this,0,0,"CMD_CARD_INSERTION: invalid card insertion response, resync. and try again(" + (i+1) + ") got",res);
                synced = false;
            }
            // After three failed tries, the last reply is returned as is.
            return res;
        case 301:
        case 302:
            res = transportLayer(command,timeout);
            // A reply starting 8E 86 is reported as SERIAL_PORT_NOT_RESPONDING. A reply shorter
            // than two bytes throws and is caught below.
            if(res[0] == (byte)0x8E && res[1] == (byte)0x86) return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            return res;
        case 10:
        case 11:
            res = transportLayer(command,timeout);
            // A leading 0x23 is replaced in place with 0x3B, which the existing comment calls a
            // fake ATR byte.
            if(res[0] == (byte)0x23)
            {
              res[0] = (byte)0x3B; // Fake ATR byte
            }
            return res;
      }
      // Any code not listed above is sent to the device unchanged.
      return transportLayer(command,timeout); 
    }
    catch (Exception e)
    {
      debugTime("[HTECSPPDriver-protocolLayer] Exception :" + e.getMessage() + "\n");
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  }
        
  //*****************************************************************************
  // transportLayer variables
  private static final int LINKLEVELTIMEOUT = 2000; // 2 second write timeout plenty!
  private static final int SENDATTEMPTS = 3;
  private static final int RECEIVEATTEMPTS = 3;
  /**
   * Offsets within an unescaped frame: STX, length high byte, length low byte, control byte, then
   * data. The LRC and ETX follow the data.
   */
  private static final int STRT = 0;
  private static final int LEN1 = 1;
  private static final int LEN0 = 2;
  private static final int CTL = 3;
  private static final int DATA = 4;
  /**
   * Frame delimiters. In sendMessage, every byte from 0x00 to 0x07 between the delimiters is
   * escaped, so a raw STX or ETX inside a frame marks its boundary.
   */
  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;
  /**
   * ACK1 acknowledges a frame sent with sequence bit 1 (CTL_DATA1), and ACK0 one sent with bit 0
   * (CTL_DATA0). The other ACK is used as a rejection.
   */
  private static final byte ACK1 = 0x05;
  private static final byte ACK0 = 0x06;
  private static final byte DLE = 0x07;
  private static final byte CTL_DATA0 = (byte)0xFA;
  private static final byte CTL_DATA1 = (byte)0xFB;
  /**
   * The control byte used for the empty link setup frame sent while resyncing.
   */
  private static final byte CTL_SETUPLINK = (byte)0xFE;
  private static final byte [] NO_DATA = new byte[0];
  private static final byte[] ACK_DATA0 = new byte[]{ACK0}; 
  private static final byte[] ACK_DATA1 = new byte[]{ACK1}; 
  /**
   * receiveMessage returns this array when it gets a valid empty setup frame, and transportLayer
   * compares against it to confirm the link.
   */
  private static final byte[] LINKSETUP_OK = new byte[]{(byte)0xA5,(byte)0xC3,(byte)0x96}; 
  private static final byte[] CANCEL = new byte[]{(byte)0xFF,0x0B,0x00,0x00,0x00};
  /**
   * Selects what isNotify looks for: ACK bytes while a sent frame is waiting for its
   * acknowledgement, and ETX while a reply frame is being received.
   */
  private boolean linkLevelNotify = true;
  /**
   * Cleared on open, on portReboot and after most link failures. While it is false, the next
   * transportLayer call first runs the link setup.
   */
  private boolean synced = false;
  /**
   * Sequence bits for the next frame sent (txcnt) and the next frame expected (rxcnt). Each one
   * flips after a frame is acknowledged in its direction.
   */
  private boolean txcnt = false;
  private boolean rxcnt = false;
    
  //*****************************************************************************
  /**
   * Method transportLayer - the terminal is really basic, so we must
   * have a transport layer protocol
   * @param message
   * @param timeout
   */
  public synchronized byte [] transportLayer(byte[] message, int timeout)
  {
      byte[] additionalData;
      byte[] clResponse;
      debugBytes("\n[HTECSPPDriver-transportLayer] Timeout:" + timeout + " Entered with:",message,true);
     
      try
      {  
          // Link setup: send an empty CTL_SETUPLINK frame with txcnt false, then expect an empty
          // setup frame back. Both sequence bits end up flipped to true before the real command is
          // sent.
          if(!synced)
          {
              debugTime("[HTECSPPDriver-transportLayer] Not synced - DO SYNC\n");
              // resync
              linkLevelNotify = true;
              txcnt = false;
              // Only failures of the setup frame itself raise serialPortNotRespCnt, so ten failed
              // setups in a row close and reopen the port.
              if(serialPortNotRespCnt >= REBOOT_PORT_AT_CNT)
              {
                  debugTime("[HTECSPPDriver-transportLayer] Going to portReboot due to :" + serialPortNotRespCnt + " SERIAL_PORT_NOT_RESPONDING\n");
                  serialPortNotRespCnt = 0;
                  portReboot();   
              }
              // Null means no matching ACK arrived after the send attempts. Returns early and
              // leaves synced false, so the next call tries setup again.
              if((additionalData = sendMessage(NO_DATA,txcnt,true)) == null)
              {
                  debugTime("[HTECSPPDriver-transportLayer] additionalData null (cnt:" + serialPortNotRespCnt + ") - return SERIAL_PORT_NOT_RESPONDING\n");
                  serialPortNotRespCnt++;
                  return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;  
              }
              txcnt = !txcnt;
              linkLevelNotify = false;
              // The reply to the setup frame is expected with sequence bit 0.
              rxcnt = false;
              /* we return right from response */
              if((clResponse = receiveMessage(additionalData,timeout, rxcnt)) == null)
              {
                  debugTime("[HTECSPPDriver-transportLayer] additionalData null - return SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                  return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;   
              }  
              // clResponse cannot be null at this point, so the debug branch always runs.
              if(clResponse.length != LINKSETUP_OK.length)
              {
                  if (clResponse != null)
                  {
                      debugBytes("[HTECSPPDriver-transportLayer] response.length("
                             + clResponse.length + ")!=" + LINKSETUP_OK.length + ":", clResponse);
                  }
                  debugTime("[HTECSPPDriver-transportLayer] return SERIAL_PORT_GENERAL_ERROR\n");
                  return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
              }
              for(int i = 0;i < LINKSETUP_OK.length;i++)
              {
                  if(clResponse[i] != LINKSETUP_OK[i])
                  {
                      debugBytes("[HTECSPPDriver-transportLayer] response!=LINKSETUP_OK:",clResponse);
                      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;  
                  }
              }
              debugTime("[HTECSPPDriver-transportLayer] Setting synced=true NOW SYNCED\n" );
              // A confirmed setup clears the failure count and flips rxcnt to true, matching the
              // txcnt flip above.
              serialPortNotRespCnt = 0;
              rxcnt = !rxcnt;
              // refresh the firstEvent flag
              firstEvent = true;
              // The superclass's firstEvent flag is set again after every successful setup.
              synced = true;
              //we fall through and now send this command
              }
              linkLevelNotify = true;
              // The command is sent with the current txcnt. A lost ACK clears synced, so the next
              // call renegotiates the link rather than guessing the peer's sequence state.
              if((additionalData = sendMessage(message,txcnt,false)) == null)
              {
                  debugTime("[HTECSPPDriver-transportLayer] additionalData is null,Setting synced=false - SERIAL_PORT_NOT_RESPONDING\n");
                  synced = false;
                  return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
              }
              txcnt = !txcnt;
              // An empty reply here means receiveMessage timed out without receiving any bytes,
              // rather than hitting a framing error, which would give null.
              linkLevelNotify = false;
              /* we return right from response */
              if((clResponse = receiveMessage(additionalData,timeout,rxcnt)) == null)
              {
                 debugTime("[HTECSPPDriver-transportLayer] response is null,Setting synced=false - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                 synced = false;
                 return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
              }
      
              // no response: if PIN cancel control is set, send the cancel command
              if(clResponse.length == 0)
              {
                  // Only when the PIN verification cancel control is non-zero is the CANCEL
                  // command sent. Its reply then replaces the empty one and is judged by the
                  // checks below.
                  int spec = terminal.pinVerification.getPinCancelControl();
                  if (spec != 0)
                  {
                      debugTime("[HTECSPPDriver-transportLayer] PIN Bypass - sending cancel command\n");
                      // get out of PIN mode
                      linkLevelNotify = true;
                      // CANCEL goes through the same ACK handshake as any command, with the
                      // sequence bit flipped after a successful send.
                      if((additionalData = sendMessage(CANCEL,txcnt,false)) == null)
                      {
                          debugTime("[HTECSPPDriver-transportLayer] additionalData from CANCEL is null,Setting synced=false - SERIAL_PORT_NOT_RESPONDING\n");
                          synced = false;
                          return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                      }
                      txcnt = !txcnt;
                      linkLevelNotify = false;
                      if((clResponse = receiveMessage(additionalData,globalTimeout,rxcnt)) == null)
                      {
                          debugTime("[HTECSPPDriver-transportLayer] response from CANCEL is null,Setting synced=false - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                          synced = false;
                          return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                      }                
                }
              }
          
              // rxcnt flips only when a frame was actually received. An empty result clears synced
              // instead, forcing setup on the next call.
              if(clResponse.length != 0) rxcnt = !rxcnt;
              else synced = false;
              // Replies of 0 or 1 byte are reported as SERIAL_PORT_NOT_RESPONDING.
              if(clResponse.length < 2)
              {
                  debugBytes("[HTECSPPDriver-transportLayer] Response too short (return SERIAL_PORT_NOT_RESPONDING",clResponse);
                  return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
              }
              return clResponse; 
          }
          catch (Exception e)
          {
            debugTime("[HTECSPPDriver-transportLayer] Exception :" + e.getMessage() + "\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();
          }
          catch (Error err)
          {
            debugTime("[HTECSPPDriver-transportLayer] Error  :" + err.getMessage() + "\n");
            return new STSCardReaderException(err.toString()).getErrorResponse();
          }
      }  
     
    
  //*****************************************************************************
  private byte[] sendMessage(byte[] in, boolean seqno, boolean resync) 
      throws UnsupportedCommOperationException, IOException
  {
      try
      {
          byte[] out;
          byte[] clResponse;
          debugBytes("[HTECSPPDriver-sendMessage] seqno:" + seqno + " resync:" + (resync?"y":"n") + " Entered with",in,true);
    
          // Frame size is data + 6: STX, two length bytes, CTL, the data, LRC and ETX. The length
          // field is this size minus 4, which is data + 2.
          out = new byte[in.length + 6];     
          out[STRT] = STX;
          out[LEN1] = (byte)((out.length - 4) / 256); // remove stx etx cksum from length
          out[LEN0] = (byte)((out.length - 4) % 256);
          if(resync) { debugTime("[HTECSPPDriver-sendMessage] resync-flush Port\n");
              // On resync, the port is first drained with an empty exchange of at most 200 ms, so
              // stale bytes are not mistaken for the setup reply.
              port.physicalLayer(NO_DATA,LINKLEVELTIMEOUT/10); // just flush, wait max 200ms
              out[CTL] = CTL_SETUPLINK;
          }
          else out[CTL] = seqno? CTL_DATA1 : CTL_DATA0;
          out[out.length-1] = ETX;
          // The LRC is the XOR of STX, both length bytes, CTL and every data byte, and it is
          // computed before escaping.
          int lrcAt = out.length - 2;
          out[lrcAt] = STX; // the LRC starts with STX
          out[lrcAt] ^= out[LEN1];
          out[lrcAt] ^= out[LEN0];
          out[lrcAt] ^= out[CTL];
          int ix;
          for(ix = 0;ix < (int)in.length;ix++)
          {
              out[DATA + ix] = in[ix];
              out[lrcAt] ^= out[DATA + ix];
          }
      
          // bytes 0x00 to 0x07 between STX and ETX are escaped with DLE (0x07)
          // followed by the byte + 0x20
          for(ix = 1,lrcAt = 0;ix < (int)out.length-1;ix++) if((out[ix] & 0xFF) <= (int)0x07)lrcAt++;
          // Example: data 01 sent with seqno false builds 02 00 03 FA 01 FA 03. The bytes 00, 03
          // and 01 need escaping, so the frame becomes 02 07 20 07 23 FA 07 21 FA 03. The leading
          // STX and trailing ETX are never escaped.
          if(lrcAt > 0)
          {
              byte[] tmp = out;
              out = new byte[tmp.length + lrcAt];
              for(ix = 1,lrcAt = 1;ix < (int)tmp.length-1;ix++) 
              {
                  if((tmp[ix] & 0xFF) <= (int)0x07)
                  {
                      out[lrcAt++] = DLE;
                      out[lrcAt++] = (byte)(tmp[ix] + 0x20);
                  }
                  else out[lrcAt++] = tmp[ix];
              }
              out[0] = tmp[0];
              out[out.length-1] = tmp[tmp.length-1];
          }
             
          // Each attempt resends the whole frame and waits up to LINKLEVELTIMEOUT for the
          // acknowledgement.
          for(int attempts = 0;attempts < SENDATTEMPTS;attempts++)
          {             
              debugBytes("[HTECSPPDriver-sendMessage] attempt:" + attempts + " timeout:" + LINKLEVELTIMEOUT + " Sending:",out);
              clResponse = port.physicalLayer(out,LINKLEVELTIMEOUT);
              debugBytes("[HTECSPPDriver-sendMessage] Received:",clResponse);
              // Scans back from the end of the received bytes. The expected ACK (ACK1 for seqno
              // true, ACK0 for false) counts as success. If the other ACK appears first, ix
              // becomes -1 and the frame is resent.
              for(ix = clResponse.length-1;ix >= 0;ix--)
              {
                  if(seqno)
                  {
                      if(clResponse[ix] == ACK1) break;
                      else if(clResponse[ix] == ACK0) { ix = -1; break; } // wrong ack - send again
                  }
                  else
                  {
                      if(clResponse[ix] == ACK0) break;
                      else if(clResponse[ix] == ACK1) { ix = -1; break; } // wrong ack - send again
                  }
              }
              if(ix >= 0)
              {
                  // Bytes received after the ACK are the start of the reply frame. They are handed
                  // to receiveMessage so they are not lost.
                  byte[] additionalData = new byte[clResponse.length - ix - 1];
                  System.arraycopy(clResponse, ix + 1, additionalData, 0,
                                     additionalData.length);    
                  debugBytes("[HTECSPPDriver-sendMessage] ix:" + ix + " returning :",clResponse);
                  return additionalData;
              }
          }
          // Null is returned after three attempts with no matching ACK, and also after any
          // exception or error.
          debugTime("[HTECSPPDriver-sendMessage] return null\n");
      }
      catch (Exception e)
      {
          debugTime("[HTECSPPDriver-sendMessage] Exception :" + e.getMessage() + "\n");
      }
      catch (Error err)
      {
          debugTime("[HTECSPPDriver-sendMessage] Error :" + err.getMessage() + "\n");
      }
      return null;
  }
    
  //*****************************************************************************
  /**
   * @param additionalData
   * @return byte[]
   */
  private byte[] receiveMessage( byte[] additionalData, int timeout, boolean seqno) 
      throws UnsupportedCommOperationException, IOException
  {
      try 
      {
          byte [] result;
          debugBytes("[HTECSPPDriver-receiveMessage] timeout:" + timeout + " seqno:" + seqno + " additionalData:",additionalData);
          byte [] clResponse;
          // out holds the ACK or rejection to send with the next port read. It is empty while
          // waiting without having anything to answer.
          byte [] out = NO_DATA;
          int start = -1;
          int end = -1;
          int ix;
          int lrcAt;
    
          // Bytes left over from sendMessage are parsed first, before the port is read.
          if(additionalData == null) clResponse = NO_DATA;
          else clResponse = additionalData;
    
            attemptLoop:
            for(int attempts = 0;attempts < RECEIVEATTEMPTS;attempts++)
            {
                debugBytes("[HTECSPPDriver-receiveMessage]  receiveAttempt:" + attempts + " CLResponse:",clResponse);
                // With nothing buffered, the port is read, sending out first if it is not empty.
                // An empty out waits for the caller's timeout, and a pending ACK waits only
                // LINKLEVELTIMEOUT.
                if(clResponse.length == 0)
                {
                    debugBytes("[HTECSPPDriver-receiveMessage] CLResponse.length=0,  timeout:" + (out.length == 0? timeout : LINKLEVELTIMEOUT) + " Sending:",out);
                    clResponse = port.physicalLayerAdvanced(out,out.length == 0? timeout : LINKLEVELTIMEOUT,false,false);
                    debugBytes("[HTECSPPDriver-receiveMessage] Received:",clResponse);
                    // No bytes at all within the timeout gives NO_DATA, which transportLayer
                    // treats as no response.
                    if(clResponse.length == 0) 
                    {
                        debugTime("[HTECSPPDriver-receiveMessage] return NO_DATA\n");
                        return NO_DATA;
                    }
                    // Plain waiting for data does not use up one of the three receive attempts.
                    attempts--;
                }
                else
                {
                    out = NO_DATA;
                    start = -1;
                    end = -1;
                    // find start and stop - back to front !!
                    for(ix = clResponse.length-1;ix >= 0;ix--)
                    {
                        // The last ETX and last STX in the buffer are taken as the frame bounds,
                        // so of several frames in one read the latest one is used.
                        if(end < 0 && clResponse[ix] == ETX) end = ix;
                        if(start < 0 && clResponse[ix] == STX) start = ix;
                    }
                    if(end >= 0 && start >= 0 && start <= end)
                    {
                        // Counts DLE bytes so the unescaped frame can be sized. Each DLE plus its
                        // following byte shrinks to one byte.
                        for(ix = start+1,lrcAt = 0;ix < end;ix++) if(clResponse[ix] == (byte)DLE)lrcAt++;
                        byte[] tmp = clResponse;
                        clResponse = new byte[end-start-lrcAt+1];
                        for(ix = start,lrcAt = 0;ix < end+1;ix++)
                        {
                          if(tmp[ix] == (byte)DLE)
                          {
                              ix++;
                              // Two DLE bytes in a row send the rejection ACK, discard the buffer
                              // and use up an attempt.
                              if(tmp[ix] == (byte)DLE)
                              { 
                                /* 2 x DLE in succession: ACK and go round the
                                 receive loop again, this still counts as an attempt */
                                out = seqno ? ACK_DATA0 : ACK_DATA1;
                                clResponse = NO_DATA;
                                debugTime("[HTECSPPDriver-receiveMessage] Got 2DLE's in succession - continue RECEIVE MESSAGE\n");
                                continue attemptLoop;
                              }
                              // Reverses the sender's escaping by subtracting 0x20. For example,
                              // 07 23 becomes 03.
                              clResponse[lrcAt++] = (byte)(tmp[ix] - 0x20);
                          }
                          else  clResponse[lrcAt++] = tmp[ix];
                        }
                    }
                    else
                    {
                        // add the bytes on and try again
                        byte[] tmp = port.physicalLayerAdvanced(out,timeout,false,false);
                        // With no complete frame yet, more bytes are read and appended. Returns
                        // NO_DATA if nothing more arrives, and otherwise does not use up an
                        // attempt.
                        if(tmp.length == 0) 
                        {
                            debugTime("[HTECSPPDriver-receiveMessage] Port response=0 - return NO_DATA\n");
                            return NO_DATA;
                        }
                        byte[] tmp2 = clResponse;
                        clResponse = new byte[tmp2.length + tmp.length];
                        System.arraycopy(tmp2, 0, clResponse, 0,
                                           tmp2.length); 
                        System.arraycopy(tmp, 0, clResponse, tmp2.length,
                                           tmp.length); 
                        attempts--;
                        continue;
                    }
            
                    // Six bytes is the smallest possible frame: STX, two length bytes, CTL, LRC
                    // and ETX with no data.
                    if(clResponse.length < 6) 
                    {
                        debugBytes("[HTECSPPDriver-receiveMessage] CLResponse.length<6 - return null",clResponse);
                        return null;
                    }
                    // After the bounds were found from STX to ETX, this holds unless a DLE escape
                    // changed the first or last byte. A failure gives null, which transportLayer
                    // reports as a communications error.
                    if(clResponse[STRT] != STX || clResponse[clResponse.length-1] != ETX)
                    {
                        debugBytes("[IPPinPad7505Driver-receiveMessage] BAD CLResponse - return null",clResponse);
                        return null;
                    }
                    debugBytes("[HTECSPPDriver-receiveMessage] seqno:" + seqno + " CLResponse=:",clResponse);
                
                    result = new byte[clResponse.length-6];
                    // Recomputes the LRC in the same way as sendMessage. Since both sides XOR
                    // sign-extended bytes, the int and byte comparison that follows matches.
                    lrcAt = clResponse[STRT] ^ clResponse[LEN1] ^ clResponse[LEN0] ^ clResponse[CTL];
                    for(ix = 0;ix < (int)result.length;ix++){result[ix] = clResponse[DATA + ix]; lrcAt ^= clResponse[DATA + ix];}
                    // chksum failed ?
                    if(lrcAt != clResponse[clResponse.length-2])
                    {
                        // On an LRC mismatch, the rejection ACK is sent with the next read so the
                        // peer resends, and one attempt is used up.
                        out = seqno ? ACK_DATA0 : ACK_DATA1; 
                        clResponse = NO_DATA;
                    }
                    // else looking good.. check for right length etc ..
                    else if(result.length == (256 * (0xFF & clResponse[LEN1])) + (0xFF & clResponse[LEN0]) -2)
                    {
                        // ok so far good - but is the seqno correct;
                        switch(clResponse[CTL])
                        {
                        // Reached only when the LRC matches and the data length equals the length
                        // field minus 2. For example, length bytes 00 03 mean one data byte.
                        case CTL_SETUPLINK:
                            if(result.length != 0)
                            {
                                out = seqno ? ACK_DATA0 : ACK_DATA1; 
                                debugBytes("[HTECSPPDriver-receiveMessage] CTL_SETUPLINK  continue RECEIVEMESSAGE sendData:",out);
                                clResponse = NO_DATA;
                                continue;    
                            }
                            // The empty setup frame is reported as LINKSETUP_OK, whichever
                            // sequence bit is expected.
                            result = LINKSETUP_OK;
                            break;
                        // A data frame with the wrong sequence bit is treated as a repeat: it is
                        // acknowledged with its own ACK, and receiving continues.
                        case CTL_DATA0:
                            if(seqno) // wrong seqno - ack and receive again
                            {
                                out = ACK_DATA0;
                                clResponse = NO_DATA;
                                debugTime("[HTECSPPDriver-receiveMessage] CTL_DATA0 send ACK_DATA0 - continue RECEIVEMESSAGE\n" );
                                continue;
                            }
                            break;
                        case CTL_DATA1:
                            if(!seqno) // wrong seqno - ack and receive again
                            {
                                out = ACK_DATA1;
                                clResponse = NO_DATA;
                                debugTime("[HTECSPPDriver-receiveMessage] CTL_DATA1 send ACK_DATA1 - continue RECEIVEMESSAge\n");
                                continue;
                            }
                            break;
                        // Any other control byte gets the rejection ACK and uses up an attempt.
                        default:
                            // unknown request, we nack it and continue
                            out = seqno ? ACK_DATA0 : ACK_DATA1;
                            clResponse = NO_DATA;
                            debugBytes("[HTECSPPDriver-receiveMessage] default  continue RECEIVEMESSAGE sendData:",out);
                            continue;   
                        }
                        // we complete here - send our ack then !
                        debugBytes("[HTECSPPDriver-receiveMessage] " + "sending ACK",seqno ? ACK_DATA1:ACK_DATA0);
                        // The accepted frame is acknowledged with a write-only call, without
                        // waiting for further bytes.
                        port.physicalLayerWriteOnly(seqno ? ACK_DATA1:ACK_DATA0,LINKLEVELTIMEOUT);
                    
                        debugBytes("[HTECSPPDriver-receiveMessage] " + "return message:",result);
                        return result;
                    }
                    else
                    {  
                        // The LRC was good but the data length disagrees with the length field, so
                        // the frame is rejected and an attempt is used up.
                        out = seqno ? ACK_DATA0 : ACK_DATA1; 
                        clResponse = NO_DATA;
                        continue;
                    }
                }
            }
          // Null after three attempts are used up, or after any exception or error.
          debugTime("[HTECSPPDriver-receiveMessage] return null\n");
 
        }
        catch (Exception e)
        {
            debugTime("[HTECSPPDriver-receiveMessage] Exception :" + e.getMessage() + " return null\n"); 
        }
        catch (Error err)
        {
            debugTime("[HTECSPPDriver-receiveMessage] Error :" + err.getMessage() + " return null\n"); 
        }
      return null;
  }

  
  /**
   * Returns true for zero bytes read. Otherwise, depending on linkLevelNotify, it returns true if
   * the first bytesRead bytes contain an ACK byte (ACK0 or ACK1) or an ETX, and false if not or on
   * an exception.
   */
  public boolean isNotify(byte[] data, int bytesRead)
  {
      try
      {
          if(bytesRead == 0) return true;
          if(linkLevelNotify)
          {
              if(bytesRead > 0) for(int i = bytesRead-1;i >= 0;i--) if(data[i] == (byte)ACK0 || data[i] == (byte)ACK1) return true;
          }
          else
          {
              if(bytesRead > 0) for(int i = bytesRead-1;i >= 0;i--) if(data[i] == (byte)ETX) return true;
          }
      }  
      catch (Exception e)
      {
        debugTime("[HTECSPPDriver-isNotify] Exception:" + e.getMessage() + "\n");
      }    
      return false;
  }  
 
    
  //*****************************************************************************
  public void interruptTransportLayer()
  {
      // call the port's interrupt to unblock any pending serial port reads
      try
      {
          // Delegates to the port's interrupt. Exceptions and errors are only logged.
          port.interruptPhysicalLayer();
      }
      catch (Exception e)
      {
        debugTime("[HTECSPPDriver-interruptTransportLayer " + "Exception :" + e.getMessage() + "\n");
      }
      catch (Error err)
      {
        debugTime("[HTECSPPDriver-interruptTransportLayer] Error :" + err.getMessage() + "\n");
      }
  } 

  //*****************************************************************************
  /**
   * Sends the power off command.
   * @return byte[]
   */
  public byte[] powerOff()
  {
      // Sends the inherited POWER_OFF command through exchangeAPDU with the global timeout. Code
      // 30 in protocolLayer is the separate path that substitutes IF_POWER_OFF.
      return exchangeAPDU(POWER_OFF,globalTimeout);
  }
  
    //*****************************************************************************
  /**
   * portReboot method to clean up and reinitialise the serial port.
   * Used after a number of SERIAL_PORT_NOT_RESPONDING results.
   */
  public void portReboot()
  {
      try
      {  
          // Clearing synced makes the transportLayer call that triggered the reboot go on with a
          // fresh link setup after the port reopens.
          synced = false;
          debugTime("[IFPinPad7505Drive-portReboot] - Doing Close\n");
          close();
          // Waits one second between close and open. open then adds its own 100 ms pause and
          // resets the MSR cache and the read mode.
          Thread.currentThread().sleep(1000);
          debugTime("[IFPinPad7505Drive-portReboot] - Doing Open\n");
          open();
      }
      catch (Exception e)
      {
        debugTime("[IFPinPad7505Drive-portReboot] Exception :" + e.getMessage() + "\n");
      }
      catch (Error e)
      {
        debugTime("[IFPinPad7505Drive-portRebboot] Error:" + e.getMessage() + "\n");
      }
  }
  
} // End HTECSPPDriver class
