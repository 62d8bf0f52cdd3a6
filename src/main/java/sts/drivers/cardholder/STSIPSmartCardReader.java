package sts.drivers.cardholder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import sts.common.STSRegistryException;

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
extends STSAbstractSmartCardReader {

    private static final String version = "STS IP Smart Card Reader 1.00 17/12/2026";

    /** Time allowed to connect to the reader, in ms */
    protected static final int CONNECT_TIMEOUT = 10000;

    /** true while the TCP link to the reader is up */
    protected boolean ipState = false;
    /** The address of the reader, "host:port" */
    protected Object connection = null;
    /** The socket to the reader */
    protected Socket soc = null;
    /** The stream from the reader */
    protected InputStream in = null;
    /** The stream to the reader */
    protected DataOutputStream out = null;

    private String host = null;
    private int ipPort = 0;
    private volatile boolean interrupted = false;

    public STSIPSmartCardReader() {
        super("STSIPSmartCardReader");
    }

    /**
     * Gets the version of the driver
     */
    public String getVersion() {return version;}

    /**
     * Read the address of the reader from the registry and connect to it
     */
    protected void openTransport() throws STSCardReaderException {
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
    }

    /**
     * Close this STS Smart Card Reader. Closing a reader that is not open does nothing.
     */
    public void close() {
        debugTime("[STSIPSmartCardReader-close]\n");
        cardInsertionStatusPolling.stop();
        state = false;
        cardPoweredOn = false;
        interrupted = true;
        closeIP();
    }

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
                // A late answer must not be read as the answer to the next command.
                readerIsOffline();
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
}
