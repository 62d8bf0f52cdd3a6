package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.businesslogic.STSTerminal;
import sts.common.STSLanguageUtilities;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageListener;

/**
 * Smart Card Reader class for a serial port smart reader with PIN pad, display and beeper
 * The host will send data to this reader via APDUs and the reader will send responses in the form
 * of APDUs back to the host.
 */
public class STSSerialSmartPinPadReader
extends STSSerialSmartCardReader
implements STSCardHolderKeyPad,STSCardHolderDisplay {


    private static final String version = "STS Serial Port Smart PIN Pad Card Reader 2.60 18/02/2008";

    protected STSDisplayMessageLanguage messageHandler = null;

    /**
     * Get the Smart Card Reader implementation version string
     * @return
     *      the version
     */
    public String getVersion() {return version;}

    /**
     * Open this STS Smart Card Reader
     *
     * @exception STSCardReaderException
     */
    public void open()
    throws STSCardReaderException {
       // loadMessageHandler reads terminal.registry, so the parent terminal must be set before
       // anything else happens.
       if (terminal == null) {throw new STSCardReaderException("parent has not been set");}
       // The handler is loaded before super.open(), so a missing or wrong handler class makes open
       // fail before super.open() runs.
       messageHandler = loadMessageHandler(terminal);
       super.open();
    }

    /**
     * Close this STS Smart Card Reader
     */
    public void close() {
       // Once the handler is cleared, the parameter, message, language and listener methods below
       // do nothing or return their defaults until the next open.
       messageHandler = null;
       super.close();
    }

    /**
     * Load the Message Handler class that uses STSDisplayMessageLanguage
     * @param terminal
     *      the sts terminal from which to load the message handler
     * @return
     *      the message handler
     * @exception STSCardReaderException
     */
    private STSDisplayMessageLanguage loadMessageHandler(STSTerminal terminal)
    throws STSCardReaderException {
        STSDisplayMessageLanguage messageHandler = null;
        try{
            // The class name comes from the registry, and newInstance needs an accessible
            // no-argument constructor.
            Class messageHandlerClass =
                Class.forName(terminal.registry.getTerminalMessageHandlerClass());
            Object o = messageHandlerClass.newInstance();
            if (o instanceof STSDisplayMessageLanguage) {
                messageHandler = (STSDisplayMessageLanguage)o;
                // The terminal is given to the handler both as its terminal and as its parent.
                messageHandler.setTerminal(terminal);
                messageHandler.setParent(terminal);
                return messageHandler;
            }
            else {
                throw new STSCardReaderException(
                    "Invalid message handler class specified: " + messageHandlerClass);
            }
        }
        catch (Exception e) {
            // This also catches the invalid-class exception thrown above, so callers always get
            // "could not be loaded" with the specific exception attached as the cause.
            throw new STSCardReaderException( "The message handler class could not be loaded", e);
        }
    }


    /**
     * Beep
     */
    public void beep() {
       // When the reader is closed, beep does nothing, and the reader's response is never checked.
       if (!state) {return;}
       byte[] command = {(byte)0xff,(byte)0x0a,0x00,0x00,0x00};
       exchangeAPDU(command,globalTimeout);
    }

    /**
     * get the encrypted PIN block APDU that will be exchanged with the CR
     * @param pinData
     *      The BCD encoded PIN as byte array to send to the CR
     * @param pinType
     *      As defined in STSCardHolderKeyPad,STSCardHolderConstants
     * @return
     *      the APDU encoded request
     */
   private byte[] getOnlinePINCommand(byte[] pinData, int pinType) {
      // This is the same header that executePINMacro sends.
      byte[] preCommand = {(byte)0xff,(byte)0x7f,0x00,0x00};
      byte[] command = null;
      // Layout: 4-byte header, two-byte length at 4 and 5, PIN block from 6, and a final zero
      // byte. An 8-byte block gives 15 bytes with length bytes 00 08. pinType is not used here.
      command = new byte[preCommand.length + pinData.length + 3];
      System.arraycopy(preCommand,0,command,0,preCommand.length);
      System.arraycopy(pinData,0,command,preCommand.length + 2,pinData.length);
      command[4] = (byte)(pinData.length >> 8 & 0xff);
      command[5] = (byte)(pinData.length & 0xff);
      return command;
}

    /**
     * get the plaintext PIN APDU that will be exchanged with the CR
     * @param pinData
     *      The BCD encoded PIN as byte array to send to the CR
     * @param pinType
     *      As defined in STSCardHolderKeyPad,STSCardHolderConstants
     * @return
     *      the APDU encoded request
     */
    private byte[] getOfflinePINCommand(byte[] pinData, int pinType) {
        byte[] preCommand = {
            (byte)0xff,    // CLA
            (byte)0x08,    // INS
            (byte)0x00,    // P1
            (byte)0x01,    // P2 - pin ref number
            (byte)0x00};   // PIN length (single byte)
            // pinType sets P2 as 0 to 1, 1 to 2 and 3 to 3. Any other value keeps the default of
            // 1, but checkPIN only ever passes 0, 1 or 3.
            switch (pinType) {
                case 0:
                    preCommand[3] = 0x01;
                    break;
                case 1:
                    preCommand[3] = 0x02;
                    break;
                case 3:
                    preCommand[3] = 0x03;
                    break;
                default:
            }
        byte[] command = null;
        if (pinType != 3) {
            // Types 0 and 1 use a single length byte at 4, data from 5 and a trailing zero. An
            // 8-byte PIN gives 14 bytes with command[4] = 0x08.
            command = new byte[preCommand.length + pinData.length + 1];
            System.arraycopy(preCommand,0,command,0,preCommand.length);
            System.arraycopy(pinData,0,command,preCommand.length,pinData.length);
            command[4] = (byte)pinData.length;
        }
        else {
            // Type 3 uses a two-byte length at 4 and 5 and starts the data at 6, followed by a
            // trailing zero. An 8-byte PIN gives 15 bytes with length bytes 00 08.
            command = new byte[preCommand.length + pinData.length + 2];
            System.arraycopy(preCommand,0,command,0,preCommand.length);
            System.arraycopy(pinData,0,command,preCommand.length+1,pinData.length);
            command[4] = (byte)(pinData.length >> 8);
            command[5] = (byte)( pinData.length & 0xff);
        }
        return command;
    }

   /**
    * CHECK the offline or online  PIN in the smart card
    * @param pinData
    *      the PIN as byte array
    * @param pinType
    *      As defined in STSCardHolderKeyPad,STSCardHolderConstants
    * @return
    *      the byte array status code
    */
   public byte[] checkPIN(byte[] pinData, int pinType) {
        // Failures are returned as status byte arrays, never thrown.
        if (!state) {return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;}
        // PIN data shorter than two bytes is rejected before any command is built.
        if (pinData == null || pinData.length < 2) {
            return STSSerialPortConstants.INVALID_PARAMETERS;
        }
        byte[] command = null;
        switch (pinType) {
            case 0:
            case 1:
            case 3:
                command = getOfflinePINCommand(pinData,pinType);
                break;
            case 2:
                command = getOnlinePINCommand(pinData,pinType);
                break;
            default:
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
        // PIN checks wait for the registry's PIN verification timeout rather than globalTimeout.
        return exchangeAPDU(command,terminal.registry.getPinVerificationTimeout());

   }

    /**
     * Get a key press from the cardholder
     * @return
     *      the return key string (empty if none was pressed)
     */
    public byte[] getKey() {
        if (!state) {return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;}
        // As in getKey(int), bytes 5 and 6 carry the reader-side timeout. 0x3a98 is 15000 ms, and
        // the host waits globalTimeout beyond that.
        byte[] command = {(byte)0xff,(byte)0x09,0x00,0x00,0x02,0x3a,(byte)0x98,0x00};
        return exchangeAPDU(command,globalTimeout + 15000);
    }

    /**
     * Get a key press from the cardholder
     * @param timeout timeout in milliseconds, 0 means infinite
     * @return key string, empty if none was pressed
     */
    public byte[] getKey(int timeout) {
        // The host waits 10 s longer than the reader, so the reader's own timeout reply arrives
        // before the host gives up.
        int readerTimeout = timeout + 10000;

        if (!state) {return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;}

        byte timeoutHi, timeoutLo;
        // A timeout of 0 sends 0xFFFF to the reader, and the host then waits Integer.MAX_VALUE ms.
        if (timeout == 0) {
            timeoutHi = (byte)0xff;
            timeoutLo = (byte)0xff;
            readerTimeout = Integer.MAX_VALUE;
        }else {
            // Only the low 16 bits are sent. For example, 30000 ms goes out as 0x75 0x30.
            timeoutHi = (byte)(timeout >> 8);
            timeoutLo = (byte)timeout;
        }

        byte[] command = {(byte)0xff,(byte)0x09,0x00,0x00,0x02,timeoutHi,timeoutLo,0x00};
        return exchangeAPDU(command,readerTimeout);
    }


    /**
     * Prompt the cardholder with a menu and wait for the cardholder to choose an option
     * @param title
     *      The title to display on the CR
     * @param titleCodeTableIndex
     *      The code table of the title
     * @param options
     *      The selectable options that will be global to both language and code tables
     * @param codeTableIndices
     *      A code table index for each option
     * @param timeout
     *      The timeout for user response in milliseconds
     * @return
     *      The zero-based index of the option chosen byte array
     */
    public byte[] getMenuOption(String title, int titleCodeTableIndex,String[] options
    ,int[] codeTableIndices, int timeout){
        // A null title is sent as an empty title with a zero length byte.
        if (title == null) { title = "";}
        if (options == null || codeTableIndices == null) {
            return new STSCardReaderException("At least one of title, options or codeTableIndices is missing")
            .getErrorResponse();
        }
        if (options.length != codeTableIndices.length) {
            return new STSCardReaderException("Different number of code tables than options")
            .getErrorResponse();
        }
        if (options.length < 1) {
            return new STSCardReaderException("Must have at least one menu option")
            .getErrorResponse();
        }
        try {
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            byte[] titleBytes = STSLanguageUtilities.getBytes(title,titleCodeTableIndex);
            // Payload layout: title code table, title length, title bytes, option count, then code
            // table, length and bytes for each option.
            payload.write((byte)titleCodeTableIndex);
            payload.write((byte)titleBytes.length);
            payload.write(titleBytes);
            payload.write((byte)options.length);

            for (int i = 0; i < options.length; i++) {
                // A null option aborts the whole menu. The partly built payload is discarded.
                if (options[i] == null) {
                    return new STSCardReaderException("Option contains null string")
                    .getErrorResponse();
                }
                byte[] optionBytes =
                STSLanguageUtilities.getBytes(options[i],codeTableIndices[i]);
                payload.write((byte)codeTableIndices[i]);
                payload.write((byte)optionBytes.length);
                payload.write(optionBytes);
           }

           // 4 header bytes + 1 length byte + 249 payload bytes + 1 trailing byte = 255, which
           // keeps the single-byte length at 283 valid.
           if (payload.size() > 249) {
             return new STSCardReaderException("Too many options (command too big)")
             .getErrorResponse();
           }
           command.write(new byte[]{(byte)0xff,0x0d,0x01,0x00});
           command.write(payload.size() & 0xff);
           command.write(payload.toByteArray());
           command.write( 0x00);

           // This goes through terminal.smartCardReader rather than this object, with the caller's
           // timeout unchanged and no open-state check.
           return terminal.smartCardReader.exchangeAPDU(command.toByteArray(),timeout);

       } catch (IOException e) {
           return new STSCardReaderException("Unexpected IO exception from ByteArrayOutputStream")
           .getErrorResponse();
       }
    }

    /**
     * Set a dynamic display Message parameter for the current message identifier
     * @param codeTableIndex
     *      The code table of the parameter which must be a codetable supported by this CH device
     * @param parameter
     *      A string parameter referenced in the message
     * @param index
     *      The index of the parameter in the message (starting at 1)
     */
    public void setParameter(int codeTableIndex, String parameter, int index) {
        if (!state) {return;}
        if (messageHandler != null) {
            messageHandler.setParameter(codeTableIndex,parameter,index);
        }
    }

    /**
     * Set a dynamic display Message parameter for the current message identifier
     * @param parameter
     *      A string parameter referenced in the message
     * @param index
     *      The index of the parameter in the message (starting at 1)
     */
    public void setParameter(String parameter, int index) {
        if (!state) {return;}
        if (messageHandler != null) {
            messageHandler.setParameter(parameter,index);
        }
    }



    /**
     * useful for single language implementations or hardcoded test messages
     * @param column
     *          the column to start
     * @param row
           *    the row to start
     * @param text anything but not a message identifier
     * @param clear should the display be cleared first
     * @return
     *      the returned APDU byte array of the display text command
     */
    public byte[] displayText(int column, int row, String text, boolean clear) {
        if (!state) {return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;}
        // Null text reports success without clearing or sending anything.
        if (text == null) {return STSSerialPortConstants.RESP_OK;}
        // The clear is sent first. If its status is not 90 00, that response is returned and no
        // text is sent. The response must hold at least two bytes.
        if (clear) {
            byte[] clearHome = {(byte)0xff,(byte)0x04,0x00,0x04,0x00};
            byte[] response = exchangeAPDU(clearHome,globalTimeout);
            if (response[response.length - 2] != (byte)0x90
            || response[response.length - 1] != (byte)0x00) {
                return response;
            }
        }
        byte[] preCommand = {(byte)0xff,(byte)0x05,0x00,0x00,0x00,0x00};
        byte[] textBytes = STSLanguageUtilities.getSafeBytes(text);
        // Layout: 4-byte header, length at 4 counting column and row, column at 5, row at 6, text
        // from 7, and a trailing zero. "HELLO" gives 13 bytes with length 7.
        byte[] command = new byte[textBytes.length + preCommand.length + 2];
        System.arraycopy(preCommand,0,command,0,4);
        System.arraycopy(textBytes,0,command,7,textBytes.length);
        command[4] = (byte)(textBytes.length + 2);
        command[5] = (byte) column;
        command[6] = (byte) row;
        return exchangeAPDU(command,globalTimeout);
    }

    /**
     * blind text display where the text will be low encoded according to the supplied
     * code table.
     * @param codetable
     *      the codetable to low encode the text
     * @param column
     *          the column to start
     * @param row
           *    the row to start
     * @param text anything but not a message identifier
     * @param clear should the display be cleared first
     * @return
     *      the returned APDU byte array of the display text command
     */
    public byte[] displayText(int codetable, int column, int row, String text, boolean clear)  {
        if (!state) {return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;}
        if (text == null) {return STSSerialPortConstants.RESP_OK;}
            if (clear) {
               byte[] clearHome = {(byte)0xff,(byte)0x04,0x00,0x04,0x00};
            byte[] response = exchangeAPDU(clearHome,globalTimeout);
            if (response[response.length - 2] != (byte)0x90
               || response[response.length - 1] != (byte)0x00) {
                   return response;
            }
        }
        // P2 is 0x01 here, against 0x00 in the variant without a code table byte.
        byte[] preCommand = {(byte)0xff,(byte)0x05,0x00,0x01,0x00,0x00};
        // Layout: length at 4 counting code table, column and row, then code table at 5, column at
        // 6, row at 7, text from 8, and a trailing zero. "HELLO" gives 14 bytes with length 8.
        byte[] command = new byte[text.length() + preCommand.length + 3];
        System.arraycopy(preCommand,0,command,0,4);
        // text.length() bytes are copied, so the encoded text must have at least one byte per
        // character. Any extra bytes are dropped.
        System.arraycopy(STSLanguageUtilities.getBytes(text,codetable),0,command,8,text.length());
        command[4] = (byte)(text.length() + 3);
        command[5] = (byte)codetable;
        command[6] = (byte) column;
        command[7] = (byte) row;
        return exchangeAPDU(command,globalTimeout);
    }

    /**
     * @return the current language
     */
    public String getLanguage(){
        // An empty string is returned when the reader is closed or has no handler.
        if (!state) {return "";}
        if (messageHandler != null) {
            return messageHandler.getLanguage();
        }
        return "";
    }

    /**
     * @return the current codetable
     */
    public int getCurrentCodeTable(){
        // -1 means closed or no handler.
        if (!state) {return -1;}
        if (messageHandler != null) {
            return messageHandler.getCurrentCodeTable();
        }
        return -1;
    }


    /**
     * Display a language independent message on the display
     * and place parameter values in the message where specified in message
     * @param messageID
     *      the message ID valid for current language/codetable
     */
    public void displayMessage(int messageID){
        if (!state) {return;}
        // Without a handler, messages and parameters are silently ignored.
        if (messageHandler != null) {
            messageHandler.displayMessage(messageID,terminal.registry,this);
        }
    }

    /**
     * Send a macro string to the PIN pad. This macro is just a byte
     * array, and is not encoded in any way by anything in the system.
     * It is up to the controlling logic to  encode the KLV bytes correctly.
     * NOTE: as this function passes a command of variable length (up to 0xffff bytes)
     *       it is not limited to the normal 255 byte APDU command. This could cause
     *       problems with readers/controllers that do not handle it correctly.
     * @param payload
     *      byte array representing the data to be sent to the PIN pad
     * @param timeout
     *      the timeout for the exchange with the reader
     * @return
     *      the byte array response of the command
     */
    public byte[] executePINMacro(byte[] payload, int timeout) {
        if (!state) {return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;}
        try {
            if (payload == null) {
                return new STSCardReaderException("Null macro data in executePINacro")
                .getErrorResponse();
            }
            // The length is two bytes, so payloads up to 0xffff fit. Above that, only the low 16
            // bits of the length are sent, while the full payload is still written.
            byte lc1 = (byte)((payload.length >> 8) & 0xff);
            byte lc2 = (byte)((payload.length & 0xff));
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            // write(int) keeps the low eight bits, so -1 writes 0xFF.
            command.write(-1);
            command.write(0x7f);
            command.write(0x00);
            command.write(0x00);
            command.write(lc1);
            command.write(lc2);
            command.write(payload);
            //LE
            command.write(0x00);
            return exchangeAPDU(command.toByteArray(),timeout);
        }catch(Exception e) {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

   /**
    * Add a display message listener
    * @param listener
    *   The listener to add
    */
   public void addDisplayMessageListener(DisplayMessageListener listener) {
       // Listeners are held by the handler. Before open or after close they are dropped, and a
       // reopen starts with a new handler that has none.
       if (messageHandler != null) {
           messageHandler.addDisplayMessageListener(listener);
       }
   }

   /**
    * Remove a display message listener
    * @param listener
    *   The listener to remove
    */
   public void removeDisplayMessageListener(DisplayMessageListener listener) {
      if (messageHandler != null) {
         messageHandler.removeDisplayMessageListener(listener);
      }
   }

}
