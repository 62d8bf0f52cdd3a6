package sts.drivers.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import sts.drivers.cardholder.STSSerialSmartCardReader;

/**
 * Serial port of a card reader, over the Java Communications API.
 * The physical layer writes a request and collects the reply until the reader that owns the port
 * says, through its <code>isNotify</code>, that the bytes read so far make a complete message, or
 * until the timeout runs out.
 */
public class STSSerialPort {

    private static final String version = "STS Serial Port 1.00 17/12/2026";

    /** Time a single read waits before the reply is checked again, in ms. */
    private static final int READ_SLICE = 50;

    /** The line settings used by open and updateSerialPortParameters. */
    public Connection connection = new Connection();

    private SerialPort serialPort = null;
    private InputStream in = null;
    private OutputStream out = null;
    private STSSerialSmartCardReader reader = null;
    private volatile boolean interrupted = false;

    public STSSerialPort() {
    }

    public String getVersion() {return version;}

    /**
     * Set the line settings to use when the port is opened
     * @param connection the settings
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Open the port named by the connection and apply its line settings
     * @param reader the reader asked by isNotify whether a reply is complete
     * @exception STSSerialPortException if the port cannot be found, opened or set up
     */
    public synchronized void open(STSSerialSmartCardReader reader) throws STSSerialPortException {
        if (serialPort != null) {throw new STSSerialPortException("port already open");}
        this.reader = reader;
        try {
            CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(connection.getPortName());
            CommPort commPort = id.open("STSSerialPort", 2000);
            if (!(commPort instanceof SerialPort)) {
                commPort.close();
                throw new STSSerialPortException(connection.getPortName() + " is not a serial port");
            }
            serialPort = (SerialPort)commPort;
            in = serialPort.getInputStream();
            out = serialPort.getOutputStream();
        }
        catch (STSSerialPortException e) {
            throw e;
        }
        catch (Exception e) {
            close();
            throw new STSSerialPortException("unable to open port " + connection.getPortName() + ": " + e, e);
        }
        try {
            updateSerialPortParameters(connection);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        }
        catch (Exception e) {
            close();
            throw new STSSerialPortException("unable to set up port " + connection.getPortName() + ": " + e, e);
        }
        interrupted = false;
    }

    /**
     * Close the port. Closing a port that is not open does nothing.
     */
    public synchronized void close() {
        interrupted = true;
        if (serialPort != null) {
            serialPort.close();
        }
        serialPort = null;
        in = null;
        out = null;
    }

    public boolean isOpen() {
        return serialPort != null;
    }

    /**
     * Apply the speed, data bits, stop bits and parity held in <code>connection</code> to the open
     * port
     * @exception STSSerialPortException if the port is closed or refuses the settings
     */
    public void updateSerialPortParameters(Connection connection) throws STSSerialPortException {
        if (serialPort == null) {throw new STSSerialPortException("port not open");}
        try {
            serialPort.setSerialPortParams(connection.getBaudRate(), connection.getDatabits(),
                connection.getStopbits(), connection.getParityCode());
            this.connection = connection;
        }
        catch (UnsupportedCommOperationException e) {
            throw new STSSerialPortException("unsupported serial parameters " + connection + ": " + e.getMessage(), e);
        }
    }

    /**
     * Write the data and read the reply
     * @param data the bytes to send; an empty array only listens
     * @param timeout the time to wait for a complete reply in ms
     * @return the bytes read, empty if nothing arrived in time
     */
    public byte[] physicalLayer(byte[] data, int timeout)
    throws IOException, UnsupportedCommOperationException {
        return physicalLayerAdvanced(data, timeout, false, false);
    }

    /**
     * Write the data and read the reply
     * @param data the bytes to send
     * @param timeout the time to wait for a complete reply in ms
     * @param onlyRead true to send nothing and only read
     * @param newCommand true to drop bytes left over from earlier replies before sending
     * @return the bytes read, empty if nothing arrived in time
     */
    public byte[] physicalLayerAdvanced(byte[] data, int timeout, boolean onlyRead, boolean newCommand)
    throws IOException, UnsupportedCommOperationException {
        if (serialPort == null) {throw new IOException("port not open");}
        interrupted = false;
        if (newCommand) {
            drain();
        }
        if (!onlyRead && data != null && data.length > 0) {
            out.write(data);
            out.flush();
        }
        return read(timeout);
    }

