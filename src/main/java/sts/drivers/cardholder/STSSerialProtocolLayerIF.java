package sts.drivers.cardholder;

import java.io.PrintStream;

/**
 * Protocol of a serial hybrid PIN pad, plugged into STSSerialSmartHybridPinPadReaderProtocol by
 * class name (registry SmartCardReaderProtocolClass). The implementation owns the reader's ports,
 * card and magnetic stripe, and turns STS-APDUs into the device's protocol. It needs a public
 * no-argument constructor.
 */
public interface STSSerialProtocolLayerIF {

    public String getVersion();

    public void setDebugOn(boolean debugOn);

    public void setDebugOutputStream(PrintStream debugOutputStream);

    /**
     * Open the ports
     * @param portSC the smart card port
     * @param portMSR the magnetic stripe port
     * @param baudSC the speed of the smart card port
     * @param baudMSR the speed of the magnetic stripe port
     */
    public void open(String portSC, String portMSR, int baudSC, int baudMSR) throws Exception;

    /**
     * Close the ports
     */
    public void close() throws Exception;

    /**
     * @return true once after the device has synchronised with the host, until resetSynced
     */
    public boolean hasSyncedForFirstTime();

    public void resetSynced();

    /**
     * Exchange an STS-APDU with the device
     * @return the response data and status words
     */
    public byte[] protocolLayer(byte[] command, int timeout);

    public void setAmount(long amount);

    public void setCashbackAmount(long cashbackAmount);

    public void setTransactionType(int transactionType);

    public void setCurrencyCode(int currencyCode);

    /**
     * @param firstAttempt true for the first PIN try of the transaction
     * @param triesLeft the PIN tries left, -1 when unknown
     */
    public void setPinTryCounter(boolean firstAttempt, int triesLeft);

    public void interruptTransportLayer();
}
