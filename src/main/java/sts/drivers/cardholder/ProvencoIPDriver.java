/*
 * Drives a socket-connected PIN pad and card reader by turning byte commands into ASCII hex text
 * frames and decoding the text replies. protocolLayer classifies each command with the translator.
 * It answers some commands locally, rebuilds display commands from a ten-line screen buffer, polls
 * the reader for card insertion or removal, and forwards the rest to transportLayer.
 * transportLayer passes them to sendReceiveMessage, which frames each request with encodeMessage
 * and parses the reply with decodeMessage. Track 2 of a swipe is read either directly on each call
 * or, in background mode, from the last buffered swipe kept in msr. A lost connection triggers
 * close and open, which also resets the read mode and the buffered swipe.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;

import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMultiLineMessageLanguage;

public class ProvencoIPDriver extends STSIPSmartPinPadReader {
    /**
     * Any exception from jbInit is printed and swallowed, so construction never fails here.
     */
    public ProvencoIPDriver() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String version =
            "Provency Pin Pad Reader 1.00 03/08/2007";

    /**
     * Maps each incoming command to the numeric code that protocolLayer switches on.
     */
    private STSAPDUTranslator translator = new STSAPDUTranslator();

    // 0 = transaction mode, 1 = background mode
    private int readMode = 0;
    /**
     * Last successful background read response, kept only when it is longer than 11 bytes;
     * getTrack consumes and clears it, so each swipe is returned at most once.
     */
    private byte[] msr;
    /**
     * Number of failed background reads tolerated before the buffered swipe is dropped; see
     * getBackgroundTracks.
     */
    private static int MAXMSRCOUNT = 140;
    /**
     * Countdown of failed background reads, reset to MAXMSRCOUNT on every successful read and on
     * open.
     */
    private int msrCount;

    private final byte[] ENABLE_BACKGROUND_MSR =
            new byte[] { -1, 3, 2, 1, 0 };
    private final byte[] READ_BACKGROUND_MSR =
            new byte[] { -1, 3, 2, 2, 0 };
    private final byte[] CANCEL_COMMAND =
            new byte[] { -1, 11, 0, 0, 0 };
    private final byte[] IF_POWER_OFF =
            new byte[] { -1, -125, 34, 0, 0, 0 }; //FF 83 22 0000 00
    private String emvVersion = null;
    /**
     * Set by interruptTransportLayer and checked on each pass of waitForEvent, which clears it on
     * entry so an older interrupt does not cancel a new wait.
     */
    private boolean interruptWaitForEvent = false;
    /**
     * Tracked so waitForEvent does not restart insertion polling while a card is powered on.
     */
    private boolean cardOn = false;

    private static final String newLine = "\n";

    /**
     * Screen height used for the line buffer; displayText rejects any row at or beyond this count.
     */
    private int availableDisplayLines = 10;
    /**
     * Current contents of every screen line; each display call resends the whole buffer rather
     * than only the changed line, so lines not touched by a call keep their earlier text.
     */
    private String[] displayedLines = new String[availableDisplayLines];


    public String getVersion() {
        return version;
    }

    /**
     * Runs after the connection is made by the superclass. It installs the multi-line message
     * handler and returns to transaction mode with no buffered swipe and a full failure countdown,
     * then pauses 100 ms before reporting the connection. Because sendReceiveMessage calls this on
     * reconnection, a reconnect also discards background mode and any pending swipe.
     */
    public void open() throws STSCardReaderException {
        super.open();
        messageHandler = new STSDisplayMultiLineMessageLanguage(terminal);
        readMode = 0;
        msr = null;
        msrCount = MAXMSRCOUNT;
        try { Thread.currentThread().sleep(100); } catch (InterruptedException e) {}
        debugTime("[ProvencoIIPHybridDriver-open] Connected to Card Reader" + "\n");
        firstEvent =true;
    }
    public int getReadMode() {
        return readMode;
    }
    /**
     * Both overrides record the power state before delegating, so waitForEvent knows whether
     * insertion polling may resume.
     */
    public byte[] cardOn() {
        cardOn = true;
        return super.cardOn();
    }
    public byte[] cardOff() {
        cardOn = false;
        return super.cardOff();
    }

    /**
     * Uses the current code table; see the five-argument form.
     */
    public byte[] displayText(int column, int row, String text,
            boolean clear) {
        return displayText(getCurrentCodeTable(), column, row, text, clear);
    }

    /**
     * Merges the text into the line buffer at the given column and row, then sends every buffered
     * line in one command. The command has 9 bytes of overhead plus one byte per character. For
     * "AB" with code table cp the bytes are FF 05 00 01 05 cp 01 01 41 42 00: byte 4 holds the
     * text length plus 3, and the last byte is left zero.
     */
    public byte[] displayText(int codetable, int column, int row, String text,
            boolean clear) {
        if (!state)
			return SERIAL_PORT_GENERAL_ERROR;
        // Row is 1-based, so a row equal to the line count is already out of range.
        if (row >= displayedLines.length)
            return SERIAL_PORT_GENERAL_ERROR;
        // A null text is accepted and changes neither the buffer nor the screen, even when clear
        // is set.
        if (text == null)
            return RESP_OK;
        if (clear) {
            // Clearing only resets the buffer; the blank lines reach the screen because the whole
            // buffer is sent below.
            displayedLines = new String[availableDisplayLines];
        }
        text = padStringForColumn(text, column);  // expects and returns a string
        updateDisplayedLines(text, row); // 1-based row

        String textToDisplay = getTextToDisplay();
        byte[] preCommand = new byte[] { -1, 5, 0x00, 0x01, 0x00, 0x00 };
        // FF 05 00 01 length codetable 01 01 text
        byte[] command = new byte[textToDisplay.length() + preCommand.length + 3];
        // Only the first four prefix bytes are copied; bytes 4 to 7 are then filled in
        // individually.
        System.arraycopy(preCommand, 0, command, 0, 4);
        System.arraycopy(STSLanguageUtilities.getBytes(textToDisplay, codetable), 0, command, 8, textToDisplay.length());
        command[4] = (byte) (textToDisplay.length() + 3);
        command[5] = (byte) codetable;
        command[6] = 1;
        command[7] = 1;
        return exchangeAPDU(command, globalTimeout);
    }


    /**
     * Returns the swipe data from the non-transaction swipe.
     * 
     * @return
     *         <p>
     *         <UL>
     *         <LI> whatever the device returns in case of success
     *         <LI> <b>SERIAL_PORT_GENERAL_ERROR</b> if device is not open. Try
     *         open() before calling this method.
     *         <LI> <b>INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER</b> if the
     *         reader is not in background mode
     *         <LI> <b>SERIAL_PORT_NOT_RESPONDING</b> if the device doesn't
     *         respond
     *         <LI> whatever the device returns in case of error
     *         </UL>
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
        // Dropping the old swipe happens before the open and mode checks, so a call with
        // clearBuffer set discards it even when it then returns an error.
        if (clearBuffer)
            msr = null;
        byte[] response;
        if (!state)
            return SERIAL_PORT_GENERAL_ERROR;
        if (readMode != 1)
            return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
        // A reply ending in 8E 0C means background swiping is not enabled yet, so it is enabled
        // and the read is retried once; the retry's reply is used whatever it is.
        if (response.length > 1 && response[response.length - 2] == (byte) 0x8E && response[response.length - 1] == 0x0C) {
            // background swipe not enabled yet: enable it and read again
            exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
            response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
        }
        // FF 02 0000 length(2) (0,1,2) (2byte length1) Track1 (2byte length2)
        // Track2 (2byte length3) Track3 SW
        if (response.length > 1 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) {
            msrCount = MAXMSRCOUNT;
            // A successful reply of 11 bytes or fewer carries no swipe, so any earlier buffered
            // swipe is dropped.
            if (response.length > 11) {
                msr = response;
            } else
                msr = null;
        } else {
            // Failures only count down. After 141 failed reads in a row the buffered swipe is
            // discarded and the countdown restarts at 140.
            msrCount--;
            if (msrCount < 0) {
                msrCount = MAXMSRCOUNT;
                msr = null;
            }
        }
        return response;
    }

    /**
     * Returns one of the tracks got from the swipe.
     * 
     * @param trackNo
     *            (only track 2 is supported)
     * @return
     *         <p>
     *         <UL>
     *         <LI> whatever the device returns in case of success
     *         <LI> <b>SERIAL_PORT_GENERAL_ERROR</b> if device is not open. Try
     *         open() before calling this method.
     *         <LI> <b>SERIAL_PORT_NOT_RESPONDING</b> if the device doesn't
     *         respond
     *         <LI> whatever the device returns in case of error
     *         </UL>
     */
    public byte[] getTrack(int trackNo) {
        byte[] response;
        if (!state)
            return SERIAL_PORT_GENERAL_ERROR;
        // Only track 2 is handled; any other number is refused before the device is contacted.
        if (trackNo != 2) {
            return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
        response = RESP_OK;
        // In transaction mode the track is requested from the reader. In background mode it is
        // taken from the buffered swipe in msr.
        if (readMode != 1) {
            byte[] command = new byte[] { -1, 3, 2, 0, 3, 0x00, 0x00, (byte) trackNo, 0x00 };
            response = exchangeAPDU(command, globalTimeout);
            // 00 len(2) Track

            if (response.length < 2)
                return SERIAL_PORT_COMMUNICATIONS_ERROR;
            // The reply is expected as 00, a two-byte big-endian length, the track bytes, and then
            // 90 00. For 00 00 03 11 22 33 90 00 the length is 3 and the result is 11 22 33 90 00.
            // A missing leading zero or a length running past the status word turns the result
            // into RESP_OK.
            if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) {
                int ix = 0;
                if (response.length >= 5 && response[ix++] == 0) {
                    int ln = response[ix++] * 256 + response[ix++];
                    if (ix + ln > response.length - 2)
                        response = RESP_OK;
                    else {
                        byte[] temp = response;
                        response = new byte[ln + 2];
                        System.arraycopy(temp, ix, response, 0, response.length - 2);
                        response[response.length - 2] = (byte) 0x90;
                    }
                } else
                    response = RESP_OK;
            }
        } else {
            // Without insertion polling nothing else refreshes msr, so a fresh background read is
            // taken first. With polling enabled, the swipe buffered by earlier reads is used.
            if (!cardInsertionStatusPolling.isEnabled())
                getBackgroundTracks(true);
            // An unusable or failed buffer leaves the response as RESP_OK.
            if (msr == null || msr.length < 11 || msr[msr.length - 2] != (byte) 0x90 || msr[msr.length - 1] != 0) {
            } else {
                // Skips the first track: its two-byte length at msr[1..2] plus three header bytes
                // gives the track-2 offset. For 00 00 02 AA BB 00 00 03 11 22 33 … 90 00, ix is 5.
                // The byte there must be zero, the next two bytes give the length 3, and 11 22 33
                // is copied.
                int ix = (msr[1] & 0xFF) * 256 + (msr[2] & 0xFF) + 3;
                if (ix > msr.length - 7 || msr[ix++] != 0) {
                } else {
                    int ln = msr[ix++] * 256 + msr[ix++];
                    if (ix + ln > msr.length - 5) {
                    } else {
                        response = new byte[ln + 2];
                        System.arraycopy(msr, ix, response, 0, response.length - 2);
                        response[response.length - 2] = (byte) 0x90;
                    }
                }
            }
        }
        // The buffer is cleared whatever the outcome, so the same swipe is never returned twice.
        msr = null;
        return reformatIfMsrTrack2(response);
    }

    // On success wraps the track data with start sentinel, end sentinel and LRC
    private byte[] reformatIfMsrTrack2(byte[] ifMsr) {
        byte lrc;
        if (ifMsr[ifMsr.length - 2] != (byte) 0x90 || ifMsr[ifMsr.length - 1] != 0) {
            return ifMsr;
        }
        byte[] response = new byte[ifMsr.length + 3];
        System.arraycopy(ifMsr, 0, response, 1, ifMsr.length);
        response[0] = 0x0B;
        // Overwrites the copied 90 of the status word; the LRC then overwrites the copied 00, and
        // the status word is rewritten at the end.
        response[response.length - 4] = 0x0F;
        lrc = 0;
        for (int ix = 0; ix < response.length - 3; ix++)
            lrc ^= response[ix];
        response[response.length - 3] = lrc;
        for (int ix = 0; ix < response.length - 2; ix++)
            response[ix] |= (byte) 0x30;
        response[response.length - 2] = (byte) 0x90;
        return response;
    }

    /**
     * Second layer abstraction of the device I/O control
     * 
     * @param command
     *            The full command to be executed
     * @return the response from the device after the command has been completed
     */
    protected byte[] protocolLayer(byte[] command, int timeout) {
        // Returns a translator error response directly when the command cannot be classified.
        int APDUCode;
        if (!state)
			return SERIAL_PORT_GENERAL_ERROR;
        try {
            APDUCode = translator.translateAPDU(command);
        } catch (STSCardReaderException e) {
            return e.getErrorResponse();
        }
        byte[] response = null;
        switch (APDUCode) {
            case 0: // reset
	
				// When the registry suppresses resets, RESP_OK is returned without contacting the
				// reader. Otherwise the command is sent and the call blocks for 5 s afterwards,
				// whatever the reply.
				if (!terminal.registry.getTerminalSupressReset()) {
                response = transportLayer(command, timeout); // reset
				try { Thread.currentThread().sleep(5000); } catch (InterruptedException e) {}
				}
				else {
					response = RESP_OK;
				}
                break;
			
            case 15: // display
                // Unpacks column from byte 5 and row from byte 6. The text is taken from byte 7 up
                // to the second-to-last byte, so the final byte is dropped.
                if (command.length >= 8) {
                    int column = command[5];
                    int row = command[6];
                    byte[] text = new byte[command.length - 8];
                    System.arraycopy(command, 7, text, 0, text.length);
                    response = displayText(getCurrentCodeTable(), column, row, new String(text), false);
                } else
                    response = SERIAL_PORT_GENERAL_ERROR;
                break;
            case 104: // clear display
                // Clears the buffer and writes an empty first line, which resends a blank screen.
                response = displayText(getCurrentCodeTable(), 1, 1, "", true);
                break;
            // These codes are answered locally and never reach the reader.
            case 6:
                response = new byte[] { 0x00, (byte) 0x90, 0x00 };
                break;
            case 13:
                response = RESP_OK;
                break;
            case 16:
                response = RESP_OK;
                break;
            case 10:
            case 11:
                response = transportLayer(command, timeout);
                // A first reply byte of 0x23 is rewritten to 0x3B before the reply is returned.
                if (response[0] == 0x23)
                    response[0] = (byte) 0x3B;
                break;
            case 30: // power off
                // The incoming command is replaced by the fixed IF_POWER_OFF command.
                response = transportLayer(IF_POWER_OFF, timeout);
                break;
            case 19:
                response = RESP_OK;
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
                response = RESP_OK;
                break;
            case 301: // PIN verification
            case 302:
            case 306:
            case 309:
                // Waits 2 s before sending any of these commands. A reply starting 8E 86 is
                // reported as no response. A timeout while PIN cancel control is set is reported
                // as cancelled.
                try {Thread.sleep(2000); } catch (Exception e) {}
                byte[] pinResp = transportLayer(command, timeout);
                if (pinResp[0] == (byte) 0x8E && 
                    pinResp[1] == (byte) 0x86) {
                    response = SERIAL_PORT_NOT_RESPONDING;
                } else if (pinResp[0]==TIMEOUT_HAS_EXPIRED[0] && pinResp[1]==TIMEOUT_HAS_EXPIRED[1] &&
                		terminal.pinVerification.getPinCancelControl()!=0) {
                    response = COMMAND_WAS_CANCELLED;
                } else
                    response = pinResp;
                break;
            case 22: // wait for card insertion
                // Both waits run locally by polling the reader instead of forwarding the command;
                // the boolean selects insertion or removal.
                response = waitForEvent(true, timeout);
                break;

            case 23: // wait for card removal
                response = waitForEvent(false, timeout);
                break;

            default:
                response = transportLayer(command, timeout);
        }
        return response;
    }

    /**
     * Stops insertion polling during the wait so the two do not compete for the reader. Each pass
     * sends a status request with a read timeout of at least globalTimeout and at most 99999 ms,
     * the encodeMessage limit. Only 90 00 ends the wait successfully; other two-byte replies poll
     * again, and any other length is a communication error. The deadline and the interrupt flag
     * are checked between requests, so one request can overrun the deadline.
     */
    private byte[] waitForEvent(boolean cardIn, int timeout) {
        cardInsertionStatusPolling.stop();
        try {
        interruptWaitForEvent = false;
        long endTime = System.currentTimeMillis() + timeout;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= endTime)
                return TIMEOUT_HAS_EXPIRED;
            if (interruptWaitForEvent)
                return COMMAND_WAS_CANCELLED;
            int nextTimeout = (int) Math.min(endTime - now, 99999L);
            if (nextTimeout < globalTimeout)
                nextTimeout = globalTimeout;
            byte[] response = transportLayer(getCardStatusCommand(cardIn), nextTimeout);
            if (response != null) {
                if (response.length != 2) {
                    return SERIAL_PORT_COMMUNICATIONS_ERROR;
                }
                byte sw1 = response[0];
                byte sw2 = response[1];
                if (sw1 == (byte) 0x90 && sw2 == 0x00)
                    return RESP_OK;
            }
        }
        } finally {
            // Polling resumes on every exit path, but only if listeners exist and no card is
            // powered on.
            if (eventListeners.size()>0 && !cardOn)
                cardInsertionStatusPolling.start();
        }
    }

    /**
     * Prefixes a two-byte big-endian length, e.g. a 5-byte command gains 00 05. encodeMessage
     * skips these two bytes, so they never go on the wire from this class.
     */
    private byte[] addLenToCommand(byte[] command) {
        byte[] commandWithLen = new byte[command.length + 2];

        commandWithLen[0] = (byte) (command.length >> 8);
        commandWithLen[1] = (byte) command.length;

        System.arraycopy(command, 0, commandWithLen, 2, command.length);

        return commandWithLen;
    }

    /**
     * Synchronized so only one request and reply pair uses the socket at a time. Any exception,
     * including the one thrown after a reconnect, becomes an error response instead of
     * propagating.
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
        debugBytes("[ProvencoIIPHybridDriver-transportLayer] Command in: ("
                + timeout + ")", command, true);
        try {

            byte[] response = sendReceiveMessage(addLenToCommand(command), timeout);

            debugBytes(
                    "[ProvencoIIPHybridDriver-transportLayer] Return :",
                    response, true);

            return response;

        } catch (Exception e) {
            debugTime("[ProvencoIIPHybridDriver-transportLayer] Exception :" + e.getMessage());

            if (isDebugOn())
                e.printStackTrace();

            return (new STSCardReaderException(e.toString())).getErrorResponse();
        }
    }
    public byte[] sendReceiveMessage(byte[] command, int timeout)
            throws Exception {
        try {
            debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:", command, true);
            byte[] result;
            // One read fills at most 1000 bytes; longer replies are collected across reads in
            // responseArray.
            byte[] bigBuffer = new byte[1000];

            byte[] request = encodeMessage(command, timeout);
            debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Sending Command:", request, true);
            out.write(request);
            out.flush();

            byte[] response = SERIAL_PORT_NOT_RESPONDING;
            ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
            int totalRead = 0;
            boolean needMoreData = true;
            long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
            int expectedLength = 0;
            boolean cancelSent = false;
            // Each blocking read waits up to the full timeout, and the loop also stops at the
            // overall deadline.
            soc.setSoTimeout(timeout);
            while ((int) (stopReceiveMessageTime - System.currentTimeMillis()) > 0) {
                int dataRead = 0;
                if (needMoreData) //still waiting for data
                {
                    debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Waiting to read ...\n");
                    try {
                        dataRead = in.read(bigBuffer, 0, bigBuffer.length);
                    } catch (InterruptedIOException ioe) {
                        debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Socket Timed out\n");
                        // When PIN cancel control is set, a socket timeout sends CANCEL_COMMAND once
                        // and restarts the full deadline to read the device's answer, instead of
                        // giving up.
                        if (terminal.pinVerification.getPinCancelControl()!=0 && !cancelSent) {
                            debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Send CANCEL COMMAND\n");
                            out.write(encodeMessage(addLenToCommand(CANCEL_COMMAND), timeout));
                            out.flush();
                            cancelSent = true;
                            stopReceiveMessageTime = System.currentTimeMillis() + timeout;
                            continue;
                        }
                        debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] SERIAL PORT NOT RESPONDING\n");
                        return SERIAL_PORT_NOT_RESPONDING;
                    }
        	    debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Read (" + dataRead + ") :"+STSPacking.fromPackedByteSpaced(bigBuffer,0,dataRead)+"\n");
                    totalRead += dataRead;
                    // End of stream means the connection was closed; the port is reopened.
                    if (dataRead == -1) {
                        debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] dataRead : -1 - Socket ERROR\n");
                        throw new Exception("[ProvencoIIPHybridDriver-sendReceiveMessage] Connection closed");
                    } else if (dataRead == 0) {
                        debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] dataRead : 0\n");
                    }
                    responseArray.write(bigBuffer, 0, dataRead);
                    // Once four bytes are in, bytes 1 to 3 give the decimal payload length; adding
                    // the 4 header bytes gives the whole frame. For R0049000 that is 4 plus 4,
                    // which is 8.
                    if (totalRead >= 4 && expectedLength == 0 && bigBuffer.length >= 4) {
                        byte[] lengthBytes = new byte[3];
                        System.arraycopy(responseArray.toByteArray(), 1, lengthBytes, 0, lengthBytes.length);
                        expectedLength = Integer.parseInt(new String(lengthBytes)) + 4;
                    }
                    // Reading stops once at least the expected number of bytes has arrived; the
                    // frame is then decoded on the same pass.
                    if (expectedLength > 0 && totalRead >= expectedLength) {
                        response = responseArray.toByteArray();
                        needMoreData = false;
                    } else {
                        needMoreData = true;
                    }
                }

                //all data read
                if (!needMoreData) {
                    debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Total Read :", response, true);
                    // A frame of only the header carries no payload and is treated as a general
                    // error.
                    if (response.length > 4) {
                        result = decodeMessage(response);
                    } else {
                        debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Response too short ", response, true);
                        return (SERIAL_PORT_GENERAL_ERROR);
                    }					
                    return result;
                }
            }

            //Read Time out;
            if (totalRead > 0) // Message too partial
            {
                debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Total Read:" + totalRead + " but expecting:" + expectedLength + " return SERIAL_PORT_GENERAL_ERROR\n", responseArray.toByteArray());
                return SERIAL_PORT_GENERAL_ERROR;
            } 
            else // Nothing read
            {
                debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Nothing Read - SERIAL_PORT_NOT_RESPONDING\n", SERIAL_PORT_NOT_RESPONDING, true);
                return SERIAL_PORT_NOT_RESPONDING;
            }
        }
        catch (Exception e) 
        {
            // Any failure, including a closed connection, closes and reopens the port and then
            // throws, so the caller sees an error even when recovery works.
            debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Socket gone down ! ERROR :" + e.getMessage() + "\n");
            debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Try closing / opening port \n");
            try {
                close();
                open();
            } catch (Exception eError) {
                debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] ERROR trying to recover close/open :" + e.getMessage() + "\n");
                throw new STSCardReaderException(eError.toString());
            }
            throw new STSCardReaderException(e.toString());
        }
    }

    /**
     * Not synchronized, so it can run and write the cancel frame while a transportLayer call is
     * still waiting for its reply; it also ends any waitForEvent loop at its next pass.
     */
    public void interruptTransportLayer() {

        debugTime("[ProvencoIIPHybridDriver-interruptTransportLayer] Entered function\n");
        interruptWaitForEvent = true;
        try {
            // Written in the 'C' text frame of encodeMessage, as every request is.
            out.write(encodeMessage(addLenToCommand(CANCEL_COMMAND), globalTimeout));
            out.flush();
        } catch (Exception e) {
            if (isDebugOn())
                e.printStackTrace();
            debugTime("[ProvencoIIPHybridDriver-interruptTransportLayer] Exception:" + e.getMessage());
        }

    }

    public byte[] powerOff() {
        return exchangeAPDU(POWER_OFF, globalTimeout);
    }

    // Read - FF 01 01 00 02 timeout(2 Byte)
    // Read INSERT or REMOVE or INSERT_ERROR, err_code
    private byte[] getCardStatusCommand(boolean cardIn) {
        // Asks for insertion with P1 = 1 or removal with P1 = 2. globalTimeout is passed to the
        // reader as a two-byte big-endian value, e.g. 3000 gives 0B B8.
        byte P1 = 1;
        if (!cardIn)
            P1 = 2;
        return new byte[] { -1, 1, P1, 0x00, 2,
                (byte) (globalTimeout >> 8), (byte) (globalTimeout & 0xFF), 0x00 };
    }

    /**
     * Encodes the command to be sent to the device
     * 
     * @param command
     *            The command to be sent
     * @param timeout
     *            The amount of time the terminal must wait for the response
     * @return The command encoded and ready to be sent to the device
     * @exception Exception
     *                if there is an error in the command or timeout value
     */
    private byte[] encodeMessage(byte[] command, int timeout) throws Exception {
        // Builds 'C', the timeout as five zero-padded decimal digits, the hex character count as
        // three zero-padded digits, and then uppercase hex of each byte after the two length
        // bytes. Cancel with timeout 5000 encodes as C05000010FF0B000000: 5 bytes give 10 hex
        // characters.
        if (command.length < 2)
            throw new Exception("[ProvencoIIPHybridDriver-encodeMessage] Invalid data");
        if (timeout < 0 || timeout > 99999)
            throw new Exception("[ProvencoIIPHybridDriver-encodeMessage] Invalid timeout value");
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write('C');
        String timeoutStr = timeout + "";
        if (timeoutStr.length() < 5)
            stream.write("00000".substring(timeoutStr.length()).getBytes());
        stream.write(timeoutStr.getBytes());
        ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
        for (int i = 2; i < command.length; i++) // Skip the two length bytes
        {
            byte byteI = command[i];
            int nibbleA = ((byteI >> 4) & 0x0f);
            int nibbleB = (byteI & 0x0f);
            commandStream.write(Integer.toHexString(nibbleA).toUpperCase().getBytes());
            commandStream.write(Integer.toHexString(nibbleB).toUpperCase().getBytes());
        }
        String strCommandLen = commandStream.size() + "";
        if (strCommandLen.length() < 3)
            stream.write("000".substring(strCommandLen.length()).getBytes());
        stream.write(strCommandLen.getBytes());
        stream.write(commandStream.toByteArray());
        return stream.toByteArray();
    }

    /**
     * Reverses the framing for replies: 'R', three decimal digits giving the hex character count,
     * and then hex pairs. The frame length must match that count exactly. For example, R0049000
     * decodes to 90 00.
     */
    private byte[] decodeMessage(byte[] response) throws Exception {
        if (response.length < 4 || response[0] != 'R')
            throw new Exception("[ProvencoIIPHybridDriver-decodeMessage] Invalid response format");
        byte[] lengthBytes = new byte[3];
        System.arraycopy(response, 1, lengthBytes, 0, lengthBytes.length);
        int length = Integer.parseInt(new String(lengthBytes));
        if (response.length != (4 + length))
            throw new Exception("[ProvencoIIPHybridDriver-decodeMessage] Invalid data");
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        for (int i = 4 ; i < response.length; i += 2) {
            StringBuffer byteStr = new StringBuffer();
            byteStr.append((char)response[i]);
            byteStr.append((char)response[i+1]);
            responseStream.write(Integer.parseInt(byteStr.toString(), 16));
        }
        return responseStream.toByteArray();
    }

    /**
     * Indents with column minus 1 spaces; column 3 gives two spaces, and a column of 1 or less
     * adds none. Only the first line of multi-line text is indented.
     */
    private String padStringForColumn(String text, int column) {
        StringBuffer buffer = new StringBuffer();
        for (int j = 1; j < column; j++)
            buffer.append(' ');
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Splits on newlines and stores the pieces in consecutive lines starting at the 1-based row.
     * For "AB\nCD" at row 2, index 1 gets AB and index 2 gets CD. Pieces past the last line are
     * dropped.
     */
    private void updateDisplayedLines(String text, int row) {
        int i = 0;
        int j;
        row--;
        while (i < text.length() && (j = text.indexOf(newLine, i)) > -1) {
            displayedLines[row] = text.substring(i, j);
            row++;
            i = j+1;
            if (row >= displayedLines.length)
                return;
        }
        displayedLines[row] = text.substring(i);
    }

    private String getTextToDisplay() {
        String textToDisplay = "";
        int i;
        for (i=0; i<displayedLines.length-1; i++) {
            if (displayedLines[i] == null)
                displayedLines[i] = "";
            textToDisplay += displayedLines[i] + newLine;
        }
        if (displayedLines[i] == null)
            displayedLines[i] = "";
        textToDisplay += displayedLines[i];
        return textToDisplay;
    }

    private void jbInit() throws Exception {
    }
}
