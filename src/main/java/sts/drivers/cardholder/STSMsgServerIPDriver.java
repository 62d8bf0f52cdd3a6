package sts.drivers.cardholder;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import sts.common.STSConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.commandbuffering.STSAPDUPredictor;
import sts.drivers.common.commandbuffering.STSCommandOptimizer;

/**
 *
 * <p>Title: STSMsgServerIPDriver</p>
 *
 * <p>Description: The class STSMsgServerIPDriver extends
 * STSIPSmartHybridPinPadReader.  It handles communication layer
 * with Message Server reader over IP.  </p>
 *
 */
public class STSMsgServerIPDriver extends STSIPSmartHybridPinPadReader
                                  implements STSCommandOptimizer.APDUExchanger,
                                             STSConstants, STSSerialPortConstants{

  // Class name and version number
  private final static String version = "STSMsgServerIPDriver 1.00 02/06/2009";


  // Translate APDUs to indicator values
  private STSAPDUTranslator translator = new STSAPDUTranslator();

  private static final byte[] CANCEL_APDU = { (byte) 0xFF, (byte) 0x0B, (byte) 0x00, (byte) 0x00, (byte) 00 };
  private static final byte[] LED_APDU = { (byte) 0xFF, (byte) 0x0A, (byte) 0x01, (byte) 0x01, (byte) 00};
  private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF, (byte)0x03, (byte)0x02, (byte)0x01, (byte)00};
  private final byte[] READ_BACKGROUND_MSR = {(byte)0xFF, (byte)0x03, (byte)0x02, (byte)0x02, (byte)00};
  private final byte[] NO_TRACK_DATA_AVAILABLE = {(byte)0x3B, (byte)0x3F, (byte)0x34, (byte)0x90, (byte)0x00};


   // Static class constants
  private static final String INITLOCAL_CMD_NO_POLLING= "18";
  private static final String EXCHANGEAPDU_CMD = "93";
  private static final String EXTENDED_VERSION_CMD = "13";
  private static final String EXTENDED_VERSION_CMD_PARAM_5 = "5";
  private static final String RESP_OK_STR = "9000";

  private static final String HEADER_C = "C";
  private static final String SRCID = "ID_";
  private static final String TXNREF = "TXNREF";
  private static final int SMARTNS_MAX_TIMEOUT= 9999;
  private static final int SMARTNS_COMMAND_LEN= 2;
  private static final int SMARTNS_TIMEOUT_LEN= 4;
  private static final int SMARTNS_TXNREF_LENGTH_LEN = 2;
  private static final int SMARTNS_PARAM_LENGTH_LEN = 3;


  private static final int SMARTNS_HEADER_LEN=1;
  private static final int SMARTNS_HEADER_IDX =0;
  private static final int SMARTNS_COMBINED_LENGTH_LEN = 4;
  private static final int SMARTNS_COMBINED_LENGTH_IDX = 1;

  private static final String HEADER_R = "R";
  private static final int SMARTNS_RSP_HEADER_IDX = 0;
  private static final int SMARTNS_RSP_COMLEN_IDX = 1;
  private static final int SMARTNS_RSP_SRCID_IDX = 5;
  private static final int SMARTNS_RSP_CMD_IDX = 9;
  private static final int SMARTNS_RSP_TRANSREF_LEN_IDX = 11;
  private static final int SMARTNS_RSP_TRANSREF_IDX =  13;

  /**
   * These end positions assume an empty transaction reference; the parser adds the actual
   * reference length. With TXNREF (6 characters) the result is at 19-20, the status at 21-22, the
   * parameter length at 23-26 and the parameter from 27.
   */
  private static final int SMARTNS_RSP_TRANRESULT_IDX = 15;
  private static final int SMARTNS_RSP_STATUS_IDX = 17;
  private static final int SMARTNS_RSP_LEN_PARAM_IDX = 21;
  private static final int SMARTNS_ERROR = 50;
  private static final int SMARTNS_RSP_ERRMSG_IDX = 25;

  /**
   * This cycles 0 to 9 so the source ID stays four characters.
   */
  private int seqNo = 0;
  private int readMode = 1;


  private byte[] msr;
  private int msrCount;
  private static int MAXMSRCOUNT = 140;

   private STSCommandOptimizer optimizer;


  /**
   * Open the driver and create the configured APDU optimisers.
   */
  public void open() throws STSCardReaderException{
    super.open();
    debugTime("[STSMsgServerIPDriver-open] Connected to server OK\n");
    // Init Optimiser
    String[] optimisers=terminal.registry.getSmartCardReaderOptimisers();
    STSAPDUPredictor[] predictors = new STSAPDUPredictor[optimisers.length];
    // Predictors are built from class names in registry order. Any class that cannot be loaded or
    // instantiated aborts open, with its name in the message.
    for (int i=0,n=optimisers.length;i<n;i++){
      try{
        predictors[i]=(STSAPDUPredictor)(Class.forName(optimisers[i])).newInstance();
      }
      catch (Exception ex){
        throw new STSCardReaderException("Could not create optimiser "+optimisers[i],ex);
      }
    }
    optimizer = new STSCommandOptimizer(predictors,this);

    // Each open starts in mode 1 with no stored swipe and a full failure count.
    readMode = 1;
    msr = null;
    msrCount = MAXMSRCOUNT;
  }



  /**
   * Close the driver. Called once at the end of all services offered by this
   * driver.
   * <p>
   * Device installed will be closed by calling this function.
   */
   public void close(){
     super.close();
   }


  /**
   * Get the version of the driver.
   *
   * @return String The version of driver.
   */
  public String getVersion(){
    return version;
  }


  public STSResponseAPDU exchangeAPDUUnoptimised(STSAPDU apdu,
                                                 int timeout){
    if (isDebugOn()){
      debugTime("[STSMsgServerIPDriver-exchangeAPDU] Doing exchange (Timeout:"+timeout+") Entered with :"+apdu);
    }
    // This sends straight to the reader without the optimiser.
    return new STSResponseAPDU(super.exchangeAPDU(apdu.getAPDU(),timeout));
  }


  public byte[] exchangeAPDU(byte[] command,int timeout){
    debugBytes("[STSMsgServerIPDriver-exchangeAPDU] (Timeout:"+timeout+") Entered with :",command,true);
    // Until open has built the optimiser, commands go straight to the reader.
    if (optimizer==null){
      return super.exchangeAPDU(command,timeout);
    }
    return optimizer.exchangeAPDU(new STSAPDU(command),timeout).getAPDU();
  }




  /*
   * getReadMode()
   * 	Returns the current getTrack reading mode
   * @return the current getTrack reading mode
   */
  public int getReadMode(){
    return readMode;
  }



  /*
   * getBackgroundTracks()
   * 	Attempts to contact the reader to get any magstripe tracks stored in memory,
   * 	from the reader.  It returns the value from the reader.
   *		@return  the track data contained in block format.
   */
  public synchronized byte[] getBackgroundTracks(boolean clearBuffer){
    // As this is a synchronised method ensure if it called with clear Buffer set 1st that it will be cleared
    if (clearBuffer)
      msr = null;

    if (!state)
       return SERIAL_PORT_GENERAL_ERROR;

    // Only mode 1 supports background reads, and open sets it.
    if (readMode != 1)
      return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

    byte[] response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

    // On 0x8E 0x0C, background reading is re-enabled and the read is retried once.
    if (response.length>1 && response[response.length-2]==(byte)0x8E && response[response.length-1]==(byte)0x0C ){

      // try resending the "enable background read" command
      exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);

      // now try again
      response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
    }


    // Only a 0x90 0x00 reply longer than 11 bytes is kept as the stored swipe; a shorter success
    // clears it.
    if (response.length>1 && response[response.length-2]==(byte)0x90 && response[response.length-1]==(byte)0x00) {
      msrCount = MAXMSRCOUNT;
      if (response.length > 11){
        msr = response;
      }
      else{
        msr = null;
      }
    }
    else{

      // Failed reads count down from 140. The 141st consecutive failure drops the stored swipe and
      // restarts the count.
      msrCount--;
      if (msrCount < 0){
          msrCount = MAXMSRCOUNT;
          msr = null;
      }
    }

    return response;
  }


  /*
   * getTrack()
   * 	Attempts to contact the reader to get the magstripe tracks from the reader.
   * 	It returns the value from the reader, but transforms it as defined.
   * 	@return  the track data contained in the string.
   */
  public byte[] getTrack(int trackNo){

    debugTime("[STSMsgServerIPDriver-getTrack] Entered function with:"+trackNo+"\n");

    // Make sure that the device is open
    if (!state)
      return SERIAL_PORT_GENERAL_ERROR;

    // Support 1 and 2
    if (trackNo != 1 && trackNo != 2){
      return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }

    try{

      byte[] track1 = null;
      byte[] track2 = null;

      // Without polling, a fresh read is taken with the buffer cleared. With polling, the swipe
      // stored by the last getBackgroundTracks call is used.
      if (!cardInsertionStatusPolling.isEnabled())
        getBackgroundTracks(true);

      if (msr!=null)
        debugBytes("MSR:", msr ,false);

      // Fewer than 11 bytes, or no trailing 0x90 0x00, means there is no usable swipe.
      if (msr == null || msr.length < 11 || msr[msr.length-2] != (byte)0x90 || msr[msr.length-1] != (byte)0x00 )
        return NO_TRACK_DATA_AVAILABLE;


      int lengthTK1;

      // process track 1
      if(msr[0] == (byte)0x00){

        // Each track block is 0x00, a two-byte big-endian length, then the data. For example,
        // msr[1]=0 and msr[2]=37 give 37 bytes from index 3, and track 2's block begins at 40.
        lengthTK1 = (int)msr[1] * 256 + (int)msr[2];

        if (msr.length > lengthTK1+3){

          track1 = new byte[lengthTK1];
          System.arraycopy(msr, 3, track1, 0, lengthTK1);
        }
      }

      // process track 2
      int track2StartIndex = (int)msr[1] * 256 + (int)msr[2] + 3;

      // Track 2's block is located from track 1's length even when track 1's block is absent. An
      // index outside msr lands in the catch below and becomes an error response.
      if(msr[track2StartIndex] == (byte)0x00){

        int lengthTK2 = (int)msr[track2StartIndex + 1] * 256 + (int)msr[track2StartIndex + 2];

        if (msr.length > track2StartIndex + lengthTK2 + 3){

          track2 = new byte[lengthTK2];
          System.arraycopy(msr, track2StartIndex + 3, track2, 0, lengthTK2);
        }
      }

      // format response

      byte[] response_9000 = null;

      // Create response buffer if track exists
      if (trackNo == 1){

        // Test to ensure we have a track to return
        if (track1 == null)
          return NO_TRACK_DATA_AVAILABLE;

        // The layout is start sentinel, data, end sentinel, LRC, then 0x90 0x00, hence five extra
        // bytes.
        response_9000 = new byte[track1.length + 5];
        System.arraycopy(track1, 0, response_9000, 1, track1.length);
      }
      else{

        if (track2 == null)
          return NO_TRACK_DATA_AVAILABLE;

        response_9000 = new byte[track2.length + 5];
        System.arraycopy(track2, 0, response_9000, 1, track2.length);
        // Reading track 2 consumes the stored swipe; reading track 1 leaves it so track 2 can
        // still be read.
        msr = null;
      }

      response_9000[0] = (byte)0x3B;      //add start sentinel
      response_9000[response_9000.length - 4] = (byte)0x3F;   //add end sentinel


      // The seed 11 is the start sentinel 0x3B less 0x30, and the final XOR with 0x0F folds in the
      // end sentinel 0x3F the same way. OR 0x30 puts the LRC in 0x30-0x3F. For example, data "1"
      // gives 11^1=10, 10^15=5, and 5|0x30 = 0x35.
      byte lrc = (byte)11;

      for(int ix = 1; ix < response_9000.length - 4; ix++)
        lrc = (byte)(lrc ^ (response_9000[ix] - 0x30));

      lrc = (byte)(lrc ^ 0x0F);
      lrc = (byte)(lrc | 0x30);
      response_9000[response_9000.length - 3] = lrc; //add lrc
      response_9000[response_9000.length - 2] = (byte)0x90;
      response_9000[response_9000.length - 1] = (byte)0x00;

      return response_9000;


    }
    catch(Exception ex){
      return new STSCardReaderException(ex.toString()).getErrorResponse();
    }
  }


  protected byte[] protocolLayer(byte[] command,int timeout){
     try{
       debugBytes("[STSMsgServerIPDriver-protocolLayer] (Timeout:"+timeout+") Entered with :",command,true);
       byte[] response=null;
       String[] param=new String[2];

        int APDUCode = translator.translateAPDU(command);

        switch (APDUCode){
            case 0:
                // Reset also turns on the led, so here cannot just do a simple reset
                // because then other applications never know if it is in use or not
                if (terminal.registry.getTerminalSupressReset()){
                    debugTime("[STSMsgServerIPDriver] Supress reset - return RESP_OK");
                    return RESP_OK;
                }
                // Reset is answered with the LED command. translateAPDU must not map LED_APDU to
                // 0, or this recursion would not end.
                byte[] resetResp = protocolLayer(LED_APDU, timeout);
                return resetResp;

            // does not work with message server use for extended version
            case 1:
              String[] paramVer=new String[1];
              paramVer[0]=EXTENDED_VERSION_CMD_PARAM_5;
              byte[] respVer = transportLayer(HEADER_C, SRCID, EXTENDED_VERSION_CMD, timeout, TXNREF, paramVer,true);
              return respVer;


           case 301:
           case 302:
                debugTime("[STSMsgServerIPDriver-protocolLayer] doing Pin entry...\n");
                 // Parameter 0 is the whole APDU as hex text, and parameter 1 is the timeout in ms
                 // as decimal text.
                 param[0]=STSPacking.fromPackedByte(command, 0, command.length);
                 param[1]=new Integer(timeout).toString();
                 byte[] resp = transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD, timeout, TXNREF, param,false);

                // Status 0x8E 0x0A from PIN entry becomes COMMAND_WAS_CANCELLED only when cancel
                // control is 1 or 2; otherwise the reader's bytes pass through.
                if (resp != null && resp.length > 1 && resp[resp.length-2] == (byte)0x8E && resp[resp.length-1] == (byte)0x0A){

                    // Pin canceled by user and software supports cancel - return error
                    if (terminal.pinVerification.getPinCancelControl() == 1 ||
                        terminal.pinVerification.getPinCancelControl() == 2){
                        resp = COMMAND_WAS_CANCELLED;
                    }
                }
                return resp;

           default:
                 param[0]=STSPacking.fromPackedByte(command, 0, command.length);
                 param[1]=new Integer(timeout).toString();
                 return  transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD, timeout, TXNREF, param, false);
       }
     }

     catch (STSCardReaderException ex){
        if (isDebugOn()){
          ex.printStackTrace();
         }
        debugTime("[STSMsgServerIPDriver-protocolLayer] Exception :"+ex.getMessage());
        return ex.getErrorResponse();
     }
  }




  private synchronized byte[] transportLayer(String header, String srcID, String cmdID, int timeout,String txnRef, String[] params,boolean apduGetVersion){

     // ensure unique source id
     srcID = srcID + seqNo;
     seqNo ++;
     if (seqNo == 10)
         seqNo = 0;

     if (!ipState){
        debugTime("[STSMsgServerIPDriver-transportLayer] ipState is closed - trying to reopen before semding message\n");
        try{
          openIP();
        }
        catch (Exception ex){
          return new STSCardReaderException(ex.toString()).getErrorResponse();
        }
     }

     try{
         // Reads on the socket may block up to 5 seconds longer than the receive deadline before
         // the socket gives up.
         soc.setSoTimeout(timeout+5000);
     }catch (Exception ex){

     }

    String resultNS = "";
     try {
   
      String debugParam = "";
      if (params!=null && params.length != 0){
         for (int i = 0; i < params.length; i++)
          debugParam = debugParam + "(Param["+i+"]:"+params[i]+")";
      }

      debugTime("[STSMsgServerIPDriver-transportLayer] Entered with header:"+ header +" | srcID:"+srcID+" | timeout:"+timeout+" |txnRef:"+txnRef+" |"+ debugParam+"\n");
      String commandNS = buildSmartNSCommand(header,srcID, cmdID, timeout, txnRef, params);
      debugTime("[STSMsgServerIPDriver-transportLayer] smartNS Command :"+commandNS+"\n");

       try{

        String responseNS = sendReceiveMessage(srcID,commandNS, timeout);
        debugTime("[STSMsgServerIPDriver-transportLayer] smartNS Response :"+responseNS+"\n");

        resultNS = parseSmartNSResponse(responseNS, header, srcID, cmdID, txnRef);
        //set default return value
        if (resultNS.length()==0)
          resultNS = RESP_OK_STR;

        
        debugTime("[STSMsgServerIPDriver-transportLayer] smartNS Result :"+resultNS+"\n");

        // Version text is returned as its characters followed by 0x90 0x00, not unpacked as hex.
        if (apduGetVersion){
         
           byte[] versionByte = STSLanguageUtilities.getSafeBytes(resultNS);
           byte[] resultByte = new byte[versionByte.length + 2];
           System.arraycopy( versionByte, 0, resultByte, 0, versionByte.length );
           resultByte[resultByte.length - 2] = (byte)0x90;
           resultByte[resultByte.length - 1] = (byte)0x00;

           return resultByte;

        }
      }
      catch(Exception ex){
          // any failure here is reported as the reader not responding
          return SERIAL_PORT_NOT_RESPONDING;
      }

    // Two hex characters make one byte, so "01029000" gives four bytes.
    byte[] resultByte = new byte[resultNS.length()/2];

     try{
       STSPacking.toPackedByte(resultByte, 0, resultNS,
                               0, resultNS.length());
     }
     catch(STSPackingException packEx){
       // Text that cannot be packed comes back as its raw characters followed by 0x8E 0x80.
       byte[] message = resultNS.getBytes();
       resultByte = new byte[message.length + 2];
       System.arraycopy( message, 0, resultByte, 0, message.length );
       resultByte[resultByte.length - 2] = (byte)0x8E;
       resultByte[resultByte.length - 1] = (byte)0x80;
       return resultByte;
     }
    return resultByte;
    }
    catch(Exception ex){
      debugTime("[STSMsgServerIPDriver-transportLayer] Exception :"+ex.getMessage()+"\n");
      if (isDebugOn()){
          ex.printStackTrace();
      }
      return new STSCardReaderException(ex.toString()).getErrorResponse();

    }
  }



  private void trySendMessage(String command) throws IOException{

    out.writeBytes(command);
    out.flush();
  }

  private String tryReceiveMessage(String srcID, String command, int timeout) throws Exception{

    byte[] bigBuffer = new byte[1000];
    int dataRead = 0;

    StringBuffer totalRead = new StringBuffer();
    boolean haveReceivedHeader = false;
    boolean needMoreData = true;
    long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
    int timeReceiveRemaining = 0;

    int expectedLength = 0;

    // The deadline is only checked between reads. If nothing arrives, a blocking read can run up
    // to 5 seconds past it, until the socket timeout set in transportLayer. A timeout of zero or
    // less skips the loop and fails at once.
    while ( (timeReceiveRemaining = (int)(stopReceiveMessageTime - System.currentTimeMillis())) > 0 ){

      // get more data if required
      if (needMoreData){

        dataRead =  in.read(bigBuffer, 0, bigBuffer.length);

        if (dataRead == -1){
          debugTime("[BPADCardReaderDriver-tryReceiveMessage] read() returned -1");
          throw new SocketException("Input stream closed (read returned -1)");
        }

        String readThisLoop = new String(bigBuffer, 0, dataRead);
        totalRead.append(readThisLoop);
      }

      // have we received the header and combined length yet?
      if (! haveReceivedHeader && totalRead.toString().length() >= SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN){

        // at least five characters arrived, admit it
        haveReceivedHeader = true;
        debugTime("[BPADCardReaderDriver-tryReceiveMessage] Received HEADER:"+ totalRead.toString().substring(SMARTNS_HEADER_IDX,SMARTNS_HEADER_IDX+ SMARTNS_HEADER_LEN) +
                            " COMBINED_LENGTH:"+totalRead.toString().substring(SMARTNS_COMBINED_LENGTH_IDX,
                            SMARTNS_COMBINED_LENGTH_IDX+SMARTNS_COMBINED_LENGTH_LEN)+"\n");

        // The four digits after the header count everything after them, so a complete message is
        // expectedLength + 5 characters. For example, a combined length of "0026" is complete at
        // 31 characters.
        expectedLength = asciiToInt(totalRead.toString().substring(SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX+SMARTNS_COMBINED_LENGTH_LEN));
      }

      // have we received an entire message?
      if (haveReceivedHeader &&
          totalRead.toString().length() >= expectedLength + SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN)
      {
        // 5 header characters + the rest of the message
        String smartNSresponse = totalRead.toString().substring(0, expectedLength + SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN);

        // swallow any responses with the wrong source ID
        if (! srcID.equals(smartNSresponse.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4))){
          debugTime("[BPADCardReaderDriver-tryReceiveMessage] srcid" + srcID + " mistmatch with "+ smartNSresponse.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4)+" Keep Listening\n");
          haveReceivedHeader = false;
          totalRead.delete(0, smartNSresponse.length());
          needMoreData = totalRead.length() == 0;
          continue;
        }
        return smartNSresponse;
      }

      // at this point, we know we haven't got enough data
      needMoreData = true;

    } // while loop

    throw new SocketTimeoutException("Timed out listening in on socket");

  }


  private String trySendReceiveMessage(String srcID,String command,int timeout) throws STSCardReaderException{
    debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Entered with (Timeout:"+timeout+") Command:"+command+"\n");
    // try to send and receive
    String smartNSResponse;
    // A closed stream leads to one reconnect and one resend, and a second failure is thrown
    // carrying the first error's text. A wait that ran out and other exceptions, such as an
    // unreadable length field, are thrown without a retry.
    try{
      trySendMessage(command);

      smartNSResponse = tryReceiveMessage(srcID,command,timeout);

    }catch(SocketTimeoutException te){
      debugError("[STSMsgServerIPDriver-trySendReceiveMessage] No response in time", te);
      throw new STSCardReaderException(te.toString(), te );
    }catch(IOException ioe){
      // exception…socket is gone…try to reconnect
      debugError("[STSMsgServerIPDriver-trySendReceiveMessage] Socket gone down ! ERROR :", ioe);
      if (!state){
        throw new STSCardReaderException(ioe.toString(), ioe );
      }
      debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Try closing / opening port \n");
      try{
        closeIP();
        openIP();

        trySendMessage(command);
        smartNSResponse = tryReceiveMessage(srcID,command,timeout);

        debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Closing / opening port : successful\n");
        debugTime("[STSMsgServerIPDriver-trySendReceiveMessage] Receiving message : successful\n");

      }catch(Exception e){
        debugError("[STSMsgServerIPDriver-trySendReceiveMessage] ERROR while reconnecting or retrying command", e);
        throw new STSCardReaderException(ioe.toString(), e );
      }
    }

    // general exception while trying to send and receive a message
    catch(Exception e){
      debugError("[STSMsgServerIPDriver-trySendReceiveMessage] ERROR while trying command", e);
      throw new STSCardReaderException(e.toString(), e );
    }
    return smartNSResponse;
  }

  public String sendReceiveMessage(String srcID,String command,int timeout) throws Exception {
    return trySendReceiveMessage(srcID,command,timeout);
  }


  public byte[] transportLayer(byte[] st, int timeout){
    // Raw byte transport is not used here; every call reports a general error.
    return SERIAL_PORT_GENERAL_ERROR;
  }


  /*
   * interruptTransportLayer()
   * Interrupts the Transport Layer, this needs to be overridden for swing devices
   */
  public void interruptTransportLayer(){
    debugTime("[STSMsgServerIPDriver-interruptTransportLayer] Entered function\n");
  }


  private String buildSmartNSCommand(String header, String srcID, String cmdID, int timeout,String txnRef,String[] params) throws STSCardReaderException{


    try{

      // timeout is received in ms and sent in tenths of a second
      timeout = timeout / 100;

      StringBuffer buf = new StringBuffer();
      buf.append(header +
                 "LLLL" +
                 srcID +
                 padString(cmdID, 2, '0') +
                 intToAscii(timeout, SMARTNS_TIMEOUT_LEN) +
                 intToAscii(txnRef.length(), SMARTNS_TXNREF_LENGTH_LEN) +
                 txnRef);

      if (params != null && params.length != 0){
        // The parameter count is appended as plain decimal, one character while there are fewer
        // than ten parameters. Each parameter follows its three-digit length.
        buf.append((params.length));
        for(int i=0; i < params.length;i++){
          buf.append( intToAscii(params[i].length(), SMARTNS_PARAM_LENGTH_LEN));
          buf.append(params[i]);
        }
      }

      // The combined length covers everything after the five leading characters. For the version
      // request this is 4 (ID) + 2 (cmd) + 4 (timeout) + 2 + 6 (TXNREF) = 18, plus "1", "001" and
      // "5", giving 23, sent as "0023".
      int leng = buf.toString().length() - SMARTNS_HEADER_LEN - SMARTNS_COMBINED_LENGTH_LEN;
      String totalLen = intToAscii(leng, SMARTNS_COMBINED_LENGTH_LEN);
        
      // fill in the "LLLL" placeholder with the combined length
      replace(buf, SMARTNS_COMBINED_LENGTH_IDX, SMARTNS_COMBINED_LENGTH_IDX + SMARTNS_COMBINED_LENGTH_LEN, totalLen);

      return buf.toString();
    }

     catch (Exception ex){
      String msg = "Exception building smartNS command:"+ex.getMessage();
      debugTime("[STSMsgServerIPDriver-buildSmartNSCommand] " + msg + "\n");
      if (isDebugOn()){
        ex.printStackTrace();
      }
      throw new STSCardReaderException(msg);
    }
  }

  private byte[] convertRespToBytes(String response){
    return null;
  }

  private String parseSmartNSResponse(String response,String header, String srcID, String cmdID, String txnRef) throws STSCardReaderException{

    try{

      String result = null;

      // Checks run in message order. Any mismatch or malformed number is rethrown with the whole
      // response in the message.
      if (!HEADER_R.equals(response.substring(SMARTNS_RSP_HEADER_IDX, SMARTNS_RSP_HEADER_IDX+SMARTNS_HEADER_LEN)	))
        throw new STSCardReaderException("does not start with R");

      if (!srcID.equals(response.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4)))
        throw new STSCardReaderException("does not have source ID:"+srcID);

      if (!cmdID.equals(response.substring(SMARTNS_RSP_CMD_IDX, SMARTNS_RSP_CMD_IDX+SMARTNS_COMMAND_LEN)))
        throw new STSCardReaderException("does not have commmand ID:"+cmdID);

      int lenTransRef = 0;

      try{
        lenTransRef = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_LEN_IDX, SMARTNS_RSP_TRANSREF_LEN_IDX+SMARTNS_TXNREF_LENGTH_LEN));
      }catch(NumberFormatException e){

            throw new STSCardReaderException("does not have valid length of txnref entry for length of txnref");
      }

      // The reply must echo the request's transaction reference exactly.
      if(!txnRef.equals(response.substring(SMARTNS_RSP_TRANSREF_IDX, SMARTNS_RSP_TRANSREF_IDX + lenTransRef)))
        throw new STSCardReaderException("does not have txnRef:"+ txnRef);

      int transResult = -1;
      int smartNSStatus = -1;
      int retParaLen = -1;

      try{
        transResult = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX + lenTransRef, SMARTNS_RSP_TRANRESULT_IDX + lenTransRef));
      }catch(NumberFormatException e){

          throw new STSCardReaderException("does not have valid entry for transaction result");
      }

       try{
        smartNSStatus = Integer.parseInt(response.substring(SMARTNS_RSP_TRANRESULT_IDX + lenTransRef, SMARTNS_RSP_STATUS_IDX + lenTransRef));
      }catch(NumberFormatException e){

          throw new STSCardReaderException("does not have valid entry for status result");
      }

      try{
        retParaLen = Integer.parseInt(response.substring(SMARTNS_RSP_STATUS_IDX + lenTransRef, SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef));
      }catch(NumberFormatException e){

          throw new STSCardReaderException("does not have valid entry for length of parameter field");
      }

      result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef, SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef + retParaLen);

       //Check for error
      if(transResult == SMARTNS_ERROR || smartNSStatus == SMARTNS_ERROR){

        result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef + retParaLen + SMARTNS_RSP_ERRMSG_IDX, response.length());
        result = result + "8E82";
      }

      return result;

    }
    catch (Exception ex){
      if (isDebugOn()){
       ex.printStackTrace();
      }
      String msg = "Exception parsing response :("+response+") :"+ex.getMessage();
      debugTime("[STSMsgServerIPDriver-parseSmartNSResponse] " + msg+ "\n" );
      throw new STSCardReaderException(msg);
   }
   }


     /**
     * Replace the characters between start inclusive to end exclusive of the buffer with text
     * If there is any overflow it is accomodated
     *
     * @param buffer The buffer to consider.
     * @param start The start of the sequence.
     * @param end The end of the sequence.
     * @param text The text to insert.
     */
     private static void replace(StringBuffer buffer, int start, int end, String text) throws StringIndexOutOfBoundsException {

         // Characters start to end-1 are replaced with text from its first character, and
         // positions past the buffer's end are appended. Text must have at least end-start
         // characters.
         if (start < 0)
            throw new StringIndexOutOfBoundsException("start is negative");


         if (start > buffer.length())
            throw new StringIndexOutOfBoundsException("start exceeds length");

         if(start > end)
           throw new StringIndexOutOfBoundsException("start exceeds end");


         //overwrite the old ones
         int iy = 0;
         for(int ix = start; ix < end; ix++) {
           if (ix >= buffer.length())
             buffer.append(text.charAt(iy++));
           else
            buffer.setCharAt(ix, text.charAt(iy++));

        }
     }


     /*
    * Method to convers a integer (number) to a zero padded String
    */
   private static String intToAscii(int number, int returnSize) {

          String numberStr = Integer.toString(number);
          StringBuffer strBuf = new StringBuffer(numberStr);

          // Pads on the left with zeros, so (7, 2) gives "07". A number already wider than
          // returnSize comes back unchanged.
          for (int i = 0; i < returnSize - numberStr.length(); i++){
            strBuf.insert(0, '0');

          }

          return(strBuf.toString());
    }

    /*
   * Method to zero pad to the left of a string
   * it does not change a string that has the same length or is greater than
   * returnSize
   */
   private static String padString(String padMe, int returnSize, char padder) {

          StringBuffer strBuf = new StringBuffer(padMe);

          // For example, ("93", 2, '0') stays "93" and ("5", 2, '0') becomes "05".
          for (int i = 0; i < returnSize - padMe.length(); i++){
            strBuf.insert(0, padder);

          }

          return(strBuf.toString());
    }

    private int asciiToInt(String ascii){

      // A non-numeric length throws NumberFormatException, which is not an IOException, so the
      // exchange fails without a reconnect.
      int value = Integer.parseInt(ascii);

      return value;
    }


  private void jbInit() throws Exception {
  }
}
