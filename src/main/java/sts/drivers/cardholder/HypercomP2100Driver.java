/*
 * Drives a serial smart card reader with a PIN pad and a four-line display. protocolLayer takes a
 * command from the caller, maps it through STSAPDUTranslator to a numeric code, and hands it to a
 * builder such as doPin, commandAPDU or displayTextLine. Each builder wraps a device command in an
 * ApplicationPacket. transportLayer sends the packet up to three times through sendMessage, which
 * frames it with STX, DLE escapes, ETX and an XOR LRC, then collects and reassembles reply bytes
 * until a framed, checksum-valid, paired reply arrives or the time runs out. getSTSResponse turns
 * the reply's status bytes into the shared two-byte response codes, which callers compare by
 * reference. State shared across calls includes synced and firstDarSend, which force a DAR
 * handshake after the port falls silent, and displayedText, which stops unchanged lines from being
 * resent; firmwareVersion is filled only by a successful DAR.
 */
package sts.drivers.cardholder;

import static sts.businesslogic.STSPinVerification.PIN_OK;
import static sts.businesslogic.STSPinVerification.PIN_PAD_FAILURE;
import static sts.businesslogic.STSPinVerification.PIN_PAD_FAILURE_3DES_MISMATCH;
import static sts.businesslogic.STSPinVerification.PIN_SKIPPED;
import static sts.businesslogic.STSPinVerification.PIN_TRANSACTION_CANCELLED;
import static sts.common.STSConstants.ISO_GOODSnSERVICES;
import static sts.common.STSConstants.ISO_REFUND;
import static sts.drivers.common.STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
import static sts.drivers.common.STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
import static sts.drivers.common.STSSerialPortConstants.INVALID_INSTRUCTION;
import static sts.drivers.common.STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
import static sts.drivers.common.STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
import static sts.drivers.common.STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD;
import static sts.drivers.common.STSSerialPortConstants.RESP_OK;
import static sts.drivers.common.STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
import static sts.drivers.common.STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
import static sts.drivers.common.STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
import static sts.drivers.common.STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortException;

/**
 * Fields such as state, port, terminal, firstEvent and messageHandler, and helpers such as
 * debugTime, debugBytes, isDebugOn, open and close, are not declared in this class, so they come
 * from the superclass or the implemented interfaces.
 */
public class HypercomP2100Driver extends STSSerialSmartPinPadReader implements STSEMVConstants, STSSmartNSConstants
{
    private static final String version = "HypercomP2100Driver 1.40 27/06/2008";
    private static final int WAIT_TO_SEND_CHARACTER_TIMEOUT=110;
    /**
     * Number of sendMessage calls transportLayer makes for one packet; it stops sooner as soon as
     * a call ends with any code other than the SERIAL_PORT_GENERAL_ERROR instance.
     */
    private static final int SENDATTEMPTS=3;
    /**
     * Extra milliseconds added to the caller's timeout when a display text line is written
     * (translator code 15).
     */
    private static final int LINKLEVELTIMEOUT=2000;
    /**
     * Header bytes of an unframed packet before its length field: 3 message-code bytes, 1 STAN, 6
     * device-id bytes and the two status bytes, 12 in all, matching the ApplicationPacket offsets.
     */
    private static final int MIN_DATA_LEN=12;
    /**
     * Smallest buffer decodeData will search: the 12 header bytes plus STX, ETX and the LRC, so
     * 15; shorter buffers are rejected before any ETX search.
     */
    private static final int MIN_MESSAGE_LEN=MIN_DATA_LEN+3;
    public String getVersion(){return version;};
    /**
     * Reply data of the last successful DAR. It stays null until a reset succeeds, and until then
     * both version queries fall back to EMV_FIRMWARE_VERSION_DEFAULT through their catch blocks.
     */
    private String firmwareVersion=null;
    private byte[] firmwareEMVVersion=EMV_FIRMWARE_VERSION_DEFAULT;
    /**
     * Maps each incoming command to the numeric code switched on in protocolLayer; a command it
     * cannot map throws STSCardReaderException, whose error response is returned unchanged.
     */
    private STSAPDUTranslator translator= new STSAPDUTranslator();
    /**
     * Time of the last send, set by waitToSendStartClock and read by waitToSend to keep
     * consecutive sends at least WAIT_TO_SEND_DELAY (100 ms) apart.
     */
    private long waitToSendTimer=0;
    private static final int WAIT_TO_SEND_DELAY=100;
    private String[] displayedText = new String[4]; // what each display line currently shows, so unchanged lines are not resent

    // serial port functionality
    private static final int PORT_DATABITS=8;
    /**
     * Serial settings of 8 data bits, 1 stop bit and even parity; they are applied again on each
     * reset (code 0) and in portReboot, before updateSerialPortParameters pushes them to the port.
     */
    private static final int PORT_STOPBITS=1;
    private final String PORT_PARITY="Even";
    /**
     * Empty request passed to physicalLayerAdvanced after a send, so follow-up reads in
     * sendMessage listen without repeating the request.
     */
    private static final byte[] NO_DATA=new byte[0];

    // Protocol
    private static final byte STX=0x02;
    private static final byte ETX=0x03;
    private static final byte DLE=0x10;

    // Application Layer Messages

    // Host to EPOS
    private static final byte[] DAR=new byte[]{0x44,0x41,0x52};
    private static final byte[] END=new byte[]{0x45,0x4e,0x44};
    // Library to EPOS
    private static final byte[] DEV=new byte[]{0x44,0x45,0x56};
    private static final byte[] DER=new byte[]{0x44,0x45,0x52};
    // To Printer
    private static final byte[] SYS=new byte[]{0x53,0x59,0x53};
    private static final byte[] POW=new byte[]{0x50,0x4F,0x57};
    /**
     * Fixed bytes written into every DAR payload right after the 14-character timestamp, ahead of
     * the single-byte flags below.
     */
    private static final byte[] OTA_APPID_FOR_EMV=new byte[]{(byte)0xf0,0x46,0x05,0x00,0x00};
    private static final byte EMV_IN_EPOS=0x30;
    private static final byte MAG_IN_EPOS=0x30;
    private static final byte UNSOLICITED_CARD_READ_STORED=0x53;
    private static final byte FOUR_LINE_DISPLAY=0x14;
    private static final int MSG_CODE_LEN=3;
    /**
     * Display-size byte sent in the DAR; the rest of the driver formats text for 4 lines of
     * DISPLAY_WIDTH characters.
     */
    private static final byte DISPLAY_16_BY_4=0x04;

    // Result Status bytes from Appplication Layer
    private static final byte STATUS_OK=0x30;               // Result Status byte=ascii "0"
    private static final byte APPLICATION_OK=0x30;          // Application status is Ok
    private static final byte MAG_DATA_AVAILABLE=0x31;      // Magnetic Data Available
    private static final byte WARNING=0x32;                 // Warning back to host
    /**
     * Application status that getSTSResponse turns into CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED
     * when the message status is STATUS_OK or WARNING.
     */
    private static final byte CARD_NOT_PRESENT = (byte)0x96;            

    // OK Result Strings
    private static final byte[] CARD_OUT_OK =        {0, (byte)0x90,0}; // card out
    private static final byte[] CARD_IN_OK =         {(byte)0xff, (byte)0x90,0}; // card in
    private static final byte[] CARD_HALF_IN_OUT_OK = {(byte)0xf0, (byte)0x90,0}; // card half way in

    // Configuration Data
    private static final byte[] DEFINE_CHARACTER = new byte[]{0x43,0x7c,0x06,0x09,8,0x1c,8,8,0x1f,0};

    // Application Commands and Data
    private static final byte DISPLAY_WIDTH=0x10;   // display is 16 characters wide
    private static final byte DISPLAY_TEXT=0x44;    // Commands to start text line in Data
    /**
     * Card-reader subcommand used by getInsertionStatus; the reply must echo the same value in
     * dataField[1].
     */
    private static final byte IS_CARD_PRESENT=0x50;

    // Keypad Commands
    private static final byte PIN_PAD_DEVICE=0x32; 

    // Card Reader Commands
    private static final byte CARD_READER_DEVICE=0x31;
    private static final byte POWER_DOWN_CARD=0x54; 
    private static final byte EJECT_CARD=0x58;

    /**
     * Subcommand for passing an APDU to the chip; commandAPDU requires the reply to echo it after
     * CARD_READER_DEVICE.
     */
    private static final byte DATA_TO_CHIP=0x44;

    /**
     * Subcommand for reading the answer to reset; commandATR requires the reply to echo it in
     * dataField[1].
     */
    private static final byte ATR=0x41;
    private static final byte MSR=0x4D;

    /**
     * Subcommand for PIN verification, sent by doPin and expected back in dataField[1].
     */
    private static final byte VERIFY=0x56;
    /**
     * Subcommand of insertPermission; INSERT_ENABLED or INSERT_DISABLED follows it in the command.
     */
    private static final byte ENABLE_INSERT = 0x45; 
    private static final byte INSERT_ENABLED=0x1; 
    private static final byte INSERT_DISABLED=0x0; 

    private static final byte APPLICATION_SELECTION =0x41;

    /**
     * getSTSResponse reads message status MSG_STATUS_ABORT together with application status
     * APP_STATUS_CANCEL as a cancel on the PIN pad and returns PIN_TRANSACTION_CANCELLED.
     */
    private static final byte APP_STATUS_CANCEL =(byte)0x81; 
    private static final byte MSG_STATUS_ABORT = 0x7f;
    /**
     * Application status that getSTSResponse reports as PIN_PAD_FAILURE_3DES_MISMATCH, whatever
     * the message status.
     */
    private static final byte NO_3DESKEY_SYNC=(byte)0x95;
    /**
     * Application status that getSTSResponse maps to RESP_OK, so the caller's own data-field
     * checks decide the outcome.
     */
    private static final byte BAD_CARD=(byte)0x83;

    private static final byte PIN_BEEP_ENABLED=0x01;

    /**
     * Set by interruptTransportLayer, which is not synchronized and can run on another thread
     * while sendMessage holds the lock. sendMessage checks the flag after each blocking read,
     * clears it and returns SERIAL_PORT_NOT_RESPONDING. volatile makes that cross-thread write
     * visible.
     */
    private volatile boolean interruptTransportLayer=false;   
    /**
     * Set false when a whole exchange receives no bytes, and by portReboot. The next successful
     * getInsertionStatus sets it back to true, raises firstEvent and clears the display cache.
     */
    private boolean synced=false;
    /**
     * false means a DAR handshake is owed. sendMessage clears it when nothing is received, and
     * transportLayer sets it true before sending the DAR, so the DAR's own transport call does not
     * recurse.
     */
    private boolean firstDarSend=true;
    /**
     * Timeout saved from the last reset command; used when the display is cleared after
     * application selection and after a selection timeout.
     */
    private int generalTimeout=0;
    /**
     * true while the public transportLayer(byte[]) runs, which disables the reply-pairing check in
     * sendMessage because a raw packet may carry any message code. It stays true until
     * protocolLayer clears it.
     */
    private boolean externalTransLayer=false;
    /**
     * Consecutive exchanges that ended in SERIAL_PORT_NOT_RESPONDING; at REBOOT_PORT_AT_CNT (2)
     * transportLayer calls portReboot and starts the count again, and any other result resets it
     * to 0.
     */
    private int serialPortNotRespCnt=0;
    private final int REBOOT_PORT_AT_CNT=2;

    private boolean cardOut=true;

    public HypercomP2100Driver(){};

