/*
 * Drives a serial PIN pad smart-card reader by turning reader-level commands into framed pad
 * commands, and pad replies back into byte arrays that end in a status word. protocolLayer asks
 * STSAPDUTranslator for a numeric command code and dispatches on it. Most branches build a pad
 * command and send it through transportLayer, which frames it with pack224 between STX and ETX,
 * tries up to comms_tries_max times and checks each reply with unpack224; the baud-rate change
 * uses the text-encoded transportLayerASCII instead. SAFEPADResponseProcessing maps pad status
 * bytes to 90 00 or to error arrays from STSSerialPortConstants, and PIN entry runs in
 * doPINUnsafeEnhanced or doPINUnsafeBasic, which read keys one at a time and send a VERIFY command
 * with a plain or enciphered PIN block. Shared mutable state is powerOn, the three wait times set
 * by reset and by commands 7, 8 and 17, and protectPowerIndicator, which the enhanced PIN routine
 * clears while it writes to the display.
 */
package sts.drivers.cardholder;

import java.awt.Toolkit;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.comm.UnsupportedCommOperationException;

import sts.businesslogic.enhancedPinVerification;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * A driver for the Fortronic SafePad Serial Port PIN Pad Reader
 */
public class SafePadTLP224Driver extends STSSerialSmartPinPadReader
{
    /**
     * Fixed identification text that getVersion returns unchanged.
     */
    private static final String version="Ingenico Fortronic SafePad Serial Port PIN Pad Smart Card Reader 1.80 16/09/2003";
    
    /** Driver version information. */
    public String getVersion()
    {
        return version;
    }
    
    /**
     * Maps each incoming reader command to the integer code that protocolLayer switches on; when
     * translation throws, protocolLayer returns that exception's error response instead of a code.
     */
    private STSAPDUTranslator translator=new STSAPDUTranslator();
    
    /**
     * Set only by a successful power-on (command 10); cleared by reset, by power-off, by a failed
     * power-on or reset, and when a presence check finds no card. Display writes use it to decide
     * whether to redraw the indicator.
     */
    private boolean powerOn=false;
    /**
     * Insertion, removal and key-press waits in milliseconds. reset sets each to 15000 and
     * commands 7, 8 and 17 can overwrite them, so a value supplied once stays in force for later
     * commands that omit it.
     */
    protected int iWaitInsertTime; 
    protected int iWaitRemoveTime;
    protected int iwaitKeyPress;
    /**
     * When true, a successful text write (command 15) redraws LED1_ON while the card is powered;
     * doPINUnsafeEnhanced sets it false for its own prompts and back to true on each of its exits.
     */
    protected boolean protectPowerIndicator=true;

    /**
     * Returned verbatim for command code 2, without being built or checked here.
     */
    private final byte []CAPABILITIES=
    {
        (byte)0x6D,(byte)0x83,    0,    0,    0,    3,(byte)'\r',
        
        (byte)0,(byte)0,
        (byte)0,(byte)0,(byte)2,(byte)0,
        (byte)0x90,
        (byte)0
    };
 
    /**
     * Offsets into the incoming command array: STA is byte 0, CMP+1 (index 4) holds a length, and
     * data begins at CMP+2 (index 5).
     */
    private final int STA=0;                        // command address
    
    private final int CMP=3;                        // parameters address

    /**
     * Display command prefix. Each cursor array adds a one-byte length of 1 and a single control
     * byte, and case 15 reuses that third byte of each to position text.
     */
    private final byte []AFFICHE={(byte)'P'};
    private final byte []AFFICHE_CLRHOME={(byte)'P',(byte)0x01,(byte)0x0C};    
    private final byte []AFFICHE_CURSHOME={(byte)'P',(byte)0x01,(byte)0x14};
    private final byte []AFFICHE_CURSLEFT={(byte)'P',(byte)0x01,(byte)0x08};
    private final byte []AFFICHE_CURSRIGHT={(byte)'P',(byte)0x01,(byte)0x09};
    private final byte []AFFICHE_CURSCHLN={(byte)'P',(byte)0x01,(byte)0x0D};

    private final byte []APDU={(byte)0xDC};
    /**
     * Baud-change command; it is not final because case 0 rewrites its second byte to 0x10 plus a
     * rate index before each send.
     */
    private byte []CHANGVITE={(byte)0x03,(byte)0x10};
    private final byte []IDCP8={(byte)'L'};
    /**
     * Both indicator commands are display ('P') commands of the same shape; they differ only in
     * the last character written, '*' for on and a space for off.
     */
    private final byte []LED1_ON={(byte)'P',(byte)0x03,(byte)0x14,(byte)0x08,(byte)'*'};
    private final byte []LED1_OFF={(byte)'P',(byte)0x03,(byte)0x14,(byte)0x08,(byte)' '};
    private final byte []MHT={(byte)'M'};
    /**
     * Power-on template; case 10 copies it and sets byte 1 to the insertion wait in whole seconds.
     */
    private final byte []MST={(byte)'n',(byte)0x00,(byte)0x00,(byte)0x00};
    private final byte []RSTCARTE={(byte)'o',(byte)0x00};
    private final byte []READ_VERSION={(byte)'C',(byte)'V',(byte)'0'};
    /**
     * Key-read template; case 17 copies it and sets byte 3 to the key wait in whole seconds.
     */
    private final byte []SAISIE={(byte)'Q',(byte)0x01,(byte)0x04,(byte)0x00};
    /**
     * Display command that case 0 sends after the baud change, to check that the pad answers at
     * the port's rate.
     */
    private final byte []SHOW_EMVELINK=
    { (byte)'P',(byte)0x1B,(byte)0x0C,(byte)'\t',(byte)'\t',(byte)'\t',(byte)'\t',(byte)'E',
      (byte)'m',(byte)'v',(byte)'e',(byte)'l',(byte)'i',(byte)'n',(byte)'k',(byte)'\r',
      (byte)'\t',(byte)'S',(byte)'e',(byte)'l',(byte)'f',(byte)'-',(byte)'t',(byte)'e',  
      (byte)'s',(byte)'t',(byte)'.',(byte)'.',(byte)'.' };

    /**
     * Status byte at the start of a successful pad reply; the transport methods return reply
     * bodies with the status first.
     */
    private final byte SAFEPAD_OK=0;
    
    /**
     * Status word appended to or returned for successful results; RESP_CARD_IN and RESP_CARD_OUT
     * put a presence flag in front of it.
     */
    private final byte []RESP_OK={(byte)0x90,(byte)0x00};
    private final byte []RESP_CARD_IN={(byte)0xFF,(byte)0x90,(byte)0x00};
    private final byte []RESP_CARD_OUT={(byte)0x00,(byte)0x90,(byte)0x00};
    