    /**
     * Write the data without reading a reply
     */
    public void physicalLayerWriteOnly(byte[] data, int timeout)
    throws IOException, UnsupportedCommOperationException {
        if (serialPort == null) {throw new IOException("port not open");}
        if (data != null && data.length > 0) {
            out.write(data);
            out.flush();
        }
    }

    /**
     * Make a waiting read return at once with what it has
     */
    public void interruptPhysicalLayer() {
        interrupted = true;
    }

    public void setDTR(boolean dtr) {
        if (serialPort != null) {serialPort.setDTR(dtr);}
    }

    public boolean isDTR() {
        return serialPort != null && serialPort.isDTR();
    }

    public void setRTS(boolean rts) {
        if (serialPort != null) {serialPort.setRTS(rts);}
    }

    public boolean isRTS() {
        return serialPort != null && serialPort.isRTS();
    }

    /**
     * Collect bytes until the reader calls them a complete message or the time runs out.
     */
    private byte[] read(int timeout) throws IOException, UnsupportedCommOperationException {
        long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        while (true) {
            byte[] soFar = received.toByteArray();
            // Without a reader every read returns what has arrived.
            if (soFar.length > 0 && (reader == null || reader.isNotify(soFar, soFar.length))) {
                return soFar;
            }
            long left = deadline - System.currentTimeMillis();
            SerialPort port = serialPort;
            InputStream input = in;
            if (left <= 0 || interrupted || port == null || input == null) {
                return soFar;
            }
            port.enableReceiveTimeout((int)Math.min(left, READ_SLICE));
            int n = input.read(buffer, 0, buffer.length);
            if (n > 0) {
                received.write(buffer, 0, n);
            }
        }
    }

    /** Throw away whatever is waiting on the line. */
    private void drain() throws IOException, UnsupportedCommOperationException {
        byte[] buffer = new byte[512];
        serialPort.enableReceiveTimeout(1);
        while (in.available() > 0) {
            if (in.read(buffer, 0, buffer.length) <= 0) {break;}
        }
    }

    /**
     * Line settings of a serial port: name, speed, data bits, stop bits and parity
     * ("None", "Even", "Odd", "Mark", "Space").
     */
    public static class Connection {
        private String portName = null;
        private int baudRate = 9600;
        private int databits = SerialPort.DATABITS_8;
        private int stopbits = SerialPort.STOPBITS_1;
        private String parity = "None";

        public Connection() {
        }

        public Connection(String portName, int baudRate) {
            this.portName = portName;
            this.baudRate = baudRate;
        }

        public String getPortName() {return portName;}
        public int getBaudRate() {return baudRate;}
        public void setBaudRate(int baudRate) {this.baudRate = baudRate;}
        public int getDatabits() {return databits;}
        public void setDatabits(int databits) {this.databits = databits;}
        public int getStopbits() {return stopbits;}
        public void setStopbits(int stopbits) {this.stopbits = stopbits;}
        public void setParity(String parity) {this.parity = parity;}

        /** The javax.comm code of the parity; an unknown name counts as none. */
        int getParityCode() {
            if ("Even".equalsIgnoreCase(parity)) {return SerialPort.PARITY_EVEN;}
            if ("Odd".equalsIgnoreCase(parity)) {return SerialPort.PARITY_ODD;}
            if ("Mark".equalsIgnoreCase(parity)) {return SerialPort.PARITY_MARK;}
            if ("Space".equalsIgnoreCase(parity)) {return SerialPort.PARITY_SPACE;}
            return SerialPort.PARITY_NONE;
        }

        public String toString() {
            return portName + " " + baudRate + "," + databits + "," + parity + "," + stopbits;
        }
    }
}
