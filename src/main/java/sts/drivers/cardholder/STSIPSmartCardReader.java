package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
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
 * Smart Card Reader class for a smart card reader reached over TCP/IP.
 * The host connects to the reader, sends it STS-APDUs through exchangeAPDU, the protocol layer and
 * the transport layer, and reads the response APDUs. Drivers for particular readers override the
 * protocol and transport layers with their own protocol and framing.
 * <p>
 * The transport layer of this class sends every message as a two byte length (high byte first)
 * followed by the data, and reads the answer in the same form.
 * <p>
 * Registry settings read at open: SmartCardReaderIPAddress, SmartCardReaderIPPort,
 * SmartCardReaderTimeout, SmartCardInsertionReporting, BeepFrequencyForCardRemoval,
 * SmartCardReaderDebug.
 */
public class STSIPSmartCardReader
implements STSSmartCardReader, STSSerialPortConstants {

    private static final String version = "STS IP Smart Card Reader 1.00 17/12/2026";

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

    /** Time allowed to connect to the reader, in ms */
    protected static final int CONNECT_TIMEOUT = 10000;
    /** Time between two card insertion status polls, in ms */
    protected static final int POLLING_INTERVAL = 500;

    /** The parent terminal */
    protected STSTerminal terminal = null;
    /** true while the reader is open */
    protected boolean state = false;
    /** true while the TCP link to the reader is up */
    protected boolean ipState = false;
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
    /** The address of the reader, "host:port" */
    protected Object connection = null;
    /** The socket to the reader */
    protected Socket soc = null;
    /** The stream from the reader */
    protected InputStream in = null;
    /** The stream to the reader */
    protected DataOutputStream out = null;
    /** Listeners told of card insertion and removal */
    protected Vector eventListeners = new Vector();
    /** Listeners told of data the reader sends unasked */
    protected Vector ioEventListeners = new Vector();
    /** Polls the card insertion status while there are event listeners */
    protected STSSerialSmartCardReader.CardInsertionStatusPolling cardInsertionStatusPolling =
        new STSSerialSmartCardReader.CardInsertionStatusPolling(POLLING_INTERVAL);

    private String host = null;
    private int ipPort = 0;
    private STSAPDUTranslator statusTranslator = new STSAPDUTranslator();
    private int lastCardStatus = -1;
    private boolean doneWithSmartCard = false;
    private long lastRemovalBeep = 0;
    private boolean debugOn = false;
    private PrintStream debugStream = null;
    private volatile boolean interrupted = false;

    public STSIPSmartCardReader() {
        cardInsertionStatusPolling.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    cardInsertionStatusPolling_ActionPerformed(e);
                }
                catch (RuntimeException ex) {
                    debugError("[STSIPSmartCardReader-cardInsertionStatusPolling] ", ex);
                }
            }
        });
    }

    /**
     * Gets the version of the driver
     */
    public String getVersion() {return version;}

    /**
     * Set the terminal this reader belongs to
     */
    public void setParent(STSTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Open this STS Smart Card Reader: read the settings from the registry and connect to the
     * reader
     *
     * @exception STSCardReaderException
     */
    public void open() throws STSCardReaderException {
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
        try {
            enhancedReporting = terminal.registry.getSmartCardInsertionReporting();
        }
        catch (STSRegistryException e) {
            enhancedReporting = false;
        }
        removalBeepFrequency = terminal.registry.getBeepFrequencyForCardRemoval();
        host = terminal.registry.getProperty("SmartCardReaderIPAddress");
        if (host == null || host.length() == 0) {
            throw new STSCardReaderException("unable to get reader address: SmartCardReaderIPAddress is missing");
        }
        try {
            ipPort = terminal.registry.getSmartCardReaderIPPort();
        }
        catch (STSRegistryException e) {
            throw new STSCardReaderException("unable to get reader port: " + e.toString());
        }
        connection = host + ":" + ipPort;
        try {
            openIP();
        }
        catch (IOException e) {
            debugError("[STSIPSmartCardReader-open] ", e);
            throw new STSCardReaderException("unable to connect to " + connection + ": " + e.toString(), e);
        }
        debugTime("[STSIPSmartCardReader-open] Connected to " + connection + "\n");
        atr = null;
        eraseMsr = true;
        cardPoweredOn = false;
        firstEvent = true;
        lastCardStatus = -1;
        state = true;
        if (eventListeners.size() > 0) {cardInsertionStatusPolling.start();}
    }

    /**
     * Close this STS Smart Card Reader. Closing a reader that is not open does nothing.
     */
    public void close() {
        debugTime("[STSIPSmartCardReader-close]\n");
        cardInsertionStatusPolling.stop();
        state = false;
        cardPoweredOn = false;
        closeIP();
    }

    /**
     * @return true while the reader is open
     */
    public boolean getState() {return state;}

    /**
     * Connect the socket to the reader and set up soc, in and out
     */
    protected void openIP() throws IOException {
        closeIP();
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, ipPort), CONNECT_TIMEOUT);
        socket.setTcpNoDelay(true);
        soc = socket;
        in = soc.getInputStream();
        out = new DataOutputStream(soc.getOutputStream());
        ipState = true;
    }

    /**
     * Close the socket to the reader
     */
    protected void closeIP() {
        ipState = false;
        try {
            if (soc != null) {soc.close();}
        }
        catch (IOException e) {
            debugError("[STSIPSmartCardReader-closeIP] ", e);
        }
        soc = null;
        in = null;
        out = null;
    }

    /**
     * The link to the reader is lost
     */
    protected void readerIsOffline() {
        ipState = false;
        cardPoweredOn = false;
    }

    /**
     * Close the link to the reader and connect again
     */
    protected void repairConnection() throws STSCardReaderException {
        debugTime("[STSIPSmartCardReader-repairConnection]\n");
        try {
            openIP();
        }
        catch (IOException e) {
            readerIsOffline();
            throw new STSCardReaderException("unable to reconnect to " + connection + ": " + e.toString(), e);
        }
    }

    /**
     * Exchange an STS-APDU with the reader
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
     * The protocol layer: this reader understands STS-APDUs, so they go to the transport layer as
     * they are
     */
    protected byte[] protocolLayer(byte[] command, int timeout) {
        return transportLayer(command, timeout);
    }

    /**
     * The transport layer: send the length and the command, read the length and the answer.
     * A broken link is repaired once.
     * @return the answer, or a status word when the link is down or the reader silent
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
        interrupted = false;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (!ipState) {repairConnection();}
                return sendReceive(command, timeout);
            }
            catch (SocketTimeoutException e) {
                debugTime("[STSIPSmartCardReader-transportLayer] timeout\n");
                return SERIAL_PORT_NOT_RESPONDING;
            }
            catch (IOException e) {
                debugError("[STSIPSmartCardReader-transportLayer] ", e);
                readerIsOffline();
                // An interrupted exchange is not sent again.
                if (interrupted) {return COMMAND_WAS_CANCELLED;}
            }
            catch (STSCardReaderException e) {
                debugError("[STSIPSmartCardReader-transportLayer] ", e);
                return SERIAL_PORT_COMMUNICATIONS_ERROR;
            }
        }
        return SERIAL_PORT_COMMUNICATIONS_ERROR;
    }

    private byte[] sendReceive(byte[] command, int timeout) throws IOException {
        byte[] message = new byte[command.length + 2];
        message[0] = (byte)(command.length >> 8);
        message[1] = (byte)command.length;
        System.arraycopy(command, 0, message, 2, command.length);
        debugBytes("[STSIPSmartCardReader-transportLayer] Send:", message);
        out.write(message);
        out.flush();
        // A timeout of 0 or less waits for ever, as Socket takes 0 to mean.
        soc.setSoTimeout(Math.max(timeout, 0));
        byte[] header = readFully(2);
        int length = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
        byte[] answer = readFully(length);
        debugBytes("[STSIPSmartCardReader-transportLayer] Received:", answer);
        return answer;
    }

    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int n = in.read(data, done, length - done);
            if (n < 0) {throw new IOException("connection closed by the reader");}
            done += n;
        }
        return data;
    }

    /**
     * Make a waiting exchange return at once with COMMAND_WAS_CANCELLED: the link is closed and
     * opened again at the next exchange
     */
    public void interruptTransportLayer() {
        debugTime("[STSIPSmartCardReader-interruptTransportLayer]\n");
        Socket socket = soc;
        interrupted = true;
        readerIsOffline();
        try {
            if (socket != null) {socket.close();}
        }
        catch (IOException e) {
            debugError("[STSIPSmartCardReader-interruptTransportLayer] ", e);
        }
    }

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
            && response[response.length - 2] == (byte)0x90 && response[response.length - 1] == 0x00;
    }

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

    public byte[] cardOn() {
        return exchangeAPDU(POWER_UP_CARD, globalTimeout);
    }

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

    public byte[] getFirmwareVersion() {
        return exchangeAPDU(READ_VERSION, globalTimeout);
    }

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

    protected void fireEvent(int status) {
        Vector listeners = (Vector)eventListeners.clone();
        STSEvent event = new STSEvent(this, status);
        for (int i = 0; i < listeners.size(); i++) {
            ((STSEventListener)listeners.elementAt(i)).eventOccurred(event);
        }
    }

    protected void fireIOEvent(int status, byte[] data) {
        Vector listeners = (Vector)ioEventListeners.clone();
        STSEvent event = new STSEvent(this, status, data);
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

    // ------------------------------------------------------------------ debug

    private void setUpDebug() {
        PrintStream stream = terminal.getDebugFileOutputStream();
        debugOn = stream != null && "true".equalsIgnoreCase(terminal.registry.getProperty("SmartCardReaderDebug"));
        debugStream = stream;
    }

    public boolean isDebugOn() {return debugOn;}

    public PrintStream getDebugFileOutputStream() {
        return terminal == null ? null : terminal.getDebugFileOutputStream();
    }

    protected void debug(String message) {
        if (debugOn && debugStream != null) {
            debugStream.print(message);
            debugStream.flush();
        }
    }

    protected void debugTime(String message) {
        if (debugOn) {debug(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + message);}
    }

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

    protected void debugError(String message, Throwable t) {
        if (!debugOn || debugStream == null) {return;}
        debugTime(message + t + "\n");
        t.printStackTrace(debugStream);
    }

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