    /**
     * Rate that case 0 falls back to between baud-change attempts; also the 9600 case when the
     * rate index is picked.
     */
    private final int DEFAULT_PORT_BAUDRATE=9600;
    
    public void open() throws STSCardReaderException
    {
        // Opens the port through the superclass first, then reset restores the default waits and
        // clears powerOn before any command runs.
        super.open();
        reset();
    }

    /**
     * Entry point for every reader command. In success cases the returned array ends in 90 00;
     * otherwise it is an error array from STSSerialPortConstants or from
     * SAFEPADResponseProcessing.
     */
    protected byte[] protocolLayer(byte []command,int timeout)
    {
        if (!state)
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        int APDUCode;
        try
        {
            APDUCode=translator.translateAPDU(command);
        }
        catch (STSCardReaderException e)
        {
            return e.getErrorResponse();
        }
    
         switch (APDUCode)
         {
             // Connection set-up: clears driver state, then asks the pad to switch to the rate
             // currently configured on the port.
             case 0:                                    // connection set-up
                 int PORT_BAUDRATE;
                 
                 reset();
                 
                 PORT_BAUDRATE=port.connection.getBaudRate();
                 
                 // The byte is reset to its base before the OR, so repeated set-ups do not
                 // accumulate bits. For example 19200 gives 0x10|0x05 = 0x15; a rate not listed is
                 // rejected before anything is sent.
                 CHANGVITE[1]=(byte)0x10;
                 switch (PORT_BAUDRATE)
                 {
                     case 1200:
                         CHANGVITE[1]|=0x01;
                         break;
                     
                     case 2400:
                         CHANGVITE[1]|=0x02;
                         break;
                     
                     case 4800:
                         CHANGVITE[1]|=0x03;
                         break;
                         
                     case DEFAULT_PORT_BAUDRATE:
                         CHANGVITE[1]|=0x04;
                         break;
                         
                     case 19200:
                         CHANGVITE[1]|=0x05;
                         break;
                         
                     case 38400:
                         CHANGVITE[1]|=0x06;
                         break;
                         
                     case 57600:
                         CHANGVITE[1]|=0x07;
                         break;
                         
                     case 115200:
                         CHANGVITE[1]|=0x08;
                         break;
                     
                     default:
                         return STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND;
                 }
                 
                 byte []SAFEPADCommandResponse=STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
             
                 // At most two attempts. Each sends the change request in text framing, and a
                 // first reply byte of 4 or 10 ends set-up at once with the rejected-command
                 // mapping. Otherwise the port parameters are re-applied at the requested rate and
                 // the framed display command is sent; an OK reply stops the loop, while any other
                 // reply puts the port back to 9600 for the next attempt.
                 for (int ix=0;ix<2;ix++)
                 {
                     SAFEPADCommandResponse=transportLayerASCII(CHANGVITE,timeout);
                 
                     if ((SAFEPADCommandResponse[0]==4) || (SAFEPADCommandResponse[0]==10))
                         return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                     
                     port.connection.setBaudRate(PORT_BAUDRATE);
                     try
                     {
                         port.updateSerialPortParameters(port.connection);
                     }
                     catch (STSSerialPortException e)
                     {
                         return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                     }
                 
                     SAFEPADCommandResponse=transportLayer(SHOW_EMVELINK,timeout);
                 
                     if (SAFEPADCommandResponse[0]==SAFEPAD_OK)
                         break;
                 
                     // The fallback means the next attempt sends its change request at
                     // DEFAULT_PORT_BAUDRATE.
                     port.connection.setBaudRate(DEFAULT_PORT_BAUDRATE);
                     try
                     {
                         port.updateSerialPortParameters(port.connection);
                     }
                     catch (STSSerialPortException e)
                     {
                         return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                     }
                 }
                  
                 // Maps the last display reply: 90 00 when the loop broke on success, otherwise
                 // the error from the second failed attempt.
                 return SAFEPADResponseProcessing(SAFEPADCommandResponse);

             // Hardware version: an error status is mapped as usual; otherwise the whole pad
             // reply, status byte included, is returned with 90 00 appended.
             case 1:                                    // hardware version
                 SAFEPADCommandResponse=transportLayer(READ_VERSION,timeout);
                 if (SAFEPADCommandResponse[0]!=SAFEPAD_OK)
                     return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                 else
                     return unpackSAFEPADResponse(SAFEPADCommandResponse);                   

             case 2:                                    // capabilities
                 return CAPABILITIES;

             // Pass-through: command[4] is the pad command length and the pad command starts at
             // command[5]. For example, a 7-byte command with command[4]=2 sends only command[5]
             // and command[6].
             case 5:                                    // pass-through SafePad command
             {
                 byte []SAFEPADCommandRequest=new byte[command[CMP+1] & 0xFF];
                 
                 System.arraycopy(command,CMP+2,SAFEPADCommandRequest,0,SAFEPADCommandRequest.length);
                 
                 SAFEPADCommandResponse=transportLayer(SAFEPADCommandRequest,timeout);
                 
                 // A reply whose first byte is anything but -114 is returned in full with 90 00
                 // appended, so other pad status bytes stay visible in front of it; a -114 reply
                 // is returned unchanged.
                 if ((SAFEPADCommandResponse[0])!=-114)
                 {
                     byte []response=new byte[SAFEPADCommandResponse.length+2];
                     
                     System.arraycopy(SAFEPADCommandResponse,0,response,0,response.length-2);
                     response[response.length-2]=RESP_OK[0];
                     response[response.length-1]=RESP_OK[1];
                     
                     return response;
                 }
                 else
                     return SAFEPADCommandResponse;
             }

            // Card presence: status 0 or -29 counts as a card present. Any other reply, transport
            // errors included, turns the indicator off, clears powerOn and reports no card.
            case 6:                                     // is a card present
                SAFEPADCommandResponse=transportLayer(IDCP8,timeout);
                if ((SAFEPADCommandResponse[0]==0) ||
                      (SAFEPADCommandResponse[0]==-29))
                    return RESP_CARD_IN;
                else
                {
                    transportLayer(LED1_OFF,timeout);
                    powerOn=false;
                    return RESP_CARD_OUT;
                }                                         

             case 7:                                    // wait for card insertion
                // An optional wait follows when command[4] is 2: command[5] and command[6] form a
                // big-endian millisecond count. For example 0x3A 0x98 gives 58*256+152 = 15000.
                if ((command.length>(CMP+2))&&(command[CMP+1]==2))
                    iWaitInsertTime=256*(0xFF & command[CMP+2])+(0xFF & command[CMP+3]);                                                       

                // Polls presence until the pad reports a card. The deadline is checked before each
                // poll, so expiry returns TIMEOUT_HAS_EXPIRED, and each poll may itself take up to
                // timeout ms.
                long timeUp=System.currentTimeMillis()+iWaitInsertTime;                                                       

                do
                {
                    if (System.currentTimeMillis()>timeUp)
                        return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
                    
                    SAFEPADCommandResponse=transportLayer(IDCP8,timeout);
                }
                while ((SAFEPADCommandResponse[0]!=0) &&
                        (SAFEPADCommandResponse[0]!=-29));
                
                return RESP_OK;
                
             case 8:                                    // wait for card removal
                if ((command.length>(CMP+2))&&(command[CMP+1]==2))
                    iWaitRemoveTime=256*(0xFF & command[CMP+2])+(0xFF & command[CMP+3]);                                                       

                // Same polling as for insertion, but it waits until the reply is neither 0 nor
                // -29, that is until presence is no longer reported.
                timeUp=System.currentTimeMillis()+iWaitRemoveTime;                                                       

                do
                {
                    if (System.currentTimeMillis()>timeUp)
                        return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
                    
                    SAFEPADCommandResponse=transportLayer(IDCP8,timeout);
                }
                while ((SAFEPADCommandResponse[0]==0) ||
                        (SAFEPADCommandResponse[0]==-29));
                
                return RESP_OK;
                
             // Power off: the indicator is cleared and powerOn dropped before the power-down
             // command is sent, whatever that command's result.
             case 9:                                    // switch the card off
                {
                    transportLayer(LED1_OFF,timeout);
                    powerOn=false;
                    
                    SAFEPADCommandResponse=transportLayer(MHT,timeout);
                    
                    return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                }

             case 10:                                   // switch the card on
                {
                    byte []SAFEPADCommandRequest=new byte[MST.length];
                    
                    System.arraycopy(MST,0,SAFEPADCommandRequest,0,MST.length);
                    
                    // The pad receives the insertion wait in seconds (15000 ms gives 15), and the
                    // transport timeout is extended by the same amount so the read can outlast the
                    // pad's own wait.
                    SAFEPADCommandRequest[STA+1]=(byte)(iWaitInsertTime/1000);
                        
                    SAFEPADCommandResponse=transportLayer(SAFEPADCommandRequest,timeout+iWaitInsertTime);
                    
                    if (SAFEPADCommandResponse[0]==SAFEPAD_OK)
                    {
                        transportLayer(LED1_ON,timeout);
                        powerOn=true;
                        
                        // Builds the answer from the reply minus its first CMP+1 bytes, leaving
                        // room for 90 00. A 10-byte reply gives an 8-byte array: reply bytes 4..9
                        // go to positions 0..5, then 90 00 to 6 and 7.
                        byte []APDUResponse=new byte[SAFEPADCommandResponse.length-2];
                        
                        System.arraycopy(SAFEPADCommandResponse,CMP+1,APDUResponse,0,SAFEPADCommandResponse.length-CMP-1);
                        
                        APDUResponse[APDUResponse.length-2]=RESP_OK[0];
                        APDUResponse[APDUResponse.length-1]=RESP_OK[1];

                        return APDUResponse;
                    }
                    else
                    {
                        transportLayer(LED1_OFF,timeout);
                        powerOn=false;
                        
                        return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                    }
                }
             
             // Reset uses the same reply layout as power-on but leaves the indicator as it is on
             // success; a failure turns the indicator off and clears powerOn.
             case 11:                                   // reset the card
                 {    
                    SAFEPADCommandResponse=transportLayer(RSTCARTE,timeout);
                    
                    if (SAFEPADCommandResponse[0]==SAFEPAD_OK)
                    {
                        byte []APDUResponse=new byte[SAFEPADCommandResponse.length-2];

                        System.arraycopy(SAFEPADCommandResponse,CMP+1,APDUResponse,0,SAFEPADCommandResponse.length-CMP-1);
                        APDUResponse[APDUResponse.length-2]=RESP_OK[0];
                        APDUResponse[APDUResponse.length-1]=RESP_OK[1];

                        return APDUResponse;
                    }
                    else
                    {
                        transportLayer(LED1_OFF,timeout);
                        powerOn=false;
                     
                        return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                    }
                 }
             
            // Code 13 is answered with 90 00 without contacting the pad.
            case 13:
                return RESP_OK;

            // Plain PIN: the command must be exactly 8 bytes long, and its bytes at index 5 and 6
            // become pinData. The PIN routines read pinData only in their enciphered branch.
            case 301:                                   // plain PIN entry
                if (command.length!=8)
                    return STSSerialPortConstants.INVALID_INSTRUCTION;

                byte []pinData=new byte[2];
                pinData[0]=command[CMP+2];
                pinData[1]=command[CMP+3];

                return doPINUnsafe(pinData,false,timeout);
            
            // Enciphered PIN: every byte from index 5 up to the one before the last becomes
            // pinData, so a 10-byte command gives 4 bytes. The PIN routines then take the exponent
            // choice from pinData[2] and need at least 17 modulus bytes from index 3 onward.
            case 302:                                   // enciphered PIN entry
                if (command.length<10)
                    return STSSerialPortConstants.INVALID_INSTRUCTION;

                pinData=new byte[command.length-6];
                System.arraycopy(command,CMP+2,pinData,0,pinData.length);

                return doPINUnsafe(pinData,true,timeout);
                 
            // Display text: command[4] is a length L that counts two positioning bytes at index 5
            // and 6, followed by L-2 text bytes from index 7. When both positioning bytes are zero
            // the text is sent as is; otherwise two cursor codes chosen by the flag at index 6
            // precede command[5]-1 cursor-right codes.
            case 15:                                    // display text
            {
                byte []SAFEPADCommandRequest;
                int    iy=2;

                if ((command[CMP+2]==0)&&(command[CMP+3]==0))
                    SAFEPADCommandRequest=new byte[command[CMP+1]];
                else
                {
                    // Size is L+column+1: two header bytes, two positioning codes, column-1 moves
                    // and L-2 text bytes. For example L=5, column=4 and flag 1 give 10 bytes: 'P',
                    // 8, two home codes, three right moves and three text bytes.
                    SAFEPADCommandRequest=new byte[command[CMP+1]+command[CMP+2]+1];

                    // Flag 0 gives two line-change codes, an odd flag gives two home codes, and an
                    // even non-zero flag gives home followed by line change.
                    if (command[CMP+3]==0)
                    {
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSCHLN[2];
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSCHLN[2];
                    }
                    else if ((command[CMP+3] & 0x01)!=0)
                    {
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSHOME[2];
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSHOME[2];
                    }
                    else
                    {
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSHOME[2];
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSCHLN[2];
                    }

                    for (int ix=0;ix<command[CMP+2]-1;ix++)
                        SAFEPADCommandRequest[iy++]=AFFICHE_CURSRIGHT[2];
                }

                SAFEPADCommandRequest[0]=AFFICHE[0];
                // The pad length byte counts everything after the two header bytes.
                SAFEPADCommandRequest[1]=(byte)(SAFEPADCommandRequest.length-2);

                System.arraycopy(command,CMP+4,SAFEPADCommandRequest,iy,command[CMP+1]-2);

                SAFEPADCommandResponse=transportLayer(SAFEPADCommandRequest,timeout);

                if (SAFEPADCommandResponse[0]==SAFEPAD_OK)
                {
                    // Redraws the indicator after a successful write while the card is powered,
                    // unless protectPowerIndicator is cleared.
                    if (powerOn&&protectPowerIndicator)
                        transportLayer(LED1_ON,timeout);

                    return RESP_OK;
                }
                else
                    return SAFEPADResponseProcessing(SAFEPADCommandResponse);
            }
                 
                 case 17:                               // wait for a key press
                     // The key wait comes from command[5..6] as in cases 7 and 8, but is raised to
                     // at least 1000 ms so that the whole-second value sent to the pad is at least
                     // 1.
                     if ((command.length>(CMP+2))&&(command[CMP+1]==2))
                     {
                         iwaitKeyPress=256*(0xFF & command[CMP+2])+(0xFF & command[CMP+3]);
                         
                         if (iwaitKeyPress<1000)
                             iwaitKeyPress=1000;
                     }
                     
                     byte []SAFEPADCommandRequest=new byte[SAISIE.length];
                     System.arraycopy(SAISIE,0,SAFEPADCommandRequest,0,SAISIE.length);
                     
                     // For example 2500 ms sends 2 seconds to the pad while the transport waits
                     // timeout+2500 ms.
                     SAFEPADCommandRequest[STA+3]=(byte)(iwaitKeyPress/1000);
                     
                     SAFEPADCommandResponse=transportLayer(SAFEPADCommandRequest,timeout+iwaitKeyPress);
                     
                     if (SAFEPADCommandResponse[0]==SAFEPAD_OK)
                     {
                         byte []APDUResponse=new byte[3];

                         // The key is the second reply byte. 'D', 'E' and 'F' are rewritten to 27,
                         // -63 and 13, the values the PIN loops treat as cancel, delete and enter.
                         APDUResponse[0]=SAFEPADCommandResponse[1];
                         
                         if (APDUResponse[0]=='D')
                             APDUResponse[0]=27;
                         else if (APDUResponse[0]=='E')
                             APDUResponse[0]=-63;
                         else if (APDUResponse[0]=='F')
                             APDUResponse[0]='\r';
                         
                         APDUResponse[1]=RESP_OK[0];
                         APDUResponse[2]=RESP_OK[1];
                         
                         return APDUResponse;
                     }
                     else
                         return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                     
                 // The bell is the host's system beep; nothing is sent to the pad.
                 case 18:                               // bell
                     Toolkit.getDefaultToolkit().beep();
                     return RESP_OK;
                                      
                 case 19:                               // LED on / off
                     // command[3] selects the indicator state: -128 (0x80) lights it, 0 clears it,
                     // and any other value is not supported. powerOn is left untouched.
                     if (command[STA+3]==-128)
                     {
                         SAFEPADCommandResponse=transportLayer(LED1_ON,timeout);
                         return SAFEPADResponseProcessing(SAFEPADCommandResponse);                          
                     }
                     else if (command[STA+3]==0)
                     {
                         SAFEPADCommandResponse=transportLayer(LED1_OFF,timeout);
                         return SAFEPADResponseProcessing(SAFEPADCommandResponse);                          
                     }
                     
                     return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                                          
                 // APDU exchange: the whole incoming command is sent behind the APDU prefix byte.
                 // A two-byte reply that starts with the general-error byte is passed through, a
                 // status other than 0 or -25 is mapped, and otherwise the leading status byte is
                 // stripped and the remaining bytes are returned.
                 case 20:                               // APDU exchange with the card
                 {
                     byte []request=new byte[command.length+1];
                     
                     request[0]=APDU[0];
                     System.arraycopy(command,0,request,1,command.length);
                     
                     SAFEPADCommandResponse=transportLayer(request,timeout);
                     if ((SAFEPADCommandResponse.length==2) && (SAFEPADCommandResponse[0]==STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]))
                         return SAFEPADCommandResponse;
                     if ((SAFEPADCommandResponse[0]!=0) && (SAFEPADCommandResponse[0]!=-25))                     
                         return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                     
                     byte []APDUResponse=new byte[SAFEPADCommandResponse.length-1];
                     
                     System.arraycopy(SAFEPADCommandResponse,1,APDUResponse,0,APDUResponse.length);
                                          
                     return APDUResponse;
                 }
                 
                 // Cursor and clear commands send a fixed control sequence and map its status;
                 // codes 112 and 113 both send the line change.
                 case 104:                              // clear display
                     SAFEPADCommandResponse=transportLayer(AFFICHE_CLRHOME,timeout);
                     return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                                     
                 case 105:                              // cursor home
                     SAFEPADCommandResponse=transportLayer(AFFICHE_CURSHOME,timeout);
                     return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                    
                 case 110:                              // cursor left
                     SAFEPADCommandResponse=transportLayer(AFFICHE_CURSLEFT,timeout);
                     return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                    
                 case 111:                              // cursor right
                     SAFEPADCommandResponse=transportLayer(AFFICHE_CURSRIGHT,timeout);
                     return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                    
                 case 112:                              // change line
                 case 113:
                     SAFEPADCommandResponse=transportLayer(AFFICHE_CURSCHLN,timeout);
                     return SAFEPADResponseProcessing(SAFEPADCommandResponse);
                 
                 default:
                     return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
    }

