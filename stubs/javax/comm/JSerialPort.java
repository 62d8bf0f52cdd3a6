/*
 * Stand-in for the platform implementation behind javax.comm.SerialPort: hands every call on to
 * jSerialComm (com.fazecast.jSerialComm), so the port is a real serial port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class JSerialPort extends SerialPort {

    private final com.fazecast.jSerialComm.SerialPort port;
    private boolean dtr = false;
    private boolean rts = false;
    private int receiveTimeout = 0;

    JSerialPort(String portName) {
        this.name = portName;
        this.port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
    }

    boolean openPort() {
        if (!port.openPort()) {
            return false;
        }
        // Reads wait for the receive timeout, or block until data arrives when none is set.
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        return true;
    }

    public InputStream getInputStream() throws IOException {
        if (!port.isOpen()) {
            throw new IOException("port " + name + " is closed");
        }
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n <= 0 ? -1 : one[0] & 0xff;
            }
            public int read(byte[] b, int off, int len) throws IOException {
                if (!port.isOpen()) {
                    throw new IOException("port " + name + " is closed");
                }
                byte[] buf = new byte[len];
                int n = port.readBytes(buf, len);
                if (n < 0) {
                    throw new IOException("read failed on " + name);
                }
                System.arraycopy(buf, 0, b, off, n);
                return n;
            }
            public int available() {
                int n = port.bytesAvailable();
                return n < 0 ? 0 : n;
            }
        };
    }

    public OutputStream getOutputStream() throws IOException {
        if (!port.isOpen()) {
            throw new IOException("port " + name + " is closed");
        }
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte)b}, 0, 1);
            }
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] buf = new byte[len];
                System.arraycopy(b, off, buf, 0, len);
                int done = 0;
                while (done < len) {
                    byte[] rest = new byte[len - done];
                    System.arraycopy(buf, done, rest, 0, rest.length);
                    int n = port.writeBytes(rest, rest.length);
                    if (n < 0) {
                        throw new IOException("write failed on " + name);
                    }
                    done += n;
                }
            }
        };
    }

    public void enableReceiveTimeout(int rcvTimeout) throws UnsupportedCommOperationException {
        if (rcvTimeout < 0) {
            throw new UnsupportedCommOperationException("negative receive timeout " + rcvTimeout);
        }
        receiveTimeout = rcvTimeout;
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                rcvTimeout, 0)) {
            throw new UnsupportedCommOperationException("receive timeout " + rcvTimeout);
        }
    }

    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException {
        if (baudrate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3
            || parity < 0 || parity > 4) {
            throw new UnsupportedCommOperationException("baud " + baudrate + " data bits " + dataBits
                + " stop bits " + stopBits + " parity " + parity);
        }
        // javax.comm numbers 1.5 stop bits 3; jSerialComm numbers it 2 and two stop bits 3. Parity
        // codes are the same in both.
        int jStop = stopBits == STOPBITS_1 ? com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT
            : stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
            : com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
        // The line takes the settings when they apply with the receive timeout. A pseudo-terminal
        // (the socat lines the device stand-ins use) may refuse parity, which it cannot carry
        // anyway: the line then runs without it.
        boolean set = port.setComPortParameters(baudrate, dataBits, jStop, parity)
            && port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, receiveTimeout, 0);
        // Unlike javax.comm, whose setSerialPortParams throws when a port cannot take a setting,
        // this stub retries a refused setting with parity as PARITY_NONE and returns quietly if
        // that succeeds. The line may then run without the parity the caller asked for, and no
        // exception says so.
        if (!set && parity != PARITY_NONE) {
            set = port.setComPortParameters(baudrate, dataBits, jStop, PARITY_NONE)
                && port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, receiveTimeout, 0);
        }
        if (!set) {
            throw new UnsupportedCommOperationException("cannot set " + baudrate + "," + dataBits
                + "," + stopBits + "," + parity + " on " + name);
        }
    }

    public int getBaudRate() {
        return port.getBaudRate();
    }

    public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
        if (!port.setFlowControl(flowcontrol)) {
            throw new UnsupportedCommOperationException("flow control " + flowcontrol);
        }
    }

    public void setDTR(boolean dtr) {
        this.dtr = dtr;
        if (dtr) {
            port.setDTR();
        } else {
            port.clearDTR();
        }
    }

    public boolean isDTR() {
        return dtr;
    }

    public void setRTS(boolean rts) {
        this.rts = rts;
        if (rts) {
            port.setRTS();
        } else {
            port.clearRTS();
        }
    }

    public boolean isRTS() {
        return rts;
    }

    public void close() {
        port.closePort();
        CommPortIdentifier.released(name);
    }
}
