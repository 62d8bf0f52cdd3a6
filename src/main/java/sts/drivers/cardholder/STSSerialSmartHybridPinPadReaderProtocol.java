package sts.drivers.cardholder;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSRegistryException;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;

/**
 * This class is responsible for providing an implementation which complies with
 * the STS standard for communicating with a Hybrid PIN Pad Reader by means of a
 * a serial port. The protocol used for communication is determined by a class
 * provided by clients which implements <code>STSSerialProtocolLayerIF</code>.<br>
 * This application is restricted to processing only Track 2. <br>
 * <b>version</b> <code>
"STS Serial Port Smart Hybrid PIN Pad Card Reader Protocol IF 1.50 27/06/2008"
</code>
 */
public class STSSerialSmartHybridPinPadReaderProtocol extends
    STSSerialSmartHybridPinPadReader implements STSSmartNSConstants {
  private static final String version =
      "STS Serial Port Smart Hybrid PIN Pad Card Reader Protocol IF 1.50 27/06/2008";

  /*
   * private constants and variables
   */
  private STSAPDUTranslator translator = new STSAPDUTranslator();
  /**
   * Interface the loaded protocol class must implement, checked before it is created.
   */
  private static final String ISMARTCARDREADERPROTOCOL =
      "sts.drivers.cardholder.STSSerialProtocolLayerIF";

  // variable to keep hold of an instance of the
  // STSSerialProtocolLayerIF instance
  private STSSerialProtocolLayerIF driverClass = null;

  /**
   * Currency code used when tag 5F2A cannot be read.
   */
  private static final int DEFAULT_CURRENCY_CODE = 826;
  /**
   * Transaction type used when tag 9C cannot be read.
   */
  private static final int DEFAULT_TRANSACTION_TYPE = 0;

  // 0 = synchronous mag stripe reading, 1 = asynchronous (background) reading
  private int readMode = 0;
  /**
   * Last background read ending in 90 00 that was longer than 11 bytes; null when there is none or
   * it has been consumed.
   */
  private byte[] msr = null;
  /**
   * Number of failed background reads tolerated before the buffered swipe is discarded.
   */
  private static int MAXMSRCOUNT = 140;
  private int msrCount = 0;
  /**
   * Sent after a successful reset, and again when a background read answers 8E 0C.
   */
  private final byte[] ENABLE_BACKGROUND_MSR =
      {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x01, // header
      0
      };

  private final byte[] READ_BACKGROUND_MSR =
      {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x02, 0};

  /**
   * It is possible for clients to query a driver for details about its version.
   * All drivers should implement this method providing some details about the
   * driver. This property is typically used for diagnosis. In addition, the
   * return string will indicate version information about the driver class
   * which implements the <b>STSSerialProtocolLayerIF</b>.
   * @return returns a <b>String</b> representation of the current version.
   */
  public String getVersion() {
    // The version of the protocol class is appended only when it reports one.
    return (driverClass != null && driverClass.getVersion() != null) ? String
        .valueOf(String.valueOf(new StringBuffer(version).append(
            "(implemented by ").append(driverClass.getVersion()).append(")")))
        : version;
  }

  /**
   * This function is used by clients to open the connection and prepare the
   * reader for subsequent operations. <br>
   * The function uses the registry to get details regarding the serial port
   * specifics such as port number, baud rate and timeout. The class which is
   * responsible for providing an implementation of the protocol for
   * communication with the reader is also loaded. <br>
   * The open function should be called once initially.
   * @throws STSCardReaderException which may be thrown as a result of the
   *           parameters in the registry being incorrect or not present.
   */
  public void open() throws STSCardReaderException {
    int baudRateSC = 0;
    int baudRateMSR = 0;
    String portNameSC = null;
    String portNameMSR = null;
    String driverClassString;

    // open must not run twice; state becomes true only at the end of a fully successful open.
    if (state) {
      throw new STSCardReaderException("already open");
    }

    if (terminal == null) {
      throw new STSCardReaderException("parent has not been set");
    }

    // set removal beep frequency (it may have changed)
    removalBeepFrequency =
        terminal.registry.getBeepFrequencyForCardRemoval();

    // try for the reader timeout
    int ix = globalTimeout;
    // A missing registry value keeps the previous timeout.
    try {
      globalTimeout =
          Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
    } catch (STSRegistryException e) {
      // else keep the previous globalTimeout
      globalTimeout = ix;
    }

    // now get insertion mode
    try {
      // Without a registry value, enhanced reporting is off.
      enhancedReporting =
          terminal.registry.getSmartCardInsertionReporting();
    } catch (STSRegistryException e) {
      enhancedReporting = false;
    }

    // Index 0 is the smart card port and index 1 the magnetic stripe port. Any failure in this
    // block becomes an STSCardReaderException carrying the inner message.
    try {
      // get serial port specifics
      try {
        baudRateSC =
            (new Integer(terminal.registry.getSmartCardReaderBaudrateInitial(0)))
                .intValue();
        baudRateMSR =
            (new Integer(terminal.registry.getSmartCardReaderBaudrateInitial(1)))
                .intValue();
        portNameSC =
            terminal.registry.getSmartCardReaderPort(0);
        portNameMSR =
            terminal.registry.getSmartCardReaderPort(1);

      } catch (NumberFormatException e) {
        throw new STSCardReaderException(
            "unable to get baud rate parameters:" + e.toString());
      } catch (STSRegistryException e) {
        throw new STSCardReaderException(
            "unable to get serial port parameters: " + e.toString());
      }

      // now, load the class related to the protocol
      driverClassString =
          terminal.registry.getSmartCardReaderProtocolClass();

      // An empty class name is rejected before any loading is tried.
      if (driverClassString == null || driverClassString.length() == 0) {
        throw new STSCardReaderException(
            "unable to get class which implements STSSerialProtocolLayerIF");
      } else {
        // instantiate class & confirm that it is an instance of
        // STSSerialProtocolLayerIF
        driverClass =
            (STSSerialProtocolLayerIF) instantiateClass(
                driverClassString, ISMARTCARDREADERPROTOCOL);
      }

    } catch (Exception e) {
      throw new STSCardReaderException(e.getMessage());
    }

    // open the port
    try {
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-open] Attempting to open with - port1:"
          + portNameSC
          + " port2:"
          + portNameMSR
          + " initialBaudRate1:"
          + baudRateSC
          + " initialBaudRate2:" + baudRateMSR + "\n");

      // transfer debug related data to the class
      driverClass.setDebugOn(isDebugOn());
      // Debug settings are passed before open, so they already apply while the protocol class
      // opens.
      driverClass.setDebugOutputStream(terminal.getDebugFileOutputStream());
      driverClass.open(portNameSC, portNameMSR, baudRateSC, baudRateMSR);

    } catch (Exception se) {
      close();

      if (isDebugOn()) {
        // output debug information in debug mode
        se.printStackTrace();
      }

      // state is still false here, so open can be tried again.
      throw new STSCardReaderException("unable to open: "
          + se.toString());
    }

    if (terminal == null) {
      throw new STSCardReaderException("parent has not been set");
    }

    // now load the messageHandlers...
    messageHandler = loadMessageHandler(terminal);

    // Each session starts in synchronous mode with an empty buffer and a full swipe counter;
    // asynchronous mode needs a reset command that enables background reading.
    atr = null;
    eraseMsr = true;
    readMode = 0;
    msr = null;
    msrCount = MAXMSRCOUNT;

    // everything ok
    state = true;
    debugTime("[STSSerialSmartHybridPinPadReaderProtocol-open] Left open"
        + "\n");
  }

  /**
   * Loads the Message Handler class into memory.
   * @param terminal The <code>STSTerminal</code> which is passed on to the
   *          message handler.
   * @return The message handler loaded in memory.
   * @throws STSCardReaderException
   */
  private STSDisplayMessageLanguage loadMessageHandler(
      STSTerminal terminal) throws STSCardReaderException {

    Class messageHandlerClass;
    try {

      // load the message handler class
      messageHandlerClass =
          Class.forName(terminal.registry.getTerminalMessageHandlerClass());
      // The handler class must have an accessible no-argument constructor.
      Object o = messageHandlerClass.newInstance();

      if (o instanceof STSDisplayMessageLanguage) {
        STSDisplayMessageLanguage messageHandler =
            (STSDisplayMessageLanguage) o;

        // setup the message display parameters...
        messageHandler.setTerminal(terminal);
        messageHandler.setParent(terminal);

        return messageHandler;

      } else {
        // This exception is caught just below and rethrown with the general message, keeping it as
        // the cause.
        throw new STSCardReaderException(
            "Invalid message handler class specified: "
                + messageHandlerClass);
      }

    } catch (Exception e) {
      throw new STSCardReaderException(
          "The message handler class could not be loaded", e);
    }
  }

  /**
   * Gets the contents of a requested track on the current card, assuming it had
   * been loaded.
   * @param trackNo Integer, for the desired track number
   * @return The requested track information, in byte format
   */
  public byte[] getTrack(int trackNo) {
    try {
      if (!state) {
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      }

      // determine if we are dealing with track2
      if (trackNo != 2) {
        // Only track 2 is handled.
        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }

      if (readMode != 1) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-getTrack] Synchrnous Read\n");
        // send the APDU
        byte[] command =
            {(byte) 0xFF, (byte) 0x03, (byte) 0x02, (byte) 0x00,
                (byte) 0x03, 0, 0, (byte) trackNo, 0};

        // send the command, with 15 second timeout on top of globalTimeout
        response = exchangeAPDU(command, globalTimeout + 15 * 1000);
        debugBytes(
            "[STSSerialSmartHybridPinPadReaderProtocol-getTrack] Read:", response, true);

        // if no response, return a comms error
        if (response.length < 2) {
          // Without two bytes there is no status word to test.
          return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        }

        // filtering out LEN
        if (response[response.length - 2] == (byte) 0x90
            && response[response.length - 1] == (byte) 0x00) {
          int ix = 0;
          // Sync layout is 00, a two-byte length, the track data, then 90 00. Example: 00 00 05 d1
          // d2 d3 d4 d5 90 00 gives ln 5 and ix 3; 3 + 5 <= 8 holds, so the result is d1..d5 90
          // 00.
          if (response.length >= 5 && response[ix++] == 0x00) {
            int ln = response[ix++] * 256 + response[ix++];
            // A declared length that runs past the data falls back to a bare 90 00, which is
            // reported as no data below.
            if (ix + ln > response.length - 2) {
              // PROBLEM!
              response = STSSerialPortConstants.RESP_OK;
            } else {
              byte[] temp = response;
              response = new byte[ln + 2];
              System.arraycopy(temp, ix, response, 0,
                  response.length - 2);
              // The last byte stays 0 from array creation, which completes the 90 00 status.
              response[response.length - 2] = (byte) 0x90;
            }
          } else {
            // PROBLEM!
            response = STSSerialPortConstants.RESP_OK;
          }
        }

      } else {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-getTrack] Asynchrnous Read\n");
        // read the background (magnetic stripe) buffer ourselves
        // when insertion polling is not doing it
        if (!cardInsertionStatusPolling.isEnabled()) {
          // Read the buffer here, clearing it first, when insertion polling is not filling it.
          getBackgroundTracks(true);
        }

        // Default when no usable track is buffered, reported as no data.
        response = STSSerialPortConstants.RESP_OK;
        debugBytes("[STSSerialSmartHybridPinPadReaderProtocol-getTrack] msr:", msr, true);

        if (msr != null && msr.length >= 11
            && msr[msr.length - 2] == (byte) 0x90
            && msr[msr.length - 1] == (byte) 0x00) {
          // Background layout: msr[1..2] give the length of a leading block, which is skipped;
          // then come 00, a two-byte track length and the track data, and at least three more
          // bytes must follow it before 90 00. Example: block length 00 02 gives ix 5; msr[6..7] =
          // 00 04 gives ix 8; 8 + 4 <= length - 5 needs a 17-byte msr and yields 6 bytes, the 4
          // data bytes plus 90 00.
          int ix = msr[1] * 256 + msr[2] + 3;
          if (ix <= msr.length - 7 && msr[ix++] == 0x00) {
            int ln = msr[ix++] * 256 + msr[ix++];
            if (ix + ln <= msr.length - 5) {
              response = new byte[ln + 2];
              System.arraycopy(msr, ix, response, 0,
                  response.length - 2);
              response[response.length - 2] = (byte) 0x90;
            }
          }
        }
      }

      // now must empty out msr buffer
      msr = null;

      // A bare 90 00 from either path means no track was read; it becomes the fixed five-byte
      // reply below.
      if (response.length == 2 && response[0] == (byte) 0x90
          && response[1] == 0x00) {
        byte[] noData = {(byte) 0x3b, (byte) 0x3f,
            (byte) 0x34, (byte) 0x90, (byte) 0x00};
        debugBytes(
            "[STSSerialSmartHybridPinPadReaderProtocol-getTrack] Return NO DATA:",
            noData, true);
        return noData;
      }

      debugBytes(
          "[STSSerialSmartHybridPinPadReaderProtocol-getTrack] Return:", response, true);
      return response;

    } catch (Exception e) {
      // The buffer is emptied on failure too, so stale track data is never returned later.
      msr = null;
      debugTime("[TrintechDriver-getTrack] Exception:"
          + e.getMessage() + "\n");
      if (isDebugOn()) {
        e.printStackTrace();
      }

      // Failures are returned as response bytes, never thrown.
      return new STSCardReaderException(e.toString())
          .getErrorResponse();
    }
  }

  /***************************************************************************
   * This function can be queried by clients to obtain any track 2 information
   * which may have been recently swiped. <br>
   * This function must typically be used when the reader is polled continuously
   * for the insertion of cards. <br>
   * If this function is called directly by clients, the caller must be aware
   * that valid data may not be returned.
   * @param clearBuffer true to discard any previously buffered track data first
   * @return the reader's response to the background read; if it ends in 90 00
   *         and is long enough, it is kept as the buffered track data.
   */
  public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
    // The buffer is cleared before the state and mode checks, so a cleared request always empties
    // it even when the read is refused.
    if (clearBuffer)
      msr = null;
    if (!state) {
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }

    if (readMode != 1) {
      return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }

    // ask if there is any recent asynchronous read information...
    response =
        exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

    debugBytes(
        "[STSSerialSmartHybridPinPadReaderProtocol-getBackgroundTracks] Clear:"
            + clearBuffer + " response:", response, true);

    // 8E 0C: background reading not enabled, so enable it and read again
    if (response.length > 1 && response[response.length - 2] == (byte) 0x8e
        && response[response.length - 1] == 0x0c) {
      // The result of the enable command is only logged; the repeated read decides the outcome.
      byte[] tempResp =
          exchangeAPDU(ENABLE_BACKGROUND_MSR,
              globalTimeout);
      debugBytes(
          "[STSSerialSmartHybridPinPadReaderProtocol-getBackgroundTracks] Resp to Enable:",
          tempResp, true);
      response =
          exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
      debugBytes(
          "[STSSerialSmartHybridPinPadReaderProtocol-getBackgroundTracks] Response:", response,
          true);
    }

    if (response.length > 1 && response[response.length - 2] == (byte) 0x90
        && response[response.length - 1] == 0x00) {
      // reset the swipe counter
      msrCount = MAXMSRCOUNT;
      // Only responses of 12 bytes or more are kept, which also meets the 11-byte minimum that
      // getTrack checks.
      if (response.length > 11)
        msr = response; // long enough for track 2
      else
        msr = null;

    } else { // decrement swipe counter
      // Each background read not ending in 90 00 counts down. Starting from MAXMSRCOUNT, 141
      // failures in a row erase the buffer and restart the count; one success restarts it at once.
      msrCount--;
      if (msrCount < 0) {
        // empty out msr buffer
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-getBackgroundTracks] msrCount<0 - msr erased\n");
        msrCount = MAXMSRCOUNT;
        msr = null;
      }
    }

    debugBytes(
        "[STSSerialSmartHybridPinPadReaderProtocol-getBackgroundTracks] Returns:",
        response, true);
    return response;
  }

  /**
   * The <code>getReadMode()</code> function returns 0 for synchronous or
   * 1 for asynchronous reading.
   * @return gets the current mode at which track data is being read.
   */
  public int getReadMode() {
    return readMode;
  }

  /**
   * This is the single critical part of the driver which needs to be
   * implemented to suit the peculiarities of the hardware vendor being used.<br>
   * A vendor specific class which implements the <code>STSSerialProtocolLayerIF</code> is
   * loaded via the registry. Since the APDU's received by this driver will
   * include vendor specific functionality, this layer is necessary for
   * providing an implementation of the protocol layer.
   * @param command array of bytes continuing the APDU query
   * @param timeout value set by default
   * @return return the obtained APDU from this function
   * @see STSSerialProtocolLayerIF
   */
  protected byte[] protocolLayer(byte[] command, int timeout) {
    try {

      int op;
      debug("\n\n");
      debugBytes(
          "[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] (timeout:"
              + timeout + ") Entered with:", command, true);

      if (!state) {
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      }

      // flag the first event once the reader has synced
      if (driverClass.hasSyncedForFirstTime()) {
        // firstEvent is raised once for each sync reported by the protocol class; resetSynced
        // clears the report so it is not seen twice.
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] First time reader has synced !\n");
        firstEvent = true;
        driverClass.resetSynced();
      }

      // now parse the input command
      try {
        // A command the translator cannot map returns its error response without contacting the
        // reader.
        op = translator.translateAPDU(command);
      } catch (STSCardReaderException e) {
        return e.getErrorResponse();
      }

      switch (op) {
      case 0: // reset reader
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] About to send RESET READER command !\n");
        // travel down ...
        byte[] responseRst = driverClass.protocolLayer(command, timeout);
        // A reset reply shorter than 2 bytes throws here and is turned into an error response by
        // the outer catch.
        if (responseRst[0] == (byte) 0x90 && responseRst[1] == (byte) 0x00) {
          debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] About to send ENBABLE BACKGROUND MSR command !\n");
          // Background reading is attempted only after a successful reset. readMode drops to 0 and
          // becomes 1 only if the enable command returns 90 00. A failed reset leaves readMode
          // unchanged.
          byte[] enbBckMagResponse =
              driverClass.protocolLayer(ENABLE_BACKGROUND_MSR, timeout);
          readMode = 0;
          if (enbBckMagResponse[0] == (byte) 0x90
              && enbBckMagResponse[1] == (byte) 0x00) {
            debugTime("[TrintechDriver-protocolLayer] Setting readMode to Asyncronous for mag stripe reading\n");
            readMode = 1;
          } else {
            debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] Setting readMode to SYNCHRONOUS for Mag stripe reading\n");

          }
        }
        // The reset reply is returned whatever the enable command answered.
        return responseRst;
      // Ops 12, 13 and 19 are answered locally with 90 00 and never reach the reader.
      case 12:
      case 13: // set card / transport profile
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] Set CARD / Transport Profile- return 9000\n");
        return STSSerialPortConstants.RESP_OK;
      case 19: // LED command
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] LED Command - return 9000\n");
        return STSSerialPortConstants.RESP_OK;
      case 301:
      // Before PIN commands are forwarded, the transaction values are pushed to the protocol
      // class.
      case 302: // PIN commands
        setUpPinData();
        return driverClass.protocolLayer(command, timeout);
      default:
        return driverClass.protocolLayer(command, timeout);
      }
    } catch (Exception e) {
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-protocolLayer] Exception:"
          + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }

      return new STSCardReaderException(e.toString())
          .getErrorResponse();
    }
  }

  /**
   * This function obtains data from the EMV Terminal, sets it up for
   * transmission, and forwards it to the driver.
   */
  private void setUpPinData() {
    // Each tag is read in its own try, so a missing tag keeps its default and does not stop the
    // others.
    long amount = 0;
    long cashbackAmount = 0;
    int currencyCode = DEFAULT_CURRENCY_CODE;
    int transactionType = DEFAULT_TRANSACTION_TYPE;
    boolean firstAttempt = true;
    // Stays -1 when DF30 is missing or is not exactly one byte.
    int pinTriesLeft = -1;

    try {
      // If the terminal is not an STSEMVTerminal, the cast fails and no value reaches the protocol
      // class.
      STSEMVTerminal et = (STSEMVTerminal)terminal;

      // set up the amount, if necessary
      try {
        amount =
            STSEMVRegistry.getBerTlv(et.getTerminalData(), "9F02").getValueAsLong();
      } catch (Exception e) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Could not obtain AMOUNT - "
            + e.getMessage() + "\n");
      }

      // set up the cashback amount, if necessary
      try {
        cashbackAmount =
            STSEMVRegistry.getBerTlv(et.getTerminalData(), "9F03").getValueAsLong();

      } catch (Exception e) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Could not obtain AMOUNT OTHER - "
            + e.getMessage() + "\n");
      }

      // set up the currency code, if necessary
      try {
        // The long value is narrowed to int.
        currencyCode =
            (int)STSEMVRegistry.getBerTlv(et.getTerminalData(), "5F2A").getValueAsLong();
      } catch (Exception e) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Could not obtain TRANSACTION CURRENCY - "
            + e.getMessage() + "\n");
      }

      // set up the transaction type, if necessary
      try {
        transactionType =
            (int)STSEMVRegistry.getBerTlv(et.getTerminalData(), "9C").getValueAsLong();
      } catch (Exception e) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Could not obtain TRANSACTION TYPE - "
            + e.getMessage() + "\n");
      }

      // set up the number of pin tries left
      try {
        STSBerTlv pinTriesLeftTag =
            (STSBerTlv)et.getTerminalData().get("DF30");
        if (pinTriesLeftTag != null) {
          byte res[] = pinTriesLeftTag.getValue();
          if (res.length == 1) {
            // Masking gives 0 to 255 instead of a negative value for bytes of 0x80 and up.
            pinTriesLeft = res[0] & 0xff;
          }
        }
      } catch (Exception e) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Could not obtain PIN TRIES LEFT - "
            + e.getMessage() + "\n");
      }

      // get the first pin try
      try {
        STSBerTlv firstPinTryTag =
            (STSBerTlv)et.getTerminalData().get("DF29");
        byte[] result = firstPinTryTag.getValue();
        // Only a first byte of 1 marks a later attempt; a missing tag or any other value keeps
        // firstAttempt true.
        if (result[0] == 1)
          firstAttempt = false;
      } catch (Exception e) {
        debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Could not obtain FIRST PIN TRY - "
            + e.getMessage() + "\n");
      }

      // setup the data down in the protocol layer...
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Setting Amount:"
          + amount + "\n");
      // The setters run in order; if one throws, the later ones are skipped.
      driverClass.setAmount(amount);

      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Setting Amount Other (Cashback):"
          + cashbackAmount + "\n");
      driverClass.setCashbackAmount(cashbackAmount);

      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Setting Transaction Type:"
          + transactionType + "\n");
      driverClass.setTransactionType(transactionType);

      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Setting Currency Code:"
          + currencyCode + "\n");
      driverClass.setCurrencyCode(currencyCode);

      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Setting Pin first try:"
          + (firstAttempt ? "yes" : "no") + " Tries Left:" + pinTriesLeft
          + "\n");

      driverClass.setPinTryCounter(firstAttempt, pinTriesLeft);
    } catch (Exception e) {
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-setUpPinData] Error setting up PIN DATA- "
          + e.getMessage() + "\n");
      if (isDebugOn())
        e.printStackTrace();

    }
  }

  /**
   * Sends an interrupt downwards to the transport layer.
   */
  public void interruptTransportLayer() {

    try {
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-interruptTransportLayer] Enterted function\n");
      // Failures here, including a call made before open, are logged and never passed on.
      driverClass.interruptTransportLayer();
    } catch (Exception e) {
      if (isDebugOn())
        e.printStackTrace();
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-interruptTransportLayer] Error interruptingTransportLayer "
          + e.getMessage() + "\n");
    }
  }

  /**
   * This function must be invoked by clients at power down or before destroying
   * an instance of this class. It closes the protocol class and releases the message handler.
   */
  public void close() {
    debugTime("[STSSerialSmartHybridPinPadReaderProtocol-close] Enterted function\n");
    // The protocol class is closed, state is cleared so open can run again, and the message
    // handler is released.
    try {
      if (driverClass != null) {
        driverClass.close();
      }
    } catch (Exception e) {
      if (isDebugOn())
        e.printStackTrace();
      debugTime("[STSSerialSmartHybridPinPadReaderProtocol-close] Error closing "
          + e.getMessage() + "\n");
    }
    state = false;
    messageHandler = null;

  }

  /**
   * Instantiates a class given an interface name
   * @param className the class to instantiate
   * @param classInterface the interface to which the instance should be cast
   * @throws STSCardReaderException if the interface is not implemented
   */
  protected Object instantiateClass(String className,
      String classInterface) throws STSCardReaderException {
    Class classFromName;

    debugTime("[STSSerialSmartHybridPinPadReaderProtocol-instantiateClass] Class:"
        + className + " Interface:" + classInterface + "\n");

    try {
      classFromName = Class.forName(className);
      // The interface is checked before construction, so a class of the wrong type is never
      // created.
      if (!(Class.forName(classInterface)).isAssignableFrom(classFromName)) {
        throw new Exception("not assignable/bad interface");
      }

      // create instance
      Object result = classFromName.newInstance();
      return result;
    } catch (Exception e) {
      if (isDebugOn()) {
        e.printStackTrace();
      }

      // Every failure is reported with both the class and the interface name.
      throw new STSCardReaderException("Could not create '" + className
          + "' for '" + classInterface + "' service: " + e.toString());
    }
  }
}
