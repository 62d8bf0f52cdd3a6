package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.businesslogic.STSTerminal;
import sts.common.STSLanguageUtilities;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageListener;

/**
 * Pin pad driver on top of the IP smart card reader: keypad, display and PIN commands are sent to
 * the reader as APDUs with class byte 0xFF, and text messages go through a message handler that
 * exists only while the reader is open.
 */
public class STSIPSmartPinPadReader extends STSIPSmartCardReader
    implements STSCardHolderKeyPad, STSCardHolderDisplay {

    private static final String version = "STS IP Smart PIN Pad Card Reader 2.20 15/06/2009";
    protected STSDisplayMessageLanguage messageHandler = null;

    public STSIPSmartPinPadReader()
    {
    }

    /**
     * Gets the version of the driver
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @todo Determine if loadMessageHandler() should throw exceptions
     */
    public void open() throws STSCardReaderException
    {
        // Check that the parent is set
        if(this.terminal == null)
            throw new STSCardReaderException("parent has not been set");
        // The handler is loaded before the parent is opened, so if loading fails the port is never
        // opened and the reader stays closed.
        this.messageHandler = loadMessageHandler(this.terminal);
        super.open();
    }

    public void close()
    {
        debugTime("[STSIPSmartPinPadReader-close]\n");
        // Cleared first so that message calls made during or after close find no handler and do
        // nothing.
        this.messageHandler = null;
        super.close();
    }


    private STSDisplayMessageLanguage loadMessageHandler(STSTerminal terminal)
        throws STSCardReaderException
    {
        // The invalid class exception thrown below is also caught by this catch, so callers always
        // see the generic "could not be loaded" message, with the specific one as its cause.
        try
        {
            // Load the message handler
            Class messageHandlerClass = Class.forName(terminal.registry.getTerminalMessageHandlerClass());
            // Get the message handler instance
            Object handlerObject = messageHandlerClass.newInstance();

            if(handlerObject instanceof STSDisplayMessageLanguage)
            {
                STSDisplayMessageLanguage messageHandler = (STSDisplayMessageLanguage)handlerObject;
                messageHandler.setTerminal(terminal);
                messageHandler.setParent(terminal);
                return(messageHandler);
            }
            else
            {
                throw new STSCardReaderException("Invalid message handler class specified: " + messageHandlerClass);
            }
        }
        catch(Exception e)
        {
            throw new STSCardReaderException("The message handler class could not be loaded", e);
        }
    }

    public void beep()
    {
        if (!state) return;
        byte [] command = new byte[]{(byte)0xFF, 0x0A, 0x00, 0x00, 0x00};        // APDU to beep
        exchangeAPDU(command, globalTimeout);
    }

    /**
      * Checks PIN/password using the specified PIN block and PIN type.  This method
      * carries out either an on-line or off-line PIN/password verification depending
      * on the PIN type.
      *
      * @param pinData   The PIN block to use (eg. containing a DEA encrypted PIN)
      * @param pinType    The PIN type (on-line, off-line, etc.)
      * @return          The status words containing the verification result
      */
    public byte[] checkPIN(byte[] pinData, int pinType)
    {
        // Check if ready
        if(!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        // Can't handle null or empty fields ...
        if (pinData == null || pinData.length < 2)
            return STSSerialPortConstants.INVALID_PARAMETERS;

        // PIN data shorter than two bytes has already been rejected, so every builder below gets
        // at least two bytes.
        byte[] command;

        // Build the PIN verification command based on the type
        switch(pinType)
        {
            case 0:     // Offline PIN
            case 1:     // Offline encrypted PIN
            case 3:     // PPE PIN
                command = getOfflinePINCommand(pinData, pinType);
                break;
            case 2:     // Online PIN
                command = getOnlinePINCommand(pinData, pinType);
                break;
            default:
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }

        // PIN entry uses the registry's PIN verification timeout rather than the global timeout.
        return exchangeAPDU(command, super.terminal.registry.getPinVerificationTimeout());
    }

    /**
     * Layout: four header bytes, a two byte big-endian length, the PIN data, then a zero Le byte.
     * For 8 bytes of PIN data the command is 15 bytes long, with bytes 4 and 5 set to 00 08.
     */
    private byte[] getOnlinePINCommand(byte[] pinData, int pinType)
    {
        // common bytes
        byte[] preCommand = { (byte)0xFF, 0x7F, 0x00, 0x00 };

        byte[] command = new byte[6 + pinData.length + 1];

        System.arraycopy(preCommand, 0, command, 0, preCommand.length);
        System.arraycopy(pinData, 0, command, 6, pinData.length);


        // P3 and Lc
        command[4] = (byte) ((pinData.length >> 8) & 0xff);
        command[5] = (byte) (pinData.length & 0xff);

        return command;
    }

    private byte[] getOfflinePINCommand(byte[] pinData, int pinType)
    {
        // Index 3 is P2 and index 4 is Lc, both overwritten below. P2 is 01, 02 or 03 for PIN
        // types 0, 1 and 3.
        byte[] preCommand = { (byte)0xFF, 0x08, 0x00, 0x01, 0x00 };

        // set P2
        switch(pinType)
        {
            case 0:
            {
                preCommand[3] = (byte)0x01;
                break;
            }
            case 1:
            {
                preCommand[3] = (byte)0x02;
                break;
            }
            case 3:
            {
                preCommand[3] = (byte)0x03;
                break;
            }
            default:
                break;
        }

        if(pinType != 3)
        {
            // Types 0 and 1 use a one byte Lc with the data starting at index 5 and a zero Le at
            // the end. For 8 bytes of data: 14 bytes, with Lc 08.
            byte[] command = new byte[preCommand.length + pinData.length + 1];

            System.arraycopy(preCommand, 0, command, 0, preCommand.length);
            System.arraycopy(pinData, 0, command, preCommand.length, pinData.length);

            // Lc
            command[4] = (byte) (pinData.length);

            return command;
        }
        else
        {
            // Type 3 uses a two byte length at indexes 4 and 5, so the data starts at index 6 and
            // one zero Le byte ends the command. For 8 bytes of data: 15 bytes, with bytes 4 and 5
            // set to 00 08.
            byte[] command = new byte[preCommand.length + pinData.length + 2];
            System.arraycopy(preCommand, 0, command, 0, preCommand.length);
            System.arraycopy(pinData, 0, command, preCommand.length + 1, pinData.length);

            // Lc
            command[4] = (byte) (pinData.length >> 8);
            command[5] = (byte) (pinData.length & 0xff);

            return command;
        }

    }

    /**
      * Process multiple PIN entries (eg new PIN/password, repeat new PIN/password)
      * after completing any change of PIN/password at the card.
      *
      * @return          The status words containing the verification result
      */
    public byte[] executePINMacro(byte[] macroData, int timeout)
    {
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        try
        {
            if(macroData == null)
                return new STSCardReaderException("Null macro data in executePINacro").getErrorResponse();
            // the capdu must be wrapped this way:
            byte p3b0 = (byte)((macroData.length >> 8) & 0xff);
            byte p3b1 = (byte)(macroData.length & 0xff);
            // Now create and wrap the capdu
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write((byte)0xFF);
            command.write((byte)0x7F);
            command.write((byte)0x00);
            command.write((byte)0x00);
            command.write(p3b0);
            command.write(p3b1);
            command.write(macroData);
            command.write((byte)0x00);   // the terminating Le
            return exchangeAPDU(command.toByteArray(), timeout);
        }
        catch(Exception e)
        {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
      * Gets a keyed input from the key pad using
      * a 15 second time-out
      *
      * @return      The status words winth the number of character returned.
      *             The exact style of a straightforward command would be:
      *             FF 03 (NB) 00 00 (1) (2) ... (NB) + 90 00
      */
    public byte[] getKey()
    {
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        // The two data bytes 3A 98 are 15000 big-endian, which is the reader's own 15 second
        // keypad timeout.
        byte[] command = {(byte) 0xFF, (byte) 0x09, (byte) 0x00, (byte) 0x00, (byte) 0x02,
                (byte) 0x3A, (byte) 0x98, (byte) 0};

        // 15s more than the global timeout such that if
        // there's a timeout the card reader will do it itself,
        // then we can get the server an actual response
        return exchangeAPDU(command,globalTimeout+15000);
    }

    /**
      * Gets a keyed input from the key pad using a given timeout
      *
      * @param timeout  Time in ms to wait for keypad input
      * @return      The status words winth the number of character returned.
      *             The exact style of a straightforward command would be:
      *             FF 03 (NB) 00 00 (1) (2) ... (NB) + 90 00
      */
    public byte[] getKey(int timeout)
    {
        // 10s more than the card reader timeout such that if
        // there's a timeout the card reader will do it itself,
        // then we can get the server an actual response
        int callTimout = timeout + 10000;
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        // The reader takes the timeout as two big-endian bytes, so only the low 16 bits are sent.
        // For 30000 ms this gives 75 30.
        byte t1,t0;
        // if the timeout is zero then the reader should wait
        // indefinitely, ie 0xffff
        if (timeout == 0)
        {
            // A timeout of zero makes the host wait without limit, so only the reader ends the
            // wait.
            t1 = (byte) 0xFF;
            t0 = (byte) 0xFF;
            // ignore any timeout from the timer, as it will be
            // done by the card reader
            callTimout = Integer.MAX_VALUE;
        }
        else
        {
            // Get the timeout
            t1 = (byte) (timeout >> 8);
            t0 = (byte) (timeout);
        }
        byte[] command = {(byte) 0xFF, (byte) 0x09, (byte) 0x00, (byte) 0x00, (byte) 0x02,
                t1, t0,
                (byte) 0x00};

        return exchangeAPDU(command,callTimout);
    }

    /**
      * Gets a selected option from a linear menu on the display of the card reader.
      *
      * <p> Menu options are displayed one at a time.  Using ACCEPT and DECLINE soft keys,
      * the user is able to navigate through the list of options and either move down
      * a level of options, or back up a level, if there are sub-options for an option.
      *
      * @return The response from the card reader, or an error response
      */
    public byte[] getMenuOption(String title, int titleCodeTable, String options[], int optionTableIndexes[], int timeout)
    {
        // check for null title
        if(title == null)
            // make a null string
            title = new String();
        // we must have teh options array and the code page table
        if(options == null || optionTableIndexes == null)
            return new STSCardReaderException("At least one of title, options or codeTableIndices is missing").getErrorResponse();
        // Each option needs its own code table. The arrays are matched by index.
        if(options.length != optionTableIndexes.length)
            return new STSCardReaderException("Different number of code tables than options").getErrorResponse();
        if(options.length < 1)
            return new STSCardReaderException("Must have at least one menu option").getErrorResponse();
        try
        {
            // now build the command
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            ByteArrayOutputStream P3body = new ByteArrayOutputStream();

            // Body layout: title code table, title length, title bytes, option count, then code
            // table, length and bytes for each option. Each count and length is written as a
            // single byte.
            byte data[] = STSLanguageUtilities.getBytes(title, titleCodeTable);

            // title
            P3body.write((byte) titleCodeTable);
            P3body.write((byte) data.length);
            P3body.write(data);
            // write the list of options
            P3body.write((byte) options.length);
            int i = 0;
            while(i < options.length)
            {
                // A null option aborts the whole menu before anything is sent to the reader.
                if(options[i] == null)
                    return new STSCardReaderException("Option contains null string").getErrorResponse();
                byte optionData[] = STSLanguageUtilities.getBytes(options[i], optionTableIndexes[i]);
                P3body.write((byte) optionTableIndexes[i]);
                P3body.write((byte) optionData.length);
                P3body.write(optionData);
                i++;
            }

            // now see if there are too many options
            if(P3body.size() > 249)
                return new STSCardReaderException("Too many options (command too big)").getErrorResponse();

            //now form the CAPDU which is non ICC specific
            byte hdr[] = new byte[4];
            hdr[0] = (byte) 0xFF;
            hdr[1] = 0x0D;
            hdr[2] = 0x01;
            hdr[3] = 0x00;
            command.write(hdr);
            // set P3
            command.write(P3body.size() & 0xff);
            // write the data and set the Le
            command.write(P3body.toByteArray());
            command.write(0x00);

            // The menu is sent through the terminal's smartCardReader rather than this instance,
            // and there is no state check in this method.
            return super.terminal.smartCardReader.exchangeAPDU(command.toByteArray(),timeout);
        }
        catch(IOException e)
        {
            // must not happen
            return new STSCardReaderException("Unexpected IO exception from ByteArrayOutputStream").getErrorResponse();
        }
    }

    /**
      * Sets a message parameter using the given code table
      */
    public void setParameter(int t, String s, int m)
    {
        // Ignored when the reader is closed or no handler is loaded.
        if (!state) return;
        if (this.messageHandler != null)
            this.messageHandler.setParameter(t, s, m);
    }

    /**
      * Set the message parameter such as the PAN (This function is almost the same as
      * the previous one but required to meet the application requirements in the Stubs)
      */
    public void setParameter(String s, int m)
    {
        if (!state) return;
        if (this.messageHandler != null)
            this.messageHandler.setParameter(s, m);
    }

    /**
      * Displays the requested text on the display of the
      * end user card reader.
      *
      * @param col
      *               column position to print at
      * @param row
      *             row position to print at
      * @param text
      *             Text to be printed
      * @param clear
      *               Whether to clear the screen first and go
      *               to home position
      * @return      Status words
      */
    public byte[] displayText(int col, int row, String text, boolean clear)
    {
        // A null text returns OK without sending anything, and the clear step is skipped as well.
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        // Get the string
        if (text == null) return STSSerialPortConstants.RESP_OK;
        // Clear the display first if specified
        if (clear)
        {
            byte[] clearHome = {(byte) 0xFF /* CLA */, // command class (ignored)
                    (byte) 0x04 /* INS */, // instruction code (ignored)
                    (byte) 0x00 /* P1  */, // instruction parameter 1 (ignored)
                    (byte) 0x04 /* P2  */, // instruction parameter 2 (3 - 1 clear home position)
                    (byte) 0x00 /* P3  */
            };
            // The response must hold at least the two status bytes. A failed clear is returned as
            // is, and the text is not sent.
            byte[] resp = exchangeAPDU(clearHome,globalTimeout);
            if (resp[resp.length-2] != (byte)0x90 || resp[resp.length-1] != (byte)0x00)
                return resp;
        }
        byte[] stub = {(byte) 0xFF /* CLA */, // command class (ignored)
                (byte) 0x05 /* INS */, // instruction code (ignored)
                (byte) 0x00 /* P1  */, // instruction parameter 1 (ignored)
                (byte) 0x00 /* P2  */, // instruction parameter 2 (3 - 1 clear home position)
                (byte) 0x00 /* P3  */, // command length
                (byte) 0x00 /* DAT0 */ // column position
        };
        // Layout: header, P3 = text length + 2, column, row, text, then a zero Le byte. For
        // "HELLO" the command is 13 bytes long with P3 07.
        byte[] str = STSLanguageUtilities.getSafeBytes(text);
        byte[] apdu = new byte[stub.length + str.length + 2];
        System.arraycopy(stub,0,apdu,0,4);
        System.arraycopy(str,0,apdu,7,str.length);
        apdu[4] = (byte)(str.length + 2); // apdu length
        apdu[5] = (byte)col;
        apdu[6] = (byte)row;
        return exchangeAPDU(apdu,globalTimeout);
    }

    /**
      * Displays the requested text on the display of the
      * end user card reader (alternative call with code table)
      *
      * @param codetable
      *               code table of the text
      * @param col
      *               column position to print at
      * @param row
      *             row position to print at
      * @param text
      *             Text to be printed
      * @param clear
      *               Whether to clear the screen first and go
      *               to home position
      * @return      Status words
      */
    public byte[] displayText(int codetable, int col, int row, String text, boolean clear)
    {
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        // Get the string
        if (text == null) return STSSerialPortConstants.RESP_OK;
        // Clear the display first if specified
        if (clear)
        {
            byte[] clearHome = {(byte) 0xFF /* CLA */, // command class (ignored)
                    (byte) 0x04 /* INS */, // instruction code (ignored)
                    (byte) 0x00 /* P1  */, // instruction parameter 1 (ignored)
                    (byte) 0x04 /* P2  */, // instruction parameter 2 (3 - 1 clear home position)
                    (byte) 0x00 /* P3  */
            };
            byte[] resp = exchangeAPDU(clearHome,globalTimeout);
            if (resp[resp.length-2] != (byte)0x90 || resp[resp.length-1] != (byte)0x00)
                return resp;
        }
        byte[] stub = {(byte) 0xFF /* CLA */, // command class (ignored)
                (byte) 0x05 /* INS */, // instruction code (ignored)
                (byte) 0x00 /* P1  */, // instruction parameter 1 (ignored)
                (byte) 0x01 /* P2  */, // instruction parameter 2 (3 - 1 clear home position)
                (byte) 0x00 /* P3  */, // command length
                (byte) 0x00 /* DAT0 */ // code table
        };
        // Sizes come from text.length(), so the encoded bytes must number at least one per
        // character, and only the first text.length() bytes are copied. P3 counts the code table,
        // column and row as well as the text.
        byte[] apdu = new byte[stub.length + text.length() + 3];
        System.arraycopy(stub,0,apdu,0,4);
        System.arraycopy(STSLanguageUtilities.getBytes(text, codetable),0,apdu,8,text.length());
        apdu[4] = (byte)(text.length() + 3); // apdu length
        apdu[5] = (byte)codetable;
        apdu[6] = (byte)col;
        apdu[7] = (byte)row;
        return exchangeAPDU(apdu,globalTimeout);
    }

    /**
      * Gets loaded languages
      *
      * @return loaded languages
      */
    public String getLanguage()
    {
        // Returns "" and -1 (below) when the reader is closed or no handler is loaded.
        if(!state) return "";
        if (this.messageHandler != null)
            return this.messageHandler.getLanguage();
        else
            return "";
    }

    public int getCurrentCodeTable()
    {
        if (!state) return -1;
        if (this.messageHandler != null)
            return this.messageHandler.getCurrentCodeTable();
        else
            return -1;
    }

    /**
      * Displays the message on the correct display using the appropriate
      * translation if the language has been loaded.
      *
      * @param messageID The ID of the message to display
      */
    public void displayMessage(int messageID)
    {
        if (!state) return;
        if (this.messageHandler != null)
            messageHandler.displayMessage(messageID, this.terminal.registry, this);
    }

    /**
     *  Adds another listener to the registered listener list
     *
     *  @param listener  The display message listener to be added
     */
    public void addDisplayMessageListener(DisplayMessageListener listener)
    {
        // There is no state check, but the handler exists only between open and close. Listeners
        // added at other times are dropped without notice.
        if (this.messageHandler != null)
            this.messageHandler.addDisplayMessageListener(listener);
    }

    /**
     *  Removes a listener from the registered listener list
     *
     *  @param listener  The display message listener to be removed
     */
    public void removeDisplayMessageListener(DisplayMessageListener listener)
    {
        if (this.messageHandler != null)
            this.messageHandler.removeDisplayMessageListener(listener);
    }

    /**
     * Does the current business logic module support an ICC smart card reader?
     */
    public boolean isICCSupported()
    {
        return true;
    }

    /**
     * Does the current business logic module support a printer?
     */
    public boolean isPrinterSupported()
    {
        // Requires the terminal to be set.
        return this.terminal.registry.getIsPrinterSupported();
    }
}
