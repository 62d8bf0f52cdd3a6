package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSTerminal;
import sts.common.ByteArrayUtils;
import sts.common.STSBerTlv;
import sts.common.Versioned;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.commandbuffering.STSMultiCommandEvaluator;

import symantec.itools.util.Timer;

/**
 * B-PAD L-Level Driver.<br><br>
 *
 * This class provides the smart hybrid functionality for the B-PAD reader.<br><br>
 *
 * <i><b>setParent: </b></i>Provides reference to the STS terminal object to the driver and creates the Mag Stripe reader driver.<br>
 *                From this (STS terminal) reference a lot of components can be accessed, such as:
 *                - Debug Trace Object<br>
 *                - Registry Object<br><br>
 *
 * <i><b>open: </b></i>Opens the port (inherited from {@link sts.drivers.cardholder.STSSerialSmartCardReader}), wakes up the
 *            controller and starts the sleep timer and, if configured, the display refresh timer.<br><br>
 *
 * <i><b>openMsr: </b></i>Opens the Mag Stripe reader.<br>
 *                Note:- If there is no MSR do not open port.<br><br>
 *
 * <i><b>protocolLayer: </b></i>This is called by the next level up SmartCardReader driver.
 *                    This method executes specific commands for the B-PAD driver:
 *                    1.Macro loading (MAC, TAK, PEK) and PIN macros<br>
 * 				  2.If the reader answers the EMV version command with invalid parameters the
 * 					read version command is sent instead<br>
 * 				  3.If a reader reset command is sent, the MSR reader is reset as well<br>
 * 				  4.If a PIN command is sent, the PIN language is checked against the languages
 * 					supported by the terminal, otherwise the default language is used<br>
 *				  5.The display is switched on before online PIN entry and menu selection<br><br>
 *
 * <i><b>getTrack: </b></i>Return Mag Stripe track/s, this can be over-ridden.<br><br>
 *
 * <i><b>transportLayer: </b></i>Checks display messages against the blocked word list, sends the message through
 *                     sendMessage and receives the response through receiveMessage, retrying on errors.<br><br>
 *
 * <i><b>getBackgroundTracks: </b></i>MagStripe tracks are retrieved from the current buffer, and the buffer can be automatically cleared.<br><br>
 *
 * <i><b>getReadMode: </b></i>Return the read mode.  Values are defined in SmartCardReader.<br><br>
 *
 * <i><b>sendMessage: </b></i>This method builds the link level header around the data, calculates the BCC
 *                   and sends it to the controller, waiting for an ACK.<br><br>
 *
 * <i><b>receiveMessage: </b></i>This method reads the data from the port, checks for the right format and for the validity and 
 *                      returns the data to the upper layer:<br>
 * 					<br>
 * 					1.Check the header fields - STX,LEN1,LEN2,DVR header and BCC<br>
 * 					2.Check the sequence number and send an ACK<br>
 * 					3.Return the response data<br><br>
 *
 * <i><b>isNotify: </b></i>Checks for ACK (0x06) or a complete message.<br><br>
 *
 * <i><b>waitToSend: </b></i>This method takes the wait time as argument; if less than that time has passed since the
 *                      clock was last reset, the thread sleeps for the remaining time in ms.<br><br>
 *
 * <i><b>waitToSendStartClock: </b></i>This is used to reset the millisecond clock.<br><br>
 *
 * <i><b>sequenceNumberCheck: </b></i>This method takes the last number and the current sequence number. This returns SEQUENCE_NUM_SAME if they 
 *                           are same else returns SEQUENCE_NUM_OK.<br><br>
 *
 * <i><b>wakeUp: </b></i>This toggles the DTR to bring the controller out of sleep mode.<br><br>
 *
 * <i><b>goToSleep: </b></i>This toggles the DTR to switch the controller to sleep mode.<br><br>
 *
 * <i><b>Class SleepListener: </b></i>This is used to make the B-PAD go to sleep when it has not been used for a particular time.
 *
 */
