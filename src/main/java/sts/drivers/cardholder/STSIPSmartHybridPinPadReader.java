package sts.drivers.cardholder;

import sts.drivers.common.STSSerialPortConstants;

/**
 * This class implements the Smart Hybrid PIN Pad Card Reader &
 * Mag Stripe driver by providing STSSmartCardReader functionality &
 * MSR implementations of STSMagStripeReader.
 */

public class STSIPSmartHybridPinPadReader extends STSIPSmartPinPadReader implements STSMagStripeReader
{
//////////////////////////////////////////////////////////////////////////////
// Class State Fields
//////////////////////////////////////////////////////////////////////////////

  private static final String version = "STS IP  Smart Hybrid PIN Pad Card Reader 1.20 06/08/2009";

//////////////////////////////////////////////////////////////////////////////
// Public Methods (STSMagStripeReader)
//////////////////////////////////////////////////////////////////////////////

  public String getVersion()
  {
    return version;
  }

  public int getReadMode()
  {
    return 0;
  }

  /**
   * Returns the general serial-port error while state is false, without sending anything.
   */
  public byte[] getTrack(int trackNo)
  {
    if (!state)
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

    /*
     * Card reader driver does not support background reading, therefore getTrack
     * needs only to provide the trackdata.
     */
    byte[] mstData = {
      (byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x00, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) (trackNo & 0xFF), (byte) 0x00
    };

    return exchangeAPDU(mstData, globalTimeout);
  }

  /**
   * A closed reader reports the general error; an open one reports that the instruction is not
   * supported.
   */
  public byte[] getBackgroundTracks(boolean clearBuffer)
  {
    if (!state)
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    else
      return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
  }

  public boolean isMSRSupported()
  {
    return true;
  }

  /**
   * The MSR uses the same open, close and state as the card reader, so closeMsr also closes the
   * card side.
   */
  public void openMsr() throws STSCardReaderException
  {
    open();
    return;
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
