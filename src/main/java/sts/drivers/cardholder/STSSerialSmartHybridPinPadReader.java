package sts.drivers.cardholder;

import sts.drivers.common.STSSerialPortConstants;

/**
 * Adds magnetic stripe reading to the serial smart pin pad reader. The stripe side shares the same
 * connection and state.
 */
public class STSSerialSmartHybridPinPadReader extends STSSerialSmartPinPadReader implements STSMagStripeReader {

    private static final String version = "STS Serial Port Smart Hybrid PIN Pad Card Reader 1.40 06/08/2009";

    /**
      * Gets the version of the driver
      */
    public String getVersion()
    {
        return version;
    }

    /*
       * Gets the form of reading the magnetic strips
       * Can be background ( 1 ) or reading from a
       * time out ( 0 )
       */
    public int getReadMode()
    {
        // Always 0, so tracks are read on request with a timeout and never in the background.
        return 0;
    }

    /*
       * Gets the contents of the given magnetic strip track
       * from the card reader.
       *
       * @param trackNo  The track to read
       *
       * @return   Track data and status words
       */
    public byte[] getTrack(int trackNo)
    {
        // Check if ready
        if (!this.state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        // P3 is 3 and the data is 00 00 followed by the track number cut to one byte, then a zero
        // Le byte.
        byte[] command = new byte[]{(byte)0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte)trackNo, 0x00};        // APDU to read a track

        return exchangeAPDU(command, globalTimeout);
    }

    /*
       * Background track reading is not supported by this reader.
       *
       * @param clearBuffer  Ignored
       * @return          Status words
       */
    public byte[] getBackgroundTracks(boolean clearBuffer)
    {
        if (!this.state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }

    public boolean isMSRSupported()
    {
        return true;
    }

    public void openMsr() throws STSCardReaderException
    {
        // Opening or closing the stripe reader opens or closes the whole reader, PIN pad and card
        // side included.
        open();
    }

    public void closeMsr()
    {
        close();
    }

    public boolean getMsrState()
    {
        return getState();
    }
}
