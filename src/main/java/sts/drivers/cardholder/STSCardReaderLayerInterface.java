package sts.drivers.cardholder;

/**
 * A communications layer of a layered card reader driver.
 */
public interface STSCardReaderLayerInterface {

    /**
     * Determines whether the data received so far forms a complete message of this layer.
     * @param data   the data received from the card reader
     * @param dataLength   the number of bytes within <CODE>data</CODE>
     */
    public boolean isMessageComplete(byte[] data, int dataLength) throws STSCardReaderException;
}
