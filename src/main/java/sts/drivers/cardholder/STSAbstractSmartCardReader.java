package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import sts.businesslogic.STSTerminal;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSRegistryException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * What the serial and the IP smart card readers share: the registry settings read at open, the
 * General Interface Layer, the STS-APDU reader commands, the card insertion polling and events,
 * and the debug output. STSSerialSmartCardReader and STSIPSmartCardReader add the link to the
 * reader: openTransport, transportLayer, interruptTransportLayer and close.
 */
abstract class STSAbstractSmartCardReader
implements STSSmartCardReader, STSSerialPortConstants {

    /** STS-APDU that powers the reader up (translator code 31) */
    public static final byte[] POWER_ON = {(byte)0xff,0x02,0x05,0x01,0x00};
    /** STS-APDU that powers the reader down (translator code 30) */
    public static final byte[] POWER_OFF = {(byte)0xff,0x02,0x05,0x00,0x00};

    private static final byte[] CARD_STATUS = {(byte)0xff,0x01,0x00,0x00,0x00};
    private static final byte[] POWER_UP_CARD = {(byte)0xff,0x02,0x01,0x00,0x00};
    private static final byte[] POWER_DOWN_CARD = {(byte)0xff,0x02,0x00,0x00,0x00};
    private static final byte[] READ_VERSION = {(byte)0xff,0x00,0x01,0x00,0x00};
    private static final byte[] READ_EMV_VERSION = {(byte)0xff,0x00,0x01,0x01,0x00};
    private static final byte[] EJECT_CARD = {(byte)0xff,0x07,0x01,0x00,0x00};
    private static final byte[] RETAIN_CARD = {(byte)0xff,0x07,0x01,0x01,0x00};
    private static final byte[] BEEP = {(byte)0xff,0x0a,0x00,0x00,0x00};

    /** Time between two card insertion status polls, in ms */
    protected static final int POLLING_INTERVAL = 500;

    /** The parent terminal */
    protected STSTerminal terminal = null;
    /** true while the reader is open */
    protected boolean state = false;
    /** Timeout for an exchange with the reader, in ms (registry SmartCardReaderTimeout) */
    protected int globalTimeout = 30000;
    /** The last response read from the reader; scratch space for the drivers */
    protected byte[] response = null;
    /** When true the next insertion poll reports the card status even if it has not changed */
    protected boolean firstEvent = true;
    /** Report extended card insertion events (registry SmartCardInsertionReporting) */
    protected boolean enhancedReporting = false;
    /** The Answer To Reset of the card, null while the card is not powered */
    protected byte[] atr = null;
    /** true when the buffered magnetic stripe data must be dropped */
    protected boolean eraseMsr = true;
    /** true while the card is powered */
    protected boolean cardPoweredOn = false;
    /** Interval of the removal beep in ms, 0 for none (registry BeepFrequencyForCardRemoval) */
    protected int removalBeepFrequency = 0;
    /** Listeners told of card insertion and removal */
    protected Vector eventListeners = new Vector();
    /** Listeners told of data the reader sends unasked */
    protected Vector ioEventListeners = new Vector();
    /** Polls the card insertion status while there are event listeners */
    protected CardInsertionStatusPolling cardInsertionStatusPolling =
        new CardInsertionStatusPolling(POLLING_INTERVAL);

    private final String readerName;
    private STSAPDUTranslator statusTranslator = new STSAPDUTranslator();
    private int lastCardStatus = -1;
    private boolean doneWithSmartCard = false;
    private long lastRemovalBeep = 0;
    private boolean debugOn = false;
    private PrintStream debugStream = null;

    /**
     * @param readerName
     *      the name of the reader class in the debug output
     */
    STSAbstractSmartCardReader(String readerName) {
        this.readerName = readerName;
        cardInsertionStatusPolling.addActionListener(new cardInsertionStatusListener());
    }

    /**
     * Set the terminal this reader belongs to
     * @param terminal
     *      the parent terminal
     */
    public void setParent(STSTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Open this STS Smart Card Reader: read the settings from the registry and open the link to
     * the reader
     *
     * @exception STSCardReaderException
     */
    public void open()
    throws STSCardReaderException {
        if (terminal == null) {throw new STSCardReaderException("parent has not been set");}
        if (state) {throw new STSCardReaderException("already open");}
        setUpDebug();
        try {
            globalTimeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
        }
        catch (STSRegistryException e) {
            // the previous timeout is kept
        }
        catch (NumberFormatException e) {
            throw new STSCardReaderException("invalid reader timeout: " + e.getMessage());
        }
        removalBeepFrequency = terminal.registry.getBeepFrequencyForCardRemoval();
        openTransport();
        atr = null;
        cardPoweredOn = false;
        firstEvent = true;
        lastCardStatus = -1;
        state = true;
        if (eventListeners.size() > 0) {cardInsertionStatusPolling.start();}
    }

    /**
     * Read the settings of the link from the registry and open the link to the reader
     */
    protected abstract void openTransport()
    throws STSCardReaderException;

    /**
     * @return true while the reader is open
     */
    public boolean getState() {return state;}

    /**
     * Exchange an STS-APDU with the reader: the General Interface Layer
     * @param command
     *      the STS-APDU (class 0xFF for the reader, any other class for the card)
     * @param timeout
     *      the time to wait for the answer in ms
     * @return
     *      the response data and status words
     */
    public byte[] exchangeAPDU(byte[] command, int timeout) {
        if (!state) {return SERIAL_PORT_GENERAL_ERROR;}
        byte[] result = protocolLayer(command, timeout);
        noteCardPower(command, result);
        return result;
    }

    /**
     * The protocol layer: turns an STS-APDU into what the reader understands. This reader
     * understands STS-APDUs, so they are passed to the transport layer as they are.
     */
    protected byte[] protocolLayer(byte[] command, int timeout) {
        return transportLayer(command, timeout);
    }

    /**
     * Keep atr and cardPoweredOn up to date with the power commands that go through the reader
     */
    private void noteCardPower(byte[] command, byte[] result) {
        int op;
        try {
            op = statusTranslator.translateAPDU(command);
        }
        catch (STSCardReaderException e) {
            return;
        }
        if (op == 9) {
            if (isOK(result)) {
                cardPoweredOn = false;
                atr = null;
            }
        }
        else if (op == 10 || op == 11) {
            if (isOK(result)) {
                atr = new byte[result.length - 2];
                System.arraycopy(result, 0, atr, 0, atr.length);
                cardPoweredOn = true;
            }
            else {
                cardPoweredOn = false;
                atr = null;
            }
        }
    }

    /** true when the response ends with 90 00 */
    protected static boolean isOK(byte[] response) {
        return response != null && response.length >= 2
            && response[response.length - 2] == RESP_OK[0] && response[response.length - 1] == RESP_OK[1];
    }

    /**
     * @return the Answer To Reset of the powered card, null when no card is powered
     */
    public byte[] getAtr() {return atr;}

    /**
     * @return the card status: 1 removed, 2 inserted, 4 failure
     */
    public int getCardStatus() {
        byte[] status = exchangeAPDU(CARD_STATUS, globalTimeout);
        if (!isOK(status) || status.length < 3) {return 4;}
        return status[0] == 0x00 ? 1 : 2;
    }

    public boolean isCardIn() {
        return getCardStatus() == 2;
    }

    public boolean isCardOut() {
        return getCardStatus() == 1;
    }

    /**
     * Tell the reader whether the host has finished with the card; while it has and the card is
     * still in, the reader beeps every BeepFrequencyForCardRemoval ms as the status is polled
     */
    public void setDoneWithSmartCard(boolean done) {
        doneWithSmartCard = done;
    }

    /**
     * Power the card if one is in the reader
     * @param testExtended not used by this reader
     * @return the ATR and status words, or CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED
     */
    public byte[] insertCard(boolean testExtended) {
        if (!state) {return SERIAL_PORT_GENERAL_ERROR;}
        if (!isCardIn()) {return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;}
        return cardOn();
    }

    public byte[] ejectCard() {
        return exchangeAPDU(EJECT_CARD, globalTimeout);
    }

    public byte[] retainCard() {
        return exchangeAPDU(RETAIN_CARD, globalTimeout);
    }

    /**
     * Power the card
     * @return the ATR and status words
     */
    public byte[] cardOn() {
        return exchangeAPDU(POWER_UP_CARD, globalTimeout);
    }

    /**
     * Power the card down
     */
    public byte[] cardOff() {
        return exchangeAPDU(POWER_DOWN_CARD, globalTimeout);
    }

    public byte[] powerOn() {
        return exchangeAPDU(POWER_ON, globalTimeout);
    }

    public byte[] powerOff() {
        return exchangeAPDU(POWER_OFF, globalTimeout);
    }

    /**
     * Send a macro to the reader: FF 7F 00 01 with a two byte length
     */
    public byte[] executeMacro(byte[] macro, int timeout) {
        if (macro == null) {return INVALID_PARAMETERS;}
        byte[] command = new byte[macro.length + 7];
        command[0] = (byte)0xff;
        command[1] = 0x7f;
        command[3] = 0x01;
        command[4] = (byte)(macro.length >> 8);
        command[5] = (byte)macro.length;
        System.arraycopy(macro, 0, command, 6, macro.length);
        return exchangeAPDU(command, timeout);
    }

    /**
     * @return the reader's version answer: firmware version (20 characters), EMV module version
     *      (8 characters), serial number, status words
     */
    public byte[] getFirmwareVersion() {
        return exchangeAPDU(READ_VERSION, globalTimeout);
    }

    /**
     * @return the EMV module version and status words, or EMV_FIRMWARE_VERSION_DEFAULT
     */
    public byte[] getEMVFirmwareVersion() {
        byte[] emvVersion = exchangeAPDU(READ_EMV_VERSION, globalTimeout);
        if (!isOK(emvVersion)) {return EMV_FIRMWARE_VERSION_DEFAULT;}
        return emvVersion;
    }

    /**
     * @return the serial number from the version answer, empty when the reader gives none
     */
    public String getSerialNumber() {
        byte[] reply = getFirmwareVersion();
        if (!isOK(reply) || reply.length <= 30) {return "";}
        return new String(reply, 28, reply.length - 30).trim();
    }

    /**
     * @return the timeout for an exchange with the reader in ms
     */
    public int getTimeout() {return globalTimeout;}

    /**
     * The reader reads tracks on request; subclasses that read in the background return 1
     */
    public int getReadMode() {return 0;}

    /**
     * Background track reading is not supported by this reader
     */
    public byte[] getBackgroundTracks(boolean clearBuffer) {
        if (!state) {return SERIAL_PORT_GENERAL_ERROR;}
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }

    public void addEventListener(STSEventListener listener) {
        if (!eventListeners.contains(listener)) {eventListeners.addElement(listener);}
        firstEvent = true;
        if (state) {cardInsertionStatusPolling.start();}
    }

    public void removeEventListener(STSEventListener listener) {
        eventListeners.removeElement(listener);
        if (eventListeners.size() == 0) {cardInsertionStatusPolling.stop();}
    }

    public void addIOEventListener(STSEventListener listener) {
        if (!ioEventListeners.contains(listener)) {ioEventListeners.addElement(listener);}
    }

    public void removeIOEventListener(STSEventListener listener) {
        ioEventListeners.removeElement(listener);
    }

    /**
     * Tell the event listeners of a card status
     */
    protected void fireEvent(int status) {
        Vector listeners = (Vector)eventListeners.clone();
        STSEvent event = new STSEvent(this, status);
        for (int i = 0; i < listeners.size(); i++) {
            ((STSEventListener)listeners.elementAt(i)).eventOccurred(event);
        }
    }

    /**
     * One poll of the card insertion status: the listeners hear of every change (and of the
     * status itself after firstEvent is set), and the background stripe buffer is read
     */
    protected void cardInsertionStatusPolling_ActionPerformed(ActionEvent e) {
        if (!state) {return;}
        int status = getCardStatus();
        if (status == 4) {return;}
        if (firstEvent || status != lastCardStatus) {
            firstEvent = false;
            lastCardStatus = status;
            if (status == 1) {
                doneWithSmartCard = false;
                cardPoweredOn = false;
                atr = null;
            }
            fireEvent(status);
        }
        if (status == 2 && doneWithSmartCard && removalBeepFrequency > 0
            && System.currentTimeMillis() - lastRemovalBeep >= removalBeepFrequency) {
            lastRemovalBeep = System.currentTimeMillis();
            exchangeAPDU(BEEP, globalTimeout);
        }
        if (this instanceof STSMagStripeReader && getReadMode() == 1) {
            getBackgroundTracks(false);
        }
    }

    /**
     * Listener that runs a card insertion status poll each time the polling timer fires
     */
    protected class cardInsertionStatusListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                cardInsertionStatusPolling_ActionPerformed(e);
            }
            catch (RuntimeException ex) {
                debugError("[" + readerName + "-cardInsertionStatusPolling] ", ex);
            }
        }
    }

    /**
     * Repeating timer: while enabled it fires its action listeners every <code>delay</code> ms
     * on its own daemon thread.
     */
    public static class CardInsertionStatusPolling {
        private final int delay;
        private final Vector listeners = new Vector();
        private Thread thread = null;

        public CardInsertionStatusPolling(int delay) {
            this.delay = delay;
        }

        public void addActionListener(ActionListener listener) {
            listeners.addElement(listener);
        }

        public synchronized void start() {
            if (thread != null) {return;}
            final Thread timer = new Thread("card insertion status polling") {
                public void run() {
                    while (thread == this) {
                        try {
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException e) {
                            return;
                        }
                        if (thread != this) {return;}
                        ActionEvent event = new ActionEvent(CardInsertionStatusPolling.this,
                            ActionEvent.ACTION_PERFORMED, "poll");
                        for (int i = 0; i < listeners.size(); i++) {
                            ((ActionListener)listeners.elementAt(i)).actionPerformed(event);
                        }
                    }
                }
            };
            timer.setDaemon(true);
            thread = timer;
            timer.start();
        }

        public synchronized void stop() {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }

        public boolean isEnabled() {
            return thread != null;
        }
    }

    // ------------------------------------------------------------------ debug

    /**
     * Debug output goes to the terminal's debug stream when the registry setting
     * SmartCardReaderDebug is true
     */
    private void setUpDebug() {
        PrintStream stream = terminal.getDebugFileOutputStream();
        debugOn = stream != null && "true".equalsIgnoreCase(terminal.registry.getProperty("SmartCardReaderDebug"));
        debugStream = stream;
    }

    /**
     * @return true when debug output is written
     */
    public boolean isDebugOn() {return debugOn;}

    /**
     * @return the terminal's debug stream
     */
    public PrintStream getDebugFileOutputStream() {
        return terminal == null ? null : terminal.getDebugFileOutputStream();
    }

    /** Write a debug message as it is */
    protected void debug(String message) {
        if (debugOn && debugStream != null) {
            debugStream.print(message);
            debugStream.flush();
        }
    }

    /** Write a debug message after the time */
    protected void debugTime(String message) {
        if (debugOn) {debug(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + message);}
    }

    /** Write a debug message and the bytes in hex */
    protected void debugBytes(String message, byte[] data) {
        debugBytes(message, data, false);
    }

    /**
     * Write a debug message and the bytes in hex
     * @param text true to add the bytes as text as well
     */
    protected void debugBytes(String message, byte[] data, boolean text) {
        if (!debugOn) {return;}
        if (data == null) {
            debugTime(message + " null\n");
            return;
        }
        String line = message + " " + debugBytesString(data, true);
        if (text) {
            StringBuffer printable = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                int c = data[i] & 0xff;
                printable.append(c >= 0x20 && c < 0x7f ? (char)c : '.');
            }
            line += " [" + printable + "]";
        }
        debugTime(line + "\n");
    }

    /** Write a debug message and the exception with its stack trace */
    protected void debugError(String message, Throwable t) {
        if (!debugOn || debugStream == null) {return;}
        debugTime(message + t + "\n");
        t.printStackTrace(debugStream);
    }

    /**
     * The bytes in upper case hex
     * @param spaced true to put a space between bytes
     */
    protected String debugBytesString(byte[] data, boolean spaced) {
        if (data == null) {return "null";}
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            if (spaced && i > 0) {buffer.append(' ');}
            String hex = Integer.toHexString(data[i] & 0xff).toUpperCase();
            if (hex.length() < 2) {buffer.append('0');}
            buffer.append(hex);
        }
        return buffer.toString();
    }
}