	/**
	 * Entry point for reader commands; synchronized, so only one command runs at a time. The
	 * result is a response array: several branches return the shared constants themselves (RESP_OK
	 * and the error codes), and code in this class compares those by reference with ==, so a
	 * helper that copied them would break these checks.
	 */
	protected synchronized byte[] protocolLayer(byte[] command, int timeout)	{
        externalTransLayer=false;
        debugTime("...............\n");
        byte[] response=null;
        // The port is not open, so the method returns at once without touching it.
        if(!state) return SERIAL_PORT_GENERAL_ERROR;
        int APDUCode ;
        try{
            APDUCode=translator.translateAPDU(command);
        } catch(STSCardReaderException e){
            return e.getErrorResponse();
        }
        switch(APDUCode){
            // Reset: reapply the serial settings, forget the display contents, then run the DAR
            // handshake with the registry's reset timeout rather than the caller's.
            case 0:
            {
                 port.connection.setDatabits(PORT_DATABITS);
                 port.connection.setStopbits(PORT_STOPBITS);
                 port.connection.setParity(PORT_PARITY);
                 displayedText[0]=null;
                 displayedText[1]=null;
                 displayedText[2]=null;
                 displayedText[3]=null;
                 try {
                     debugTime("[HypercomP2100Driver-protocolLayer] Reset Reader - Updating flow control RTSCTS IN / OUT\n");
                     port.updateSerialPortParameters(port.connection);
                 }catch(STSSerialPortException se) {
                     return SERIAL_PORT_COMMUNICATIONS_ERROR;
                 }
                response= sendDAR(terminal.registry.getSmartCardReaderResetTimeout());
                // Stored even when the DAR fails, so later display clears use the timeout of the
                // most recent reset request.
                generalTimeout=timeout;
                // Reference comparison; sendDAR passes on the RESP_OK instance from getSTSResponse
                // when the handshake succeeds.
                if(response==RESP_OK){
                    // give the reader time to settle after the reset
                    debugTime("[HypercomP2100Driver-protocolLayer] Waiting 1000ms after reser reader command for reader to settle\n");
                     try{Thread.sleep(1000);} catch(InterruptedException ie){}                 	
                 }
                return response;
            }
            // Both codes answer from the firmwareVersion stored by the last DAR, with no traffic
            // to the reader.
            case 1:
            case 2:
                return getHypercomFirmwareVersion();
            case 6:
                 return getInsertionStatus(timeout)     ;
            case 9:
                 // The power-down result is discarded; the caller always receives RESP_OK.
                 powerDownCard(timeout);
                 return RESP_OK;
            case 10:
            case 11:
                return commandATR(timeout);        
            case 13:
                return RESP_OK;
            // Display text: command[5] is the 1-based start column and command[6] the line. The
            // text is the bytes from index 7 up to, but not including, the last byte. Example: a
            // 12-byte command with column 3 yields two spaces followed by bytes 7 to 10, later
            // padded to 16 characters by displayTextLine.
            case 15:
                StringBuffer text = new StringBuffer();
                for(int i=1;i<command[5];i++){text.append(" ");}    // fill in to where the text should go
                text.append(new String(command,7,(command.length-8)));             // then add in on the rest of it.
                return displayTextLine(command[6],text.toString(),timeout+LINKLEVELTIMEOUT);
            case 18:
            case 19:
               return RESP_OK;
            case 20:
               return commandAPDU(command,timeout);
            case 21: 
            case 22:
               return insertPermission(command,timeout);
            case 23:
               return ejectCard(timeout);
            case 29:
               return getEMVVersion();
            case 104:
               return clearDisplay(timeout);   
            // PIN entry rewrites the whole screen, so the display cache is cleared first, and any
            // later line write is sent even if its text matches the old cache.
            case 301:
            case 302:
            {
                displayedText[0]=null;
                displayedText[1]=null;
                displayedText[2]=null;
                displayedText[3]=null;
                byte[] retPIN=doPin(command,timeout);
                return retPIN;
            }
            // The selection menu leaves text on the screen, so after it the cache is cleared and
            // all four lines are blanked; the selection result is returned whatever the clear
            // reports.
            case 305:               
               {
                   byte[] tempAppSelRet=applicationSelection(command,timeout);
                   displayedText[0]=null;
                   displayedText[1]=null;
                   displayedText[2]=null;
                   displayedText[3]=null;
                   clearDisplay(generalTimeout);
                   return tempAppSelRet;
               }
            default:
                debugBytes("[HypercomP2100Driver-protocolLayer] Command is not supported and has NOT been sent to reader",command);
                return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
    }

    /**
     * Shows a menu of up to 10 application labels and returns the chosen entry. The command is
     * PIN_PAD_DEVICE, APPLICATION_SELECTION and a 16-character prompt, then for each label a
     * 1-based index byte and the label padded or cut to 16 characters. The reply's 1-based choice
     * becomes a 0-based index followed by 90 00. Example: choosing the second label gives {1,
     * 0x90, 0}.
     */
    private byte[] applicationSelection(byte[] command, int timeout){
        try{
            debugBytes("[HypercomP2100Driver-applicationSelection] Entered with ("+timeout+"):",command,true);
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(PIN_PAD_DEVICE);
            hypercomCommandStream.write(APPLICATION_SELECTION);
            String  prompt=null;
            try{prompt=terminal.registry.getCardHolderDisplayFirstPagePrompt();}catch(Exception e){debugTime("[HypercomP2100Driver-applicationSelection] Could not get FirstPagePrompt:"+e.getMessage()+"\n");}
            // A missing or empty registry prompt falls back to a fixed default.
            if(prompt==null || prompt.length()<1){prompt= "Select....";}
            hypercomCommandStream.write(STSLanguageUtilities.getSafeBytes(padText(prompt,DISPLAY_WIDTH)));
            Vector list = getAIDList(command);
            // A null list means the label parser hit an exception. More than 10 labels (0xa) are
            // refused before anything is sent.
            if(list==null || list.size()>0xa){
                debugTime("[HypercomP2100Driver-applicationSelection] AID list is null or >10\n");
                return INVALID_INSTRUCTION;
            }
            for(int i=1;i<=list.size();i++){
                hypercomCommandStream.write((byte)i);
                String currentAid=(String)list.elementAt(i-1);
                hypercomCommandStream.write(STSLanguageUtilities.getSafeBytes(padText(currentAid,DISPLAY_WIDTH)));  // padded to the display width
            }
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            if(temp==RESP_OK){
                // The reply is trusted only if it has at least 3 data bytes and echoes
                // PIN_PAD_DEVICE and APPLICATION_SELECTION; anything else gives
                // INVALID_TRANSMITTED_DATA.
                if(receivedPacket.dataField!=null && receivedPacket.dataField.length>2 && receivedPacket.dataField[0]==(PIN_PAD_DEVICE&0xff) && receivedPacket.dataField[1]== APPLICATION_SELECTION){
                    byte[] retTemp=new byte[3];
                    retTemp[0]=(byte)((receivedPacket.dataField[2]&0xff)-1);    // subtract 1, selected application on
                    retTemp[1]=(byte)0x90;                                      // set response code
                    retTemp[2]=0;
                    debugBytes("[HypercomP2100Driver-ApplicatinSelection] returns :",retTemp);
                    return retTemp;
                } else{
                    debugBytes("[HypercomP2100Driver-ApplicatinSelection] return INVALID_TRANSMITTED_DATA :",receivedPacket.dataField);
                    return INVALID_TRANSMITTED_DATA;                    
                }
            }else{
                // On silence, synced and firstDarSend are set back to true so the next packet is
                // sent without a DAR resync. The display is blanked, and the result is reported as
                // TIMEOUT_HAS_EXPIRED rather than as a port fault. The identity test works because
                // transportLayer and sendMessage store the SERIAL_PORT_NOT_RESPONDING instance
                // itself.
                if(temp==(byte[])SERIAL_PORT_NOT_RESPONDING) {debugTime("[HypercomP2100Driver-ApplicatinSelection] TIMEOUT \n");synced=true;firstDarSend=true;clearDisplay(generalTimeout);temp=TIMEOUT_HAS_EXPIRED;}
                debugBytes("[HypercomP2100Driver-ApplicatinSelection] STSRespCode!=RESP_OK return  :",temp);
                return temp;
            }                    
            
        }catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-applicationSelection] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return SERIAL_PORT_GENERAL_ERROR;                       
        }
    }
    /**
     * Splits the command bytes from index 19 up to, but not including, the last byte into labels
     * separated by commas. A comma preceded by a backslash is part of the label and the backslash
     * is dropped. Example: "A\,B,C" followed by one closing byte gives "A,B" and "C". A command of
     * 20 bytes or fewer yields an empty list, and an exception yields null.
     */
    private Vector getAIDList(byte[] command){
        Vector result = new Vector();
        try{
            int startPos = 19;
            int searchPos=startPos;
            while(startPos<command.length-1){
                int endPos = indexOf(command,searchPos,',');
                if(endPos==-1){endPos=command.length-1;}
                // An escaped comma: continue the search after it while keeping startPos, so the
                // label grows past it. The escape is not honoured on the final byte position.
                if(endPos>0 && endPos<command.length-1 && command[endPos-1]=='\\'){
                    searchPos=endPos+1;                    
                    continue;
                }                        
                StringBuffer item = new StringBuffer();
                for(int i=startPos,j=0;i<endPos;i++){
                     if(i+1<endPos && command[i]=='\\' && command[i+1]==','){
                         // escaped separator: drop the backslash
                     }else{
                         item.append((char)command[i]);
                         j++;
                     }
                }
                debugTime("[HypercomP2100Driver-getAIDList] Adding:"+item.toString()+"\n");
                result.addElement(item.toString());
                // The next label starts just past the separator; if no comma remains, endPos was
                // set to the last byte, which ends the loop.
                startPos=endPos+1;
                searchPos=startPos;
            }
        } catch(Exception e){
            debugBytes("[HypercomP2100Driver-getAIDList] Exception :"+e.getMessage()+" with :",command);  
            return null;          
        }
        return result;
    }

    private byte[] getOptionData(Vector aidList) throws IOException{
        try{
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            int index = 1;
            Enumeration e = aidList.elements();
            while (e.hasMoreElements()) {
                byte[] itemText=((ByteArrayOutputStream)e.nextElement()).toByteArray();
                if(itemText[itemText.length-1]==0){itemText[itemText.length-1]=' ';} 
                if(itemText.length>16){
                    byte[] truncatedItemText=new byte[16];  // truncate to just 16
                    System.arraycopy(itemText,0,truncatedItemText,0,16);
                    request.write((byte)index++);                
                    request.write(truncatedItemText);    
                }else{
                    request.write((byte)index++);                
                    request.write(itemText);
                    // Pad the rest of the line with spaces
                    for(int i=itemText.length;i<DISPLAY_WIDTH;i++){request.write(' ');}                                
                }
            }            
            return request.toByteArray();
        } catch(Exception e){
            debugTime("[HypercomP2100Driver-getOptionData] Exception:"+e.getMessage()+"\n");
            return null;
        }
    }
    /**
     * Returns text cut to size characters or right-padded with spaces; null counts as empty, so it
     * becomes size spaces. Example: a 10-character prompt with size 16 gains 6 spaces.
     */
    private String padText(String text,int size){
        StringBuffer textBuf=null;
        try{
            if(text==null){text="";}
            if(text.length()>size){return text.substring(0,size);}
            textBuf=new StringBuffer(text);
            for(int i=text.length();i<size;i++){textBuf.append(' ');}
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-indexOf] Exception:"+e.getMessage()+" returning null\n");
            return null;
        }
        return textBuf.toString();
    }
    /**
     * Linear search from pos for the first byte equal to val; returns its index or -1 if there is
     * none.
     */
    private int indexOf(byte[] data,int pos,char val){
         try{
             for(int i=pos;i<data.length;i++){if(data[i]==val){return i;}}
         } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-indexOf] Exception:"+e.getMessage()+" returning -1\n");
            return -1;             
         }                 
         return -1;
    }
    
    private byte[] doPin(byte[] pinDataAPDU,int timeout){                        
        try{
            boolean enciphered=false;
            debugBytes("[HypercomP2100Driver-doPin] (timeout:"+timeout+") pinDataAPDU:",pinDataAPDU);
            byte[] modulus=null;
            byte exponent=0;
            
            debugTime("[HypercomP2100Driver-doPin] Create Command Stream\n");
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(PIN_PAD_DEVICE);
            hypercomCommandStream.write(VERIFY);
            hypercomCommandStream.write(CARD_READER_DEVICE);
            // pinDataAPDU[3] selects the mode. For the enciphered form the exponent is byte 7 and
            // the modulus runs from byte 8 up to, but not including, the last byte, so a 137-byte
            // APDU carries a 128-byte modulus.
            if(pinDataAPDU[3] == 1 ) {                          // plaintext offline PIN
                hypercomCommandStream.write(0x50);
            }else{                                              // enciphered offline PIN: modulus and exponent follow
                hypercomCommandStream.write(0x45);
                exponent=pinDataAPDU[7];
                modulus = new byte[pinDataAPDU.length-9];
                // An exponent byte of 0xff is sent as 1.
                if(exponent== (byte)0xff) exponent=1;
                System.arraycopy(pinDataAPDU,8,modulus,0,modulus.length);
                debugTime("[HypercomP2100Driver-doPin] Exponent:"+exponent+"\n");
                debugBytes("[HypercomP2100Driver-doPin Modulus:",modulus);
                enciphered=true;                
            }
            hypercomCommandStream.write(0x31);
            hypercomCommandStream.write(0x31);
            hypercomCommandStream.write(0);
            // Defaults apply when the terminal data lacks the tags: -1 tries left (unknown) and a
            // first attempt. Tries left is read only from a one-byte DF30 value; DF29 with first
            // byte 1 marks a later attempt.
            int pinTriesLeft=-1;
            boolean firstAttempt=true;
            STSEMVTerminal et = (STSEMVTerminal)terminal;
            try{
                STSBerTlv pinTriesLeftTag=(STSBerTlv)((STSTerminal)et).getTerminalData().get("DF30");
                
                if(pinTriesLeftTag !=null){ 
                    byte[] resPinTries = pinTriesLeftTag.getValue();
                    if(resPinTries.length==1){pinTriesLeft=resPinTries[0]&0xff;}
                }
            }catch(Exception e){
                debugTime("[Hypercom2100Driver-doPin] Could not obtain PIN TRIES LEFT - "+e.getMessage()+"\n");
            }
            try{
                STSBerTlv firstPinTryTag=(STSBerTlv)((STSTerminal)et).getTerminalData().get("DF29");
                byte[] result = firstPinTryTag.getValue();
                if(result[0]==1) firstAttempt=false;
            }catch(Exception e){
                debugTime("[STSSerialSmartHybridPinPadReaderProtocol-doPin] Could not obtain FIRST PIN TRY - "+e.getMessage()+"\n");
            }
            debugTime("[STSSerialSmartHybridPinPadReaderProtocol-doPin] First Try:"+(firstAttempt?"y":"n")+" Tries left:"+pinTriesLeft+"\n");            
            // attempt indicator: first / later attempt, last try
            if(firstAttempt){
                if(pinTriesLeft==1) {hypercomCommandStream.write(0x33);}
                else{ hypercomCommandStream.write(0x31);}
            }else{
                if(pinTriesLeft==1) {hypercomCommandStream.write(0x33);}
                else{ hypercomCommandStream.write(0x32);}                
            }
            
            String amount = getPinAmountMessage();
            // Without an amount line the PIN pad is never contacted; PIN_PAD_FAILURE is returned
            // at once.
            if(amount==null){debugTime("[HypercomP2100Driver-doPin] Error getting amount information\n");return PIN_PAD_FAILURE;}
            debugTime("[HypercomP2100Driver-doPin] Create Line 1\n");
            if(amount.length()> DISPLAY_WIDTH){amount=amount.substring(0,DISPLAY_WIDTH);}
            for(int i=amount.length();i<DISPLAY_WIDTH;i++) {amount+=" ";}
            debugTime("[HypercomP2100Driver-doPin] Write line 1 to stream\n");
            hypercomCommandStream.write(STSLanguageUtilities.getSafeBytes(amount));
            amount="";
            String line3Msg=terminal.registry.getLangString(terminal.getCardHolderDisplay().getLanguage(),"hypercom.pin.line3");
            String line4Msg=terminal.registry.getLangString(terminal.getCardHolderDisplay().getLanguage(),"hypercom.pin.line4");
            if(line3Msg==null) {line3Msg="";}
            if(line4Msg==null) {line4Msg="";}
            if(line3Msg.length()> DISPLAY_WIDTH){line3Msg=line3Msg.substring(0,DISPLAY_WIDTH);}      
            for(int i=line3Msg.length();i<DISPLAY_WIDTH;i++) {line3Msg+=" ";}
            if(line4Msg.length()> DISPLAY_WIDTH){line4Msg=line4Msg.substring(0,DISPLAY_WIDTH);}      
            for(int i=line4Msg.length();i<DISPLAY_WIDTH;i++) {line4Msg+=" ";}    
            debugTime("[HypercomP2100Driver-doPin] Write blanks to screen\n"); 
            hypercomCommandStream.write(STSLanguageUtilities.getSafeBytes(amount));
            hypercomCommandStream.write(STSLanguageUtilities.getSafeBytes(line3Msg));
            hypercomCommandStream.write(STSLanguageUtilities.getSafeBytes(line4Msg));
            hypercomCommandStream.write(PIN_BEEP_ENABLED);      // beep on key presses
            
            if(enciphered){
                // The length is cast to one byte, so a 128-byte modulus is sent as 0x80.
                hypercomCommandStream.write((byte)modulus.length);
                hypercomCommandStream.write((byte)exponent);
                hypercomCommandStream.write(modulus);
            }
            debugTime("[HypercomP2100Driver-doPin] Create new Packet\n");            
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            debugTime("[HypercomP2100Driver-doPin] New Packet created -ready to send \n");            
            ApplicationPacket receivedPacket= transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            if(temp==(byte[])SERIAL_PORT_NOT_RESPONDING){
                synced=true;
                firstDarSend=true;  // may have been interupted - send reset 
                debugTime("[HypercomP2100Driver-doPin] PIN Cancelled / Bypassed / Timeout by EPS - so SEND DEV command to clear reader\n");
                // blank the PIN entry line
                String tempStr=" ";
                displayTextLine(3,tempStr,timeout);
                
                int ix=terminal.pinVerification.getPinCancelControl();
                if(ix ==1){
                    debugTime("[HypercomP2100Driver-doPin] return TIMEOUT_HAS_CANCELLED\n");
                    return PIN_TRANSACTION_CANCELLED;                    
                }else{
                   if(ix==2){
                       debugTime("[HypercomP2100Driver-doPin] return PIN TRAN SKIPPED\n");
                       return PIN_SKIPPED;                        
                   }
                   else{
                       debugTime("[HypercomP2100Driver-doPin] return TIMEOUT_HAS_EXPIRED\n");
                       return TIMEOUT_HAS_EXPIRED;
                   }
                }
            }else if (temp != RESP_OK && temp != PIN_PAD_FAILURE_3DES_MISMATCH) { // a 3DES mismatch is handled below
                debugBytes("[HypercomP2100-doPin] STSRespcode!=RESPOK - returning:",temp);
                return temp;
            }
            // otherwise its a PIN final state or an error (card not present etc)
            if(receivedPacket.dataField.length<4 || !(receivedPacket.dataField[0]==(PIN_PAD_DEVICE&0xff) && receivedPacket.dataField[1]==VERIFY)) {
                debugBytes("[HypercomP2100Driver-doPin] Invalid transmitted data:",receivedPacket.dataField);
                return INVALID_TRANSMITTED_DATA_LENGTH;                
            }
            // dataField[2] equal to CARD_READER_DEVICE reports a card-side outcome: 0x37 is the
            // 3DES mismatch and 0x30 means the card is absent or not fully inserted.
            if(receivedPacket.dataField[2]==CARD_READER_DEVICE){
                if(receivedPacket.dataField[3]==(byte)0x37){
                    debugBytes("[HypercomP2100Driver-doPin] 3DES Mismatch - return PIN_PAD_FAILURE_3DES_MISMATCH :",receivedPacket.dataField);
                   return PIN_PAD_FAILURE_3DES_MISMATCH;
                }
                if(receivedPacket.dataField[3]==(byte)0x30){
                    debugBytes("[HypercomP2100Driver-doPin] Card Error / Not present return: CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED",receivedPacket.dataField);
                    return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
                }
            } else{
                if(receivedPacket.dataField[2]==(byte)0x30){
                    if(receivedPacket.dataField[3]==(byte)0x30){
                        debugBytes("[HypercomP2100Driver-doPin] PIN OK return PIN_OK",receivedPacket.dataField);
                        return PIN_OK;
                    }else if(receivedPacket.dataField[3]==0x34){
                        debugBytes("[HypercomP2100Driver-doPin] Cancelled by user return : PIN_TRANSACTION_CANCELLED",receivedPacket.dataField);
                        return PIN_TRANSACTION_CANCELLED;                                                
                    } else if(receivedPacket.dataField[3]==0x35 || receivedPacket.dataField[3]==0x36){// status word from the card follows
                        if(receivedPacket.dataField.length<6){debugBytes("[HypercomP2100Driver-doPin] Error with data field",receivedPacket.dataField);return INVALID_TRANSMITTED_DATA_LENGTH;}   
                        byte[] ret=new byte[2];
                        ret[0]=receivedPacket.dataField[4];
                        ret[1]=receivedPacket.dataField[5];
                        debugBytes("[HypercomP2100Driver-doPin] - retunrning",ret);
                        return ret;
                    }else if(receivedPacket.dataField[3] == 0x34){
                        debugBytes("[HypercomP2100Driver-doPin] Cancelled by user return : PIN_TRANSACTION_CANCELLED",receivedPacket.dataField);
                        return PIN_TRANSACTION_CANCELLED;
                    } else if(receivedPacket.dataField[3] == 0x37 || receivedPacket.dataField[3] == 0x38){   // bad verify command or checksum error from VERIFY
                        debugBytes("[HypercomP2100Driver-doPin] Bad response from VERIFY command - PIN PAD FAILURE",receivedPacket.dataField);
                        return PIN_PAD_FAILURE;
                    }
                }
            }
            debugBytes("[HypercomP2100Driver-doPin] return PIN_PAD_FAILURE:",PIN_PAD_FAILURE);
            return PIN_PAD_FAILURE;
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-doPin] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return SERIAL_PORT_GENERAL_ERROR;            
        }                       
    }
    /**
     * Returns the integer value of terminal tag 5F36 as the number of decimal places, or 2 when
     * the tag is missing or cannot be read.
     */
    private int getCurrentCurrencyExponent(){
        try{
         STSBerTlv supportedLangs = (STSBerTlv)terminal.getTerminalData().get("5F36");
         if(supportedLangs!=null) return (int)supportedLangs.getValueAsLong();
        } catch(Exception e){}
        return 2;
    }
    /**
     * Builds the amount line of the PIN prompt as prefix, currency symbol and amount. The prefix
     * key is "18" for a refund (tag 9C first byte equal to ISO_REFUND) and "01" otherwise. The
     * digits come from tag 9F02 with leading zeros stripped, keeping at least three. The decimal
     * point is placed by the currency exponent. Returns null on any exception, which doPin turns
     * into PIN_PAD_FAILURE.
     */
    private String getPinAmountMessage(){
        try{
            debugTime("[HypercomP2100Driver-getPinAmountMessage] Entered function\n");
            int messageId=9;
            STSEMVTerminal et = (STSEMVTerminal)terminal;
            STSBerTlv tlv=STSEMVRegistry.getBerTlv(((STSTerminal)et).getTerminalData(),"9C");
            byte[] transactionType=ISO_GOODSnSERVICES;
            // Without a 9C tag the transaction is treated as goods and services.
            if(tlv!=null){transactionType=tlv.getValue();}
            if(transactionType[0]== ISO_REFUND[0]) {messageId=18;}
            String amountMsg=STSPacking.fromPackedByte(STSEMVRegistry.getBerTlv(((STSTerminal)et).getTerminalData(),"9F02").getValue(),0,STSEMVRegistry.getBerTlv(((STSTerminal)et).getTerminalData(),"9F02").getLength());
            int strip = 0;
            // remove leading zeros, keeping at least three digits
            for (int i = 0; i < amountMsg.length() - 3; i++) {
                if (amountMsg.charAt(i) == '0') {
                   strip++;
                } else {
                   break;
                }
            }
            if (strip != 0) {
                amountMsg = amountMsg.substring(strip, amountMsg.length());
            }
            // get the currency symbol
            String symbol = terminal.registry.getLangString(getLanguage(), "currency."+messageHandler.getCurrentCurrencyCodeStr());
            if(symbol==null){symbol="";}
            // get the currency exponent
            int currencyExponent = getCurrentCurrencyExponent();
            // With exponent 2, "1234" becomes "12.34" and "005" becomes "0.05". A value no longer
            // than the exponent is left-padded with zeros and prefixed by "0.", so exponent 3
            // turns "005" into "0.005". Exponent 0 adds no point.
            if (currencyExponent != 0) {
                if (amountMsg.length() <= currencyExponent) {
                    while (amountMsg.length() < currencyExponent) {
                        amountMsg = "0" + amountMsg;
                    }
                    // and add the missing 0
                    amountMsg = "0." + amountMsg;
                } else {
                    amountMsg = amountMsg.substring(0, amountMsg.length()-currencyExponent) + "." + amountMsg.substring(amountMsg.length() - currencyExponent);
                }
            }            
            // and add on the correct text to go before it
            String prefix=terminal.registry.getLangString(getLanguage(), (messageId==18?"18":"01"));
            if(symbol==null) symbol="";
            amountMsg=prefix+symbol+amountMsg;
            debugTime("[HypercomP2100-getPinAmountMessage] Returns :"+amountMsg+"\n");
            return amountMsg;
        } catch(Exception e){
            debugTime("[HypercomP2100-getPinAmountMessage] Exception e:"+e.getMessage()+"\n");
            return null;
        }        
    }
    
    /**
     * Sends an APDU to the chip as CARD_READER_DEVICE, DATA_TO_CHIP and the APDU bytes. It returns
     * the reply from dataField[2] onward, which is the response data plus the status word.
     * Example: a 6-byte data field yields a 4-byte result. A 0x30 in dataField[2] means no card.
     */
    private byte[] commandAPDU(byte[] command,int timeout){
        try{
            debugBytes("[HypercomP2100Driver-commandAPDU] ISO APDU:",command,false);             			
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(CARD_READER_DEVICE);
            hypercomCommandStream.write(DATA_TO_CHIP);
            hypercomCommandStream.write(command);       	
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            if(temp==RESP_OK){
                if(receivedPacket.dataField==null|| receivedPacket.dataField.length<2 || receivedPacket.dataField[1]!=DATA_TO_CHIP || receivedPacket.dataField[0]!=CARD_READER_DEVICE){
                    debugBytes("[HypercomP2100Driver-commandAPDU] Data field is not correct format:",receivedPacket.dataField);                     			
                    return INVALID_TRANSMITTED_DATA ;
                }
                if(receivedPacket.dataField[2]==0x30){return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;}
                int length=receivedPacket.dataField.length-2;
                // Fewer than two bytes after the echo cannot hold a status word, so
                // INVALID_TRANSMITTED_DATA is returned.
                if(length<2){debugBytes("[HypercomP2100Driver-commandAPDU] Data field is not correct format, APDU to small",receivedPacket.dataField);return INVALID_TRANSMITTED_DATA;}
                byte[] retTemp=new byte[length];
                System.arraycopy(receivedPacket.dataField,2,retTemp,0,retTemp.length);
                debugBytes("[HypercomP2100Driver-commandAPDU] returning:",retTemp);                     			
                return retTemp;    
            }else{
                debugBytes("[HypercomP2100Driver-commandAPDU] Data field is not correct format",receivedPacket.dataField);   
                return temp;
            }                                                                      
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-commandAPDU] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();                
        }
    }
    /**
     * Returns the stored firmware string followed by 90 00; a 10-character version gives a 12-byte
     * array. Before any successful DAR the null string throws inside the try, and
     * EMV_FIRMWARE_VERSION_DEFAULT is returned.
     */
    private byte[] getHypercomFirmwareVersion(){
        try{
            int CODEID_LENGTH=2;    // room for the trailing 90 00 status word
            byte[] resp=new byte[firmwareVersion.length()+CODEID_LENGTH];
            System.arraycopy(firmwareVersion.getBytes(),0,resp,0,firmwareVersion.length());
            resp[resp.length-2]=(byte)0x90;
            resp[resp.length-1]=0;
            return  resp;                    
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-getHypercomFirmwareVersion] Exception:"+e.getMessage()+" still return 8E04\n");
            return EMV_FIRMWARE_VERSION_DEFAULT;            
        }                      
    }
    /**
     * Like the firmware query, but returns only the PIN section picked out by parseVersionForPIN,
     * with 90 00 appended; a null section throws and gives EMV_FIRMWARE_VERSION_DEFAULT.
     */
    private byte[] getEMVVersion(){ 
        try{
            	String pinVersion = parseVersionForPIN(firmwareVersion);		// the PIN module part of the firmware version
                int CODEID_LENGTH=2;    // room for the trailing 90 00 status word
                byte[] resp=new byte[pinVersion.length()+CODEID_LENGTH];
                System.arraycopy(pinVersion.getBytes(),0,resp,0,pinVersion.length());
                resp[resp.length-2]=(byte)0x90;
                resp[resp.length-1]=0;
                return  resp;                    
            } catch(Exception e){
                if(isDebugOn()){e.printStackTrace();}
                debugTime("[HypercomP2100Driver-getEMVVersion] Exception:"+e.getMessage()+" still return 8E04\n");
                return EMV_FIRMWARE_VERSION_DEFAULT;            
            }      
    }

      /**
       * Returns the text from the last "<PIN>" up to, but not including, the next '<', or to the
       * end if there is none. Example: "<APP>1.0<PIN>2.3<OS>4" gives "<PIN>2.3". If "<PIN>" is
       * absent, lastIndexOf gives -1, substring throws, and null is returned.
       */
      private String  parseVersionForPIN(String version){
      //return appropriate component within the version
      String module = null;   
      String searchString = "<PIN>";
       try{
            //get to part of the string which holds the module info (last occurence of the module string)	
		    int startIdx = version.lastIndexOf(searchString);
		    String remainingStr = version.substring(startIdx);
			//now get to the end of the module version info (next occurence of end delimiter/start of next module)
			int endIdx = remainingStr.indexOf("<", 1);
		    //bounds check				
			if (endIdx!=-1)
				module = remainingStr.substring(0,endIdx);
			else
				module = remainingStr;					
       }catch (Exception e){
            return null;          
       }
       return module;
}
    /**
     * Sends the eject subcommand and passes on the mapped status with no check of the reply's data
     * field.
     */
    private byte[] ejectCard(int timeout){
        try{
            debugTime("[HypercomP2100Driver-ejectCard] Entered eject card\n");
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(CARD_READER_DEVICE);
            hypercomCommandStream.write(EJECT_CARD);
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            debugBytes("[HypercomP2100Driver-ejectCard] Left with :",temp,true);                     			
            return temp;
        } catch(Exception e){            
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-ejectCard] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
        }
    }
    /**
     * Sends the power-down subcommand and passes on the mapped status; protocolLayer discards it.
     */
    private byte[] powerDownCard(int timeout){
        try{
            debugTime("[HypercomP2100Driver-powerDownCard] Entered function\n");
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(CARD_READER_DEVICE);
            hypercomCommandStream.write(POWER_DOWN_CARD);
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            debugBytes("[HypercomP2100Driver-powerDownCard] Left with :",temp,true);                     			
            return temp;
        } catch(Exception e){            
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-powerDownCard] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
        }        
    }
    /**
     * Sets whether the reader accepts a card. command[3] must be 0 (disable) or 1 (enable), and
     * the command needs at least 5 bytes. A CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED result from the
     * reader is reported as RESP_OK; other results pass through.
     */
    private byte[] insertPermission(byte[] command, int timeout){
        debugBytes("[HypercomP2100Driver-insertPermission] Entered with:",command);
        try{
             if(command==null || command.length<5){debugBytes("[HypercomP2100Driver-insertPermission] Invalid INSTRUCTION",command);return INVALID_INSTRUCTION;}
             ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
             hypercomCommandStream.write(CARD_READER_DEVICE);
             hypercomCommandStream.write(ENABLE_INSERT);
             if(command[3]== 0x0){hypercomCommandStream.write(INSERT_DISABLED);} // disable insertion of the card
             else if (command[3]== 0x1){hypercomCommandStream.write(INSERT_ENABLED);} // enable insertion of the card
             else{
                 debugTime("[HypercomP2100Driver-insertPermission] return INVALID_INSTRUCTION\n");
                 return INVALID_INSTRUCTION;                                                                                                                                                                                                            
             }
             ApplicationPacket sendPacket = new ApplicationPacket();                      
             sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
             ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
             byte[] temp=getSTSResponse(receivedPacket);
             if(temp==CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED){
                 debugTime("[HypercomP2100Driver-insertPermission] card not present, return RESP_OK\n");
                 return RESP_OK;
             }
             debugBytes("[HypercomP2100Driver-insertPermission] Left with :",temp,true);                     			
             return temp;
        } catch(Exception e){            
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-insertPermission] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
        }
    }

    /**
     * Asks the reader where the card is and maps dataField[2]: 0x30 gives CARD_OUT_OK, 0x31 gives
     * CARD_IN_OK, and 0x32 to 0x35 give CARD_HALF_IN_OUT_OK. Any other reply gives
     * INVALID_TRANSMITTED_DATA.
     */
    private byte[] getInsertionStatus(int timeout){
        try{
            debugTime("[HypercomP2100Driver - getInsertionStatus] Entered function\n");
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(CARD_READER_DEVICE);
            hypercomCommandStream.write(IS_CARD_PRESENT);
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            if(temp==RESP_OK){
            	// The first good reply after sync was lost flags the next event as the first after
            	// resync and forgets the display contents, since the reader may have restarted.
            	if(synced==false){
                    firstEvent=true; // ie first event after sync
                    synced=true;
                    for(int i=0;i<4;i++){  // display contents are unknown after resync
                        displayedText[i]=null;
                    }
            	}
                if(receivedPacket.dataField!=null && receivedPacket.dataField.length>=3  && receivedPacket.dataField[0]==CARD_READER_DEVICE && receivedPacket.dataField[1] == 0x50){
                    if(receivedPacket.dataField[2] == 0x30){
                        debugBytes("[HypercomP2100Driver-getInsertionStatus] CARD OUT, return ",CARD_OUT_OK);
                        cardOut=true;
                        return CARD_OUT_OK;
                    }else if(receivedPacket.dataField[2]==0x31){
                        debugBytes("[HypercomP2100Driver-getInsertionStatus] CARD IN, return ",CARD_IN_OK);
                        cardOut=false;
                        return CARD_IN_OK;
                    }else if(receivedPacket.dataField[2]==0x32||receivedPacket.dataField[2]==0x33||receivedPacket.dataField[2]==0x34){
                        debugBytes("[HypercomP2100Driver-getInsertionStatus] CARD half IN/OUT, return ",CARD_HALF_IN_OUT_OK);
                        cardOut=true;                        
                        return CARD_HALF_IN_OUT_OK;
                    }else if(receivedPacket.dataField[2] == 0x35){
                        debugBytes("[HypercomP2100Driver-getInsertionStatus] CARD Position Error so sending CARD HALF IN OUT",CARD_HALF_IN_OUT_OK);
                        cardOut=true;
                        return CARD_HALF_IN_OUT_OK;
                    }
                }
                debugBytes("[HypercomP2100Driver-getInsertionStatus] Data field is not correct format",receivedPacket.dataField);   
                return INVALID_TRANSMITTED_DATA;
            }else{
                debugBytes("[HypercomP2100Driver-getInsertionStatus] Left with :",temp,true);   
                return temp;                
            }                              
        } catch(Exception e){            
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-getInsertionStatus] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
          }        
    }
    /**
     * Reads the card's answer to reset. The result has the same length as the data field, because
     * the two echo bytes are replaced by 90 00. Example: a 5-byte field (echo plus 3 ATR bytes)
     * gives the 3 ATR bytes followed by 90 00. A lone zero byte after the echo means power could
     * not be applied.
     */
    private byte[] commandATR(int timeout){
        debugTime("[HypercomP2100Driver-commandATR] Entered function\n");
        try{
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(CARD_READER_DEVICE);
            hypercomCommandStream.write(ATR);
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            if(temp==RESP_OK){
                if(receivedPacket.dataField!=null && receivedPacket.dataField.length>=3 && receivedPacket.dataField[0]==CARD_READER_DEVICE && receivedPacket.dataField[1]==ATR){
                    if(receivedPacket.dataField[2]==0 && receivedPacket.dataField.length==3){return POWER_COULD_NOT_BE_APPLIED_TO_CARD;}
                    byte[] tempATR=new byte[receivedPacket.dataField.length];
                    System.arraycopy(receivedPacket.dataField,2,tempATR,0,(tempATR.length-2));
                    tempATR[tempATR.length-2]=(byte)0x90;
                    tempATR[tempATR.length-1]=0;
                    debugBytes("[HypercomP2100Driver-commandATR] returning ATR :",tempATR,true);                     			
                    return tempATR;
                }else{
                    debugBytes("[HypercomP2100Driver-commandATR] Data field is not correct format",receivedPacket.dataField);   
                    return INVALID_TRANSMITTED_DATA;
                }  
            }else{
                debugBytes("[HypercomP2100Driver-commandATR] Left with :",temp,true);                     			
                return temp;
            }            
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-commandATR] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();                            
        }
    } 
    /**
     * Writes one 16-character line (1 to 4) unless the cache already holds the same text. The
     * comparison trims both strings, so "AB" and "AB" padded with spaces count as equal. A line
     * outside 1 to 4 throws on the cache index and returns the error response. The cache is
     * updated only when the reply's first two bytes equal RESP_OK's.
     */
    private byte[] displayTextLine(int line,String str,int timeout){
        try{
            debugTime("[HypercomP2100-displayTextLine] Line:"+line+" STR:"+str+" Timeout:"+timeout+"\n");
            byte[] temp=null;
            if(displayedText[line-1]!=null&& (displayedText[line-1].trim()).compareTo(str.trim())==0){
                debugTime("[HypercomP2100-displayTextLine] Not sending display for line:"+line+" Str:"+" as already there\n");
                return RESP_OK;
            }
            str=padText(str,DISPLAY_WIDTH);                         
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(PIN_PAD_DEVICE);
            hypercomCommandStream.write(DISPLAY_TEXT);
            hypercomCommandStream.write((byte)0);
            hypercomCommandStream.write((byte)0); // no asking for input from user after this
            hypercomCommandStream.write((byte)line);
            hypercomCommandStream.write((byte[])STSLanguageUtilities.getSafeBytes(str));
            byte[] hypercomCommandRequest=hypercomCommandStream.toByteArray();
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandRequest);
            ApplicationPacket receivePacket = transportLayer(sendPacket, timeout);
            temp = getSTSResponse(receivePacket);
            debugBytes("[HypercomP2100-displayTextLine] Returned with :",temp,false);
            if(temp[0]==RESP_OK[0] && temp[1]==RESP_OK[1]) {
                debugTime("[HypercomP2100-displayTextLine] Setting line :"+(line-1)+" to :"+str+"\n");
                displayedText[line-1]=str;
            }
            return  temp;
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100-displayTextLine] Exception: "+e.getMessage()+"\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
        }
    } 
    private byte[] displayText(String[] strArray,int timeout){
        try{
            debugTime("[HypercomP2100-displayText] Entered with arrays :"+strArray.length);
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            hypercomCommandStream.write(PIN_PAD_DEVICE);
            hypercomCommandStream.write(DISPLAY_TEXT);
            hypercomCommandStream.write((byte)0);
            hypercomCommandStream.write((byte)0); // no asking for input from user after this
            for(int i=0;i<strArray.length;i++){
                hypercomCommandStream.write((byte)(i+1)); // line number, starting at 1
                hypercomCommandStream.write((byte[])STSLanguageUtilities.getSafeBytes(strArray[i]));
                debugTime("[HypercomP2100-displayText] Going to display :("+strArray[i].length()+")"+strArray[i]+"\n");                        
            }
            byte[] hypercomCommandRequest=hypercomCommandStream.toByteArray();
            ApplicationPacket sendPacket = new ApplicationPacket();
            sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandRequest);
            ApplicationPacket receivePacket = transportLayer(sendPacket, timeout);
            byte[] temp = getSTSResponse(receivePacket);
            debugBytes("[HypercomP2100-displayText] Returned with :",temp,false);
            return temp;
        } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100-displayText] Exception: "+e.getMessage()+"\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
        }
    }
    private byte[] clearDisplay(int timeout){
        debugTime("[HypercomP2100-clearDisplay] Entered\n");
        byte[] resp=null;
        for(int i=0;i<4;i++){resp=displayTextLine(i+1,"                ",timeout);                                                        
            if(resp[0]!=RESP_OK[0]||resp[1]!=RESP_OK[1]) {debugTime("[HypercomP2100-clearDisplay] LEFT with !RESP_OK\n");return resp;}
        }
        debugTime("[HypercomP2100-clearDisplay] LEFT\n");
        return resp;
    }
    /**
     * Runs the DAR handshake. The payload is the local time as 14 characters (yyyyMMddHHmmss), the
     * fixed DAR bytes and flags, the display-size byte, and, if auto-eject is on, a marker plus
     * the delay in seconds cast to one byte, so 300 is sent as 44. On success the reply data
     * becomes firmwareVersion.
     */
    private byte[] sendDAR(int timeout){
        try{
            debugTime("[HypercomP2100Driver-sendDAR] Entered Funciton (timout:"+timeout+")\n");
            ApplicationPacket sendPacket = new ApplicationPacket();
            ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
            String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            for(int i=0;i<14;i++){hypercomCommandStream.write(dateString.charAt(i));}   // write the date
            hypercomCommandStream.write(OTA_APPID_FOR_EMV); // write the static part of the application id
            hypercomCommandStream.write(EMV_IN_EPOS);       // write whether we have the EMV stuff in the EPOS
            hypercomCommandStream.write(MAG_IN_EPOS);       // write whether we have the MSR stuff in the EPOS
            hypercomCommandStream.write(UNSOLICITED_CARD_READ_STORED);                
            
            hypercomCommandStream.write(DISPLAY_16_BY_4);// no of lines long
            if(terminal.registry.isSmartCardReaderAutoEject()){
                hypercomCommandStream.write(3);// auto eject delay time follows (otherwise disabled)
                int autoEjectTimeout=terminal.registry.getSmartCardReaderAutoEjectTimeout();
                byte autoTime=(byte)autoEjectTimeout;
                debugTime("[HypercomP2100Driver-sendDAR] Setting autoEjectTimeout:"+(autoTime&0xff)+" seconds\n");
                hypercomCommandStream.write((byte)autoEjectTimeout);                
            }

            byte[] hypercomCommandRequest=hypercomCommandStream.toByteArray();
            sendPacket.createSendPacket(DAR,getSTAN(),hypercomCommandRequest);
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            byte[] temp=getSTSResponse(receivedPacket);
            if(temp==RESP_OK){
                if(receivedPacket.dataField!=null && receivedPacket.dataField.length>0){
                    firmwareVersion=new String(receivedPacket.dataField);
                }
            }
            debugBytes("[HypercomP2100Driver-sendDAR] Left with :",temp,true);   
            return temp;
        } catch(Exception e){            
            if(isDebugOn()){e.printStackTrace();}
            debugTime("[HypercomP2100Driver-sendDAR] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();        
        }
    }
   /**
    * Maps a reply to a response code, checking in this order: a missing packet or code gives a
    * general error; a transport code other than RESP_OK is passed on; then come the pad cancel and
    * the 3DES mismatch. Only after that, message status STATUS_OK or WARNING selects by
    * application status. A message status outside these falls out of the chain to
    * SERIAL_PORT_GENERAL_ERROR.
    */
   private byte[] getSTSResponse(ApplicationPacket receivedPacket){
       try{ // Application response from EPOS is managed [received and presented] as a STS RESP
        if(receivedPacket==null || receivedPacket.STSRespCode==null){
            debugTime("[HypercomP2100Driver-getSTSResponse] An exception must have occured -  Returning SERIAL_PORT_GENERAL_ERROR\n");
            return SERIAL_PORT_GENERAL_ERROR;
        }else if(receivedPacket.STSRespCode!=RESP_OK){
            debugBytes("[HypercomP2100Driver-getSTSResponse] Received Packet responde !RESP_OK, Returning ",receivedPacket.STSRespCode);
            return receivedPacket.STSRespCode;
        }else if(receivedPacket.msgStatus==MSG_STATUS_ABORT && receivedPacket.appStatus==APP_STATUS_CANCEL){// cancelled on the pin pad
            debugTime("[HypercomP2100Driver-getSTSResponse] Cancelled by user return PIN_TRANSACTION_CANCELLED\n");
            return PIN_TRANSACTION_CANCELLED;                                                
        }else if (receivedPacket.appStatus==NO_3DESKEY_SYNC){
    	    debugTime("[HypercomP2100Driver-getSTSResponse] Error with 3DES key syncing between devices\n");
    	    return PIN_PAD_FAILURE_3DES_MISMATCH;
    	}
        else if(receivedPacket.msgStatus == STATUS_OK || receivedPacket.msgStatus == WARNING){
             switch(receivedPacket.appStatus){
                 case APPLICATION_OK:
                 case MAG_DATA_AVAILABLE:
                     debugTime("[HypercomP2100Driver-getSTSResponse] APP_OK / MAG AVAILABLE  -RESP_OK:"+(receivedPacket.appStatus&0xff)+"\n");
                     return RESP_OK;
                 case CARD_NOT_PRESENT:
                     debugTime("[HypercomP2100Driver-getSTSResponse] Card out-CARD_NOT_PRESENT_OR_FULLY_INSERTED:"+(receivedPacket.appStatus&0xff)+"\n");
                     return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
                 case BAD_CARD:
                	 debugTime("[HypercomP2100Driver-getSTSResponse] BAD CARD - RESP_OK:"+(receivedPacket.appStatus&0xff)+"\n");
                	 return RESP_OK;
                 default:
                    debugTime("[HypercomP2100Driver-getSTSResponse] Default SERIAL_PORT_GENERAL_ERROR :"+(receivedPacket.appStatus&0xff)+"\n");
                    return SERIAL_PORT_GENERAL_ERROR;
             }              
        }
       } catch(Exception e){
            if(isDebugOn()){e.printStackTrace();}            
            debugTime("[HypercomP2100Driver-getSTSResponse] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
       }    
       return SERIAL_PORT_GENERAL_ERROR;
   }
    /**
     * Always 0xff, which createSendPacket accepts alongside the ASCII digits.
     */
    private  byte getSTAN(){ 
        return (byte)0xff;
     }
    /**
     * Sends a caller-built unframed packet (code, STAN, device id, statuses, ASCII length and
     * data) and returns the unframed reply bytes when the exchange ends with 90 00. Any other
     * transport code is returned as is, and a packet that fails to parse becomes an error
     * response.
     */
    public  synchronized byte[] transportLayer(byte[] command,int timeout){
        externalTransLayer=true;
        debugBytes("[HypercomP2100Driver-transportLayer-External] Timeout:"+timeout+" Command:",command,true);
        ApplicationPacket sendPacket = new ApplicationPacket();
        try{
            sendPacket.createSendPacket(command);
            ApplicationPacket receivedPacket = transportLayer(sendPacket, timeout);
            if( receivedPacket==null){
                debugTime("[HypercomP2100Driver-transportLayer-External]Error Received null ApplicationPacket\n");
                return SERIAL_PORT_GENERAL_ERROR;                                        
            }else if(receivedPacket.STSRespCode==null || receivedPacket.STSRespCode.length<2){
                debugTime("[HypercomP2100Driver-transportLayer-External] Error with received packet\n");
                return SERIAL_PORT_GENERAL_ERROR;                                        
            }else if((receivedPacket.STSRespCode[0]==(byte)0x90 && receivedPacket.STSRespCode[1]==(byte)0x00)== false){ // a bad response is passed back as is
              debugBytes("[HypercomP2100Driver-transaportLayer-External] Received bad response:",receivedPacket.STSRespCode);
              return receivedPacket.STSRespCode;                                                                      
            }
            debugBytes("[HypercomP2100Driver-transportLayer-External] Received good response:",receivedPacket.packetUnDelimited,true);
            return receivedPacket.packetUnDelimited;
            
        } catch( Exception e){
            debugTime("[HypercomP2100Driver-transportLayer-External] Exception:"+e.getMessage()+"\n");
            return new STSCardReaderException(e.getMessage()).getErrorResponse();                                    
        }
    }
    /**
     * Sends one packet, first running a DAR if sync was lost. It retries only while sendMessage
     * returns the SERIAL_PORT_GENERAL_ERROR instance, up to SENDATTEMPTS times, and returns the
     * last reply. A null reply from sendMessage throws on the field access, and this method then
     * returns null, which getSTSResponse maps to a general error.
     */
    private synchronized ApplicationPacket transportLayer(ApplicationPacket sendPacket,int timeout){
        ApplicationPacket receivedPacket=null;
        try{
            if(firstDarSend==false){    // sync has been lost
                debugTime("[HypercomP2100Driver-transportLayer] Need to send DAR as sync has been lost :\n");
                // Set before the DAR so the DAR's own nested call to this method does not try to
                // resync again; the lock is reentrant for the same thread.
                firstDarSend=true;
                byte[] response=sendDAR(terminal.registry.getSmartCardReaderResetTimeout()); 

                if(response==RESP_OK){
                        debugTime("[HypercomP2100Driver-transportlLayer] Waiting 1000ms after reser reader command for reader to settle\n");
                        try{Thread.sleep(1000);}catch(InterruptedException ie){}
                        firstDarSend=true;                      
                    }else if(response==(byte[])SERIAL_PORT_NOT_RESPONDING){
                        receivedPacket=new ApplicationPacket();
                        receivedPacket.STSRespCode=SERIAL_PORT_NOT_RESPONDING;
                        return receivedPacket;
                    }
            }                            
            int sendAttempt;int maxSendAttempt=SENDATTEMPTS;                      
            for(sendAttempt=1;sendAttempt<=maxSendAttempt;sendAttempt++){
                sendPacket.debugPacket();
                debugTime("[HypercomP2100Driver-transportLayer] Sending attempt :"+sendAttempt+" of "+maxSendAttempt+"\n");
                receivedPacket = sendMessage(sendPacket, timeout);
                if(receivedPacket.STSRespCode!=SERIAL_PORT_GENERAL_ERROR){
                    // The not-responding code is compared by content here, unlike the identity
                    // test just above.
                    if(receivedPacket.STSRespCode.length>1 && receivedPacket.STSRespCode[0]==SERIAL_PORT_NOT_RESPONDING[0] && receivedPacket.STSRespCode[1] == SERIAL_PORT_NOT_RESPONDING[1]){
                        debugTime("[HypercomP2100Driver-transportLayer] SERIAL PORT NOT RESPONDING : cnt:"+serialPortNotRespCnt+"\n");
                        serialPortNotRespCnt++;
                        if(serialPortNotRespCnt==REBOOT_PORT_AT_CNT){portReboot();serialPortNotRespCnt=0;}                           
                    }else{ serialPortNotRespCnt=0;}
                    break;
                }
            }
            return receivedPacket;
       }catch(Exception e){
            debugTime("[HypercomP2100Driver-transportLayer] Exception :"+e.getMessage()+"\n");
            if(isDebugOn()){e.printStackTrace();}           
            return null;
       }
    }       
   /**
    * Sends the framed request and reads until a valid reply arrives or less than PROCESS_TIME
    * remains. When no bytes are held, the request is sent again. When bytes are held, a frame is
    * sought in them, and if none is found, more bytes are read and appended. A frame that does not
    * answer the request is dropped, but any bytes around it are kept. The method ends with
    * SERIAL_PORT_NOT_RESPONDING if nothing ever arrived, or SERIAL_PORT_GENERAL_ERROR if bytes
    * came but never formed a reply.
    */
   private ApplicationPacket sendMessage(ApplicationPacket sendPacket, int timeout){    
       try{
            // true only for the first send, passed as physicalLayerAdvanced's last argument; all
            // later sends and reads pass false.
            boolean newCommand=true;
            final int PROCESS_TIME = 500;   // time kept back from the receive window for processing
            boolean serialPortResponding=false;
            ApplicationPacket receivedPacket = new ApplicationPacket();
            byte[] sendData = sendPacket.packetDelimited;  //should be populated by create data packet
            byte[] CLResponse=null;
            // Deadline for the whole exchange. Each port call gets the remaining time minus
            // PROCESS_TIME, and no call starts once 500 ms or less remains. Example: with a 3000
            // ms timeout the first call may wait about 2500 ms.
            long stopReceiveMessageTime=System.currentTimeMillis()+timeout;                     
            int timeReceiveRemaining=0;
            
            while((timeReceiveRemaining=(int)(stopReceiveMessageTime-System.currentTimeMillis()))>PROCESS_TIME){
                if((CLResponse==null || CLResponse.length==0) == false){// so we have received some data
                    serialPortResponding=true;
                    // The frame found is zeroed inside CLResponse by decodeData, so the buffer
                    // keeps only bytes the frame did not use.
                    receivedPacket.createReceivePacket(CLResponse);       
                    // Pairing is checked only for packets built by this driver. A valid frame that
                    // does not answer this request is discarded.
                    if(receivedPacket.isValid && externalTransLayer==false && receivedPacket.doesPairUp(sendPacket.msgCode, sendPacket.dataField)==false){ 
                        debugTime("[HypercomP2100Driver-sendMessage] Data does NOT Pair up - setting  to INVALID\n");                             
                        receivedPacket.STSRespCode=(byte[])SERIAL_PORT_GENERAL_ERROR;
                        // lrcPos+1 below the buffer length means bytes follow the frame. lrcPos+1
                        // beyond the frame's length means the frame did not start at index 0, so
                        // bytes precede it.
                        if(CLResponse.length > receivedPacket.lrcPos + 1 || receivedPacket.lrcPos + 1 > receivedPacket.packetDelimited.length) {
                            if(receivedPacket.lrcPos == -1) {
                                debugTime("[HypercomP2100Driver-sendMessage] Error valid packet byt lrcPos==-1; return null\n");
                                return null;// bad response
                            }
                            // data follows the LRC
                            debugBytes("[HypercomP2100Driver-sendMessage]pair mismatch and data found after LRC, keep this:",CLResponse);	                                								
                            // an earlier frame may be in the bytes before, decode them before reading more
                            if(receivedPacket.lrcPos + 1 > receivedPacket.packetDelimited.length){receivedPacket=new ApplicationPacket();continue;}
                        } else {
                            debugTime("[HypercomP2100Driver-sendMessage] pair mismatch and no extra data - setting CLResponse - null\n");
                            // Nothing beyond the stray frame, so the buffer is dropped and the
                            // request will be sent again.
                            CLResponse=null;
                        }
                        // Bytes follow the stray frame: marking the packet invalid routes it to
                        // the branch below, which keeps the buffer (with the frame zeroed) and
                        // appends the next read.
                        receivedPacket.isValid=false;
                        receivedPacket=new ApplicationPacket();                              
                    }
                    if(receivedPacket.isValid==false) { //attempt to combine received data with old data and get a valid message
                        debugTime("[HypercomP2100Driver-sendMessage] Data received was not VALID\n");
                        receivedPacket.debugPacket();
                        byte[] oldCLResponse=null;
                        if(CLResponse!=null && CLResponse.length>0){
                            oldCLResponse = new byte[CLResponse.length];
                            System.arraycopy(CLResponse,0,oldCLResponse,0,oldCLResponse.length);
                            debugBytes("[HypercomP2100Driver-sendMessage] Keeping copy of old data",oldCLResponse,true); 
                        }
                        debugBytes("[HypercomP2100Driver-sendMessage] Have invalid data , Try to receive for:"+timeReceiveRemaining+" ms) with REQUEST:",sendData,true); 
                        // sendData is NO_DATA by now, so this call only reads.
                        CLResponse = port.physicalLayerAdvanced(sendData, timeReceiveRemaining-PROCESS_TIME,false,false);
                        // Checked right after each blocking read, so an interrupt from another
                        // thread ends the exchange at once; the flag is cleared for the next call.
                        if(interruptTransportLayer){interruptTransportLayer=false;debugTime("[HypercomP2100Driver-sendMessage] Interrupt Transport Layer - setting STSRespCode to SERIAL_PORT_NOT_RESPONDING\n");receivedPacket.STSRespCode=SERIAL_PORT_NOT_RESPONDING;return receivedPacket;}
                        if(CLResponse!=null && CLResponse.length>0){ 
                            if(oldCLResponse!=null && oldCLResponse.length!=0){
                                debugTime("[HypercomP2100Driver-sendMessage] Adding received data to old data\n");
                                // Held bytes first and new bytes after, so a frame split across
                                // reads is rebuilt in order. Example: 7 held bytes and 5 new ones
                                // give a 12-byte buffer, decoded on the next pass.
                                byte[] temp = new byte[CLResponse.length+oldCLResponse.length];
                                System.arraycopy(oldCLResponse,0,temp,0,oldCLResponse.length);
                                System.arraycopy(CLResponse,0,temp,oldCLResponse.length,CLResponse.length);
                                CLResponse=temp;
                            }
                        }else{  // nothing new received, keep the old data
                            debugTime("[HypercomP2100Driver-sendMessage] No Reponse, setting response back to old response\n");
                            CLResponse=oldCLResponse;
                        }
                        debugBytes("[HypercomP2100Driver-sendMessage] Response:",CLResponse,true);                              
                    }else{    // This was a good packet received so return it
                        debugTime("[HypercomP2100Driver-sendMessage] Got VALID DATA \n");
                        receivedPacket.STSRespCode=RESP_OK;
                        receivedPacket.debugPacket();
                        return receivedPacket;
                    }
                }else{//Command
                    // No bytes are held (first pass, an empty read, or a dropped stray frame), so
                    // the full request goes out again.
                    sendData = sendPacket.packetDelimited;
                    // Only a non-empty request waits out the gap since the last send; the clock
                    // then restarts so the next gap is measured from this send.
                    if(sendData!=null && sendData.length>0){
                        waitToSend(WAIT_TO_SEND_DELAY);
                    }
                    waitToSendStartClock();
                    debugBytes("[HypercomP2100Driver-sendMessage] (Try to receive for:"+timeReceiveRemaining+" ms) with REQUEST:",sendData,true);
                    CLResponse = port.physicalLayerAdvanced(sendData, timeReceiveRemaining-PROCESS_TIME,false,newCommand);
                    newCommand=false;
                    if(interruptTransportLayer){interruptTransportLayer=false;debugTime("[HypercomP2100Driver-sendMessage] Interrupt Transport Layer - setting STSRespCode to SERIAL_PORT_NOT_RESPONDING\n");receivedPacket.STSRespCode=SERIAL_PORT_NOT_RESPONDING;return receivedPacket;}
                    debugBytes("[HypercomP2100Driver-sendMessage] Received:",CLResponse,true);                              
                    sendData=NO_DATA;                    
                }
            }
            // Nothing at all arrived: sync is marked lost and firstDarSend cleared, so
            // transportLayer sends a DAR before the next packet. If bytes arrived but never formed
            // a valid reply, the general error makes transportLayer try again.
            if(!serialPortResponding){
                receivedPacket.STSRespCode=SERIAL_PORT_NOT_RESPONDING;
                debugTime("[Hypercom2100Driver transport layer] Setting synced=false\n");
                synced=false;firstDarSend=false;
                debugTime("[HypercomP2100Driver-sendMessage] returning STSRespCode-SERIAL_PORT_NOT_RESONDING\n");
            } else{
                debugTime("[HypercomP2100Driver-sendMessage] returning STSRespCode-SERIAL_PORT_GENERAL_ERROR\n");
                receivedPacket.STSRespCode=SERIAL_PORT_GENERAL_ERROR;
            }
            return receivedPacket;
        } catch( Exception e){
            String errorString = "[ApplicationPacket-sendMessage] Exception :"+e.getMessage();
            if(isDebugOn()){e.printStackTrace();}           
            debugTime(errorString+"\n");
            return null;
        }        
    }
    /**
     * Decides from the received bytes whether they end in a complete frame. Scanning backward, the
     * first ETX that has a byte after it decides: an even count of DLEs directly before it (zero
     * included) means the ETX is unescaped and the frame is complete. Example: x ETX LRC gives
     * true, while DLE ETX LRC gives false. Zero length and exceptions return true; a buffer with
     * no such ETX returns false.
     */
    public boolean isNotify(byte[] data, int length){
        try{
            if(length==0){
                debugTime("[HypercomP2100Driver-isNotify] length==0 - return true");
                return true;
            }
            for(int i = length-1; i>=1; i--) {
                int j=i;
                int conseqDLE=0;
                if(data[j-1]==ETX && j>1) {
                    for(int k=j-2;k>=0;k--){
                        if(data[k]==DLE){conseqDLE++;}
                        else{break;}
                    }
                    if(isEven(conseqDLE)){
                    return true;}else{return false;}
                }
            }
            return false;
       } catch( Exception e){
           if(isDebugOn()){e.printStackTrace();debugTime("[HypercomP2100Driver-isNotify] Exception:"+e.getMessage()+" return true\n");}
           return true;
       }        
    }
    /**
     * Not synchronized, so another thread can call it while a command holds the lock: it raises
     * the flag checked in sendMessage and interrupts the port's blocking read. Exceptions and
     * Errors are only logged.
     */
    public void interruptTransportLayer(){
        debugTime("[HypercomP2100Driver-interruptTransportLayer] Entered function\n");
        interruptTransportLayer=true;
        try{
            port.interruptPhysicalLayer();
    	} catch(Exception e){
            debugTime("[HypercomP2100Driver-interruptTransportLayer Exception :"+e.getMessage()+"\n");
        }catch (Error er){
            debugTime("[HypercomP2100Driver-interruptTransportLayer] Error :"+er.getMessage()+"\n");
        }           
    }
    /**
     * Closes the port, waits one second, reopens it and reapplies the serial settings. Clearing
     * synced makes the next good insertion check count as the first event and drop the display
     * cache. Called by transportLayer after two consecutive silent exchanges.
     */
    public void portReboot(){
        try{
            synced=false;
            debugTime("[HypercomP2100Driver-portReboot] - Doing Close\n");
            close();
            Thread.sleep(1000);
            debugTime("[[HypercomP2100Driver-portReboot] - Doing Open\n");
            open();
            port.connection.setDatabits(PORT_DATABITS);      
            port.connection.setStopbits(PORT_STOPBITS);
            port.connection.setParity(PORT_PARITY);
            debugTime("[HypercomP2100Driver-portReboot]  Updating serial port params\n");
            port.updateSerialPortParameters(this.port.connection);
        } catch(Exception e){
			debugTime("[[HypercomP2100Driver-portReboot] Exception :"+e.getMessage()+"\n");
		}catch(Error e){
			debugTime("[[HypercomP2100Driver-portRebboot] Error:"+e.getMessage()+"\n");
		}
    }
    /**
     * Sleeps only for what remains of wait since the last send. Example: with the last send 30 ms
     * ago and wait 100, it sleeps 70 ms; at 100 ms or more it returns at once.
     */
    private void waitToSend(int wait){ 
        long timeNow= System.currentTimeMillis();
        long timeDiff=timeNow-waitToSendTimer;
        if(timeDiff<wait){
            try{
                debugTime("[HypercomP2100Driver-waitToSend] Waiting "+(wait-timeDiff)+"\n");
                Thread.sleep(wait-timeDiff);
            }catch(InterruptedException ie){}
        }
    }
    private long waitToSendStartClock(){
        waitToSendTimer=System.currentTimeMillis();
        debugTime("[HypercomP2100Driver-waitToSendStartClock] Clock reset\n");
        return waitToSendTimer;
    }
    /**
     * Compares the exact half with the integer half: 4 gives 2.0 and 2, so true; 3 gives 1.5 and
     * 1, so false.
     */
    private boolean isEven(int a){
        float f=(float)a;
       if((f/2)==  (a/2)) {
       return true;}else{
       return false;}    
    }
         
    /**
     * One request or reply in both forms. The unframed layout is message code at 0 to 2, STAN at
     * 3, device id at 4 to 9, message status at 10, application status at 11, ASCII data length at
     * 12 to 14 and data from 15. Example: 5 data bytes give length "005" and a 20-byte packet. The
     * framed form adds STX, DLE escapes, ETX and the LRC. It is an inner class, so it uses the
     * driver's debug helpers and isEven.
     */
    class ApplicationPacket{
       private static final int MSGCODE_POS=0;
       private static final int STAN_POS=3;
       private static final int EPOSID_POS=4;
       private static final int MSGSTATUS_POS=10;
       private static final int APPSTATUS_POS=11;
       private static final int DATAFIELDLEN_POS=12;
       private static final int DATAFIELD_POS=15;
       private static final int MSGCODE_LEN=3; 
       private static final int EPOSID_LEN=6;  
       private static final int DATAFIELDLENGTHASCII_LEN=3;
       private byte[] eposDeviceId = new byte[]{0x45,0x50,0x4f,0x53,0x30,0x31};   
       public byte[] msgCode;              // DAR,END,DEV, DER
       public byte stan;
       /**
        * Numeric STAN: 0xff is kept as is, and an ASCII digit becomes its value (0 to 9).
        */
       public byte stanInt;
       public byte[] eposID;
       public byte msgStatus;
       public byte appStatus;
       public byte[] dataFieldLengthAscii;
       public int dataFieldLengthInt;
       public byte[] packetDelimited;
       public byte[] packetUnDelimited;
       public byte[] dataField;
       public byte bcc;
       public boolean isValid=false;
       public String errorString;
       /**
        * Transport result set by sendMessage or transportLayer; several paths store shared
        * constant instances here, which code in this class compares by reference.
        */
       public byte[] STSRespCode;
       /**
        * Index in the receive buffer of the byte after the chosen ETX (the LRC), set by getETX; -1
        * when no ETX was accepted.
        */
       public int lrcPos;
       /**
        * Fills the fields from a raw receive buffer. decodeData locates a checksum-valid frame,
        * decodeMessage strips its framing, and the header is sliced at the fixed offsets. The
        * length field is read only when at least one data byte is present (16 or more unframed
        * bytes) and must equal the actual count. A 12 to 15 byte header is accepted with no data
        * field, and a shorter packet throws and is marked invalid.
        */
       private void createReceivePacket(byte[] delimitedDataIn){
           //for receieved data
           try{
                packetDelimited=decodeData(delimitedDataIn);
                if(packetDelimited==null){debugTime("[ApplicationPacket-createReceivePacket] Packet is not valid \n");isValid=false;return;}
                bcc=packetDelimited[packetDelimited.length-1];
                packetUnDelimited=decodeMessage(packetDelimited);
                msgCode=new byte[MSGCODE_LEN];
                System.arraycopy(packetUnDelimited,MSGCODE_POS ,msgCode,0,msgCode.length);
                stan = packetUnDelimited[STAN_POS];
                if(stan==(byte)0xff) stanInt=(byte)0xff;
                else stanInt= (byte)(stan-(byte)0x30);
                eposID = new byte[EPOSID_LEN];
                System.arraycopy(packetUnDelimited,EPOSID_POS,eposID,0,eposID.length);
                msgStatus = packetUnDelimited[MSGSTATUS_POS];
                appStatus = packetUnDelimited[APPSTATUS_POS] ;
                if(packetUnDelimited.length>=(DATAFIELD_POS+1)){
                    dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];              
                    System.arraycopy(packetUnDelimited,DATAFIELDLEN_POS,dataFieldLengthAscii,0,dataFieldLengthAscii.length);
                    // A non-numeric length field marks the packet invalid instead of throwing.
                    try{dataFieldLengthInt=Integer.parseInt(new String(dataFieldLengthAscii)); }catch(NumberFormatException nfe){errorString="[ApplicationPacket-createReceivePacket] Unable to parse number :() "+debugBytesString(dataFieldLengthAscii,true);debugTime(errorString+"\n");isValid=false;return;}
                    int actualDataBytesReceived = packetUnDelimited.length-15;
                    debugTime("[ApplicationPacket-createReceivePacket] Expected data length:"+dataFieldLengthInt+" actual data length:"+actualDataBytesReceived+"\n");
                    if(actualDataBytesReceived!=dataFieldLengthInt){
                        errorString="[ApplicationPacket-createReceivePacket] Mismatch between expected data :"+dataFieldLengthInt+" and actual data length:"+actualDataBytesReceived+"";
                        debugTime(errorString+"\n");
                        isValid=false;return;
                    }                                        
                    if(dataFieldLengthInt>0){
                        dataField = new byte[dataFieldLengthInt];
                        System.arraycopy(packetUnDelimited,DATAFIELD_POS,dataField,0,dataField.length);
                    }else{debugTime("[ApplicationPacket-createReceivePacket] No data field in packet.\n");}
                 }else{debugTime("[ApplicationPacket-createReceivePacket] No data field expected\n");}
                 isValid=true;
            } catch(Exception e){                
                errorString = "[ApplicationPacket-createReceivePacket] Exception :"+e.getMessage();
                if(isDebugOn()){e.printStackTrace();}           
                debugTime(errorString+"\n");
                isValid=false;
            }
        }
        /**
         * Builds an outgoing packet. The message code must be 3 bytes, the STAN 0xff or an ASCII
         * digit, and the data at most 999 bytes so its length fits three ASCII digits (42 becomes
         * "042"). Without data, the packet is the 12-byte header with no length field. Example: a
         * 2-byte eject command gives length "002" and a 17-byte packet before framing. Failures
         * set isValid false and errorString and return.
         */
        private void createSendPacket(byte[] msgCodeIn,byte stanIn,byte[] dataFieldIn){
            try{ //for sending data
                if(msgCodeIn==null) {isValid=false;errorString ="[ApplicationPacket - createSendPacket] Can not set message code with null / 0 length value"; return ;}
                if(msgCodeIn.length!=MSGCODE_LEN) {isValid=false;errorString ="[ApplicationPacket - createSendPacket] Message code must be 3 bytes long ! not:"+debugBytesString(msgCodeIn,true); return ;}
                msgCode=new byte[MSGCODE_LEN];
                System.arraycopy(msgCodeIn,0,msgCode,0,msgCode.length);
                if(!(stanIn==(byte)0xff ||  (stanIn>=0x30&&stanIn<=0x39))){isValid=false;errorString="[ApplicationPacket - createSendPacket] Invalid STAN :"+stanIn; return;}
                stan = stanIn;
                if(stan==(byte)0xff) stanInt=(byte)0xff;
                else stanInt= (byte)(stan-(byte)0x30);
                if(dataFieldIn==null || dataFieldIn.length<=0){dataFieldLengthInt=0;dataFieldLengthAscii=null;}
                else{
                    if(dataFieldIn.length>999){isValid=false;errorString="[ApplicationPacket-createSendPacket] Can not set length>999, length is :"+dataFieldIn.length;return;}
                    dataField  = new byte[dataFieldIn.length];
                    System.arraycopy(dataFieldIn,0,dataField,0,dataField.length);
                    dataFieldLengthInt=dataField.length;
                    String lengthString = new DecimalFormat("000").format(dataFieldIn.length);
                    dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
                    dataFieldLengthAscii[0]=(byte)lengthString.charAt(0);
                    dataFieldLengthAscii[1]=(byte)lengthString.charAt(1);
                    dataFieldLengthAscii[2]=(byte)lengthString.charAt(2);
                }
                // Outgoing packets carry fixed status bytes.
                msgStatus = (byte)0x30;            // nominal status bytes
                appStatus = (byte)0x30;
                eposID = new byte[eposDeviceId.length];         // Always signal to Hypercom that this device is EPOS01
                System.arraycopy(eposDeviceId,0,eposID,0,eposID.length);
                int packetLength = msgCode.length+1+eposID.length+1+1;
                if(dataFieldLengthInt!=0){packetLength=packetLength+(dataFieldLengthInt)+dataFieldLengthAscii.length;}
                packetUnDelimited = new byte[packetLength];
                System.arraycopy(msgCode,0,packetUnDelimited,MSGCODE_POS,msgCode.length);
                packetUnDelimited[STAN_POS]=stan;
                System.arraycopy(eposID,0,packetUnDelimited,EPOSID_POS,eposID.length);
                packetUnDelimited[MSGSTATUS_POS] = msgStatus;    
                packetUnDelimited[APPSTATUS_POS] = appStatus;
                if(dataFieldLengthInt!=0){
                    System.arraycopy(dataFieldLengthAscii,0,packetUnDelimited,DATAFIELDLEN_POS,dataFieldLengthAscii.length);
                    System.arraycopy(dataField,0,packetUnDelimited,DATAFIELD_POS,dataField.length);                    
                }
                packetDelimited = encodeMessage(packetUnDelimited);
                bcc=packetDelimited[packetDelimited.length-1];
                isValid=true;
            } catch(Exception e){
                isValid=false;
                if(isDebugOn()){e.printStackTrace();}
                errorString = "[ApplicationPacket-createSendPacket) Exception :"+e.getMessage();
                debugTime(errorString+"\n");
            }
        }
        /**
         * Parses a packet built by the caller, recording in errorMsg the stage reached so a
         * failure names the field. The declared length must equal the bytes after offset 15. The
         * bytes are copied unchanged and then framed. Any failure, including a short array, is
         * rethrown as STSCardReaderException.
         */
        private void createSendPacket(byte[] command) throws STSCardReaderException{
            debugBytes("[ApplicationPacket-createSendPacket-Ext] Entered with :",command,true);
            String errorMsg="UNKNOWN";
            try{ //for sending data
                errorMsg="MSG_CODE";msgCode=new byte[MSGCODE_LEN];System.arraycopy(command,0,msgCode,0,3);
                errorMsg="STAN";stan= command[3];
                errorMsg="EPOS";eposID = new byte[EPOSID_LEN]; System.arraycopy(command,4,eposID,0,6);
                errorMsg="MSG STATUS";msgStatus = command[10];
                errorMsg="APP STATUS";appStatus = command[11];
                errorMsg="DATA LENGTH";dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];   System.arraycopy(command,12, dataFieldLengthAscii,0,3);
                errorMsg="DATA LENGTH Int";dataFieldLengthInt = Integer.parseInt(new String(dataFieldLengthAscii));     
                int recDataLength = command.length-15;
                if(recDataLength!=dataFieldLengthInt){errorMsg="Length Mismatch expected:"+dataFieldLengthInt+" Actual:"+recDataLength;throw new STSCardReaderException(errorMsg);}                                    
                errorMsg="DATA";dataField = new byte[recDataLength];System.arraycopy(command,15,dataField,0,dataField.length);
                errorMsg="UNDELIMITED DATA";packetUnDelimited = new byte[command.length];  System.arraycopy(command,0,packetUnDelimited,0,command.length);                    
                packetDelimited = encodeMessage(packetUnDelimited);
                bcc=packetDelimited[packetDelimited.length-1];
                isValid=true;
                
            } catch(Exception e){
                isValid=false;
                if(isDebugOn()){e.printStackTrace();}
                errorString = "[ApplicationPacket-createSendPacket) Exception @"+errorMsg+":"+e.getMessage();
                debugTime(errorString+"\n");
                throw new STSCardReaderException(errorString);
            }
        }        
        
        /**
         * Frames an unframed packet. The LRC is the XOR of the unescaped payload bytes only, and
         * the LRC itself is never escaped. Example: 41 10 42 gives LRC 13 and the frame 02 41 10
         * 10 42 03 13, which is 1+3+1+2 bytes. Null or empty input returns null.
         */
        private byte[] encodeMessage(byte[] message){
            try{
                byte[] encodedMessage=null;
                byte LRC=0;
                int totalSpecialChars=0;
                int encodedIdx=1;    // starting at 1 as first char is STX
                if(message==null || message.length==0) return null;
                // First work out the LRC and count the total no of chars of the packet that need ESCing
                for(int i=0;i<message.length;i++){
                    LRC^=message[i];
                    if(message[i]==ETX || message[i]==DLE){totalSpecialChars++;}
                }
                // Then allocate new packet with space for STX, escape chars, LRC and ETX                                                                                   
                encodedMessage=new byte[1+message.length+totalSpecialChars+1+1];
                // Then rebuild packet using escape chars where necessary
                encodedMessage[0]=STX;  // Pop the STX on in the first position
                for(int i=0;i<message.length;i++){  
                    if(message[i]==ETX || message[i]==DLE){encodedMessage[encodedIdx]=DLE;encodedIdx++;}    // escape with a DLE
                    encodedMessage[encodedIdx]=message[i];
                    encodedIdx++;
                }
                encodedMessage[encodedIdx]=ETX;
                encodedMessage[encodedIdx+1]=LRC;
                debugBytes("[HypercomP2100Driver-encodeMessage] Adding STX/DLEs/ETX/LRC returns :",encodedMessage,true);                     			
                return encodedMessage;
            } catch(Exception e){
                if(isDebugOn()){e.printStackTrace();}
                debugBytes("[HypercomP2100Driver-encodeMessage] Exception  (return null):"+e.getMessage()+" with:",message);
                return null;
            }              
        }
        /**
         * Reverses encodeMessage for one frame: it requires STX first and ETX second to last,
         * drops each escaping DLE and keeps the byte after it. The output length is the frame
         * length minus escapes minus 3, so 02 41 10 10 42 03 13 gives 41 10 42.
         */
        private byte[] decodeMessage(byte[] message){              
            try{
                if(message==null){
                    debugTime("[HypercomP2100Driver-decodeMessage] Message was null-return null \n");                
                    return null;
                }
                int origMessLen=message.length;
                int countDLE=0;
                if(origMessLen<4 || message[0]!=STX || message[origMessLen-2]!=ETX){
                    debugTime("[HypercomP2100Driver-decodeMessage] Message format bad - length:"+origMessLen+" - return null\n");                    
                    return null;
                }
                // The first pass counts escapes, stepping over each escaped byte so DLE DLE counts
                // once; the second pass copies with the same stepping.
                for(int ix=1;ix<origMessLen-2;ix++){if(DLE==message[ix]){ix++;countDLE++;}}         // count the total no of escape chars there are 
                byte[] decodedMessage=new byte[origMessLen-countDLE-3];           // drop the escape chars and STX, ETX, LRC
                int decodeIdx=0;
                for(int ix=1;ix<origMessLen-2;ix++){  // skipping the initial STX byte
                    if(DLE==message[ix]){ix++;}                                 // step over the DLE and keep the escaped byte as is
                    decodedMessage[decodeIdx]=message[ix];
                    decodeIdx++;
                }          
                return decodedMessage;                                
           } catch(Exception e){                                     
               if(isDebugOn()){e.printStackTrace();}
               debugBytes("[HypercomP2100Driver-decodeMessage] Exception  (return null):"+e.getMessage()+" with:",message);                                
               return null;
           }              
        }
        
        
        /**
         * Scans backward for the last ETX that is not escaped, judged by the DLE run before it.
         * When an ETX directly follows another ETX, an even run before the earlier one means the
         * later byte is an LRC that happens to equal ETX, so the scan moves on. Example: 42 03 03
         * returns the middle index, with lrcPos on the last byte. A null message throws and
         * returns -1.
         */
        private int getETX(byte[] message){                                 // position of the last unescaped ETX, or -1; also sets lrcPos
            debugTime("[HypercomP2100Driver-getETX] Entered getETX\n");
            lrcPos=-1;
            try{
                if(message==null){
                   debugTime("[HypercomP2100Driver-getETX] message is null - return -1\n");
                }
                for(int counter=message.length-1;counter>=0;counter--){
                    int conseqDLE=0;
                    if(message[counter]==ETX){
                        if((counter>0) && (message[counter-1]==ETX)){
                            // the char before an ETX was also an ETX
                            for(int foreLoop=counter-2;foreLoop>=0;foreLoop--){if(message[foreLoop]==DLE){conseqDLE++;}else{break;}}
                             if(isEven(conseqDLE)==false){
                                 lrcPos = counter+1;
                                 debugTime("[HypercomP2100Driver-getETX] Setting lrcPos to :"+lrcPos+"\n");
                                 return counter;
                             }
                        }else{
                            conseqDLE=0;            // the char before an ETX was NOT also an ETX

                            for(int foreLoop=counter-1;foreLoop>=0;foreLoop--){if(message[foreLoop]==DLE){conseqDLE++;}else{break;}}
                             if(HypercomP2100Driver.this.isEven(conseqDLE)==true){
                                 lrcPos = counter+1;
                                 debugTime("[HypercomP2100Driver-getETX] Setting lrcPos to :"+lrcPos+"\n");
                                 return counter;
                             }
                        }
                    }
                }
                return -1;
            } catch(Exception e){
                if(isDebugOn()){e.printStackTrace();}
                debugBytes("[HypercomP2100Driver-getETX] Exception  (return -1):"+e.getMessage()+" with:",message);
                return -1;
            }      
        }        
        /**
         * Checks run from the byte before the chosen ETX back to the start, XORing each payload
         * byte once; for an escaped pair the escaped byte is counted and its DLE skipped. Example:
         * for 02 41 10 10 42 03 13 the XOR of 42, 10 and 41 is 13, matching at the STX. The
         * matching frame is copied out, then its bytes are zeroed in the caller's buffer so
         * sendMessage can search what is left. An ETX in the last position, with no room for an
         * LRC, gives null.
         */
        private byte[] decodeData(byte[] message){   // finds a framed packet (STX..ETX LRC) whose calculated BCC matches and returns it
            try{
                debugBytes("[HypercomP2100Driver-decodeData] Trying to decode message :",message,true);
                byte bccCalc=(byte)0x00;
                byte bccRec=(byte)0x00;
                int etxPtr=-1;
                if(message==null||message.length<MIN_MESSAGE_LEN) {
                    if(message==null){
                         debugTime("[HypercomP2100Driver-decodeData] Message is NULL - return null\n");
                    }
                    if(message!=null){
                         debugTime("[HypercomP2100Driver-decodeData] Message length too short ("+message.length +") is  < ("+MIN_MESSAGE_LEN+") - return null\n");
                    }                    
                    return null;
                }
                etxPtr = getETX(message);
                
                if(etxPtr==-1||etxPtr==message.length-1){
                    debugTime("[HypercomH21-decodeData] ETX too near end of message position is :"+etxPtr+" returning NULL\n");
                    return null;
                }
                debugTime("[HypercomH21-decodeData] Found ETX position is :"+etxPtr+"\n");
                bccRec=message[etxPtr+1];     // the BCC follows the ETX
                for(int i=etxPtr-1;i>=0;i--){
                    if(message[i]==DLE||message[i]==ETX) {                          // escaped character: take both bytes
                        bccCalc^=message[i];
                        --i;
                    }else if(message[i]==STX){
                        int dleCount=0;
                        for(int j=i-1;j>-1;j--) {if(message[j]==DLE){dleCount++;}else break;}
                        // An STX counts only at the start of the buffer or after an even run of
                        // DLEs, zero included, and only if the XOR matches. Any other STX is taken as data
                        // and folded into the XOR.
                        if((i==0||dleCount%2==0) && (byte)bccCalc == (byte)bccRec) {           // first char in the message or the right no of DLE's before us, and bcc is the same
                                    debugTime("[HypercomP2100Driver-decodeData] Found STX at :"+i+" Calculated BCC:"+bccCalc+"("+(bccCalc&0xff)+") "+" matches received BCC:"+bccRec+"("+(bccRec&0xff)+")\n");                    
                                    byte[] temp=new byte[etxPtr-i+2];
                                    System.arraycopy(message,i,temp,0,temp.length);
                                    // clear the consumed bytes in the original buffer
                                    for(int a=i;a<=etxPtr+1;a++){
                                        message[a]=0;
                                    }
                                    debugBytes("[HypercomP2100Driver-decodeData] original message now padded with 0 to :",message);                    
                                    debugBytes("[HypercomP2100Driver-decodeData] Found VALID data - return :",temp);                    
                                    return temp;
                        }
                        debugTime("[HypercomP2100Driver-decodeData] Assuming STS found  at :"+i+" to be DATA and NOT STX as calculated BCC:"+bccCalc+"("+(bccCalc&0xff)+") "+"!= received BCC:"+bccRec+"("+(bccRec&0xff)+") - contine search\n");
                        bccCalc^=message[i];                                        
                    }else{bccCalc^=message[i];}
                }
                debugTime("[HypercomP2100Driver-decodeData] No more bytes left to search for STX - return null\n");
                return null;
            } catch(Exception e){
                if(isDebugOn()){e.printStackTrace();}
                debugBytes("[HypercomP2100Driver-decodeData] Exception  (return null):"+e.getMessage()+" with:",message);
                return null;
            }                                            
        }
        // checks that the response message code matches the request message code
        private boolean doesPairUp(byte[] requestMessageCode,byte[] dataFieldRequest){
                boolean paired = false;
                String responseString=null;
                String requestString=null;               
                if(requestMessageCode==null|| requestMessageCode.length==0 ||dataFieldRequest==null|| dataFieldRequest.length==0){
                    debugTime("[HypercomP2100Driver-doesPairUp] Either request / response is null/0 length - so doesn't pair up\n");
                    return false;
                }
                try{
                    if(msgCode==null|| msgCode.length==0 ||requestMessageCode==null || requestMessageCode.length==0){
                        debugTime("[HypercomP2100Driver-doesPairUp] Either response / request Message Code is null/0 length - so doesn't pair up\n");
                        return false;
                    }               
                   responseString = new String(msgCode);           
                   requestString = new String(requestMessageCode);           
                   if(responseString.equalsIgnoreCase(new String(END))&& requestString.equalsIgnoreCase(new String(DAR))) paired=true;
                   if(responseString.equalsIgnoreCase(new String(DER))&& requestString.equalsIgnoreCase(new String(DEV))) paired=true;
                   if(paired){
                       debugTime("[HypercomP2100Driver-doesPairUp] Request:"+requestString+" pairs OK with Response:"+responseString+"\n");
                       if(dataField != null && dataField.length>1 &&  dataFieldRequest.length>1 && responseString.equalsIgnoreCase(new String(DER))){
                           if(dataField[1]!= dataFieldRequest[1]){
                               debugTime("[HypercomP2100-doesPairUp] Command level check - Response:"+(char)dataField[1]+" does not pair with Request:"+(char)dataFieldRequest[1]+" in data field\n");
                           }
                       }
                   }else{
                    debugTime("[HypercomP2100Driver-doesPairUp] WARNING! Request:"+requestString+" does NOT pair with Response:"+responseString+"\n");                       
                   }
                } catch(Exception e){
                    if(isDebugOn()){e.printStackTrace();}
                    debugTime("[HypercomP2100Driver-doesPairUp] Exception:"+e.getMessage()+"\n");
                }
                return paired;                                            
          }
            /**
             * Hex text of a byte, with the character added when it lies between 0x20 and 0x7f.
             */
            private String makePrintable(byte in){
                if (in>=0x20 && in<= 0x7f){
                    return "0x"+Integer.toHexString(in&0xff)+"("+(char)in+") ";
                } else{
                    return "0x"+Integer.toHexString(in&0xff)+" ";
                }
            }
          /**
           * Logs every field of the packet on one line; it returns at once when debug is off.
           */
          private void debugPacket(){
              if(isDebugOn()==false) return;      
              try{
                  StringBuffer responseStr = new StringBuffer();
                  if(isValid){responseStr.append("** VALID ** ");}
                  else{responseStr.append("** NOT VALID ** ");}
                  responseStr.append("[MSG.CODE:"+debugBytesString(msgCode,true)+"] ");
                  responseStr.append("[STAN:"+stanInt+"("+makePrintable(stan)+")"+"]");
                  responseStr.append("[EPOS_ID:"+debugBytesString(eposID,true)+"] ");
                  responseStr.append("[MSG STATUS:"+makePrintable(msgStatus)+"] ");
                  responseStr.append("[APP STATUS:"+makePrintable(appStatus)+"] ");
                  responseStr.append("[DATA LENGTH:"+debugBytesString(dataFieldLengthAscii,true)+" (int:"+dataFieldLengthInt+") ]");
                  responseStr.append("[DATA FIELD:"+debugBytesString(dataField,true)+"] ");
                  responseStr.append("[BCC:"+makePrintable(bcc)+")] ");
                  responseStr.append("[STS RESP CODE:"+debugBytesString(STSRespCode,false)+"] ");
                  debugTime("[HypercomP2100Driver-debugPacket]"+responseStr.toString()+"\n");
              } catch(Exception e){
                  if(isDebugOn()){e.printStackTrace();}
                  debugTime("[HypercomP2100Driver-debugPacket] Exception :"+e.getMessage()+"\n");
              } 
          }
     }
}
