/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API: an RS-232 port with its line
 * settings and the DTR/RTS modem lines. The implementation is JSerialPort (over jSerialComm).
 */
package javax.comm;

public abstract class SerialPort extends CommPort {

    public static final int DATABITS_8 = 8;

    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;

    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_SPACE = 4;

    public static final int FLOWCONTROL_NONE = 0;

    public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException;

    public abstract int getBaudRate();

    public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;

    public abstract void setDTR(boolean dtr);

    public abstract boolean isDTR();

    public abstract void setRTS(boolean rts);

    public abstract boolean isRTS();
}