    /**
     * Appends 90 00 after a copy of the whole pad reply, status byte included.
     */
    private byte []unpackSAFEPADResponse(byte []SAFEPADResponse)
    {
        byte []response=new byte[SAFEPADResponse.length+2];
                         
        System.arraycopy(SAFEPADResponse,0,response,0,SAFEPADResponse.length);
                        
        response[response.length-2]=RESP_OK[0];
        response[response.length-1]=RESP_OK[1];
                        
        return response;
    }
    
    /**
     * Status 0 becomes RESP_OK. Otherwise the result is three bytes: the pad status followed by
     * the general-error pair, whose last byte is replaced by a more specific constant for the
     * listed status groups. Statuses that are not listed keep the general-error bytes.
     */
    private byte []SAFEPADResponseProcessing(byte []SAFEPADResponse)
    {
        if (SAFEPADResponse[0]==SAFEPAD_OK)
            return RESP_OK;        
        
        byte []ErrorResponse=new byte[3];
        
        ErrorResponse[0]=SAFEPADResponse[0];
        ErrorResponse[1]=STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0];
        ErrorResponse[2]=STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1];
        
        switch (SAFEPADResponse[0])
        {
            // -114 instead returns the first two reply bytes unchanged, so this case needs a reply
            // of at least two bytes.
            case -114:
                ErrorResponse=new byte[2];
                ErrorResponse[0]=SAFEPADResponse[0];
                ErrorResponse[1]=SAFEPADResponse[1];
                
                break;

            case -1:
                ErrorResponse[2]=STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1];
                break;
                
            case 1:
            case 4:
            case 10:
                ErrorResponse[2]=STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
                break;

            case 34:
                ErrorResponse[2]=STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1];
                break;
                
            case -9:
            case -5:
                ErrorResponse[2]=STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
                break;
                
            case -96:
            case -94:
            case -93:
            case -92:
            case -32:
            case -30:
            case -29:
            case -25:
                ErrorResponse[2]=STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
                break;
        }
        
        return ErrorResponse;
    }
    
    
    /**
     * Number of sends per command in both transport methods before
     * SERIAL_PORT_COMMUNICATIONS_ERROR is returned.
     */
    private final int comms_tries_max=3;
    
    /**
     * Inner-frame header bytes. The Tx values start frames built by pack224, and the Rx values are
     * what unpack224 and isNotify accept at the start of a reply; the plain form carries a
     * one-byte length and the e form a zero byte plus a two-byte length.
     */
    private final byte Tx224_ACK   =(byte)0x68;
    private final byte Rx224_ACK   =(byte)0x62;
    private final byte Tx224_ACKe  =(byte)0x69;
    private final byte Rx224_ACKe  =(byte)0x63;
    private final byte Tx224_NAK   =(byte)0xE8;
    private final byte Rx224_NAK   =(byte)0xE2;
    private final byte Tx224_NAKe  =(byte)0xE9;
    private final byte Rx224_NAKe  =(byte)0xE3;
    
    /**
     * Delimiters that transportLayer puts around every frame and expects around every reply.
     */
    private final byte F224_STX=0x02;
    private final byte F224_ETX=0x03;

    /**
     * Sends one pad command and returns the reply body, status byte first, or an error array. The
     * method is synchronized on the driver instance, so two threads cannot interleave frames
     * through it.
     */
    public synchronized byte []transportLayer(byte []SAFEPADCommand,int timeout)
    {
        try
        {
            if (!state)
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

            byte []F224Response_1,F224Response_2;

            byte []F224Command_1;

            if ((F224Command_1=pack224(SAFEPADCommand))==null)
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

            // Wire frame: STX, the pack224 output, then ETX. For example the one-byte command 'L'
            // becomes STX, 0x68, 0x01, 'L', LRC, ETX, six bytes in all.
            byte []F224Command_2=new byte[F224Command_1.length+2];

            System.arraycopy(F224Command_1,0,F224Command_2,1,F224Command_1.length);

            F224Command_2[0]=F224_STX;
            F224Command_2[F224Command_2.length-1]=F224_ETX;

            // A bad STX, a missing ETX or a failed inner check causes the whole frame to be
            // resent. An empty read returns SERIAL_PORT_NOT_RESPONDING at once, and a two-byte
            // communications-error pair from the port is passed through unchanged.
            for (int comms_tries=0;comms_tries<comms_tries_max;comms_tries++)
            {
                F224Response_2=port.physicalLayer(F224Command_2,timeout);

                if (F224Response_2.length==0)
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;

                if (F224Response_2[0]!=F224_STX)
                {
                    if ((F224Response_2.length==2) && (F224Response_2[0]==STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[0]) &&
                            (F224Response_2[1]==STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1]))
                        return F224Response_2;

                    continue;
                }

                if (F224Response_2[F224Response_2.length-1]!=F224_ETX)
                    continue;

                if (F224Response_2.length<2)
                    continue;

                // Strips STX and ETX, so unpack224 sees only the header, data and LRC.
                F224Response_1=new byte[F224Response_2.length-2];

                System.arraycopy(F224Response_2,1,F224Response_1,0,F224Response_1.length);

                byte []SAFEPADResponse;
                if ((SAFEPADResponse=unpack224(F224Response_1))!=null)
                    return SAFEPADResponse;
            }
        }
        catch (IOException e)
        {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
        catch (UnsupportedCommOperationException e)
        {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    }
    
    /**
     * Variant used only for the baud change: it sends the same packed frame converted to text by
     * STSPacking.fromPackedByte, followed by an ETX character and with no leading STX.
     */
    private byte []transportLayerASCII(byte []SAFEPADCommand,int timeout)
    {
        try
        {
            if (!state)
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

            byte []F224Response_1,F224Response_2;

            byte []F224Command_1;

            if ((F224Command_1=pack224(SAFEPADCommand))==null)
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

            byte []F224Command_2=(new String(STSPacking.fromPackedByte(F224Command_1,0,F224Command_1.length)+(char)F224_ETX)).getBytes();
            
            for (int comms_tries=0;comms_tries<comms_tries_max;comms_tries++)
            {
                F224Response_2=port.physicalLayer(F224Command_2,timeout);
                
                if (F224Response_2.length==0)
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;

                if ((F224Response_2.length==2) && (F224Response_2[0]==STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[0]) &&
                        (F224Response_2[1]==STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1]))
                    return F224Response_2;

                // A reply must end in ETX and hold at least four bytes. The characters before the
                // ETX are converted back into an array half the reply length; for example a 9-byte
                // reply (8 characters plus ETX) gives 4 bytes for unpack224.
                if (F224Response_2[F224Response_2.length-1]!=F224_ETX)
                    continue;

                if (F224Response_2.length<4)
                    continue;

                F224Response_1=new byte[F224Response_2.length/2];
                
                try
                {
                    STSPacking.toPackedByte(F224Response_1,0,new String(F224Response_2),0,F224Response_2.length-1);
                }
                catch (STSPackingException e)
                {
                    // Text that cannot be converted counts as a bad reply and triggers a resend.
                    continue;
                }

                byte []SAFEPADResponse;
                if ((SAFEPADResponse=unpack224(F224Response_1))!=null)
                    return SAFEPADResponse;
            }
        }
        catch (IOException e)
        {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
        catch (UnsupportedCommOperationException e)
        {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    }    

    /**
     * Builds the inner frame. Up to 254 data bytes get Tx224_ACK and a one-byte length; 255 to 300
     * bytes get Tx224_ACKe, a zero byte and a big-endian length. Data and an LRC byte follow.
     * Longer data returns null, which both transport methods report as a communications error.
     */
    private byte []pack224(byte []data)
    {
        byte []response=null;
        int  destPtr=0;

        if (data.length<=254)
        {
            response=new byte[data.length+3];

            response[destPtr++]=Tx224_ACK;
            response[destPtr++]=(byte)data.length;
        }
        else
        {
            if (data.length>300)
                return null;

            response=new byte[data.length+5];

            response[destPtr++]=Tx224_ACKe;
            response[destPtr++]=(byte)0x00;
            // For example 280 bytes give length bytes 1 and 24 (256+24).
            response[destPtr++]=(byte)(data.length/256);
            response[destPtr++]=(byte)(data.length%256);
        }

        System.arraycopy(data,0,response,destPtr,data.length);

        // The LRC is the XOR of every byte before it, so the XOR over the whole frame including
        // the LRC is zero, which is the test unpack224 applies.
        int lrc_byte=response.length-1;

        response[lrc_byte]=0;
        
        for (int ix=0;ix<response.length-1;ix++)
            response[lrc_byte]^=response[ix];

        return response;
    }

    /**
     * A short reply needs more than 3 bytes, Rx224_ACK first and data[1] equal to the data length.
     * An extended reply needs more than 5 bytes, Rx224_ACKe, a zero byte and a big-endian length
     * in data[2..3]. Any mismatch, or a non-zero XOR over all bytes, returns null, which makes the
     * transport resend.
     */
    private byte []unpack224(byte []data)
    {
        byte []response=null;
        byte lrc=0;


        if ((data.length>3) && (data[0]==Rx224_ACK))
        {
            if ((data.length-3)!=(0xFF & data[1]))
                return null;

            for (int ix=0;ix<data.length;ix++)
                lrc^=data[ix];

            response=new byte[data.length-3];
        }
        else if ((data.length>5) && (data[0]==Rx224_ACKe))
        {
            if (data[1]!=0)
                return null;

            if ((data.length-5)!=(256*(0xFF & data[2])+(0xFF & data[3])))
                return null;

            for (int ix=0;ix<data.length;ix++)
                lrc^=data[ix];

            response=new byte[data.length-5];
        }
        else
            return null;

        if (lrc!=0)
            return null;

        // The data start is the frame length minus the data length minus the LRC byte: offset 2
        // for short frames and 4 for extended ones.
        System.arraycopy(data,data.length-response.length-1,response,0,response.length);

        return response;
    }
    
    // true once a whole frame, or something that cannot start one, has been received
    public boolean isNotify(byte []data,int length)
    {
        // On the wire a short frame is its data length plus 5 bytes (STX, two header bytes, LRC,
        // ETX) and an extended one is plus 7, which the default case compares against. For example
        // a short reply with 3 data bytes completes at length 8, and lengths 2 to 4 only check the
        // reply header byte.
        switch (length)
        {
            case 0:
                return true;

            case 1:
                if (data[0]!=F224_STX)
                    return true;
                
                break;
                
            case 2:
            case 3:
            case 4:
                if (data[0]!=F224_STX)
                    return true;

                if ((data[1]!=Rx224_ACK)&&(data[1]!=Rx224_ACKe))
                    return true;

                break;
                
            default:
                if (data[0]!=F224_STX)
                    return true;

                if (data[1]==Rx224_ACK)
                {
                    if ((length-5)>=(0xFF & data[2]))
                        return true;
                }
                else
                {
                    if (data[1]==Rx224_ACKe)
                    {
                        if ((length-7)>=(256*(0xFF & data[3])+(0xFF & data[4])))
                            return true;
                    }
                    else
                        return true;
                }

                break;
        }
        
        return false;
    }
    
    /**
     * Restores powerOn to false and all three waits to 15000 ms; called from open and from
     * connection set-up.
     */
    final void reset()
    {
        powerOn=false;
        
        iWaitInsertTime=15000;                                                       
        iWaitRemoveTime=15000;
        iwaitKeyPress=15000;
    }

    /**
     * Chooses the enhanced routine when the terminal's pinVerification is an
     * enhancedPinVerification, otherwise the basic one.
     */
    private byte []doPINUnsafe(byte []pinData,boolean enciphered,int timeout)
    {
        if (terminal.pinVerification instanceof enhancedPinVerification)
            return doPINUnsafeEnhanced(pinData,enciphered,timeout);

        return doPINUnsafeBasic(pinData,enciphered,timeout);
    }

    /**
     * Supplies the random filler bytes of the enciphered PIN block.
     */
    Random randno=new SecureRandom();

    private byte []doPINUnsafeEnhanced(byte []pinData,boolean enciphered,int timeout)
    {
        String msgEnterPIN="ENTER PIN       ";
        String msgPIN     ="PIN             ";

        byte []badPad={(byte)0x8E,(byte)0x00};
        byte []bypassPIN={(byte)0xFF,(byte)0xFF};

        StringBuffer PIN=new StringBuffer();

        Toolkit.getDefaultToolkit().beep();

        // Cleared so that display writes made here do not redraw the indicator; both return paths
        // below set it back to true.
        protectPowerIndicator=false;
        
        byte []response=displayText(1,2,msgEnterPIN,false);

        if ((response==null)||(response.length!=2)||(response[0]!=(byte)0x90)||(response[1]!=0x00))
        {
            protectPowerIndicator=true;
            return badPad;
        }

        // ix counts the digits held in PIN. Every path that does not store a digit decrements it
        // before the loop's increment, so the count stays correct for the next key.
        for (int ix=0;;ix++)
        {
            response=getKey();

            // A failed key read ends entry. A null or short reply becomes badPad; any other error
            // reply is kept and trimmed to its status word after the loop.
            if ((response==null)||(response.length<2)||(response[response.length-2]!=(byte)0x90)||(response[response.length-1]!=0x00))
            {
                if (response==null||response.length<2)
                    response=badPad;
                
                break;
            }
            
            // Enter (13) needs at least four digits; with fewer the pad beeps and entry goes on.
            if (response[0]==13)
            {
                if (ix<4)
                {
                    Toolkit.getDefaultToolkit().beep();
                    ix--;
                    continue;
                }
                
                int PINlength=PIN.length();

                // VERIFY template: CLA 00, INS 20, P1 00, P2 80, Lc 8, then an 8-byte PIN block
                // whose first byte 0x20 receives the digit count in its low nibble and whose other
                // seven bytes start as 0xFF.
                byte []command=new byte[]{0,(byte)0x20,0,(byte)0x80,8,0x20,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

                try
                {
                    STSPacking.toPackedByte(command,6,PIN.toString(),0,PINlength);
                }
                catch (STSPackingException e)
                {
                    response=bypassPIN;
                    break;
                }
                
                // For example five digits make byte 5 equal to 0x25, and because the count is odd
                // 0x0F is ORed into byte 8 (5/2+6).
                command[5]|=PINlength&0x0F;
                
                if ((PINlength%2)!=0)
                    command[PINlength/2+6]|=0x0F;
                
                // The enciphered block is as long as the modulus (pinData length minus 3) and must
                // have at least 17 bytes. Byte 0 is 127, bytes 1..8 are the plain PIN block copied
                // from command[5], bytes 9..16 are the card's challenge, and the remaining bytes
                // are random.
                if (enciphered)
                {
                    byte []encipheredData=new byte[pinData.length-3];

                    if (encipheredData.length<17)
                    {
                        response=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        break;
                    }

                    randno.nextBytes(encipheredData);

                    encipheredData[0]=127;
                    System.arraycopy(command,5,encipheredData,1,8);

                    // GET CHALLENGE with INS 84 and Le 0; only a 10-byte answer, 8 challenge bytes
                    // plus 90 00, is accepted.
                    byte []getChallenge=new byte[]{0,-124,0,0,0};

                    response=exchangeAPDU(getChallenge,timeout);

                    // A status other than 9000 leaves the challenge response as the result.
                    if ((response[response.length-2]!=(byte)0x90)||(response[response.length-1]!=0x00))
                        break;

                    if (response.length!=10)
                    {
                        response=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        break;
                    }
                    
                    System.arraycopy(response,0,encipheredData,9,8);

                    byte []modulus=new byte[pinData.length-3];
                    System.arraycopy(pinData,3,modulus,0,modulus.length);

                    // The public exponent is 3 when pinData[2] is 3 and 65537 otherwise; the
                    // modulus is pinData from index 3 onward.
                    int exponent=((pinData[2]==3)?3:65537);

                    try
                    {
                        STSDa pek=new STSDa(modulus,exponent);

                        // STSDa.recover is applied to the block with that key; any STSDaException
                        // is reported as SERIAL_PORT_NOT_RESPONDING.
                        encipheredData=pek.recover(encipheredData);
                    }
                    catch (STSDaException e)
                    {
                        response=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        break;
                    }

                    byte []preCommand=new byte[]{0,(byte)0x20,0,(byte)0x88,0};
                    command=new byte[preCommand.length+encipheredData.length];
                    System.arraycopy(preCommand,0,command,0,preCommand.length);
                    System.arraycopy(encipheredData,0,command,preCommand.length,encipheredData.length);
                    // Lc is the enciphered length cast to a byte; for example 128 bytes give 0x80.
                    command[4]=(byte)encipheredData.length;
                }

                response=exchangeAPDU(command,timeout);
                break;
            }
            else if (response[0]==-63)
            {
                 // Delete (-63) with no digits only beeps. With digits it blanks the last star and
                 // drops the last digit; for example with three digits ix becomes 2, column 7 is
                 // blanked, PIN is cut to 2 and ix drops to 1, then returns to 2 on the next pass.
                 if  (ix==0)
                 {
                     Toolkit.getDefaultToolkit().beep();
                     ix--;
                 }
                 else
                 {
                    ix--;
                    displayText(5+ix,2," ",false);
                    PIN.setLength(ix);
                    ix--;
                 }
                
                 continue;
            }
            else if (response[0]==27)
            {
                // Cancel (27) with no digits returns bypassPIN. With digits it clears the entry,
                // redraws the label over the stars and restarts the count at zero.
                if  (ix==0)
                {
                    Toolkit.getDefaultToolkit().beep();
                    response=bypassPIN;
                    break;
                }
                else
                {
                    ix=0;
                    PIN.setLength(ix);
                    ix--;

                    displayText(1,2,msgPIN,false);
                    continue;
                }
            }
            else if ((ix<12)&&(response[0]!='.')&&(response[0]!='*'))
            {
                // At most 12 digits are accepted, and '.' and '*' are refused with a beep. The
                // first digit replaces the prompt with the PIN label, and each digit shows a star
                // at column 5+ix.
                PIN.append((char)response[0]);
                
                if (ix==0)
                    displayText(1,2,msgPIN,false);
                
                displayText(5+ix,2,"*",false);
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
                ix--;
            }
        }
        
        // Only the status word of the final response is returned; anything shorter than two bytes
        // becomes badPad.
        if ((response!=null) && (response.length>=2))
        {
            if (response.length>2)
            {       
                byte []temp=new byte[2];
                temp[0]=response[response.length-2];
                temp[1]=response[response.length-1];
                
                response=temp;
            }
        }
        else
            response=badPad;
            
        protectPowerIndicator=true;
        return response;
    }

    private byte []doPINUnsafeBasic(byte []pinData,boolean enciphered,int timeout)
    {
        String msgEmvelink  ="  - Emvelink - ";
        String msgXnclEnt   ="CANCEL OR ENTER";
        String msgEnterPIN  ="   ENTER PIN   ";
        String msgBadPIN    =" INCORRECT PIN ";
        String msgGoodPIN   ="     PIN OK    ";
        String msgPseWait   ="  PLEASE WAIT  *";
        String msgTryAgain  ="   TRY AGAIN   ";
        String msgLastTry   ="    LAST TRY   ";

        byte []bypassPIN={(byte)0xFF,(byte)0xFF};
        byte []stuckPIN={(byte)0xFF,(byte)0xFE};
        byte []badPad={(byte)0x8E,(byte)0x00};

        StringBuffer PIN=new StringBuffer();

        // Last remaining-tries count reported by the card; it stays 0 until the first wrong PIN.
        int pinDecrementChecker=0;

        Toolkit.getDefaultToolkit().beep();

        byte []response=displayText(0,0,msgEnterPIN,true);
        
        if ((response!=null)&&(response.length>=2)&&(response[response.length-2]==(byte)0x90)&&(response[response.length-1]==0x00))
        {
            pinEntry:
            for (;;)
            {
                for (int ix=0;;ix++)
                {
                    response=getKey();

                    // Any failed key read ends the inner loop with that response.
                    if ((response==null)||(response.length<2)||(response[response.length-2]!=(byte)0x90)||(response[response.length-1]!=0x00))
                        break;

                    if (response[0]==13)
                    {
                        if (ix<4)
                        {
                            Toolkit.getDefaultToolkit().beep();
                            ix--;
                            continue;
                        }

                        // Shows the wait message before the card is contacted.
                        displayText(1,2,msgPseWait,false);

                        int PINlength=PIN.length();

                        byte []command=new byte[]
                        {
                                0,(byte)0x20,0,                     // CLA,INS,P1
                               (byte)0x80,                          // P2
                               8,                                   // Lc
                               0x20,                                // block type
                              (byte)0xFF,(byte)0xFF,(byte)0xFF,     // PIN block
                              (byte)0xFF,(byte)0xFF,
                              (byte)0xFF,(byte)0xFF
                        };

                        try
                        {
                            STSPacking.toPackedByte(command,6,PIN.toString(),0,PINlength);
                        }
                        catch (STSPackingException e)
                        {
                            response=bypassPIN;
                            // This break leaves only the inner key loop, so the result handling
                            // after it still runs.
                            break;
                        }

                        command[5]|=PINlength&0x0F;

                        if ((PINlength%2)!=0)
                            command[PINlength/2+6]|=0x0F;

                        if (enciphered)
                        {
                            byte []encipheredData=new byte[pinData.length-3];

                            if (encipheredData.length<17)
                            {
                                response=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                                break;
                            }

                            randno.nextBytes(encipheredData);

                            encipheredData[0]=127;
                            System.arraycopy(command,5,encipheredData,1,8);

                            byte []getChallenge=new byte[]{0,-124,0,0,0};

                            response=exchangeAPDU(getChallenge,timeout);

                            if ((response[response.length-2]!=(byte)0x90)||(response[response.length-1]!=0x00))
                                break;

                            if (response.length!=10)
                            {
                                response=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                                break;
                            }

                            System.arraycopy(response,0,encipheredData,9,8);

                            byte []modulus=new byte[pinData.length-3];
                            System.arraycopy(pinData,3,modulus,0,modulus.length);

                            int exponent=((pinData[2]==3)?3:65537);

                            try
                            {
                                STSDa pek=new STSDa(modulus,exponent);

                                encipheredData=pek.recover(encipheredData);
                            }
                            catch (STSDaException e)
                            {
                                response=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                                break;
                            }

                            byte []preCommand=new byte[]{0,(byte)0x20,0,(byte)0x88,0};
                            command=new byte[preCommand.length+encipheredData.length];
                            System.arraycopy(preCommand,0,command,0,preCommand.length);
                            System.arraycopy(encipheredData,0,command,preCommand.length,encipheredData.length);
                            command[4]=(byte)encipheredData.length;
                        }

                        response=exchangeAPDU(command,timeout);

                        // Only a 63 status whose second byte has both top bits set and a non-zero
                        // low nibble restarts entry. 9000, 63C0 and all other statuses fall
                        // through to the break below.
                        if ( (response!=null && response.length>=2) )
                        {
                            // 63Cx: wrong PIN, x tries left
                            if 
                            ( response[response.length-2]==0x63
                            && (response[response.length-1] & 0xC0)==0xC0
                            )
                            {
                                Toolkit.getDefaultToolkit().beep();

                                if ((response[response.length-1] & 0x0F)!=0)
                                {
                                    // the try counter must drop by one on every wrong PIN
                                    if ( pinDecrementChecker==0 )
                                        pinDecrementChecker=(int)(response[response.length-1] & 0x0F);
                                    else
                                    {
                                        // For example 63C3 then 63C2 passes (3-1=2), but 63C3
                                        // twice compares 2 with 3 and returns stuckPIN.
                                        pinDecrementChecker--;
                                        if ( pinDecrementChecker != (response[response.length-1] & 0x0F) )
                                        {
                                            response=stuckPIN;
                                            break;
                                        }
                                    }
                                    
                                    // Clears the digits before re-prompting; continue pinEntry
                                    // re-enters the inner loop, so ix starts again at 0.
                                    PIN.setLength(0);

                                    displayText(1,1,msgBadPIN,true);

                                    if ((response[response.length-1] & 0x0F)==1)
                                        displayText(1,2,msgLastTry,false);
                                    else
                                    {
                                        displayText(1,2,msgTryAgain,false);
                                        // Shows the remaining count at column 16; for example 63C2
                                        // shows "2".
                                        displayText(16,2,(new Integer((int)(response[response.length-1] & 0x0F))).toString(),false);
                                    }
                                    
                                    // start the PIN entry again
                                    continue pinEntry;
                                }
                            }
                        }

                        break;
                    }
                    else if (response[0]==-63)
                    {
                        if  (ix==0)
                        {
                            Toolkit.getDefaultToolkit().beep();
                            ix--;
                        }
                        else
                        {
                            ix--;
                            displayText(3+ix,2," ",false);
                            PIN.setLength(ix);
                            ix--;
                        }

                        if (ix<3)
                            displayText(1,1,msgEnterPIN,false);

                        continue;
                    }
                    else if (response[0]==27)
                    {
                        if  (ix==0)
                        {
                            Toolkit.getDefaultToolkit().beep();
                            response=bypassPIN;
                            break;
                        }
                        else
                        {
                            // Cancel with digits blanks twelve columns from column 3 and clears
                            // the PIN; ix becomes -1, so the prompt is always restored.
                            ix=0;
                            displayText(3+ix,2,"            ",false);
                            PIN.setLength(ix);
                            ix--;
                            
                            if (ix<3)
                                displayText(1,1,msgEnterPIN,false);
                            
                            continue;
                        }
                    }
                    else if ((ix<12)&&(response[0]!='.')&&(response[0]!='*'))
                    {
                        // The cancel-or-enter hint appears with the fourth digit (ix 3), the point
                        // from which enter is accepted.
                        PIN.append((char)response[0]);
                        
                        if (ix==0)
                            displayText(1,1,msgEnterPIN,true);
                        else if (ix==3)
                            displayText(1,1,msgXnclEnt,false);
                        
                        displayText(3+ix,2,"*",false);
                    }
                    else
                    {
                        Toolkit.getDefaultToolkit().beep();
                        ix--;
                    }
                }

                // no usable response is treated as a bypass
                if ((response==null)||(response.length<2))
                    response=bypassPIN;
                
                // Final message: 9000 shows PIN OK, exactly 63C0 shows incorrect PIN, and anything
                // else, including bypass and stuckPIN, shows the generic banner.
                if ((response[response.length-2]==(byte)0x90) && (response[response.length-1]==0x00))
                {
                    displayText(1,1,msgGoodPIN,true);
                    displayText(1,2,msgPseWait,false);
                }
                else if (response[response.length-2]==0x63 && response[response.length-1]==(byte)0xC0 )
                {
                    displayText(1,1,msgBadPIN,true);
                    displayText(1,2,msgPseWait,false);
                }
                else
                {
                    displayText(1,1,msgEmvelink,true);
                    displayText(1,2,msgPseWait,false);
                }

                // Trims the result to its last two bytes so the caller always receives a bare
                // status word.
                if (response.length>2)
                {       
                    byte []temp=new byte[2];
                    temp[0]=response[response.length-2];
                    temp[1]=response[response.length-1];

                    response=temp;
                }

                return response;
            }
        }

        // display has failed

        displayText(1,1,msgEmvelink,true);
        displayText(1,2,msgPseWait,false);

        return badPad;
    }
}