public class BpadLLevelDriver
    extends STSSerialSmartHybridPinPadReader
    implements Versioned {

    private static final String version = "B-PAD L-Level Driver 1.60 06/08/2009";

    //The Sleep timer puts the controller to sleep after 60 seconds without commands
    private static final int SLEEP_TIMER = 60000;

     //Holds the waiting time for controller to go to sleep.
    private long timer = 0;

     //Timer that puts the controller to sleep.
    protected Timer sleepTimer = new Timer(SLEEP_TIMER, false);

     //Listener added to the sleep timer on the first open.
    private SleepListener sleepListener = null;

    protected STSSerialSmartCardReader.cardInsertionStatusListener cardInsertionStatusListenerX =
        new STSSerialSmartCardReader.cardInsertionStatusListener();

     //First control byte used in the EMV header.
    private static final byte STX = (byte) 0x02;
    // Last control byte used in the EMV header.
    private static final byte ETX = (byte) 0x03;

     //Acknowledge byte
    private static final byte ACK = (byte) 0x06;
    private static final byte[] ACKDATA = { ACK };

     //Represents the controller/device position in the header for layout: STX SEQ LEN1 LEN2 DVR HEADER DVR DATA DVR LEN DVR RESERVED DATA BCC
    private static final int STXPOS = 0;
    private static final int SEQPOS = 1;
    private static final int LEN1POS = 2;
    private static final int LEN2POS = 3;
    private static final int DVRHEAD1POS = 4;
    private static final int DVRDATA1POS = 12;
    private static final int DATALEN1POS = 16;
    private static final int RSV1POS = 20;

    private static final int SC_CONTROLLER = 0x3D;
    private static final int CE_TERMINAL = 0x46;

    private static final int DATASTARTPOS = 24;

    private static final byte[] NO_DATA = new byte[] { };

    //Variables used to Validate the Sequence Number.
    private static final int SEQUENCE_NUM_SAME = 1;
    private static final int SEQUENCE_NUM_OK = 2;
    private static final int SEQUENCE_NUM_ANNUL = 3;

     //Time the send clock was last reset.
    private long waitToSendTimer = 0;

    private static final int WAIT_TO_SEND_INTERVAL = 1000;

     //Minimum time to wait before sending.
    private static final int WAIT_TO_SEND_CHARACTER_TIMEOUT = 0;

     //Time to wait for the link level ACK.
    private static final int LINKLEVELTIMEOUT = 1000;

     //Number of attempts to send a message.
    private static final int SENDATTEMPTS = 3;

     //Number of attempts to receive a message.
    private static final int RECEIVEATTEMPTS = 3;

     //Translates APDUs into command codes.
    private STSAPDUTranslator translator = new STSAPDUTranslator();

     //Holds wether link level is notifying.
    private boolean linkLevelNotify = false;

     //Increments on each success.  0->1->2->...->255->0->
    private byte txSeqCounter = 0;

     //Holds last received Sequence Number.
    private byte rxSeqCounter = -1;

     //Set while a command waits for user interaction on the B-PAD.
    private boolean doingUserInterAction = false;

     //Used to tell if a cancel message was send or not.
    private boolean sentCancel = false;

     //Timeout of the last reset command.
    private int generalTimeout = 0;

     //Cancel APDU command.
    private static final byte[] CANCEL = new byte[] { (byte) 0xFF, 0x0B, 0x00, 0x00, 0x00 };

     //Read version apdu command.
    private static final byte[] READ_VERSION = new byte[] { (byte) 0xFF, 0x00, 0x01, 0x00, 0x00 };

     //Display ON APDU command.
    private static final byte[] DISPLAY_ON = new byte[] { (byte) 0xFF, 0x04, 0x00, 0x01, 0x00 };

     //Hold the default pin language.
    private static final byte[] DEFAULT_PIN_LANG = new byte[] { 'e', 'n' };

     //The Maximum timout that can be used.
    private int MAX_PIN_TIMEOUT = 60000; //60 secs

     //Holds the numeric Key Press.
    private int numericKeyPress;

     //Reference to the Mag Stripe Reader objects.
    private BpadLLevelMsrDriver msrDriver;

    private STSMultiCommandEvaluator commandEvaluator = new STSMultiCommandEvaluator(this);

    /**
     * Provides reference to the STS terminal object and creates the Mag Stripe reader driver.<br><br>
     *
     * @param terminal the STS terminal
     */
    public void setParent(STSTerminal terminal){
        super.setParent(terminal);
        // msrDriver exists only after setParent; open, wakeUp and every MSR method rely on it.
        msrDriver = new BpadLLevelMsrDriver(terminal, cardInsertionStatusPolling);
    }

    /**
     * This method returns the version string.<br>
     *
     * @return sting
     */
    public String getVersion(){
        return version;
    }

    /**
    * This <i>opens</i> the port.<br>
    *<br><br>
    * <i>PSEUDO CODE: </i>:<br>
    *
    *     {super->open()}<br>
    *     {wakeUp()}<br>
    *     {Start the Sleep Timer}<br>
    *     {Start the display refresh timer if configured}<br><br>
    * @throws STSCardReaderException Exception trying to open
    */
    public void open() throws STSCardReaderException {
        super.open();
        wakeUp();
        if (sleepListener == null){
            sleepListener = new SleepListener();
            sleepTimer.addActionListener(sleepListener);
        }
        sleepTimer.start();

        // Refresh runs only for a positive configured time. Otherwise displayRefreshTimer stays
        // null, which every use of it checks.
        int displayRefreshTime = ((STSSerialSmartCardReader) this).terminal.registry.getCardHolderDisplayRefreshTime();
        if (displayRefreshTime > 0){
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-open] enabling refresh timer: "+displayRefreshTime+"ms\n");
            displayRefreshTimer = new Timer(displayRefreshTime, true);
            displayRefreshTimer.addActionListener(new DisplayRefreshListener());
            displayRefreshTimer.start();
        }
    }

    /**
    * This <i>checks</i> whether the MagStripe is there to open or not<br>
    *<br><br>
    * <i>PSEUDO CODE: </i>:<br>
    *
    * {Check if Mag stripe is there then open the MSR }<br>
    *
    * <br>
    * @throws STSCardReaderException Exception trying to open
    */
    public void openMsr() throws STSCardReaderException {
        ((STSSerialSmartCardReader)this).debugTime("[Bpad-openMsr] Going to open mag stripe reader\n");

        String magStripeClass = "";
        try {
            magStripeClass = ((STSSerialSmartCardReader)this).terminal.registry.getMagStripeReaderClass();
        } catch (Exception e) {
            throw new STSCardReaderException("Registry Exception:"+e.getMessage());
        }

        // Compared as the exact class name after trimming. With this value the MSR port is left
        // closed and no error is raised.
        if (magStripeClass.trim().compareTo("sts.drivers.cardholder.noMagStripeReader") == 0) {
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-openMsr] Not driving Magnetic Stripe Reader\n");
        } else {
            try {
                msrDriver.openMsr();
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-openMsr] Both ports opened ok\n");
            } catch (STSCardReaderException ex) {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-openMsr] Problem opening MSR\n");
                throw ex;
            }
        }
    }

    /**
    * This just closes ports and stops the timer
    */
    public void close() {
        // Set to null so a later protocolLayer call does not restart it.
        if (displayRefreshTimer != null){
            displayRefreshTimer.stop();
            displayRefreshTimer = null;
        }
        sleepTimer.stop();
        super.close();
    }

    /**
    * This just closes MSR ports
    */
    public void closeMsr() {
        msrDriver.closeMsr();
    }

    public boolean getMsrState() {
        return msrDriver.getState();
    }

    /**<br>
    *
    * This <i>sends</i> the command to the reader<br><br>
    *
    * <i>PSEUDO CODE: </i><br>
    * {Stop the display refresh timer}<br>
    * {Process the command}<br>
    * {Restart the display refresh timer}
    *
    * <br><br>
    * @param command bytes of data to send to smart card reader
    * @param timeout timeout before the smart card reader returns false and dialog is cancelled
    * @return byte[] response to send
    */
    protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
        ((STSSerialSmartCardReader)this).debug("\n\n");
        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-ProtocolLayer] ----------> Entered :", command, true);

        // Cleared for every command, so only the user interaction cases below set it.
        doingUserInterAction = false;

        // Port not open: GENERAL_ERROR is returned without touching the timers.
        if (!state) {
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        // Stops the refresh timer from resending screen rows in the middle of a command. It is
        // restarted afterwards whatever the result.
        if (displayRefreshTimer != null){//switch off display refresh time whilst processing command
            displayRefreshTimer.stop();
        }

        byte[] response = protocolLayerInternal(command, timeout);
        doingUserInterAction = false;
        sleepTimer.restart();

        if (displayRefreshTimer != null){//switch on display refresh timer
            displayRefreshTimer.restart();
        }

        return response;

    }

    private byte[] protocolLayerInternal(byte[] command, int timeout) {
        byte responseSC[] = null;
        byte responseMAG[] = null;

        try {
            int APDUCode = translator.translateAPDU(command);
            // Every command wakes the controller and pushes the 60 s sleep timeout back.
            wakeUp();
            sleepTimer.restart();

            switch (APDUCode) {
                // After the cache is cleared, a refresh redraws nothing until new display commands
                // are sent.
                case 0: //reset reader
                clearDisplayCache();
                    responseSC = transportLayer(command, timeout);
                    generalTimeout = timeout;
                    // The reset counts as successful only when the reply is exactly 90 00.
                    if(!((responseSC == null) || (responseSC.length != 2) || (responseSC[0] != STSSerialPortConstants.RESP_OK[0]) || (responseSC[1] != STSSerialPortConstants.RESP_OK[1]))) {
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-protocolLayer] Waiting 1000ms after reser reader command for reader to settle\n");
                        try {Thread.sleep(1000);}catch (InterruptedException ie){};
                        ((STSSerialSmartCardReader)this).firstEvent = true;
                        byte stsResp[] = msrDriver.resetReader();
                        // If the MSR does not support the reset command, the reset still reports
                        // success.
                        if (ByteArrayUtils.check(stsResp,STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER)){
                            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-protocolLayer] Reset MSR returned :",stsResp);
                            stsResp = STSSerialPortConstants.RESP_OK;
                        }
                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-protocolLayer] Returning :",stsResp);
                        return stsResp;
                    }else{
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-prtocolLayer] ERROR Could not reset Smart Card Reader\n");
                        return responseSC;
                    }

                //For a normal request we pass back the response to the controller
                case 1:
                case 2:
                case 6:
                case 9:
                case 10:
                case 11:
                case 18:
                case 20:
                case 32:
                case 100:
                case 101:
                    return transportLayer(command, timeout);

                case 13: //set transport protocol
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-protocolLayer] Set Transport protocol - Returning 9000 - No C/R Interaction\n");
                    return STSSerialPortConstants.RESP_OK;
                case 14:
                    return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                case 15:{ //display message
                    return handleDisplayCommand(command, timeout);
                }
                // Sent by the user interaction code after the switch.
                case 17: //sent as user interaction below
                    break;
                case 19:
                    return transportLayer(command,timeout);
                case 25:
                    return msrDriver.apduEnableBackgroundTracks(timeout);
                case 26:
                    return msrDriver.apduReadBackgroundTracks(timeout);
                case 27:
                    return msrDriver.apduDisableBackgroundTracks(timeout);
                case 29:{ //EMV version
                    //send to pinpad
                    byte respEMVVer[] = transportLayer(command,timeout);
                    //check response
                    if (!((respEMVVer == null) || (respEMVVer.length <= 1) ||
                        (respEMVVer[respEMVVer.length - 2] != STSSerialPortConstants.INVALID_PARAMETERS[0]) ||
                        (respEMVVer[respEMVVer.length - 1] != STSSerialPortConstants.INVALID_PARAMETERS[1]))){

                        return transportLayer(READ_VERSION,timeout);
                    }
                    return respEMVVer;
                }
                case 36: //combined command
                    return handleCombinedAPDU(command, timeout);
                case 104:{
                    clearDisplayCache();
                    return transportLayer(command, timeout);
                }
                case 301:
                case 302:{ //PIN
                    // command[5] and command[6] hold the two ASCII language letters. An
                    // unsupported pair is replaced by "en" in the caller's array itself.
                    if (!isPINLanguageOK(command[5],command[6])){
                        command[5] = DEFAULT_PIN_LANG[0];
                        command[6] = DEFAULT_PIN_LANG[1];
                    }

                    // Caps the time given to PIN entry at 60 s.
                    if (timeout > MAX_PIN_TIMEOUT){
                        timeout = MAX_PIN_TIMEOUT;
                    }

                    // Marks the command as user interaction: transportLayer will not resend it,
                    // and an empty read triggers CANCEL.
                    doingUserInterAction = true;
                    sentCancel = false;
                    byte[] resp = transportLayer(command, timeout);
                    return resp;
                }

                case 306:{ //online PIN
                    // generalTimeout is the timeout of the last reset command and stays 0 until
                    // one has been processed.
                    byte[] response = ((STSSerialSmartCardReader)this).exchangeAPDU(DISPLAY_ON,generalTimeout);
                    // Online PIN proceeds only when DISPLAY_ON returns exactly 90 00; any other
                    // reply ends in an error response.
                    if (!((response == null) || (response.length != 2) ||
                        (response[0] != STSSerialPortConstants.RESP_OK[0]) ||
                        (response[1] != STSSerialPortConstants.RESP_OK[1]))){

                        if (timeout > MAX_PIN_TIMEOUT){
                            timeout = MAX_PIN_TIMEOUT;
                        }
                        doingUserInterAction = true;
                        sentCancel = false;
                        byte[] pinResp = processPINMacro(command, timeout);
                        return pinResp;
                    }
                    throw new STSCardReaderException("Could not turn on display of B-PAD for online PIN");
                }

                case 307:{ //macro
                    return processMacro(command, timeout);
                }

                case 308:{ //menu selection
                    byte[] dspResponse = ((STSSerialSmartCardReader)this).exchangeAPDU(DISPLAY_ON,generalTimeout);
                    if (!((dspResponse == null) || (dspResponse.length != 2) ||
                        (dspResponse[0] != STSSerialPortConstants.RESP_OK[0]) ||
                        (dspResponse[1] != STSSerialPortConstants.RESP_OK[1]))){

                        doingUserInterAction = true;
                        sentCancel = false;
                        byte[] comRsp = transportLayer(command,timeout);
                        if ((comRsp.length == 3) && (comRsp[1] == STSSerialPortConstants.RESP_OK[0]) &&
                           (comRsp[2] == STSSerialPortConstants.RESP_OK[1])){

                           // The menu choice arrives as an ASCII digit, e.g. '3' (0x33) becomes 3.
                           // Responses of any other shape are returned unchanged.
                           comRsp[0] = (byte)(comRsp[0] - (byte)0x30); //ASCII digit to number
                        }
                        return comRsp;
                    }
                    throw new STSCardReaderException("Could not turn on display of B-PAD for Menu Selection");
                }

                default:
                    ((STSSerialSmartCardReader)this).debugBytes("[Bpad-protocolLayer] Command is not supported and has NOT been sent to reader",command);
                    return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }

            doingUserInterAction = true;
            sentCancel = false;
            byte[] comKeyRsp = transportLayer(command,timeout);
            return comKeyRsp;
        }

        catch (Exception e) {
            if (((STSSerialSmartCardReader)this).isDebugOn()) {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-protocolLayer]  ERROR :"+e.getMessage()+"\n");
                e.printStackTrace();
            }

            // Any exception, including the display failures for online PIN and menu selection,
            // becomes an error response instead of propagating.
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    private byte[] handleCombinedAPDU(byte[] command, int timeout){
        ((STSSerialSmartCardReader)this).debugTime("[Bpad-handleCombinedAPDU] STARTING COMBINED COMMAND");
        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-handleCombinedAPDU] Command: ",command);
        byte[] response = commandEvaluator.evaluateCombinedCommand(new STSAPDU(command,true),timeout).getAPDU();
        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-handleCombinedAPDU] response: ",response);
        ((STSSerialSmartCardReader)this).debugTime("[Bpad-handleCombinedAPDU] COMBINED COMMAND COMPLETE");
        return response;
    }

    private byte[] handleDisplayCommand(byte[] command, int timeout){
        ((STSSerialSmartCardReader)this).debugBytes("[BpadLLevelDriver-handleDisplayCommand] Splitting command into lines",command);
        int row = command[6]; //e.g 00
        int column = command[5]; //e.g 01
        byte[] response;

        // Text starts at byte 7, and the last byte (Le) is left out of the scan. Each 0x0A ends a
        // line that is sent on its own to the next row; at row 1, "AB\nCD" sends "AB" to row 1 and
        // "CD" to row 2. The split stops at the first line not answered with 90 00.
        int start = 7;
        int end = start;
        boolean hadNewlines = false;
        while (((start < command.length - 1) && (end < command.length - 1))){
            if (command[end] == 0x0A){
                hadNewlines = true;
                response = displayMessage(column,row,command,start,end - start, timeout);
                if (ByteArrayUtils.check(response, STSSerialPortConstants.RESP_OK)){
                    row++; //displayMessage has displayed message
                    start = end + 1;
                }else{
                    return response;
                }
            }
            end++;
        }

        // A trailing newline leaves nothing more to send, so OK is returned. Text with no newline
        // at all is sent unchanged.
        if (hadNewlines){
            if (start < end){
                return displayMessage(column,row,command,start,end - start, timeout);
            }
            return STSSerialPortConstants.RESP_OK;
        }

        ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-handleDisplayCommand] No newlines found - displaying original message");
        cacheDisplayCommand(command, timeout);
        return transportLayer(command, timeout);
    }

    /**
     * Builds CLA INS P1 P2 from the original command, then Lc = text length + 2, column, row, the
     * text and Le 00. ByteArrayOutputStream.write(int) keeps only the low 8 bits of Lc.
     */
    private byte[] displayMessage(int column, int row, byte[] command, int offset, int length, int timeout){
        ByteArrayOutputStream newCommand = new ByteArrayOutputStream();
        newCommand.write(command,0,4);
        newCommand.write(length+2);
        newCommand.write(column);
        newCommand.write(row);
        newCommand.write(command,offset,length);
        newCommand.write(0);
        byte[] commandToSend = newCommand.toByteArray();
        cacheDisplayCommand(commandToSend, timeout);
        ((STSSerialSmartCardReader)this).debugBytes("[BpadLLevelDriver-displayMessage]  Sending",commandToSend);
        byte response[] = transportLayer(commandToSend,timeout);
        ((STSSerialSmartCardReader)this).debugBytes("[BpadLLevelDriver-displayMessage] Response",response);
        return response;
    }

    private Timer displayRefreshTimer = null;

    private static final int MAX_DISPLAY_ROWS = 4;
    private byte[][] currentScreen = new byte[MAX_DISPLAY_ROWS][];

    /**
     * Keeps the last command sent for each row 1 to 4, read as unsigned byte 6. A later command
     * for the same row replaces the earlier one. Commands for other rows, or shorter than 7 bytes,
     * are not cached.
     */
    private void cacheDisplayCommand(byte[] command, int timeout){
        if (command.length > 6){
            int row = ((int) command[6]) & 0xFF;

            if ((row >= 1) && (row <= currentScreen.length)){//row 1 is currentScreen[0]
                currentScreen[row - 1] = command;
            }
        }
    }

    private void clearDisplayCache(){
        for(int i = 0; i < currentScreen.length; i++){
            currentScreen[i] = null;
        }
    }

    /**
     * Expects command[6] = 0xFF, command[7] = macro type, and data from byte 8 up to, not
     * including, the last byte; a 9-byte command carries no data. Anything else gets
     * INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER.
     */
    private byte[] processMacro(byte[] command, int timeout){
        try{
            byte[] response = STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processPINMacro] processMacro Entered with :",command);
            if (!((command == null) || (command[6] != (byte)0xFF))){
                if (command.length < 9){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-processMacro] Command length too short ("+command.length+")\n");
                    return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                }

                byte[] dataMacro = new byte[command.length - 9];
                System.arraycopy(command, 8,dataMacro,0,dataMacro.length);
                int macroType = command[7];

                ByteArrayOutputStream bpadMacroCommand = new ByteArrayOutputStream();
                switch (macroType){
                    case 0x01:
                    case 0x02:
                        // Text macro - this is part of a larger MAC APDU - so write the command back out with options that the BPad will understand...
                        if (macroType == 0x01){//first packet of a larger MAC message
                            command[6] = 0x01;//first packet for bpad
                        }else{
                            command[6] = 0x00;//subsequent packet for bpad
                        }
                        command[7] = 0x00;//plaintext for bpad
                        Vector splitAPDU = splitMACAPDUCommand(command);
                        for(int i = 0; i < splitAPDU.size(); i ++){
                            ByteArrayOutputStream commandPacket = (ByteArrayOutputStream)splitAPDU.elementAt(i);
                            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processMacro] Sending "+(i + 1)+" of "+splitAPDU.size(),commandPacket.toByteArray());
                            response = transportLayer(commandPacket.toByteArray(),timeout);
                            // Stops at the first packet whose reply does not end in 90 00 and
                            // returns that reply. A reply of only 90 00 lets the next packet
                            // be sent.
                            if ((response == null) || (response.length < 2) ||
                                (response[response.length - 2] != STSSerialPortConstants.RESP_OK[0]) ||
                                (response[response.length - 1] != STSSerialPortConstants.RESP_OK[1])){

                                ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processMacro] Error processing split APDU:"+i+"\n",commandPacket.toByteArray());
                                return response;
                            }
                        }
                        return response;
                    case 0x03:
                        //TAK
                    case 0x04:
                        //PEK
                        bpadMacroCommand.write(0xFF);
                        bpadMacroCommand.write(0x08);
                        bpadMacroCommand.write(0x00);
                        if (macroType == 0x03){//Load A TAK
                            ((STSSerialSmartCardReader)this).debugTime("[Bpad-processMacro] Macro Load TAK\n");
                            bpadMacroCommand.write(0x08);
                        }else{//Load a PEK
                            ((STSSerialSmartCardReader)this).debugTime("[Bpad-processMacro] Macro Load PEK\n");
                            bpadMacroCommand.write(0x09);
                        }
                        bpadMacroCommand.write((byte)dataMacro.length);
                        bpadMacroCommand.write(dataMacro);
                        bpadMacroCommand.write(0x00);
                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processPINMacro] processMacro sending to TL :",bpadMacroCommand.toByteArray());
                        return transportLayer(bpadMacroCommand.toByteArray(),timeout);
                    default:
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-processMacro] Unkown macro number FF ["+macroType+"]\n");
                        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                }
            }

            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }catch (Exception e){
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-processMacro] ERROR Exception:"+e.getMessage()+"\n");
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
     * Expects command[6..7] = PIN language, command[8] = 0xFF, command[9] = PIN type 0 or 1, and
     * data from byte 10 up to, not including, the last byte.
     */
    private byte[] processPINMacro(byte[] command, int timeout){
        try{
            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processPINMacro] processPINMacro Entered with :",command);
            if (!((command == null) || (command[8] != (byte)0xFF))){
                if (command.length < 11){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-processPINMacro] Command length too short ("+command.length+")\n");
                    return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                }

                byte[] dataMacro = new byte[command.length - 11];
                System.arraycopy(command, 10,dataMacro,0,dataMacro.length);
                int pinType = command[9];

                ByteArrayOutputStream bpadMacroCommand = new ByteArrayOutputStream();
                //Header
                bpadMacroCommand.write(0xFF);//Class
                bpadMacroCommand.write(0x08);//INS
                bpadMacroCommand.write(0x00);//P1 - always 0

                //P2
                if (pinType == 0){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-processPINMacro] DUKPT PIN\n");
                    bpadMacroCommand.write(0x04);//DUKPT
                }else if (pinType == 1){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-processPINMacro] ms PIN\n");
                    bpadMacroCommand.write(0x06);//ms PIN
                }else{
                    ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processPINMacro] Unknown PIN macro",command);
                    return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                }

                // With 8 data bytes, Lc is 0x0A and the APDU is 16 bytes: FF 08 00 P2 0A, two
                // language bytes, the data and 00.
                bpadMacroCommand.write((byte)(2 + dataMacro.length));//LC - 2 for language
                if (!isPINLanguageOK(command[6],command[7])){
                    command[6] = DEFAULT_PIN_LANG[0];
                    command[7] = DEFAULT_PIN_LANG[1];
                }
                bpadMacroCommand.write(command[6]);
                bpadMacroCommand.write(command[7]);

                bpadMacroCommand.write(dataMacro);
                bpadMacroCommand.write(0x00);//LE
                ((STSSerialSmartCardReader)this).debugBytes("[Bpad-processPINMacro] processPINMacro Sending to transportLayer :",bpadMacroCommand.toByteArray());
                return transportLayer(bpadMacroCommand.toByteArray(),timeout);
            }

            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        }catch (Exception e){
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-processPINMacro] ERROR Exception:"+e.getMessage()+"\n");
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
     * DF34 is read as two-byte language codes; a value "enfr" accepts en and fr, and an odd last
     * byte is ignored. A missing DF34 or any exception returns false, so the default language is
     * used.
     */
    private boolean isPINLanguageOK(byte lang1, byte lang2){
	    try{
	        STSBerTlv supportedLanguagesTlv = (STSBerTlv)((STSSerialSmartCardReader)this).terminal.getTerminalData().get("DF34");
            if (supportedLanguagesTlv == null){
                //Assume Reader only supports English
                return false;
            }
            byte[] supportedLanguages = supportedLanguagesTlv.getValue();
            for(int j = 0; j <= supportedLanguages.length - 2;j+=2){
                if ((lang1 == supportedLanguages[j]) && (lang2 == supportedLanguages[j + 1])){
                    return true;
                }
            }
       }catch (Exception e){
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-checkLanguage] ERROR Exception:"+e.getMessage()+"\n");
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns ByteArrayOutputStream objects, not byte arrays; the caller calls toByteArray() on
     * each.
     */
    private Vector splitMACAPDUCommand(byte[] commandIn) throws Exception{
        Vector commandByteVec = new Vector();

        // 246 data bytes keep each packet APDU at 4 + 2 + 2 + 246 + 1 = 255 bytes.
        int MAX_DATA_MAC = 246;

        byte[] macData = new byte[commandIn.length - 9];
        System.arraycopy(commandIn,8,macData,0,macData.length);
        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-splitMACAPDUCommand] Todal MAC Data:",macData);

        // The division rounds up, and no data still makes one packet. For example, 500 bytes
        // gives 3 packets of 246, 246 and 8 bytes.
        int numberCommands = Math.max(1, (macData.length + MAX_DATA_MAC - 1) / MAX_DATA_MAC);
        for(int i = 0; i < numberCommands; i++){
            int startPos = i * MAX_DATA_MAC;
            int endPos = startPos + MAX_DATA_MAC;
            if (endPos > macData.length){
                endPos = macData.length;
            }

            byte[] macDataThisTime = new byte[endPos - startPos];
            System.arraycopy(macData,startPos,macDataThisTime,0,macDataThisTime.length);
            ByteArrayOutputStream macCommand = new ByteArrayOutputStream();
            macCommand.write(0xFF);
            macCommand.write(0x7F);
            macCommand.write(0x00);
            macCommand.write(0x01);
            // Two-byte length, high byte first, covering D1, D2 and the data; an 8-byte chunk
            // gives 00 0A. With at most 246 data bytes, the high byte is always 00.
            macCommand.write((byte)((macDataThisTime.length + 2) >> 8));
            macCommand.write((byte)(macDataThisTime.length + 2));
            macCommand.write(commandIn[6]);//D1 - MAC Mode

            // D2 marks the first and later packets of this call only. Whether the MAC message
            // itself starts here is carried in D1.
            if (i == 0){
                macCommand.write(0x00);//D2 - 00 first
            }else{
                macCommand.write(0x01);//D2 - 01 subequent
            }

            macCommand.write(macDataThisTime);

            macCommand.write(0x00);//LE - always 0
            byte[] endCommand = macCommand.toByteArray();
            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-splitMACAPDUCommand] Adding APDU:",endCommand);
            commandByteVec.addElement(macCommand);
        }
        return commandByteVec;
    }

     /**<br>
      * This <i>returns</i> the track data from the Mag Stripe reader<br><br>
      *
      *    @param trackNo track number
      *    @return byte[] result card data
      */
    public byte[] getTrack(int trackNo) {
        return msrDriver.getTrack(trackNo);
    }

    /**<br>
    * Return Mag Stripe track/s, this can be controlled by the parameter that indicates if the buffer is cleared or not<br><br>
    *
    * <i>PSEUDO CODE: </i><br>
    *
    * {Data content details will be returned on this particular Magstripe tracks.}<br><br>
    *
    * @param clearBuffer clear the buffer after reading
    * @return byte[] result buffer of track on card
    */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
        return msrDriver.getBackgroundTracks(clearBuffer);
	}

    /**<br>
     * This <i>returns</i> the read mode.<br><br>
     *
     * <i>PSEUDO CODE: </i><br>
     *
     * {Hold the read mode for that device: INTERFACE MODE/HYBRID_MODE/MAGSTRIPE_MODE}<br>
     *
     * @return int value of mode of Reader. Values are defined in SmartCardReader.
     */
    public int getReadMode() {
        return msrDriver.getReadMode();
    }

    /**<br>
     * This <i>sends</i> the message to the controller and receives the response.<br><br>
     *
     * <i>PSEUDO CODE: </i><br>
     *
     * {Check display messages against the blocked word list}<br>
     *
     * {Send the message and receive the response, retrying on errors}<br><br>
     *
     * @param command bytes to send to the controller
     * @param timeout time to wait for the response
     * @return byte[] returned from the controller
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
        int sendAttempt = 1;
        int maxSendAttempt = 3;
        byte[] response = null;
        byte[] additionalData = null;

        ((STSSerialSmartCardReader)this).debug("\n");
        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-transportLayer] Entered with REQUEST :", command);

		try {
			// The blocked word check runs only when getDisplayBlockedWord() returns false, and
			// only for FF 05 00 00 commands longer than 8 bytes. The text checked is byte 7 up to,
			// but not including, the last byte.
			if (!((STSSerialSmartCardReader)this).terminal.registry.getDisplayBlockedWord()) {
				if (command.length > 8) {
					if ((command[0] == (byte)0xFF) && (command[1] == (byte)0x05) &&
						(command[2] == (byte)0x00) && (command[3] == (byte)0x00))
					{
						byte text[] = new byte[command.length - 8];
						System.arraycopy(command, 7, text, 0, text.length);
						String textStr = new String(text);
						((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Validating String:"+textStr+"\n");
						if (isAllowedList(((STSSerialSmartCardReader)this).terminal.registry.getDisplayBlockedWordList(),textStr) ==
						   false)
						{
							((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Found a Blocked word:"+textStr+"\n");
							// A text containing a blocked word is still sent if it equals, after
							// trimming, any value in the language properties. Otherwise the reader
							// is not contacted and INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER is
							// returned.
							boolean wordInPropertiesFile = false;
							Properties langProp = ((STSSerialSmartCardReader)this).terminal.registry.getLanguageProperties();
							for (Enumeration e = langProp.propertyNames() ; e.hasMoreElements() ;) {
								String key = (String)e.nextElement();
								String value = langProp.getProperty(key);
								if (value == null){
									continue;
								}
								((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Comaring :"+value+" with +"+textStr+"\n");
								if (value.trim().compareTo(textStr.trim()) == 0){
									wordInPropertiesFile = true;
									break;
								}
							}

							if (wordInPropertiesFile == false){
								((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Blocked word is not language properties\n");
								return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
							}
							((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Blocked word is in language properties\n");
						}
					}
				}
			}

            // sendMessage already tries three times, so one transportLayer call can write the
            // frame up to nine times. While doingUserInterAction is set the loop body runs once,
            // so a failed receive during PIN, key or menu entry is not resent.
            do{
                linkLevelNotify = true;
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Sending attempt :"+sendAttempt+" of "+maxSendAttempt+"\n");
                additionalData = sendMessage(command);
                if (additionalData == null){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] Error - Null received from sendMessage - send again\n");
                    sendAttempt++;
                }else{
                    // The counter moves only once the ACK has arrived, so a resend after a failed
                    // receive goes out with the next sequence number. The byte wraps from 0xFF to
                    // 0x00.
                    txSeqCounter++; //Message sent ok, so increment sequence number
                    linkLevelNotify = false;
                    response = receiveMessage(additionalData, timeout);
                    // A response that is null, shorter than two bytes, or starts with the
                    // NOT_RESPONDING or GENERAL_ERROR code triggers a new send. Anything else is
                    // returned, including reader error status words.
                    if ((response == null) || (response.length < 2) ||
                        ((response[0] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]) &&
                        (response[1] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])) ||
                        ((response[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) &&
                        (response[1] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1]))){

                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-transportLayer] ERROR - SERIAL_PORT_NOT_RESONDING / GENERAL ERROR - resend",response);
                        sendAttempt++;
                    }else{
                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-transportLayer] Return", response);
                        return checkKeyRespAllowed(command, response);
                    }
                }
            } while((sendAttempt <= maxSendAttempt) && (!doingUserInterAction));

            // Once the attempts run out, the last failed response is returned as it is unless it
            // is null or shorter than two bytes.
            if ((response == null) || (response.length < 2)){
                response = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            }

            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-transportLayer] Left with RESPONSE :", response);
            return checkKeyRespAllowed(command, response);
        }
        catch (Exception e) {
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] ERROR Exception:"+e.getMessage()+"\n");
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    private byte[] checkKeyRespAllowed(byte[] command, byte[] response){
        if ((command == null) || (response == null)){
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-checkKeyRespAllowed] command or response null - SERIAL PORT GENERAL ERROR\n");
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        // Applies only to FF 09 00 00 commands answered with one key byte plus 90 00.
        if ((command.length >= 5) && (command[0] == (byte)0xFF) && (command[1] == (byte)0x09) &&
             (command[2] == (byte)0x00) && (command[3] == (byte)0x00))
        {
            if ((response.length == 3) && (response[1] == (byte)0x90) && (response[2] == (byte)0x00)){
                //normal response
                byte keyPress = response[0];
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-checkKeyRespAllowed] Key pressed:"+keyPress+"\n");
                // ASCII '0' to '9'. The count is cleared only by a non-numeric key, so after the
                // fourth consecutive digit every further digit is refused as well until another
                // key is pressed.
                if ((keyPress >= 48) && (keyPress <= 57)){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-checkKeyRespAllowed] Numeric key pressed :"+keyPress+" numericKeyPress count:"+numericKeyPress+"\n");
                    numericKeyPress++;
                    if (numericKeyPress >= 4){
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-checkKeyRespAllowed] Not allowing a fourth numeric key press - return 8E04\n");
                        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
                    }
                }else{
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-checkKeyRespAllowed] Non Numeric  pressed :"+keyPress+"\n");
                    numericKeyPress = 0;
                }
            }
        }

        return response;
    }

    /**
    * This sends the message to the port. It first builds the link level header.
    *<br>
    * @param message byte array containing the data to send to the reader
    * @return <i>byte</i> array
    */
    private byte[] sendMessage(byte[] message) {
        int ix = 0;
        byte bcc = 0;
        boolean someDataReturned = false;
        byte[] CLResponse = null;

        try {

            // 24 header bytes, the message, ETX and BCC; a 5-byte APDU gives a 31-byte frame.
            byte[] LLMessage = new byte[DATASTARTPOS + message.length + 1 + 1];

            // The length in bytes of all of the data following the LEN1 and LEN2
            // bytes without ETX and BCC, i.e. 8 (DVR header) + 4 (DVR data) +
            // 4 (data length) + 4 (reserved) + message.length.

             //Start byte[]
            LLMessage[STXPOS] = STX;

             //Sequence byte[] number
            LLMessage[SEQPOS] = txSeqCounter;

            // LEN covers the 8-byte DVR header, 4 DVR data, 4 data length and 4 reserved bytes
            // plus the data. It excludes STX, SEQ, LEN1, LEN2, ETX and BCC and is stored low byte
            // first. A 5-byte APDU gives LEN 25: LEN1 0x19, LEN2 0x00.
            LLMessage[LEN1POS] = (byte) (message.length + 8 + 4 + 4 + 4); //LEN-> without STX SEQ LEN1 LEN2 ETX BCC
            LLMessage[LEN2POS] = (byte) ((message.length + 8 + 4 + 4 + 4) >> 8);

             //write the system values
            LLMessage[DVRHEAD1POS] = SC_CONTROLLER;
            LLMessage[DVRHEAD1POS + 1] = CE_TERMINAL;
            LLMessage[DVRHEAD1POS + 2] = 0x00;
            LLMessage[DVRHEAD1POS + 3] = 0x00;
            LLMessage[DVRHEAD1POS + 4] = 0x00;
            LLMessage[DVRHEAD1POS + 5] = 0x00;
            // Length of everything after the DVR header (DVR data, data length, reserved and
            // data), low byte first. This is 12 + message length, e.g. 17 (0x11, 0x00) for a
            // 5-byte APDU.
            LLMessage[DVRHEAD1POS + 6] = (byte) (message.length + 4 + 4 +4);
            LLMessage[DVRHEAD1POS + 7] = (byte) ((message.length + 4 + 4 +4) >> 8);

            LLMessage[DVRDATA1POS] = 0x00;
            LLMessage[DVRDATA1POS + 1] = 0x02;
            LLMessage[DVRDATA1POS + 2] = 0x00;
            LLMessage[DVRDATA1POS + 3] = 0x00;

            // Data length as a 32-bit little-endian value.
            LLMessage[DATALEN1POS] = (byte) (message.length);
            LLMessage[DATALEN1POS + 1] = (byte) (message.length >> 8);
            LLMessage[DATALEN1POS + 2] = (byte) (message.length >> 16);
            LLMessage[DATALEN1POS + 3] = (byte) (message.length >> 24);


             //B-PAD defines these to be zero
            LLMessage[RSV1POS] = 0x00;
            LLMessage[RSV1POS + 1] = 0x00;
            LLMessage[RSV1POS + 2] = 0x00;
            LLMessage[RSV1POS + 3] = 0x00;

             // Calculate BCC over the header (without STX)
            for(ix = 1; ix < DATASTARTPOS; ix++) {
                bcc ^= LLMessage[ix];
            }

             // Now add in the data bytes
            for(ix = 0; ix < message.length; ix++) {

                bcc ^= message[ix];
                // 1 + 1 + 2 + 8 + 4 + 4 + 4 equals DATASTARTPOS (24).
                LLMessage[ix + 1 + 1 + 2 + 8 + 4 + 4 + 4] = message[ix];
            }

             // End byte
            LLMessage[DATASTARTPOS + message.length] = 0x03;

             // Finish up BCC
            bcc ^= 0x03;
            LLMessage[DATASTARTPOS + message.length + 1] = bcc;
            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-sendMessage] Request:", LLMessage);

            // The same frame, with the same sequence number, is written up to three times; any
            // reply not starting with ACK counts as a miss. From the second miss on, DTR is pulsed
            // low then high to wake the controller. Each retry also waits until LINKLEVELTIMEOUT
            // has passed since the previous write started.
            for(int ite = 0; ite < SENDATTEMPTS; ite++) {
                ((STSSerialSmartCardReader)this).debugBytes("[Bpad-sendMessage] Request (timeout:"+LINKLEVELTIMEOUT+") (Attempt:"+ite+" of "+(SENDATTEMPTS - 1)+")", LLMessage);
                // With WAIT_TO_SEND_CHARACTER_TIMEOUT at 0 this does not sleep; only the clock
                // reset that follows matters.
                waitToSend(WAIT_TO_SEND_CHARACTER_TIMEOUT);
                waitToSendStartClock();
                CLResponse = ((STSSerialSmartCardReader)this).port.physicalLayer(LLMessage, LINKLEVELTIMEOUT);
                ((STSSerialSmartCardReader)this).debugBytes("[Bpad-sendMessage] Response:", CLResponse);
                if ((CLResponse != null) && (CLResponse.length > 0) && (CLResponse[0] == (byte)0x06)) { //ACK
                    someDataReturned = true;
                     //may have some additional data following the ACK
                    if (CLResponse.length > 1) {
                        byte []additionalData = new byte[CLResponse.length - 1];
                        System.arraycopy(CLResponse, 1, additionalData, 0, additionalData.length);

                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-sendMessage] Found ACK -  returning additional data:",additionalData);
                        return additionalData;
                    } else {
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-sendMessage] Found ACK - No addition data to return\n");
                        return NO_DATA;
                    }
                } else {
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-sendMessage] WARNING Could not find ACK in response.\n");

                    if (ite > 0){
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-sendMessage] setDTR(false)/true - waking up in loop\n");
                        ((STSSerialSmartCardReader)this).port.setDTR(false);
                        ((STSSerialSmartCardReader)this).port.setDTR(true);
                    }

                    waitToSend(LINKLEVELTIMEOUT);
                }
            }

            if (someDataReturned) {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-sendMessage] ERROR response - but garbage - return null\n");
                return null;
            }

            ((STSSerialSmartCardReader)this).debugTime("[Bpad-sendMessage] ERROR No response - return null\n");
            return null;

        }
        catch (Exception e) {
            ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] ERROR return null"+
                "Exception :"+e.getMessage());
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
    * This reads the response from the port, checks its format, sequence number and checksum,
    * acknowledges it and returns the data.<br><br>
    * @param additionalData data already received after the ACK
    * @param timeout time to wait for the response from controller
    * @return the response data or an error response
    */
    private byte[] receiveMessage(byte[] additionalData, int timeout) throws Exception {
        try{
            ((STSSerialSmartCardReader)this).debugBytes("[BpadLLEvelDriver-receiveMessage] ("+timeout+") Entered with:",additionalData);
            boolean someDataReturned = false;
            final int PROCESS_TIME = 500;
            ProcessedResponse processedResponse = null;
            byte[] CLResponse = null;
            byte[] received = null;
            if (additionalData == null){
                CLResponse = NO_DATA;
            }else{
                CLResponse = additionalData;
             }

            int timeReceiveRemaining = 0;
            long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
            // Reading stops once 500 ms or less remain, and each read waits for the remaining time
            // minus 500 ms. A 3000 ms timeout allows a first read of up to 2500 ms. With a timeout
            // of 500 ms or less, no read is made at all.
            while ((timeReceiveRemaining = (int)(stopReceiveMessageTime - System.currentTimeMillis())) > PROCESS_TIME){
                if ((CLResponse == null) || (CLResponse.length == 0)){
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] (Try to receive for:"+(timeReceiveRemaining - PROCESS_TIME)+" ms)\n");
                    CLResponse = ((STSSerialSmartCardReader)this).port.physicalLayerAdvanced(NO_DATA,timeReceiveRemaining - PROCESS_TIME, false, false);
                    ((STSSerialSmartCardReader)this).debugBytes("[Bpad-ReceiveMessage] Received:",CLResponse);
                    // During user interaction, an empty read sends CANCEL through a nested
                    // transportLayer call and returns that result instead of waiting further. The
                    // nested call still sees doingUserInterAction set, so it is sent only once,
                    // and sentCancel stops a second CANCEL within the same command.
                    if (((CLResponse == null) || (CLResponse.length == 0)) && doingUserInterAction && !sentCancel){
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] WARNING SERIAL_PORT_NOT_RESPONDING - Doing PIN So send Cancel\n");
                        sentCancel = true;
                        ((STSSerialSmartCardReader)this).response = transportLayer(CANCEL, generalTimeout);
                        if ((((STSSerialSmartCardReader)this).response == null) || (((STSSerialSmartCardReader)this).response.length ==0)){
                            ((STSSerialSmartCardReader)this).debugTime("[Bpad-transportLayer] ERROR No response to CANCEL - return SERIAL_PORT_NOT_RESPONDING\n");
                            return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        }else{
                            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-transportLayer] Returning response to Cancel:", ((STSSerialSmartCardReader)this).response);
                            // pinCancelControl 1 always reports PIN_TRANSACTION_CANCELLED.
                            // Otherwise a cancel reply of 8E 0B becomes PIN_TIME_OUT, unless
                            // pinCancelControl is 2, which passes the reply through.
                            int pinCancelControl = ((STSSerialSmartCardReader)this).terminal.pinVerification.getPinCancelControl();
                            if (pinCancelControl == 1){
                                ((STSSerialSmartCardReader)this).response = STSPinVerification.PIN_TRANSACTION_CANCELLED;
                            }else if ((((STSSerialSmartCardReader)this).response[0] == (byte)0x8E) && (((STSSerialSmartCardReader)this).response[1] == (byte)0x0B)){
                                if (pinCancelControl != 2){
                                    ((STSSerialSmartCardReader)this).response = STSPinVerification.PIN_TIME_OUT;
                                }
                            }

                            return ((STSSerialSmartCardReader)this).response;
                        }
                    }
                }else{
                    someDataReturned = true;
                    // A partial frame kept from the previous read is placed in front of the new
                    // bytes, so a frame split across reads is checked as a whole.
                    if (received != null){
                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-ReceiveMessage] Appending previous data:",received);
                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-receivedMessage] To recently received data:",CLResponse);
                        byte[] temp = new byte[received.length + CLResponse.length];
                        System.arraycopy(received,0,temp,0,received.length);
                        System.arraycopy(CLResponse,0,temp,received.length,CLResponse.length);
                        CLResponse = temp;
                        received = null;
                    }
                    processedResponse = checkResponse(CLResponse);
                    if (processedResponse == null){
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] WARNING checkResponse returned null data - clear buffer and continue waiting\n");
                        // Unusable data is dropped and nothing is sent back; the loop keeps
                        // reading until a valid frame arrives or time runs out.
                        CLResponse = null;
                    }else{
                        debugProcessedResponse(processedResponse);
                        if (processedResponse.status == NEED_RESEND_REQUEST){
                            ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] WARNING checkResponse returned NEED_RESEND_REQUEST - clear buffer and continue waiting\n");
                            CLResponse = null;
                        }else{
                            if (processedResponse.status == NOT_ENOUGH_DATA){
                                ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] WARNING checkResponse returned NEED_MORE_DATA, append buffer and continue waiting\n");
                                received = new byte[CLResponse.length];
                                System.arraycopy(CLResponse,0,received,0,received.length);
                                CLResponse = null;
                            }

                            if (processedResponse.status == RESPONSE_OK){
                                CLResponse = null;
                                // A frame with the same sequence number as the last accepted one
                                // is a repeat. It is ACKed again but its data is discarded.
                                // rxSeqCounter starts at -1, so a first frame with sequence 0xFF
                                // counts as a repeat.
                                int seqNumResult = sequenceNumberCheck(rxSeqCounter,processedResponse.seq);
                                ((STSSerialSmartCardReader)this).debugTime("[Bpad-receiveMessage] Current rxSeqNumber:"+(rxSeqCounter)+"("+(rxSeqCounter & 0xFF)+")\n");
                                if (seqNumResult == SEQUENCE_NUM_OK){
                                    //Only wait after the last message is received before sending a message
                                    waitToSend(WAIT_TO_SEND_CHARACTER_TIMEOUT);
                                    waitToSendStartClock();
                                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] (Timeout:"+LINKLEVELTIMEOUT+") Sending ACK\n");
                                    ((STSSerialSmartCardReader)this).port.physicalLayerWriteOnly(ACKDATA, LINKLEVELTIMEOUT);

                                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-receiveMessage] Updating rxSeqNumber:"+((processedResponse.seq))+"("+(processedResponse.seq & 0xFF)+")\n");
                                    rxSeqCounter = (byte)processedResponse.seq;
                                    // Bytes left after the frame are checked on the next pass
                                    // without another port read.
                                    if ((processedResponse.remainingDataInBuffer == null) || (processedResponse.remainingDataInBuffer.length <= 0)){
                                        return processedResponse.data;
                                    }else{
                                        ((STSSerialSmartCardReader)this).debugBytes("[Bpad-ReceiveMessage] There is remaining data in buffer:",processedResponse.remainingDataInBuffer);
                                        CLResponse = processedResponse.remainingDataInBuffer;
                                    }
                                }else{
                                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] Sequence number SAME (rxCount:"+(rxSeqCounter)+" SEQ received:"+(processedResponse.seq)+")\n");
                                    waitToSend(WAIT_TO_SEND_CHARACTER_TIMEOUT);
                                    waitToSendStartClock();
                                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] (Timeout:"+LINKLEVELTIMEOUT+") Sending ACK\n");
                                    ((STSSerialSmartCardReader)this).port.physicalLayerWriteOnly(ACKDATA, LINKLEVELTIMEOUT);
                                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-ReceiveMessage] Continuing to see if there is another message in buffer\n");
                                    CLResponse = processedResponse.remainingDataInBuffer;
                                }
                            }
                        }
                    }
                }
            }

            // GENERAL_ERROR means something arrived but never formed a new valid frame;
            // NOT_RESPONDING means nothing arrived at all.
            if (someDataReturned) {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-receiveMessage] ERROR response - but garbage - SERIAL_PORT_GENERAL_ERROR\n");
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            } else {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-receiveMessage] ERROR No response - return SERIAL_PORT_NOT_RESPONDING\n");
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
        }catch (Exception e) {
            ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] ERROR Exception :"+e.getMessage());
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }
            return null;
        }
    }

    private int NOT_ENOUGH_DATA = 1;
    private int NEED_RESEND_REQUEST = 2;
    private int RESPONSE_OK = 3;

    /**
     * Result of checkResponse. status holds NOT_ENOUGH_DATA, NEED_RESEND_REQUEST or RESPONSE_OK,
     * and remainingDataInBuffer holds any bytes after the frame.
     */
    class ProcessedResponse{
        byte seq = 0;
        int lenData;
        byte[] data;
        byte[] remainingDataInBuffer;
        int status = 0;
    }

    private ProcessedResponse checkResponse(byte[] response){
        try{
            ((STSSerialSmartCardReader)this).debugBytes("[BpadLLevelDriver-checkResponse] Entered with :",response);

            ProcessedResponse processedResponse = new ProcessedResponse();
            // 26 bytes is the smallest frame: 24 header bytes, ETX and BCC with no data.
            if ((response == null) || (response.length < 26)){
                ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] response.length "+response.length+" < minimum 26 -NOT ENOUGH DATA\n");
                processedResponse.status = NOT_ENOUGH_DATA;
                return processedResponse;
            }

            if (response[0] != (byte)(STX)){
                ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Byte 0 not STX - return NEED_RESEND_REQUEST\n");
                processedResponse.status = NEED_RESEND_REQUEST;
                return processedResponse;
            }

            // Replies carry the two DVR header bytes in the opposite order to sendMessage
            // (terminal, then controller), and byte 12 must be 0x01 where requests carry 0x00.
            if ((response[DVRHEAD1POS] != CE_TERMINAL) || (response[DVRHEAD1POS + 1] != SC_CONTROLLER)){
                    ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Error with DVRHEAD  - return NEED_RESEND_REQUEST\n");
                    processedResponse.status = NEED_RESEND_REQUEST;
                    return processedResponse;
            }

            if (response[DVRDATA1POS] != 0x01){
                ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Error with DVRDATA - return NEED_RESEND_REQUEST\n");
                processedResponse.status = NEED_RESEND_REQUEST;
                return processedResponse;
            }

            int expectedPacketLen = 0;
            // LEN1 is the low byte and LEN2 the high byte. Masking after the sign-extending casts
            // keeps bytes of 0x80 and above positive, e.g. LEN1 0x19 and LEN2 0x01 give 0x0119 =
            // 281.
            expectedPacketLen |= (((short)((short)response[LEN1POS]) & 0x00FF));
            expectedPacketLen |= (((short)((short)response[LEN2POS]) << 8) & 0xFF00);

            int expectedDataLen = expectedPacketLen - 20;
            // LEN counts 20 framing bytes plus the data, so the range 20 to 277 accepts 0 to 257
            // data bytes. A length outside it is treated as a corrupt frame and dropped rather
            // than waited for.
            if (!((expectedPacketLen > 277) ||
                (expectedPacketLen < 20))){

                // A full frame is LEN plus STX, SEQ, LEN1, LEN2, ETX and BCC, i.e. LEN + 6 bytes.
                // For example LEN 25 needs 31 bytes before it can be checked; fewer are kept and
                // extended by the next read.
                if (response.length < expectedPacketLen + 1 + 1 + 2 + 1 + 1){
                    ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Actual  Packet LEN "+response.length+" is < expected Packet Lenth "+(expectedPacketLen + 1 + 1 + 2  + 1 + 1)+" - NOT_ENOUGH_DATA\n");
                    processedResponse.status = NOT_ENOUGH_DATA;
                    return processedResponse;
                }

                // ETX sits right after the data at index LEN + 4 and the BCC at LEN + 5; for LEN
                // 25 these are 29 and 30. The ETX value itself is not tested, only folded into the
                // BCC.
                int etxPos = expectedPacketLen + 1 + 1 + 2;
                byte bccCalc = 0;
                int i;
                // The BCC is the XOR of every byte from SEQ through ETX with STX left out, the
                // same rule sendMessage uses.
                for(i = 1; i <= etxPos; i++) {
                    bccCalc ^= response[i];
                }

                byte receivedBcc = response[etxPos + 1];
                if (bccCalc != receivedBcc){
                    ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDrive-checkResponse] BCC MISMATCH - Calculated BCC:"+(bccCalc & 0xFF)+" != Received BCC:"+(receivedBcc & 0xFF)+" (etx pos:"+etxPos+", bcc pos:"+(etxPos + 1)+") - NEED_SEND_REQUEST\n");
                    processedResponse.status = NEED_RESEND_REQUEST;
                    return processedResponse;
                }else{
                    processedResponse.seq = response[SEQPOS];
                    processedResponse.data = new byte[expectedDataLen];
                    System.arraycopy(response,24,processedResponse.data,0,processedResponse.data.length);
                    processedResponse.lenData = expectedDataLen;
                    // This equals LEN + 6, the index just past the BCC. Any bytes beyond it belong
                    // to a following frame that arrived in the same read and are handed back to
                    // receiveMessage.
                    int stxToBccLength = (DATASTARTPOS + expectedDataLen + 1 + 1);//START = 0
                    if (response.length > stxToBccLength){
                        processedResponse.remainingDataInBuffer = new byte[response.length - stxToBccLength];
                        ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Remaining data in buffer start at position :"+ stxToBccLength +"\n");
                        System.arraycopy(response,stxToBccLength,processedResponse.remainingDataInBuffer,0,processedResponse.remainingDataInBuffer.length);
                        ((STSSerialSmartCardReader)this).debugBytes("[BpadLLevelDriver-checkResponse] Remaining data is :",processedResponse.remainingDataInBuffer);
                    }
                    processedResponse.status = RESPONSE_OK;
                    ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] RESPONSE OK\n");
                    return processedResponse;
                }
            }else{
                ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Expected Packet LEN :"+expectedPacketLen+" is <20 || >277 - return NEED_RESEND_REQUEST\n");
                processedResponse.status = NEED_RESEND_REQUEST;
                return processedResponse;
            }
        }catch (Exception e){
            ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-checkResponse] Exception :"+e.getMessage());
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
    * This returns true if the appropriate data is received and false if not.
    *
    * @param data byte[] containing data to check
    * @param length lengthto check
    * @return boolean value
    */
    public boolean isNotify(byte[] data, int length) {
        try{
            ((STSSerialSmartCardReader)this).debugBytes("[Bpad-isNotify] Entered with ("+length+"):", data, 0, length);

            if (length == 0) {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-isNotify] length==0 - return true");
                // Got nothing
                 //We have to return true otherwise itwill keep on iterating this till the time out,
                 //so anyway if data is not required the length shouldn't cross the zero..
                return true;
            }

            // While waiting for the link level ACK only an ACK is checked
            if (linkLevelNotify) {

                // While waiting for the link level ACK, only a first byte of 0x06 ends the read.
                if (data[0] == (byte)0x06) {
                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-isNotify] on ACK  - return true\n");
                    return true;
                }
            }else{
                // Once LEN1 and LEN2 are in hand, the read is complete when LEN + 6 bytes have
                // arrived, the same size checkResponse requires.
                if (length > 3){
                    int expectedPacketLen = 0;
                    expectedPacketLen |= (short)data[2] & 0x00FF;
                    expectedPacketLen |= (short)data[3] << 8 & 0xFF00;

                    ((STSSerialSmartCardReader)this).debugTime("[Bpad-IsNotify] on data length:"+length+">LEN2POS "+LEN2POS+" Expected packet length:"+expectedPacketLen+"\n");

                    if (length >= (expectedPacketLen + 1 + 1 + 2 + 1 + 1)){
                        ((STSSerialSmartCardReader)this).debugTime("[Bpad-IsNotify] Got enough data - return true\n");
                        return true;
                    }
                }
            }

            return false;
        }catch (Exception e){
            if (((STSSerialSmartCardReader)this).isDebugOn()){
                e.printStackTrace();
            }

            ((STSSerialSmartCardReader)this).debugTime("[Bpad-isNotify] Exception:"+e.getMessage()+" return true\n");
            // An exception ends the read at once instead of waiting for the timeout.
            return true;
        }
    }

    /**
    * This take the wait argument, check for previous wait and waits accordingly
    *
    * @param wait minimum time in ms since the clock was last reset
    */
    private void waitToSend(int wait) {
        long timeNow = System.currentTimeMillis();
        long timeDiff = timeNow - waitToSendTimer;

        // Sleeps only for whatever part of wait is left since the last waitToSendStartClock.
        if (timeDiff < wait) {
            try {
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-waitToSend] Waiting "+(wait-timeDiff)+"\n");
                Thread.sleep((wait-timeDiff));
            }
            catch(InterruptedException e) {
            }
        }
    }

    /**<br>
    * This method resets the send clock.<br><br>
    *
    * <i>PSEUDO CODE: </i><br>
    *    {Sets the value of waitToSendTimer to current system time.}<br><br>
    *
    * @return long timer
    */
    private long waitToSendStartClock() {
        waitToSendTimer = System.currentTimeMillis();
        ((STSSerialSmartCardReader)this).debugTime("[Bpad-waitToSendStartClock] Clock reset\n");
        return waitToSendTimer;

    }

    /**<br>
     * This method is used to check whether the Sequence number of the response is new or a repeat.<br><br>
     *
     * <i>PSEUDO CODE: </i><br>
     *    {The last number and the current sequence number is checked}<br>
     *    {Same number - returns: SEQUENCE_NUM_SAME}<br>
     *    {Not the same one - returns: SEQUENCE_NUM_OK}<br><br>
     *
     * @param lastNumber of sequence number of the last request
     * @param currentNumber of sequence number into the current request
     * @return int
     */
    private static int sequenceNumberCheck(byte lastNumber, byte currentNumber) {
        // Only equality is tested, so any other value, including a skipped number, is accepted as
        // new.
        if (lastNumber == currentNumber){
            return SEQUENCE_NUM_SAME;
        }else{
            return SEQUENCE_NUM_OK;
        }
    }

    /**
    *
    * @param processedResponse the response to describe
    */
    private void debugProcessedResponse(ProcessedResponse processedResponse){
    try{
        if (((STSSerialSmartCardReader)this).isDebugOn()){
            String status;
            if (processedResponse.status == NOT_ENOUGH_DATA){
                status = "NOT_ENOUGH_DATA";
            }else if (processedResponse.status == NEED_RESEND_REQUEST){
                status = "NEED_RESEND_REQUEST";
            }else if (processedResponse.status == RESPONSE_OK){
                status = "RESPONSE_OK";
            }else{
                status = "UNKOWN STATUS !";
            }

            String data;
            if ((processedResponse.data == null) || (processedResponse.data.length == 0)){
                data = "[DATA is null / 0 length]";
            }else{
                data = "[Data is :"+ ((STSSerialSmartCardReader)this).debugBytesString(processedResponse.data,false)+"]";
            }

            String remainingData;
            if ((processedResponse.remainingDataInBuffer == null) || (processedResponse.remainingDataInBuffer.length == 0)){
                remainingData = "[REMAINING DATA IN BUFFER is null / 0 length]";
            }else{
                remainingData = "[REAMAINING DATA IN BUFFER is :"+ ((STSSerialSmartCardReader)this).debugBytesString(processedResponse.remainingDataInBuffer,false)+"]";
            }
            ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-debugProcessedResponse] "+status+" "+data+" "+remainingData+"\n");
        }
    }catch (Exception e){
        ((STSSerialSmartCardReader)this).debugTime("[BpadLLevelDriver-debugProcessedResponse] Exception :"+e.getMessage());
        if (((STSSerialSmartCardReader)this).isDebugOn()){
            e.printStackTrace();
        }
    }
    }

    /**<br>
     * This <i>calls</i> the wakeUp method. Used to bring Cardholder Controller out of sleep.<br><br>
     *
     * <i>PSEUDO CODE: </i><br>
     * {toggle the DTR if it is not set}
     */
    private void wakeUp() {
        try {
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-wakeUP]  wakeup\n");

            // DTR is pulsed only when it is low and is left high afterwards, whereas goToSleep
            // leaves it low.
            if (!((STSSerialSmartCardReader)this).port.isDTR()){
                ((STSSerialSmartCardReader)this).debugTime("[Bpad-wakeUP]  setDTR(false), setDTR(true)\n");
                ((STSSerialSmartCardReader)this).port.setDTR(false);
                ((STSSerialSmartCardReader)this).port.setDTR(true);
            }

            msrDriver.wakeUp();

        } catch (Exception e) {
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-wakeUp] Exception :"+e.getMessage());
        }
    }

    /**<br>
     * This <i>calls</i> the goToSleep method. Used to put SmartCardReader Controller in sleep.<br><br>
     *
     * <i>PSEUDO CODE: </i><br>
     * {the DTR is toggled to switch the controller to sleep.}
     */
    private void goToSleep() {
        try {
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-goToSleep] Go To Sleep SC Controller\n");
            ((STSSerialSmartCardReader)this).port.setDTR(true);
            ((STSSerialSmartCardReader)this).port.setDTR(false);
            msrDriver.goToSleep();
        } catch (Exception e) {
            ((STSSerialSmartCardReader)this).debugTime("[Bpad-goToSleep] Exception e:"+e.getMessage());
        }
    }

    /**<br>
     * Class used to call go to sleep by toggling the DTR.<br><br>
     *
     * <i>PSEUDO CODE: </i><br>
     * {triggered by the sleep timer, calls the goToSleep method.}
     */
    protected class SleepListener
        implements ActionListener {
        /**
         * Runs on the timer's thread once 60 s pass without sleepTimer being restarted.
         */
        public void actionPerformed(ActionEvent event) {
            ((STSSerialSmartCardReader)BpadLLevelDriver.this).debugTime("[Bpad-Sleeplistener] actionPerformed ->goToSleepI()\n");
            if (doingUserInterAction){
                return;
            }
            goToSleep();
        }
    }

    /**
     * Resends every cached row in order from row 1. Each row restarts the sleep timer and wakes
     * the controller, so with rows cached, a refresh interval under 60 s keeps the controller
     * awake.
     */
    private void refreshDisplay(){

        try{
            for(int row = 0; row < currentScreen.length; row++){
                if (currentScreen[row] != null){
                    sleepTimer.restart();
                    wakeUp();
                    transportLayer(currentScreen[row],((STSSerialSmartCardReader)this).globalTimeout);
                }
            }
        }catch (Exception e){
            ((STSSerialSmartCardReader)this).debugError("[Bpad-refreshDisplay] Exception", e);
        }
    }

    private class DisplayRefreshListener implements ActionListener{
        public void actionPerformed(ActionEvent e){
            ((STSSerialSmartCardReader)BpadLLevelDriver.this).debugTime("[Bpad-DisplayRefreshListener] actionPerformed ->refresh display\n");
            refreshDisplay();
        }
    }

    /**
     * Compares banned against the letters and digits of testMessage from start, skipping all other
     * characters, so "P I N" and "P.I.N" both match "PIN". A match followed directly by another
     * letter or digit does not count. A banned entry containing any other character never matches.
     */
    private boolean isBannedWord(String banned, String testMessage, int start){
        int j = 0;
        char lastChar;
        for(int i = start; i < testMessage.length(); i++){
            if (isCharacterDigit(testMessage.charAt(i))){
                lastChar = testMessage.charAt(i);
                if (lastChar != banned.charAt(j)){
                    return false;
                }else{
                    j++;
                    if (j >= banned.length()){
                        //check that its not an inner substring
                        if ((i + 1 < testMessage.length()) && isCharacterDigit(testMessage.charAt(i + 1))){
                            return false;
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isAllowed(String banned, String testMessage){
        if ((banned == null) || (banned.length() == 0) || (testMessage == null) || (testMessage.length() == 0)){
            return true;
        }

        for(int i = 0; i < testMessage.length(); i++){
            // A match may only begin at a word boundary, so "PIN" is not found inside "SPIN".
            if ((i == 0) || !isCharacterDigit(testMessage.charAt(i - 1))){//current char is preceeded by a non-alphanumeric char
                if (isBannedWord(banned,testMessage,i)){
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isAllowedList(String notAllowedList, String testMessage){
        // Both sides are upper-cased, so matching ignores case. StringTokenizer skips empty
        // entries between commas, and isAllowed accepts empty words and messages.
        notAllowedList = notAllowedList.toUpperCase();
        testMessage = testMessage.toUpperCase();
        StringTokenizer banned = new StringTokenizer(notAllowedList,",");
        while (banned.hasMoreTokens()){
            if (!isAllowed((String)banned.nextElement(), testMessage)){
                return false;
            }
        }

        return true;
    }

    //True for ASCII letters and digits
    private boolean isCharacterDigit(char testChar){
        // Only the low 8 bits of the char are tested, so a character above 0xFF is judged by that
        // byte alone.
        int testCharInt = ((int)testChar) & 0x00FF;
        if (((testCharInt >= 48) && (testCharInt <= 57)) ||
            ((testCharInt >= 97) && (testCharInt <= 122)) ||
            ((testCharInt >= 65) && (testCharInt <= 90))){

            return true;
        }else{
            return false;
        }
    }
}
