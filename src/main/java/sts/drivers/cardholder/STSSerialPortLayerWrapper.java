package sts.drivers.cardholder;

import sts.drivers.common.STSSerialPort;

/**
 * The serial port of a reader as the physical layer of a layered driver: bytes go out and come
 * back unchanged. The physical layer knows no message structure, so any data received is a whole
 * message at this layer; the layers above decide more.
 */
public class STSSerialPortLayerWrapper implements STSCardReaderLayerInterface {

    private final STSSerialPort port;

    public STSSerialPortLayerWrapper(STSSerialPort port) {
        this.port = port;
    }

    public boolean isMessageComplete(byte[] data, int dataLength) throws STSCardReaderException {
        return dataLength > 0;
    }

    /**
     * Make a waiting read return at once
     */
    public void interrupt() {
        if (port != null) {port.interruptPhysicalLayer();}
    }
}
