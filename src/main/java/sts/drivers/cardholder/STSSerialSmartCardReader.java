package sts.drivers.cardholder;

import sts.common.STSRegistryException;
import sts.drivers.common.STSSerialPort;

/**
 * Smart Card Reader class for a serial port smart card reader.
 * The host sends STS-APDUs to the reader through exchangeAPDU, which hands them to the protocol
 * layer, which hands them to the transport layer. Drivers for particular readers override the
 * protocol layer, the transport layer and isNotify with their own protocol and framing.
 * <p>
 * The transport layer of this class frames every message as
 * <pre>
 *   STX(02) LEN_H LEN_L data ETX(03) LRC
 * </pre>
 * where LRC is the exclusive or of every byte from LEN_H to ETX. The reader answers in the same
 * framing with the response APDU (data and status words).
 * <p>
 * Registry settings read at open: SmartCardReaderPort0, SmartCardReaderBaudrateInitial0,
 * SmartCardReaderTimeout, SmartCardInsertionReporting, BeepFrequencyForCardRemoval,
 * SmartCardReaderDebug.
 */
public class STSSerialSmartCardReader
extends STSAbstractSmartCardReader {

    private static final String version = "STS Serial Port Smart Card Reader 1.00 17/12/2026";

    /** Start of a transport frame */
    protected static final byte STX = 0x02;
    /** End of the data of a transport frame */
    protected static final byte ETX = 0x03;

    /** true while the reader answers */
    protected boolean onLine = false;
    /** true when stripes may be read while a chip card is in the reader */
    protected boolean allowMsrWhileCardIn = false;
    /** The serial port of the reader */
    protected STSSerialPort port = null;
    /** The line settings of the port */
    protected STSSerialPort.Connection connection = null;

    private volatile boolean interrupted = false;

    public STSSerialSmartCardReader() {
        super("STSSerialSmartCardReader");
    }

    /**
     * Get the Smart Card Reader implementation version string
     * @return
     *      the version
     */
    public String getVersion() {return version;}

    /**
     * Read the port settings from the registry and open the serial port
     */
    protected void openTransport()
    throws STSCardReaderException {
        String portName;
        int baudRate;
        try {
            portName = terminal.registry.getSmartCardReaderPort(0);
            baudRate = Integer.parseInt(terminal.registry.getSmartCardReaderBaudrateInitial(0));
        }
        catch (NumberFormatException e) {
            throw new STSCardReaderException("unable to get baud rate parameters: " + e.toString());
        }
        catch (STSRegistryException e) {
            throw new STSCardReaderException("unable to get serial port parameters: " + e.toString());
        }

        debugTime("[STSSerialSmartCardReader-open] port:" + portName + " baud:" + baudRate + "\n");
        connection = new STSSerialPort.Connection(portName, baudRate);
        port = new STSSerialPort();
        port.setConnection(connection);
        try {
            port.open(this);
        }
        catch (Exception e) {
            port = null;
            throw new STSCardReaderException("unable to open: " + e.getMessage(), e);
        }
    }

    /**
     * Close this STS Smart Card Reader. Closing a reader that is not open does nothing.
     */
    public void close() {
        debugTime("[STSSerialSmartCardReader-close]\n");
        cardInsertionStatusPolling.stop();
        state = false;
        cardPoweredOn = false;
        if (port != null) {
            port.close();
        }
    }

    /**
     * Close the serial port and open it again
     */
    public void portReboot() {
        debugTime("[STSSerialSmartCardReader-portReboot]\n");
        if (port == null || connection == null) {return;}
        port.close();
        try {
            Thread.sleep(500);
            port = new STSSerialPort();
            port.setConnection(connection);
            port.open(this);
        }
        catch (Exception e) {
            debugError("[STSSerialSmartCardReader-portReboot] ", e);
        }
    }

    /**
     * The transport layer: frame the command, send it and unframe the answer
     * @return the answer, or a status word when the reader is closed, silent or garbled, or the
     *      exchange was interrupted
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
        interrupted = false;
        if (port == null || !port.isOpen()) {return SERIAL_PORT_GENERAL_ERROR;}
        try {
            byte[] frame = frame(command);
            debugBytes("[STSSerialSmartCardReader-transportLayer] Send:", frame);
            byte[] answer = port.physicalLayerAdvanced(frame, timeout, false, true);
            debugBytes("[STSSerialSmartCardReader-transportLayer] Received:", answer);
            if (answer.length == 0) {return interrupted ? COMMAND_WAS_CANCELLED : SERIAL_PORT_NOT_RESPONDING;}
            byte[] data = unframe(answer);
            if (data == null) {return SERIAL_PORT_COMMUNICATIONS_ERROR;}
            return data;
        }
        catch (Exception e) {
            debugError("[STSSerialSmartCardReader-transportLayer] ", e);
            return SERIAL_PORT_COMMUNICATIONS_ERROR;
        }
    }

    /**
     * Called by the serial port while it reads, to learn whether the bytes so far are a whole
     * message
     * @param data
     *      the bytes read
     * @param length
     *      the number of bytes of data read
     * @return true when the read is complete
     */
    public boolean isNotify(byte[] data, int length) {
        if (length < 1) {return false;}
        // Anything but a frame start ends the read at once, and the transport layer reports it.
        if (data[0] != STX) {return true;}
        if (length < 3) {return false;}
        int dataLength = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
        return length >= dataLength + 5;
    }

    /**
     * Make a waiting exchange return at once with COMMAND_WAS_CANCELLED
     */
    public void interruptTransportLayer() {
        interrupted = true;
        if (port != null) {port.interruptPhysicalLayer();}
    }

    /**
     * Wrap data in the transport frame of this reader
     */
    protected static byte[] frame(byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = STX;
        frame[1] = (byte)(data.length >> 8);
        frame[2] = (byte)data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[data.length + 3] = ETX;
        frame[data.length + 4] = lrc(frame, 1, data.length + 3);
        return frame;
    }

    /**
     * The data of a transport frame, or null if the frame is not whole or its check fails
     */
    protected static byte[] unframe(byte[] frame) {
        if (frame.length < 5 || frame[0] != STX) {return null;}
        int dataLength = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
        if (frame.length != dataLength + 5 || frame[dataLength + 3] != ETX) {return null;}
        if (frame[dataLength + 4] != lrc(frame, 1, dataLength + 3)) {return null;}
        byte[] data = new byte[dataLength];
        System.arraycopy(frame, 3, data, 0, dataLength);
        return data;
    }

    private static byte lrc(byte[] data, int offset, int length) {
        byte lrc = 0;
        for (int i = offset; i < offset + length; i++) {lrc ^= data[i];}
        return lrc;
    }

    /** Write a debug message and part of the bytes in hex */
    protected void debugBytes(String message, byte[] data, int offset, int length) {
        if (!isDebugOn() || data == null) {return;}
        byte[] part = new byte[Math.max(0, Math.min(length, data.length - offset))];
        System.arraycopy(data, offset, part, 0, part.length);
        debugBytes(message, part, false);
    }
}
