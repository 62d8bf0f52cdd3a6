/*
 * Drives a serial hybrid reader that has a pin pad slot and a swipepark slot, turning the commands
 * that STSAPDUTranslator numbers into framed device messages. protocolLayer dispatches each
 * command. Most paths frame a payload with addNAD and send it through transportLayer, which
 * retries; sendMessage then reads bytes, splits them into frames with checkResponse and returns
 * the first complete solicited reply. Unsolicited frames met along the way go to
 * processUnsolicitedResponse and processUnsolTag, which update shared state: the two slot flags,
 * the cached ATR, the buffered track 2 and the last key press. Insertion polls, card APDUs,
 * background track reads and key reads answer from that state, so getInsertionStatus must first
 * arm card events by sending CARD_STATUS.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSTerminal;
import sts.common.ByteArrayUtils;
import sts.common.ImmutableByteArray;
import sts.common.STS7816BerTlv;
import sts.common.STSBerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * <p>Description:
 * A driver for the Dione hybrid smart card / swipepark / pin pad reader.<br>
 * The NAD of each command is chosen from the card insertion status.
 * </p>
 */
public class DioneDriver extends STSSerialSmartHybridPinPadReader implements
        STSSerialPortConstants {

  /**
   * Returned unchanged by getVersion and used as the prefix of several checkPin and putData log
   * lines.
   */
  private final static String version =
      "Dione Serial Port Hybrid Pin Pad Smart Card Reader 2.80 10/09/2009";

  /**
   * Maps an incoming command to the numeric code that protocolLayer switches on; a command it
   * rejects is answered with the exception's error response.
   */
  private STSAPDUTranslator translator = new STSAPDUTranslator();
  /**
   * Set only by the reset and power-on branch of protocolLayer, from that call's timeout, and then
   * used for the key enable, PIN cancel and application-selection cancel sends. It is 0 until
   * then, and sendMessage sends nothing when it has 500 ms or less left, so those sends do not
   * reach the port before a reset.
   */
  private int generalTimeout = 0;

  // Capabilities
  private final byte[] CAPABILITIES_SEPERATOR = new byte[]{0};
  /**
   * The capability arrays are written back to back, in field order, by the capabilities branch of
   * protocolLayer, followed by the serial number, CAPABILITIES_SEPERATOR and RESP_OK.
   */
  private byte[] capabilitiesGeneral = new byte[]
      {0x01, (byte) 0x6B};
  private byte[] capabilitiesCardProfiles = new byte[]
      {0x00, 0x00, 0x00, 0x01};
  private byte[] capabilitiesMagStripe = new byte[]
      {0x0D};
  private byte[] capabilitiesDateTime = new byte[]
      {0x00};
  private byte[] capabilitiesDisplays = new byte[]
      {0x16, 0x08, 0x00};
  private byte[] capabilitiesPrinters = new byte[]
      {0x00};
  private byte[] capabiliteisKeypads = new byte[]
      {0x08, 0x0D, 0x1B, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38,
      0x39, (byte) 0xC3, (byte) 0xC4,
      (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5,
      (byte) 0xF6, 0x00};
  private byte[] capabilitiesLeds = new byte[]
      {0x00};

  /**
   * Header for the PUT DATA command; putData appends one tag, a one-byte length and the value to
   * it.
   */
  private static final byte[] PUT_DATA = new byte[]
      {0x00, (byte) 0xDA};
  private static final byte[] RESET_DEVICE = new byte[]
      {(byte) 0xD0, 0x00, 0x00, 0x00};
  /**
   * Display header; displayTextLine follows it with a one-byte length and all four buffered lines
   * joined by NEWLINE.
   */
  private static final byte[] DISPLAY = new byte[]
      {(byte) 0xD2, 0x01, 0x00, 0x01};
  /**
   * Sent with UNSOLICITED_PCB to both slots to make the reader report card events as unsolicited
   * frames.
   */
  private static final byte[] CARD_STATUS = new byte[]
      {(byte) 0xD0, 0x60, 0x0B, 0x00};
  private static final byte[] BACKLIGHT_ON = new byte[]
      {(byte) 0xDF, (byte) 0xA2, 0x0f, 0x01, 0x01};
  /**
   * Together with OPTION_TEXT_TAG, forms each menu entry that getOptionData builds.
   * appSelResponseProcessing expects the chosen entry back as these four bytes plus the index and
   * 90 00.
   */
  private static final byte[] OPTION_ID_TAG = new byte[]
      {(byte) 0xDF, (byte) 0xA2, 0x02, 0x01};
  private static final byte[] OPTION_TEXT_TAG = new byte[]
      {(byte) 0xDF, (byte) 0xA2, 0x03};
  private static final byte[] CANCEL_REQUST_CHOICE = new byte[]
      {(byte) 0xD2, 0x03, 0x01, 0x00};
  private static final byte[] READ_KEYPRESS_ENABLE = new byte[]
      {(byte) 0xD0, 0x61, 0x01, 0x00};
  private static final byte[] STANDBY = new byte[]
      {(byte) 0xD0, 0x62, (byte) 0xFF, 0x00};

  // NAD
  private static final byte NAD_PINPAD = 0x01;
  /**
   * NAD_PINPAD and NAD_SWIPEPARK address the devices themselves, NAD_CARD_PINPAD and
   * NAD_CARD_SWIPEPARK the card in that slot. checkResponse accepts a frame only if its first byte
   * is one of these four.
   */
  private static final byte NAD_SWIPEPARK = 0x00;
  private static final byte NAD_CARD_PINPAD = 0x11;
  private static final byte NAD_CARD_SWIPEPARK = 0x10;

  // PCB
  private static final byte UNSOLICITED_PCB = (byte) 0x40;
  /**
   * checkResponse maps PCB 0x00 to a complete solicited reply, 0x01 to one part of a chained
   * solicited reply and 0x40 to an unsolicited event; any other PCB is rejected.
   */
  private static final byte SOLICITED_CHAINED_PCB = 0x01;
  private static final byte SOLICITED_PCB = 0x00;
  private static final byte TEMPLATE_E0 = (byte) 0xE0;

  private static final byte TEMPLATE_E6 = (byte) 0xE6;
  /**
   * sendMessage drops a solicited reply of this length whose first five bytes match, and keeps
   * waiting for the next reply.
   */
  private static final byte[] ABORTED = new byte[]
      {0x41, 0x42, 0x4F, 0x52, 0x54, 0x45, 0x44, (byte) 0x90, 0x00};

  /**
   * Applied to the port, with PORT_PARITY, each time the reader is reset or powered on.
   */
  private static final int PORT_DATABITS = 8;
  private static final int PORT_STOPBITS = 1;
  private final String PORT_PARITY = "None";
  /**
   * On means DTR low and RTS high; off means both high.
   */
  private static final boolean PORT_ON_DTR = false;
  private static final boolean PORT_ON_RTS = true;
  private static final boolean PORT_OFF_DTR = true;
  private static final boolean PORT_OFF_RTS = true;

  // The display needs to be buffered internally since it must be built
  // up line at a time, and a reconstruction is necessary to clear one line but leave
  // the others intact
  private String[] displayedText = new String[4];

  // this value represents a new line on the display
  private static final byte NEWLINE = (byte) 0x0D;

  private boolean haveSestUpUnsolicitedReporting = false;
  /**
   * Slot flags, set and cleared only by tag 48 events in processUnsolTag and cleared by powerOff.
   * Both true is reported as a jammed card, and it blocks card APDUs and ATR reads.
   */
  private boolean pinpadCardIsIn = false;
  private boolean swipeparkCardIsIn = false;
  /**
   * ATR of the inserted card with 90 00 at the end, filled from tag 63 events. It goes back to
   * POWER_COULD_NOT_BE_APPLIED_TO_CARD whenever a card-out event arrives for either slot.
   */
  private byte[] dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
  /**
   * Value of dioneTrack2 when no swipe is buffered. readBackgroundTracks returns it after a swipe
   * has been handed out once.
   */
  private byte[] noTrack2Available = new byte[]{(byte) 0x8e, 0x0d};
  /**
   * Track 2 from the latest accepted 5F22 event with 90 00 appended, or track2DataEmpty after a
   * short one. Read, then reset, by readBackgroundTracks.
   */
  private byte[] dioneTrack2 = noTrack2Available;
  /**
   * Insertion results: one status byte followed by 90 00.
   */
  private byte[] CARD_IN = new byte[]
      {(byte) 0xFF, (byte) 0x90, 0x00};
  private byte[] CARD_OUT = new byte[]
      {00, (byte) 0x90, 0x00};
  private byte[] CARD_JAMMED = new byte[]
      {(byte) 0xAA, (byte) 0x90, 0x00};

  /**
   * Header for the application menu request; applicationSelection adds a one-byte length and the
   * option data.
   */
  private static final byte[] REQUEST_CHOICE = new byte[]
      {(byte) 0xD2, 0x03, 0x00, 0x01};

  /**
   * Starts true, so the first insertion poll arms card events. While true, sendMessage returns
   * RESP_OK as soon as it has handled an unsolicited frame, instead of waiting for a solicited
   * reply. A reader power-on event sets it again.
   */
  boolean isSettingUpCardStatus = true;
  /**
   * Number of insertion polls between re-arming card events, and between online checks while a
   * card is in.
   */
  private static final int POLL_AFTER = 20;
  private int sendAfterPolls = POLL_AFTER;

  /**
   * Track 2 response buffered by getBackgroundTracks and handed out, then cleared, by getTrack.
   */
  private byte[] msr;
  private static int MAXMSRCOUNT = 140;
  /**
   * Counts down failed background reads. It starts at 0, so the first failure before any success
   * clears msr at once; after a success it allows 140 more failures, and the next one clears msr.
   */
  private int msrCount;

  /**
   * Sent through exchangeAPDU, not through addNAD directly; the second one is retried once after
   * the first when the read reports 8E 0C.
   */
  private final byte[] ENABLE_BACKGROUND_MSR = new byte[]
      {(byte) 0xFF, 0x03, 0x02, 0x01, 0x00};
  private final byte[] READ_BACKGROUND_MSR = new byte[]
      {(byte) 0xFF, 0x03, 0x02, 0x02, 0x00};

  /**
   * Stored as dioneTrack2 when a 5F22 event carries 11 bytes or fewer.
   */
  private byte[] track2DataEmpty = new byte[]
      {0x3b, 0x3f, 0x34, (byte) 0x90, 0x00};
  private boolean backgroundMagEnabled = false;

  /**
   * Headers of the PIN entry command; checkPin picks one of them from its enciphered flag.
   */
  private static final byte[] PLAINTEXT_PIN = new byte[]
      {(byte) 0xDE, (byte) 0xD5, 0x01, 0x00};
  private static final byte[] ENCIPHERED_PIN = new byte[]
      {(byte) 0xDE, (byte) 0xD5, 0x04, 0x00};
  private static final byte[] PUT_TAG_5F2A_CURRENCY_CODE = new byte[]
      {0x00, (byte) 0xDA, 0x5F, 0x2A};
  /**
   * Exponent sent when the command's exponent byte is 0xFF.
   */
  private static final byte[] TWO_SIXTEEN_PLUS_ONE_EXP = new byte[]
      {0x01, 0x00, 0x01};
  private static final byte[] TAG_9F2E_EXPONENT = new byte[]
      {(byte) 0x9F, 0x2E};
  private static final byte[] TAG_9F47_EXPONENT = new byte[]
      {(byte) 0x9F, 0x47};
  private static final byte[] TAG_DF0E_MODULUS = new byte[]
      {(byte) 0xDF, 0x0E};
  private static final byte[] TAG_5F36_TCURR = new byte[]
      {0x5F, 0x36};
  private static final byte[] TAG_9F02_AMOUNT = new byte[]
      {(byte) 0x9F, 0x02};
  private static final byte[] TAG_50_APPLICATION_LABEL = new byte[]
      {(byte) 0x50};
  private static final byte[] TAG_9F17_PIN_TRY_COUNT = new byte[]
      {(byte) 0x9F, 0x17};
  private static final byte[] TAG_5F2A_CURRENCY = new byte[]
      {0x5F, 0x2A};
  private static final byte[] TAG_9C_TRANSACTION_TYPE = new byte[]
      {(byte) 0x9C};
  /**
   * Sent to the same slot as the PIN request when that request gets no usable reply.
   */
  private static final byte[] CANCEL_PIN = new byte[]
      {(byte) 0xDE, (byte) 0xD5, 0x00, 0x00};
  private static final byte[] TAG_95_TVR = new byte[]
      {(byte) 0x95};
  private static final byte[] TAG_9F17 = new byte[]
      {(byte) 0x9F, 0x17};
  private static final byte[] GET_TAG_DF68_ERR = new byte[]
      {0x00, (byte) 0xCA, (byte) 0xDF, 0x68};
  private static final byte[] GET_TAG_95_TVR = new byte[]
      {0x00, (byte) 0xCA, 0x00, (byte) 0x95};

  private static final byte[] EMV_PIN_VERSION = new byte[]
      {(byte) 0xDE, 0x01, 0x00, 0x00};

  /**
   * While either flag is set, transportLayer makes only one attempt. A resend during PIN entry or
   * menu selection would start the prompt again.
   */
  private boolean doingPin = false;
  private boolean doingApplicationSel = false;

  // Store the counter of the polling event last time a setUpCard status was done
  // Mostly so we don't do it too often
  private int lastSetUpCardStatusMsgCounter = 0;
  /**
   * Counts insertion polls made while a card is in; reaching sendAfterPolls triggers the online
   * check in getInsertionStatus.
   */
  private int lastOnLineStatusCounter = 0;
  /**
   * Volatile because interruptTransportLayer may set it from another thread while transportLayer
   * or sendMessage holds the lock; sendMessage checks it before each frame.
   */
  private volatile boolean interruptTransportLayer = false;

  /**
   * Default until a successful reset, after which it holds the whole reset reply, which the
   * firmware version branch returns as it is.
   */
  private byte[] firmwareVersion = EMV_FIRMWARE_VERSION_DEFAULT;
  /**
   * Filled from tag 9F1C of the reset reply; it stays empty, and adds nothing to the capabilities
   * reply, until then.
   */
  private byte[] serialNumber = new byte[0];
  private byte[] pinEMVVersion = EMV_FIRMWARE_VERSION_DEFAULT;

  // last key press reported by an unsolicited keypress event
  private byte lastKeyPress = 0;

  /**
   * Last stored track 2, without status word, and the time it stops counting as a duplicate. Both
   * are only set when dioneTrack2CacheTime is positive.
   */
  private byte[] previousDioneTrack2 = null;
  private long previousDioneTrack2ExpiryTime = 0;
  /**
   * Milliseconds during which an identical track 2 event is ignored, read from the registry in
   * open.
   */
  private long dioneTrack2CacheTime;

  /**
   * getVersion
   * Retrieve the version of this card reader
   *
   * @return String
   */
  public String getVersion() {
    return version;
  }

  /**
   * open
   * Initialise the serial port gathering all the required parameters from the
   * STS registry
   *
   * @throws STSCardReaderException
   */
  public void open() throws
      STSCardReaderException {
    // The display buffer is reset before the port opens, so the first displayTextLine call sends
    // the other three lines as empty strings.
    displayedText[0] = "";
    displayedText[1] = "";
    displayedText[2] = "";
    displayedText[3] = "";
    super.open();
    setDTRRTSOn();
    try {
      // A registry failure falls back to not accepting swipes while a card is in the pin pad.
      allowMsrWhileCardIn = terminal.registry.getAllowMsrWhileCardIn();
    }
    catch (STSRegistryException e) {
      allowMsrWhileCardIn = false;
    }
    // This needs the registry to be ready; the duplicate-swipe window can only be used after open.
    dioneTrack2CacheTime = terminal.registry.
        getMagStripeReaderDuplicateEventTime();
  }

  /**
   * close
   * Switches the reader off and closes the serial port
   */
  public void close() {
    // DTR and RTS are set before the port is closed and nulled, because setDTRRTSOff needs the
    // port; its errors are swallowed.
    setDTRRTSOff();
    messageHandler = null;
    if (port != null) {
      port.close();
      port = null;
    }
    connection = null;
    onLine = false;
    state = false;
  }

  /**
   * protocolLayer
   * This method constructs APDU commands from the given parameters
   *
   * @param command byte[]
   * @param timeout int
   * @return byte[]
   */
  protected synchronized byte[] protocolLayer(byte[] command, int timeout) {

    // Every command passes through here; any exception inside the switch becomes an
    // STSCardReaderException error response. A closed driver (state false) answers
    // SERIAL_PORT_GENERAL_ERROR without touching the port.
    try {
      if (!state)
        return SERIAL_PORT_GENERAL_ERROR;
      int APDUCode;

      try {
        APDUCode = translator.translateAPDU(command);
      }
      catch (STSCardReaderException e) {
        return e.getErrorResponse();
      }
      switch (APDUCode) {
        case 0:  // reset reader
        case 31: // power on
          debugBytes("\n[DioneDriver-protocolLayer] RESET_READER or POWER_ON",
                     command);
          debugTime("[DioneDriver-protocolLayer] Reader Reset\n");
          // The serial parameters are forced on every reset and power-on, then DTR and RTS are
          // raised and the thread waits 6 seconds before the reset command is sent.
          port.connection.setDatabits(PORT_DATABITS);
          port.connection.setStopbits(PORT_STOPBITS);
          port.connection.setParity(PORT_PARITY);
          try {
            port.updateSerialPortParameters(port.connection);
          }
          catch (STSSerialPortException e) {
            return SERIAL_PORT_COMMUNICATIONS_ERROR;
          }
          setDTRRTSOn();
          try {
            Thread.sleep(6000);
          }
          catch (Exception e) {
          }

          byte[] resetDevice;
          generalTimeout = timeout;
          // The reset goes to the pin pad with the caller's timeout, which is also saved as
          // generalTimeout for later cancel and enable commands.
          resetDevice = addNAD(NAD_PINPAD, SOLICITED_PCB, RESET_DEVICE);
          byte[] resetDeviceResult = transportLayer(resetDevice, timeout);
          if (resetDeviceResult != null && resetDeviceResult.length > 2 &&
              ByteArrayUtils.check(resetDeviceResult, RESP_OK)) {
            // The reply is walked as a TLV list; only tag 9F1C is used, and it replaces
            // serialNumber. The whole reply, status word included, becomes the firmware version.
            STS7816BerTlv tlvs = new STS7816BerTlv("FF00", resetDeviceResult.length,
                                                   resetDeviceResult);

            for (STS7816BerTlv tlv = tlvs.getFirstSTSBerTLV(); tlv != null;
                              tlv = tlvs.getNextSTSBerTLV()
            ) {
              // serial number of the reader
              if (tlv.getTag().equalsIgnoreCase("9F1C")) {
                serialNumber = tlv.getValue();
                debugTime(
                    "[DioneDriver-protocolLayer] Stored serial number from reset: " +
                    ImmutableByteArray.getInstance(serialNumber).toString());
              }
            }
            firmwareVersion = resetDeviceResult;
            debugTime(
                "[DioneDriver-protocolLayer] Stored firmware version from reset" +
                (ImmutableByteArray.getInstance(firmwareVersion)).toString());
            return RESP_OK;
          }
          else
            return resetDeviceResult;

        case 1: // firmware version
          return firmwareVersion;

        case 2: // capabilities
          // The reply is built locally, with no serial traffic. The serial number part is empty
          // until a reset has stored one.
          ByteArrayOutputStream capabilities = new ByteArrayOutputStream();
          capabilities.write(capabilitiesGeneral);
          capabilities.write(capabilitiesCardProfiles);
          capabilities.write(capabilitiesMagStripe);
          capabilities.write(capabilitiesDateTime);
          capabilities.write(capabilitiesDisplays);
          capabilities.write(capabilitiesPrinters);
          capabilities.write(capabiliteisKeypads);
          capabilities.write(capabilitiesLeds);
          capabilities.write(serialNumber);
          capabilities.write(CAPABILITIES_SEPERATOR);
          capabilities.write(RESP_OK);
          return capabilities.toByteArray();

        case 6: // card insertion
          debugBytes("\n[DioneDriver-protocolLayer] CARD_INSERTION", command);
          return getInsertionStatus(timeout);

        case 30: // power off
          debugBytes("\n[DioneDriver-protocolLayer] POWER OFF", command);
          // The standby reply is ignored, and RESP_OK is returned after DTR and RTS are switched
          // off.
          sendStandbyCommand(timeout);
          setDTRRTSOff();
          return RESP_OK;

        case 14: // read string
          return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        case 10: // answer to reset
        case 11: // warm reset
          debugBytes("\n[DioneDriver-protocolLayer] WARM RESET/POWER UP",
                     command);
          return getAnswerToReset();

        case 20: // ISO APDU
          debugBytes("\n[DioneDriver-protocolLayer] ISO APDU", command);
          // APDUs are routed by the slot flags: pin pad card first, otherwise the swipepark card
          // address. That includes the case where neither flag is set, since the card itself then
          // answers or the send fails.
          if (pinpadCardIsIn && swipeparkCardIsIn) {
            return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
          }
          else if (pinpadCardIsIn)
            return transportLayer(addNAD(NAD_CARD_PINPAD, SOLICITED_PCB, command), timeout);
          else
            return transportLayer(addNAD(NAD_CARD_SWIPEPARK, SOLICITED_PCB, command), timeout);

        case 9:  // beep
        case 13: // power down card
        case 18: // set transport protocol
          debugBytes("\n[DioneDriver-protocolLayer] BEEP or POWERDOWN or SET TRANSPORT PROT",
                     command);
          // These commands are acknowledged without anything being sent to the reader.
          return RESP_OK;

        case 15: // display string
          debugBytes("\n[DioneDriver-protocolLayer] DISPLAY_STRING", command);
          // Bytes 5 and 6 are the column and the line. The column becomes leading spaces (column 3
          // gives two spaces), and the text runs from byte 7 up to, but not including, the last
          // byte.
          StringBuffer text = new StringBuffer();
          for (int i = 1; i < ( (int) command[5]); i++)
            text.append(" ");
          text.append(new String(command, 7, command.length - 8));
          return displayTextLine(command[6], text.toString(), timeout);

        case 104: // clear display
          debugBytes("\n[DioneDriver-protocolLayer] CMD_DISPLAY_CLEAR_HOME",
                     command);
          return clearDisplay(timeout);

        case 25: // background read mag enable
          debugBytes(
              "\n[DioneDriver-protocolLayer] BACKGROUND_READ_MAG_ENABLE",
              command);
          // Enabling only sets a flag and empties the swipe buffer; swipes arrive as unsolicited
          // 5F22 events whatever this flag says.
          backgroundMagEnabled = true;
          clearMagStripeBuffer();
          return RESP_OK;

        case 26: // background read mag stripe
          debugBytes(
              "\n[DioneDriver-protocolLayer] BACKGROUND_READ_MAG_STRIPE",
              command);
          // Reads hand out the buffered swipe once, see readBackgroundTracks; while disabled,
          // SET_BACKGROUND_MSR_ERROR is returned.
          if (backgroundMagEnabled) {
            return readBackgroundTracks();
          }
          else {
            return SET_BACKGROUND_MSR_ERROR;
          }

        case 27: // background read mag disable
          debugBytes(
              "\n[DioneDriver-protocolLayer] BACKGROUND_READ_MAG_DISABLE",
              command);
          clearMagStripeBuffer();
          backgroundMagEnabled = false;
          return RESP_OK;

        case 301: // plain text PIN
          debugBytes("\n[DioneDriver-protocolLayer] PLAIN TEXT PIN", command);
          return checkPin(command, timeout, false);
        case 302: // enciphered PIN
          debugBytes("\n[DioneDriver-protocolLayer] ENCIPHERED TEXT PIN",
                     command);
          return checkPin(command, timeout, true);

        case 305: // application selection
          debugBytes(
              "\n[DioneDriver-protocolLayer] APPLICATION SELECTION", command);
          return applicationSelection(command,timeout);

        case 17: // read keypad
          debugBytes("\n[DioneDriver-protocolLayer] READ KEYPAD", command);
          // the timeout may also be given in the command
          if (command.length != 5) {
            try {
              // The two bytes form a big-endian timeout in milliseconds, for example 0x01 0x2C
              // gives 256 + 44 = 300. If they cannot be read the caller's timeout is kept.
              int firstByte = (int)(command[5]) & 0xFF;
              int secondByte = (int)(command[6]) & 0xFF;
              timeout = (256 * firstByte) + secondByte;
            }
            catch (Exception e) {
              debugTime("\n[DioneDriver-protocolLayer] READ KEYPAD - error setting timeout" +
                        e.getMessage() +
                        "\n");
            }
          }
          return readKeyPad(timeout);

        case 29: // EMV module version
          debugBytes("\n[DioneDriver-protocolLayer] Getting EMV_MODULE_VERSION",
                     command);
          byte[] versionHash = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
                                                     EMV_PIN_VERSION), timeout);
          debugBytes("[DioneDriver-protocolLayer] Response to EMV_MODULE_VERSION",
                     versionHash);
          // Only a reply longer than nine bytes that ends in 90 00 updates pinEMVVersion. The text
          // built from the four bytes at offset 4 is stored as ASCII bytes followed by 90 00; any
          // other reply returns the previous value.
          if (versionHash.length > 9 &&
              versionHash[versionHash.length - 2] == (byte) 0x90 &&
              versionHash[versionHash.length - 1] == 0x00) {
            String pinEmvVersionAscii = STSPacking.fromPackedByte(versionHash, 4, 4);
            debugTime("[DioneDriver-protocolLayer] PIN MODULE VERSION:" +
                      pinEmvVersionAscii + "\n");
            pinEMVVersion = new byte[pinEmvVersionAscii.length() + 2];
            System.arraycopy(pinEmvVersionAscii.getBytes(), 0, pinEMVVersion, 0,
                             pinEmvVersionAscii.getBytes().length);
            pinEMVVersion[pinEMVVersion.length - 2] = (byte) 0x90;
            pinEMVVersion[pinEMVVersion.length - 1] = 0x00;
          }
          return pinEMVVersion;

        default:
          return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
    }
    catch (Exception e) {
      debugTime(
          "[DioneDriver-protocolLayer] Exception:" + e.getMessage());
      if (isDebugOn())
        e.printStackTrace();
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  } //end protocolLayer

  /**
   * readKeyPad
   *
   * @param timeout int
   * @return byte[] - of the form [ASCII key pressed] 90 00
   *                             or [SERIAL PORT NOT RESPONDING] when no key was pressed in time
   */
  private byte[] readKeyPad(int timeout) {
    // The pending-event flush and the reset of lastKeyPress come before the enable, so a key
    // reported earlier cannot be returned. The loop then reads every 200 ms until processUnsolTag
    // records a DFA205 key or the timeout runs out.
    try {
      debugTime("[DioneDriver-readKeyPad] Entered with timeout:" + timeout + "\n");

      // Tell device to start listening for key press
      ByteArrayOutputStream command = new ByteArrayOutputStream();
      command.write(READ_KEYPRESS_ENABLE);

      // clear out any pending events before enabling key press reporting
      sendMessage(NO_DATA, timeout, true);
      // A key value of 0 cannot be told apart from no key, because 0 is used here as the
      // not-yet-pressed marker.
      lastKeyPress = 0;
      transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, command.toByteArray()), generalTimeout );
      //now listen for an unsolicited event reporting a key press
      long timeNow = System.currentTimeMillis();
      // Measured in milliseconds from after the enable command, so time spent sending it is not
      // counted against the caller's timeout.
      long timeUp = timeNow + timeout;
      while (System.currentTimeMillis() < timeUp) {
        // A read-only call sets its own 400 ms read, so the value passed here only has to let it
        // read at all.
        sendMessage(NO_DATA, Integer.MAX_VALUE, true);
        //keypress received
        if (lastKeyPress != 0) {
          // The reply is the raw key byte followed by 90 00.
          byte[] resp = new byte[3];
          resp[0] = lastKeyPress;
          resp[1] = (byte) 0x90;
          resp[2] = 0x00;
          debugBytes("[DioneDriver-readKeyPad] Return :", resp, false);
          return resp;
        }
        try {
          Thread.sleep(200);
        }
        catch (Exception e) {
        }
      }
      //nothing received
      debugTime("[DioneDriver-readKeyPad] Return Serial port not responding\n");
      return SERIAL_PORT_NOT_RESPONDING;
    }
    catch (Exception e) {
      debugTime("[DioneDriver-readKeyPad] Exception:" + e.getMessage() + "\n");
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * getInsertionStatus
   *
   * @return byte[] - [CARD IN] [LO] [OK] if card in pinpad or swipypark
   *               - [CARD OUT] [LO] [OK] if card not in pinpad and not in swipepark
   *               - [CARD JAMMED] [LO] [OK] if card in pinpad  and swipepark
   */
  private synchronized byte[] getInsertionStatus(int timeout) {
    // Each call is one poll. Card events are re-armed every sendAfterPolls polls while no card is
    // in. While a card is in, the reader's liveness is checked at the same rate. Otherwise the
    // port is only read, so queued unsolicited events can update the slot flags before they are
    // reported.
    try {

      debugTime(
          "[DioneDriver-getInsertionStatus] Entered lastSetUpCardStatusMsgCounter:" +
          lastSetUpCardStatusMsgCounter + " lastOnLineStatusCounter :" +
          lastOnLineStatusCounter + " sendAfterPolls:" + sendAfterPolls + " \n");
      byte[] insertResp;

      // Throttle card status - now using variable polling period
      if (lastSetUpCardStatusMsgCounter >= sendAfterPolls) {
        // With sendAfterPolls at 20 and no card, the counter reaches 20 on the 20th poll and the
        // 21st poll re-arms. Re-arming is skipped while swipes are allowed with a powered card in.
        debugTime(
            "[DioneDriver=getInsertionStatus] Have not set up solicited insertion events for " +
            sendAfterPolls +
            " polls - do it next time just to be careful\n");
        if (!allowMsrWhileCardIn || !cardPoweredOn) {
          isSettingUpCardStatus = true;
        }
        lastSetUpCardStatusMsgCounter = 0;
      }

      if ( ( (!pinpadCardIsIn) && (!swipeparkCardIsIn))) {
        // The two counters advance on opposite conditions: no card means re-arm counting, a card
        // means online-check counting. With swipes allowed and a powered card, the online counter
        // is held at 0, so that check runs only once sendAfterPolls has dropped to 0.
        lastSetUpCardStatusMsgCounter++;
      }
      else {
        lastOnLineStatusCounter++;
        if (allowMsrWhileCardIn && cardPoweredOn) {
          lastOnLineStatusCounter = 0;
        }
      }

      //send GET_TAG_95_TVR every now and again while a card is in
      //to determine whether the reader has gone offline
      if (lastOnLineStatusCounter >= sendAfterPolls) {
        // A not-responding reply sets sendAfterPolls to 0, which makes both checks fire on every
        // poll until a CARD_STATUS send succeeds and restores POLL_AFTER.
        lastOnLineStatusCounter = 0;
        debugTime(
            "[DioneDriver-getInsertionStatus] Sending GetTAGTVR just to check reader is online\n");
        byte[] resp = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, GET_TAG_95_TVR), timeout);
        debugBytes("[DioneDriver-getInsertionStatus] result of online check",
                   resp, true);
        if (resp != null && resp.length == 2 &&
            resp[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
            resp[1] == SERIAL_PORT_NOT_RESPONDING[1]) {
          sendAfterPolls = 0; //throttle right back
          return SERIAL_PORT_NOT_RESPONDING;
        }
      }

      // Card Status is a command that enables unsolicited events
      // Only do once or when it has been reset
      if (isSettingUpCardStatus) {
        //send to the swipepark and then to the pin pad
        debugTime(
            "[DioneDriver-getInsertionStatus] Sending CARD_STATUS to set up unsolicited events\n");
        // Only the pin pad's reply is examined. Because isSettingUpCardStatus is true, sendMessage
        // returns RESP_OK as soon as the unsolicited answer has been handled.
        transportLayer(addNAD(NAD_SWIPEPARK, UNSOLICITED_PCB, CARD_STATUS), timeout);
        insertResp = transportLayer(addNAD(NAD_PINPAD, UNSOLICITED_PCB, CARD_STATUS),
                               timeout);
        debugBytes("[DioneDriver-getInsertionStatus] Genuine transport Layer Response:",
                   insertResp, true);
        if (insertResp != null && insertResp.length == 2 &&
            insertResp[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
            insertResp[1] == SERIAL_PORT_NOT_RESPONDING[1]) {
          debugTime("[DioneDriver-getInsertionStatus] NOT RESPONDING \n");
          sendAfterPolls = 0; //throttle right back
          return SERIAL_PORT_NOT_RESPONDING;
        }
        // Success - throttle back on the card event
        sendAfterPolls = POLL_AFTER;
        isSettingUpCardStatus = false;

      }
      else { //check for any events in the input stream
        debugTime(
            "[DioneDriver-getInsertionStatus] Checking Serial buffer for unsolicited events\n");
        // A read-only call reads only if the timeout is over 500 ms; otherwise it returns RESP_OK
        // without reading, and the flags stay as they were.
        sendMessage(NO_DATA, timeout, true);
      }

      if (pinpadCardIsIn && swipeparkCardIsIn) {
        debugTime(
            "[DioneDriver-getInsertionStatus] card in both pinpad and swipepard -  return JAMMED\n");
        // A card seen in both slots also discards any buffered swipe.
        clearMagStripeBuffer();
        return CARD_JAMMED;
      }
      else if (! (pinpadCardIsIn || swipeparkCardIsIn)) {
        debugTime(
            "[DioneDriver-getInsertionStatus] return CARD_OUT pin pad or swipepark\n");
        return CARD_OUT;
      }
      else {
        debugTime("[DioneDriver-getInsertionStatus] return CARD_IN pin pad or swipepark\n");
        return CARD_IN;
      }
    }
    catch (Exception e) {
      debugTime("[DioneDriver-getInsertionStatus] Exception:" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * getAnswerToReset
   * Returns the ATR for a smart card inserted into either the pinpad or the swipepark slot. The ATR is
   * cached from unsolicited card status messages.
   * Card in each slot are *exclusive*
   *
   * @return byte[] the ATR followed by the status word
   */
  private synchronized byte[] getAnswerToReset() {
    // No serial traffic happens here: the ATR comes from tag 63 events, and it is only returned
    // when exactly one slot flag is set.
    debugTime("[DioneDriver getAnswerToReset] Entered function\n");

    if (pinpadCardIsIn && swipeparkCardIsIn) {
      debugTime(
          "[DioneDriver getAnswerToReset] card is both swipepark and pin pad -return CARD_NOT_FULLY_INSERTED_IN_READER\n");
      return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
    }
    else if (! (pinpadCardIsIn || swipeparkCardIsIn)) {
      debugTime(
          "[DioneDriver getAnswerToReset] Card not in either pinpad or swipepark\n");
      return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
    }

    return dioneAtr;
  }

  /**
   * displayTextLine
   * Displays a line of text on the terminal's screen
   *
   * @param line int [1..4]
   * @param str  String text
   * @param timeout time before send should expire
   * @return byte[] either OK or Error - invalid line
   */
  private byte[] displayTextLine(int line, String str, int timeout) {
    // The reader has no line address, so the four-line buffer is updated and the whole screen is
    // resent each time. Lines outside 1 to 4 are rejected before the buffer changes.
    debugTime("[DioneDriver-displayTextLine] line:" + line +
                   " String:" + str + " timeout:" + timeout + "\n");
    try {
      ByteArrayOutputStream command;
      int commandLength;
      byte[] response;

      if (line > 4)  {
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
      if (line == 0)  {
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }

      // We need to buffer the display per line
      // As the display command does not have a field to define which line the text
      // will be displayed on, all lines are sent each time
      displayedText[line - 1] = str;

      commandLength = displayedText[0].length() + displayedText[1].length() +
          displayedText[2].length() + displayedText[3].length() + 3;

      // Build the command from the string
      command = new ByteArrayOutputStream();
      command.write(DISPLAY);
      command.write( (byte) commandLength);

      command.write(displayedText[0].getBytes());
      command.write(NEWLINE);
      command.write(displayedText[1].getBytes());
      command.write(NEWLINE);
      command.write(displayedText[2].getBytes());
      command.write(NEWLINE);
      command.write(displayedText[3].getBytes());

      response = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, command.toByteArray()),
                                timeout);
      // Any reply ending in 90 00 collapses to RESP_OK; anything else is passed back unchanged.
      if (response[response.length - 2] == (byte) 0x90 &&
          response[response.length - 1] == (byte) 0x00) {
        return RESP_OK;
      }
      else {
        return response;
      }
    }
    catch (Exception e) {
      debugTime("[DioneDriver displayTextLine] Exception:" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * clearDisplay
   * clears the display  by displaying blank string
   *
   * @return byte[] RESP_OK on success, otherwise an error response
   */
  private byte[] clearDisplay(int timeout) {
    debugTime("[DioneDriver clearDisplay] Clearing Display\n");
    displayedText[0] = " ";
    displayedText[1] = "";
    displayedText[2] = "";
    displayedText[3] = "";

    return displayTextLine(1, "", timeout);
  }

  public int getReadMode() {
    return 1;
  }

  /**
   * getTrack
   * This always returns track2 info
   * @return the buffered track 2 data followed by 90 00, or RESP_OK when no
   * track data is available
   */
  public synchronized byte[] getTrack(int trackNo) {
    // Only track 2 is supported. When card insertion polling is disabled, a fresh background read
    // fills msr first; otherwise msr holds whatever an earlier getBackgroundTracks call buffered.
    try {
      debugTime("[DioneDriver getTrack] Entered function with:" + trackNo +
                     "\n");
      if (!state) {
        return SERIAL_PORT_GENERAL_ERROR;
      }
      if (trackNo != 2) {
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }

      debugTime("[DioneDriver getTrack]:while true;\n");

      if (!cardInsertionStatusPolling.isEnabled()) {
        debugTime("[DioneDriver getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
        getBackgroundTracks(true);

      }

      response = RESP_OK;
      //Only ever send track2
      if (msr != null && msr.length >= 11 &&
          msr[msr.length - 2] == (byte) 0x90 && msr[msr.length - 1] == 0x00) {
        // A buffer shorter than 11 bytes or not ending in 90 00 yields RESP_OK. msr is cleared
        // either way, so each swipe is handed out at most once.
        response = new byte[msr.length];
        System.arraycopy(msr, 0, response, 0, response.length);
      }
      msr = null;
      debugTime("[DioneDriver getTrack] returns " + response.length +
                     " bytes\n");
      return response;
    }
    catch (Exception e) {
      debugTime("[DioneDriver getTrack] Exception:" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * getBackgroundTracks
   * Reads the background mag stripe data from the reader and buffers track 2
   *
   * @return either an error response or the reader's response to the read
   */
  public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {

    // The raw reply is returned; msr is updated as a side effect. The reads go through
    // exchangeAPDU with globalTimeout rather than the port directly.
    debugTime("[DioneDriver getBackgroundTracks] entered function with " +
                   clearBuffer + "\n");
    try {
      if (clearBuffer) {
        msr = null;
      }
      if (!state) {
        return SERIAL_PORT_GENERAL_ERROR;
      }
      int readMode = getReadMode();
      if (readMode != 1) {
        return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
      debugTime("[DioneDriver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
      response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
      debugTime("[DioneDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" +
                     STSPacking.fromPackedByteSpaced(response, 0, response.length) +
                     "\n");
      //8E 0C - background reading is not enabled, so enable it
      if (response.length > 1 && response[response.length - 2] == (byte) 0x8e &&
          response[response.length - 1] == (byte) 0x0C) {
        //send the enable message
        exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
        // Enabling is attempted only when the first read ends in 8E 0C, and the read is then
        // repeated once.
        debugTime("[DioneDriver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
        //and try again
        response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
        debugTime(
            "[DioneDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" +
            STSPacking.fromPackedByteSpaced(response, 0, response.length) + "\n");
      }
      // set up msr variable
      if (response.length > 1 && response[response.length - 2] == (byte) 0x90 &&
          response[response.length - 1] == 0x00) {
        // A successful read restarts the failure countdown. Replies of 11 bytes or fewer count as
        // no swipe and clear msr.
        msrCount = MAXMSRCOUNT;
        //track 2 will always be more than 11 in length
        if (response.length > 11) {
          debugTime("[DioneDriver getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
          msr = response;
        }
        else {
          debugTime("[DioneDriver getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
          msr = null;
        }
      }
      else {
        debugTime(
            "[DioneDriver getBackgroundTracks] decrementing msrcount :" +
            msrCount + " until 0 before clearing mag buffer\n");
        // A failed read keeps msr until msrCount drops below 0; from 140 that takes 141
        // consecutive failures.
        msrCount--;
        if (msrCount < 0) {
          msrCount = MAXMSRCOUNT;
          debugTime(
              "[DioneDriver getBackgroundTracks] Reached maximum count storing NULL\n");
          msr = null;
        }
      }

      return response;
    }
    catch (Exception e) {
      debugTime("[DioneDriver getBackgroundTracks] Exception:" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * Returns the buffered swipe once: a copy is taken before clearMagStripeBuffer replaces the
   * field, so a second call gets noTrack2Available.
   */
  private byte[] readBackgroundTracks() {
    try {
      //need a copy since the buffer is cleared
      byte[] temp = new byte[dioneTrack2.length];
      System.arraycopy(dioneTrack2, 0, temp, 0, temp.length);
      clearMagStripeBuffer();

      debugTime("[DioneDriver readBackgroundTracks returns:" +
                     STSPacking.fromPackedByteSpaced(temp, 0, temp.length) +
                     "\n");
      return temp;
    }
    catch (Exception e) {
      debugTime("[DioneDriver readBackgroundTracks] Exception:" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  private void clearMagStripeBuffer() {
    //reset msr
    dioneTrack2 = noTrack2Available;
  }

  /**
   * The PIN request goes to the swipepark when a card is there, and to the pin pad otherwise. The
   * transaction data comes from the terminal's data. For enciphered PINs the key is stored with
   * putData first. The reader's one-byte result code is then mapped to an STSPinVerification
   * response.
   */
  private byte[] checkPin(byte[] command,
                          int timeout,
                          boolean enciphered
  ) {

    int pinTriesLeft = 3;

    debugTime("[" + getVersion() + "-checkPin] with timeout:" + timeout +
                   " enciphered:" + enciphered + "\n");

    try {
      byte[] pinResponse, pinCancelResponse;

      //this sets the address for the message
      byte sentToDevice;
      // A swipepark card takes priority, even if the pin pad flag is also set.
      if (swipeparkCardIsIn)
        sentToDevice = NAD_SWIPEPARK;
      else
        sentToDevice = NAD_PINPAD;

      STSEMVTerminal emvTerminal = (STSEMVTerminal) terminal;
      byte[] amount = STSEMVRegistry.getBerTlv(((STSTerminal) emvTerminal).terminalData,
          "9F02").getValue();
      byte[] currency = STSEMVRegistry.getBerTlv(((STSTerminal) emvTerminal).terminalData,
          "5F2A").getValue();
      byte[] appName = STSEMVRegistry.getBerTlv(((STSTerminal) emvTerminal).terminalData,
          "DF27").getValue();
      byte[] tranType = STSEMVRegistry.getBerTlv(((STSTerminal) emvTerminal).terminalData,
          "9C").getValue();
      byte[] currencyExp = null;
      try {
        // A missing or unreadable currency exponent defaults to 2; the other four terminal values
        // have no fallback, and a failure there ends in PIN_PAD_FAILURE.
        currencyExp = STSEMVRegistry.getBerTlv(((STSTerminal) emvTerminal).terminalData,
            "5F36").getValue();
      }
      catch (Exception e) {
        currencyExp = new byte[1];
        currencyExp[0] = 2;
      }

      //DF30 - might be present with number of PIN tries left on card
      try {
        // DF30 is used only when it holds exactly one byte; otherwise the count stays at 3. A
        // count of 0 returns PIN_TRY_LIMIT_EXCEEDED without contacting the reader.
        STSBerTlv pinTriesLeftTag = (STSBerTlv) terminal.getTerminalData()
            .get("DF30");

        if (pinTriesLeftTag != null) {
          byte[] resPinTries = pinTriesLeftTag.getValue();
          if (resPinTries.length == 1) {
            pinTriesLeft = 0xFF & resPinTries[0];
            debugTime("[" + getVersion() + "-checkPin] Pin tries remaining:" +
                           pinTriesLeft + "\n");
            if (pinTriesLeft == 0) {
              debugTime("[" + getVersion() +
                             "-checkPin] Return PIN_TRY_LIMIT_EXCEEDED\n");
              return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
            }
          }

        } //tagDF30!=null
      }
      catch (Exception e) {
        //do nothing if can't fetch -leave value at default
        debugTime("[" + getVersion() + "-checkPin] Exception getting PIN Tries:" +
                       e.getMessage() + "\n");
      }
      byte[] ptc = new byte[]{(byte) pinTriesLeft};

      if (appName == null || appName.length == 0) {
        // An empty application label is replaced by 16 spaces.
        appName = new byte[16];
        for (int i = 0; i < 16; i++) {
          appName[i] = (byte) 0x20;
        }
      }
      int PEPKE_LENGTH = 1;
      ByteArrayOutputStream bos;
      int dataLength = 0;

      bos = new ByteArrayOutputStream();
      bos.write(enciphered ? ENCIPHERED_PIN : PLAINTEXT_PIN);

      //FOLLOWING TAG VALUES IN ORDER THEY ARE SENT
      byte[] tag50ApplicationLabelTLV = concatTLV(TAG_50_APPLICATION_LABEL,
                                                  appName);
      // The six TLVs are written in this order, each with a one-byte length. With a 16-byte label,
      // 2-byte currency, 6-byte amount and 1-byte type, count and exponent, dataLength is 18 + 5 +
      // 9 + 3 + 4 + 4 = 43.
      byte[] tag5F2ACurrencyTLV = concatTLV(TAG_5F2A_CURRENCY, currency);
      byte[] tag9F02AmountTLV = concatTLV(TAG_9F02_AMOUNT, amount);
      byte[] tag9CTransactionTypeTLV = concatTLV(TAG_9C_TRANSACTION_TYPE,
                                                 tranType);
      byte[] tag9F17PINTRYCNTTLV = concatTLV(TAG_9F17, ptc);

      byte[] tag5F36TCURR = concatTLV(TAG_5F36_TCURR, currencyExp);

      dataLength = tag50ApplicationLabelTLV.length +
          tag5F2ACurrencyTLV.length +
          tag9F02AmountTLV.length +
          tag9CTransactionTypeTLV.length +
          tag9F17PINTRYCNTTLV.length + tag5F36TCURR.length;

      byte[] exponentTLV = null;
      byte[] modulusTLV = null;

      if (enciphered) {
        debugTime("[DioneDriver-checkPin] ENCIPHERED\n");
        //next byte is exponent for public key
        byte[] pepke = null;
        // Byte 7 of the command gives the exponent, with 0xFF standing for 01 00 01. The modulus
        // is bytes 8 up to, but not including, the last byte, so its length is command.length - 9.
        if (command[7] == (byte) 0xFF) {
          pepke = TWO_SIXTEEN_PLUS_ONE_EXP;
          debugTime("[DioneDriver-checkPin] EXPONENT is 2^16+1\n");
        }
        else {
          pepke = new byte[1];
          pepke[0] = command[7];
          debugTime("[DioneDriver-checkPin] Exponent is NOT 2^16+1 is :" +
                         pepke[0] + "\n");
        }

        byte[] modulus = new byte[command.length - 9];
        System.arraycopy(command, 8, modulus, 0, modulus.length);
        debugBytes("[" + getVersion() + "-CheckPIN]MODULUS:DF0E tag->", modulus);
        debugBytes("[" + getVersion() + "-EXPONENT:9F2E pepke tag->", pepke);
        // the exponent is stored under both exponent tags
        putData(TAG_DF0E_MODULUS, modulus);
        // The replies to the three PUT DATA commands are ignored; a failure there does not stop
        // the PIN request.
        putData(TAG_9F2E_EXPONENT, pepke);
        putData(TAG_9F47_EXPONENT, pepke);
      }

      else {
        debugTime("[DioneDriver-checkPin] NOT ENCIPHERED\n");
      }
      // long form length (0x81) for template data longer than 127 bytes
      if (dataLength > 127) {

        // The byte after the header is the length of the E0 template including its own tag and
        // length. With dataLength 43 the header is followed by 2D E0 2B. Above 127 bytes, an extra
        // 0x81 makes it dataLength + 3.
        bos.write( (byte) (dataLength + 3));
        bos.write(TEMPLATE_E0);
        bos.write( (byte) 0x81);
      }
      else {
        bos.write( (byte) (dataLength + 2));
        bos.write(TEMPLATE_E0);

      }
      bos.write( (byte) dataLength);

      bos.write(tag50ApplicationLabelTLV);
      bos.write(tag5F2ACurrencyTLV);
      bos.write(tag9F02AmountTLV);
      bos.write(tag9CTransactionTypeTLV);
      bos.write(tag9F17PINTRYCNTTLV);
      bos.write(tag5F36TCURR);

      doingPin = true;
      // doingPin limits transportLayer to one attempt, so a timeout comes back here instead of
      // restarting PIN entry. The exception path clears the flag as well.
      pinResponse = transportLayer(addNAD(sentToDevice, SOLICITED_PCB,
                                          bos.toByteArray()), timeout);
      doingPin = false;

      if (pinResponse == SERIAL_PORT_NOT_RESPONDING ||
          pinResponse == SERIAL_PORT_GENERAL_ERROR) {
        // The check compares array references, which catches the constant arrays that sendMessage
        // and transportLayer return on failure. The cancel is followed by a plain read to take in
        // whatever the reader sends after it.
        debugTime("[DioneDriver-checkPin] SERIAL_PORT_NOT_RESPONDING -  sending cancel command\n");
        pinCancelResponse = transportLayer(addNAD(sentToDevice, SOLICITED_PCB,
                                                  CANCEL_PIN),
                                           generalTimeout);
        debugTime("[DioneDriver-CheckPin] **** SPECIAL PROCESSING FOR PIN CANCEL ****\n");
        sendMessage(NO_DATA, generalTimeout, false);
        debugTime("[DioneDriver-CheckPin] **** END SPECIAL PROCESSING FOR PIN CANCEL ****\n");
        if (pinCancelResponse == SERIAL_PORT_NOT_RESPONDING) {
          debugTime("[DioneDriver-checkPin] Serial port is not responding to cancel command - pin pad failutre\n");
          return STSPinVerification.PIN_PAD_FAILURE;
        }

        // CANCEL PIN produces no status word.
        // Get the configuration and determine what status word to return.
        int pinCancelControl = terminal.pinVerification.getPinCancelControl();
        // The cancel itself gives no status word, so the registry setting picks the result: 1
        // means cancelled, 2 means skipped, and any other value means timed out.
        debugTime("[DioneDriver checkPIN] PinCancelControl:" + pinCancelControl + "\n");
        if (pinCancelControl == 1) {
          debugTime("[DioneDriver checkPIN] return PIN TRANSACTION CANCELLED\n");
          return STSPinVerification.PIN_TRANSACTION_CANCELLED;
        }
        if (pinCancelControl == 2) {
          debugTime("[DioneDriver checkPIN] return PIN SKIPPED\n");
          return STSPinVerification.PIN_SKIPPED;
        }
        debugTime("[DioneDriver checkPIN] return PIN TIMEOUT\n");
        return STSPinVerification.PIN_TIME_OUT;
      }

      debugBytes("[" + getVersion() + "-checkPin] PIN RESPONSE:", pinResponse);
      if (pinResponse.length >= 3 &&
          pinResponse[pinResponse.length - 2] == (byte) 0x90 &&
          pinResponse[pinResponse.length - 1] == 0x00) {
        // Only replies of at least three bytes ending in 90 00 are decoded by their first byte;
        // anything else is PIN_PAD_FAILURE.
        switch (pinResponse[0]) {
          case 0x01: //PIN TRY LIMIT EXCEEDED;
            debugTime("[" + getVersion() + "-checkPin] PIN_TRY_LIMIT_EXCEEDED \n");
            return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
          case 0x02: //PIN OK;
            debugTime("[DioneDriver-checkPin] PIN OK \n");
            return STSPinVerification.PIN_OK;

          case 0x03: //GET CHALLENGE ERROR;
            debugTime("[" + getVersion() + "-checkPin] GET CHALLENGE ERROR\n");
            return STSPinVerification.PIN_PAD_FAILURE;

          case 0x04: //BYPASS
            debugTime("[" + getVersion() + "-checkPin] BYPASSED\n");
            return STSPinVerification.PIN_SKIPPED;

          case 0x05: //INVALID CARD
            debugTime("[" + getVersion() + "-checkPin] INVALID CARD\n");
            // for non EMV return 6A81 FUNCTION/FILE NOT SUPPORTED
            debugTime("[DioneDriver-checkPin] NON EMV card -return 6A81\n");
            // A reply with code 0x05 is answered with status word 6A 81.
            byte[] temp =
                new byte[] {
                (byte) 0x6A, (byte) 0x81};
            return temp;

          case 0x06: //INCORRECT PIN
            debugTime("[" + getVersion() + "-checkPin] Incorrect PIN entered\n");
            byte[] lastTwoBytes = new byte[2];
            // For an incorrect PIN, the two bytes after the code are returned as the status word,
            // for example 06 xx yy 90 00 returns xx yy.
            lastTwoBytes[0] = pinResponse[1];
            lastTwoBytes[1] = pinResponse[2];
            debugBytes("[" + getVersion() + "-checkPIN] Incorrect PIN returning:",
                       lastTwoBytes);
            return lastTwoBytes;

          case 0x07: //USER CANCELLED
            debugTime("[" + getVersion() + "-checkPin] USER Cancelled \n");
            return STSPinVerification.PIN_TRANSACTION_CANCELLED;

          case 0x08: //USER Cancel
            debugTime("[DioneDriver-checkPin] USER Cancelled \n");
            return STSPinVerification.PIN_TRANSACTION_CANCELLED;

          default:  //ERROR
            debugTime("[DioneDriver-checkPin] Error - Dione returned :" +
                           (0xff & pinResponse[0]) + "\n");
            return STSPinVerification.PIN_PAD_FAILURE;
        } // switch (pinResponse[0])
      } // pin response length >=3

      debugTime("[" + getVersion() + "-checkPin] Unknown PIN Response - return PIN_PAD_FAILURE\n");

      return STSPinVerification.PIN_PAD_FAILURE;
    } // end try
    catch (Exception e) {
      doingPin = false;
      debugTime("[DioneDriver-checkPin] Exception :" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return STSPinVerification.PIN_PAD_FAILURE;
    }
  }

  /**
   * Always addresses the pin pad itself with globalTimeout, not the caller's timeout, and returns
   * the raw reply.
   */
  private byte[] putData(byte[] tag,
                         byte[] value) {

    try {

      ByteArrayOutputStream command;

      command = new ByteArrayOutputStream();
      command.write(PUT_DATA);

      command.write(concatTLV(tag,
                              value));
      debugBytes("[" + getVersion() + "-putData] Command:", command.toByteArray(),
                 false);
      byte[] response = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
                                              command.toByteArray()),
                                       globalTimeout);

      debugBytes("[" + getVersion() + "-putData] response:", response, false);
      return response;
    }
    catch (Exception e) {
      debugTime("[" + getVersion() + "-putValue] Exception :" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * Builds tag, one length byte and value. For example, tag 9C with value 00 gives 9C 01 00. The
   * length is value.length cast to a byte, with no multi-byte length form.
   */
  private byte[] concatTLV(byte[] tag,
                           byte[] value) {
    int conCatLength;
    byte[] conCat;
    byte[] tagLength = new byte[1];
    tagLength[0] = (byte) value.length;
    conCatLength = tag.length + value.length + tagLength.length;
    conCat = new byte[conCatLength];
    System.arraycopy(tag, 0, conCat, 0, tag.length);
    System.arraycopy(tagLength, 0, conCat, tag.length, tagLength.length);
    System.arraycopy(value, 0, conCat, tag.length + tagLength.length,
                     value.length);
    return conCat;
  }

  /**
   * Menu items start at byte 19 of the command. Shorter commands, or more than eight items, are
   * rejected before anything is sent. doingApplicationSel stops transportLayer resending the menu
   * while the user is choosing.
   */
  private byte[] applicationSelection(byte[] command, int timeout) {
    try {
      debugTime("[DioneDriver-applicationSelection] Entered with timeout:" +
                     timeout + "\n");
      // Obtain the Application List. This requires removing escaped commas.
      if (command.length < 19) {
        return INVALID_INSTRUCTION;
      }
      Vector aidList = getAIDList(command);
      if (aidList.size() > 8) {
        return INVALID_INSTRUCTION;
      }

      byte[] selectionResponse;
      // Build the request for the variable length data
      ByteArrayOutputStream request = new ByteArrayOutputStream();
      // The payload is REQUEST_CHOICE, one length byte for the option data, then the option data
      // itself.
      byte[] optionData = getOptionData(aidList);
      request.write(REQUEST_CHOICE);
      request.write(optionData.length);
      request.write(optionData);
      doingApplicationSel = true;
      selectionResponse = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
                                                request.toByteArray()),
                                         timeout);
      // Cleared before the reply is interpreted, and again in the catch, so a failure cannot leave
      // later sends limited to one attempt.
      doingApplicationSel = false;

      // convert the reader's answer into the selected application index
      return appSelResponseProcessing(selectionResponse);
    }
    catch (Exception e) {
      doingApplicationSel = false;

      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * Splits the bytes from offset 19 at commas, treating a comma preceded by a backslash as part of
   * the item and dropping that backslash. For A,B\,C this gives A and B,C. A trailing comma does
   * not add an empty item.
   */
  private Vector getAIDList(byte[] command) {
    try {

      debugBytes("[DioneDriver-getAIDList] Entered with ", command);
      Vector result = new Vector();

      // loop through command starting at 19 and store items until end of command reached.
      int startPos = 19;
      // searchPos moves past escaped commas, while startPos stays at the start of the item being
      // collected.
      int searchPos = startPos;
      while (startPos < command.length) {
        int endPos = indexOf(command, searchPos, ',');
        if (endPos == -1) {
          endPos = command.length;
        }

        // check if the comma is escaped
        if (endPos < command.length && endPos > 0 && command[endPos - 1] == '\\') {
          // A comma preceded by a backslash is skipped, and the search goes on from the byte after
          // it.
          searchPos = endPos + 1;
          continue;
        }

        // we have an item
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        // While copying, a backslash directly followed by a comma is dropped and the comma is
        // kept. The last byte of an item is always copied.
        int itemCount = 0;
        for (int iy = startPos; iy < endPos; iy++) {
          if (iy + 1 < endPos) {
            if (command[iy] != '\\' || command[iy + 1] != ',') {
              item.write(command[iy]);
              itemCount++;
            }
          }
          else {
            item.write(command[iy]);
            itemCount++;
          }
        }

        result.addElement(item);
        startPos = endPos + 1;
        searchPos = startPos;
      }
      return result;
    }
    catch (Exception e) {
      debugTime("DioneDriver-getAidList] Exception:" + e.getMessage() +
                     "\n");
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Puts the reader into its standby state.
   */
  public byte[] sendStandbyCommand(int timeout) {
    // Sends STANDBY to the pin pad and returns the raw reply. protocolLayer calls it on power off
    // before DTR and RTS are switched off.
    debugTime("[DioneDriver-sendStandbyCommand]");
    byte[] response = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, STANDBY),
                                     timeout);
    debugBytes("[DioneDriver-sendStandbyCommand] Received ", response);
    return response;
  }

  /**
   * Linear search from pos; it returns -1 when the byte is not found, including when pos is
   * already past the end.
   */
  private int indexOf(byte[] data, int pos, char val) {
    try {
      for (int i = pos; i < data.length; i++) {
        if (data[i] == val) {
          return i;
        }
      }
    }
    catch (Exception e) {
      if (isDebugOn()) {
        e.printStackTrace();
      }
    }
    return -1;
  }

  private byte[] getOptionData(Vector aidList) throws IOException {
    try {
      ByteArrayOutputStream request = new ByteArrayOutputStream();

      // each option is written as an option id tag with its index
      // followed by an option text tag with the length and text
      int itemIndex = 1;

      // Indices start at 1. An item APP1 at index 1 gives DF A2 02 01 01 DF A2 03 04 APP1. A
      // length byte and the index are single bytes.
      for (Enumeration e = aidList.elements(); e.hasMoreElements(); ) {
        byte[] itemText = ( (ByteArrayOutputStream) e.nextElement()).
            toByteArray();

        request.write(OPTION_ID_TAG);
        request.write(itemIndex++);
        request.write(OPTION_TEXT_TAG);
        request.write(itemText.length);
        request.write(itemText);
      }
      return request.toByteArray();
    }
    catch (Exception e) {
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * Maps the menu reply. A timeout sends a cancel and returns TIMEOUT_HAS_EXPIRED. A bare 90 00
   * means the user cancelled. Other two-byte replies pass through unchanged. A seven-byte DF A2
   * reply carries the chosen option.
   */
  private byte[] appSelResponseProcessing(byte[] response) {
    try {
      debugBytes("[DioneDriver-appSelResponseProcessing] Entered with ", response);
      if (response == SERIAL_PORT_NOT_RESPONDING) {
        // Send the cancel command
        debugTime("[DioneDriver-appSelResponseProcessing] Timeout - so send CANCEL_REQUEST_CHOICE\n");
        // The cancel's reply is not checked; the caller always gets TIMEOUT_HAS_EXPIRED.
        transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
            CANCEL_REQUST_CHOICE), generalTimeout);
        debugBytes("[DioneDriver-appSelResponseProcessing] CANCEL_REQUEST_CHOICE sent - return TIMEOUT",
                        TIMEOUT_HAS_EXPIRED);
        return TIMEOUT_HAS_EXPIRED;
      }
      else if (response.length < 2) {
        debugTime("[DioneDriver-appSelResponseProcessing] length<2 - return CARD_INTERFACE_GENERAL_ERROR\n");
        return CARD_INTERFACE_GENERAL_ERROR;
      }
      else if (response.length == 2) {
        if (response[0] == (byte) 0x90 && response[1] == 0x00) {
          debugTime("[DioneDriver-appSelResponsePRocessing] Response =90 00, ->Command was Cancelled\n");
          return COMMAND_WAS_CANCELLED;
        }
        debugBytes("[DioneDriver-appSelResponseProcessing] Returning ", response);
        return response;
      }
      else if (response.length == 7 && response[0] == (byte) 0xDF &&
               response[1] == (byte) 0xA2) {
        //the option number tells us which application was selected
        byte[] result = new byte[3];
        // The reader reports the one-based index from getOptionData, so the result is zero-based:
        // DF A2 02 01 03 90 00 gives 02 90 00.
        result[0] = (byte) (response[4] - 1);
        result[1] = (byte) 0x90;
        result[2] = 0x00;
        debugBytes("[DioneDriver-appselResponseProcessing] Got result return:", result);
        return result;
      }
      else {
        debugTime("[DioneDriver-appSelResponseProcessing] return CARD_INTERFACE_GENERAL_ERROR\n");
        return CARD_INTERFACE_GENERAL_ERROR;
      }
    }
    catch (Exception e) {
      debugTime("[DioneDriver-appSelResponseProcessing] Exception occured:" +
                     e.getMessage() + "\n");
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }

  }

  /**
   * Offsets of the NAD, PCB and length bytes and of the first data byte within a frame.
   */
  private static final int NAD = 0;
  private static final int PCB = 1;
  private static final int LEN = 2;
  private static final int DAT = 3;

  /**
   * Values of ProcessedResponse.status set by checkResponse; 0 is the unset default.
   */
  private int NOT_ENOUGH_DATA = 1;
  private int NEED_RESEND_REQUEST = 2;
  private int RESPONSE_OK = 3;

  private static final byte[] NO_DATA =
      new byte[] {};

  /**
   * addNAD
   * Builds a frame of NAD, PCB, LEN, data and an LRC over all preceding bytes
   *
   * @param nad byte
   * @param solicited byte the PCB
   * @param command byte[]
   * @return byte[]
   */
  private byte[] addNAD(byte nad, byte solicited, byte[] command) {
    // The LRC is the XOR of every byte before it. Sending RESET_DEVICE to the pin pad gives 01 00
    // 04 D0 00 00 00 D5, since 01 ^ 04 ^ D0 = D5. The length field is one byte holding
    // command.length cast to a byte.
    try {
      debugBytes("[DioneDriver-addNAD] Entered with nad:" + nad +
                     " Command:", command);
      // PCB = 0x00 for normal data, 0x01 for chained data packets, and 0x40 for unsolicited messages
      byte lrc = 0;
      byte[] fullCommand = new byte[command.length + 4];
      fullCommand[NAD] = nad;
      fullCommand[PCB] = solicited;
      fullCommand[LEN] = (byte) command.length;
      //copy the data and calculate the lrc over NAD, PCB, LEN and data
      for (int i = 0; i < fullCommand.length - 1; i++) {
        // The first three bytes are already set, so the data is copied from index 3 while the same
        // pass folds each byte into the LRC.
        if (i > 2) {
          fullCommand[i] = command[i - 3];
        }
        lrc = (byte) (lrc ^ fullCommand[i]);
      }
      fullCommand[fullCommand.length - 1] = lrc;

      debugBytes("[DioneDriver-addNAD] Returned :", fullCommand);
      return fullCommand;
    }
    catch (Exception e) {
      debugTime("[DioneDriver-addNAD] Exception occured:" + e.getMessage() +
                     " return null");
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Makes up to three attempts while the reply is null, shorter than two bytes, not responding or
   * a general error. Any other reply, including a device error status, is returned after the first
   * attempt. The interrupt flag is cleared on entry, so an interrupt only affects the send in
   * progress.
   */
  public synchronized byte[] transportLayer(byte[] requestData,
                                            int timeout
  ) {
    debugBytes("[DioneDriver-transportLayer] Entered transportLayer (timeout:" +
                    timeout + " with :", requestData);
    interruptTransportLayer = false;
    int sendAttempt = 1;
    int maxSendAttempt = 3;
    byte[] response = null;
    try {
      if (requestData == null || requestData.length == 0) {
        debugTime("[DioneDriver-transportLayer] Request data is null / 0 length - return INVALID_INSTRUCTION\n");
        return INVALID_INSTRUCTION;
      }

      // retry the message
      while (true) {
        // During PIN entry, menu selection or after an interrupt, the first failure is returned at
        // once. A null or too-short reply is reported as SERIAL_PORT_GENERAL_ERROR.
        debugTime("[DioneDriver-transportLayer] Sending attempt :" +
                       sendAttempt + " of " + maxSendAttempt + "\n");
        response = sendMessage(requestData, timeout, false);
        if (response == null || response.length < 2 ||
            (response[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
             response[1] == SERIAL_PORT_NOT_RESPONDING[1]) ||
            (response[0] == SERIAL_PORT_GENERAL_ERROR[0] &&
             response[1] == SERIAL_PORT_GENERAL_ERROR[1])) {
          debugBytes("[DioneDriver-transportLayer] SERIAL_PORT_NOT_RESONDING / GENERAL ERROR - resend", response);
          sendAttempt++;
          if (sendAttempt > maxSendAttempt || doingPin || doingApplicationSel ||
              interruptTransportLayer) {
            if (response == null || response.length < 2) {
              return SERIAL_PORT_GENERAL_ERROR;
            }
            else {
              return response;
            }
          }
          continue;
        }

        debugBytes("[DioneDriver-transportLayer] Return", response, true);
        return response;
      }
    }
    catch (Exception e) {
      debugTime("[DioneDriver-transportLayer] Exception :" + e.getMessage() + "\n");
      if (isDebugOn()) {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * Usually you send the command unless it is empty
   * In that case you just listen to the port and wait till you get a response
   */
  public synchronized byte[] sendMessage(
      byte[] requestData,
      int timeout,
      boolean onlyRead) {
    // Reads frames until it can return a solicited reply, or until less than 500 ms of the timeout
    // is left; a call with a timeout of 500 ms or less sends and reads nothing. The request is
    // written only on the first read. Bytes left over from an incomplete frame are kept and put in
    // front of the next read.
    final int TIME_LEFT_UNDERESTIMATE = 500;
    int PROCESS_TIME = TIME_LEFT_UNDERESTIMATE;
    //collects the data of a solicited response
    ByteArrayOutputStream solicitedData = new ByteArrayOutputStream();

    byte[] response = null;

    byte[] responseToSolicited = null;
    //this is extra data from reply which was not processed last time
    byte[] additionalData = null;
    //this is the data still to be processed
    byte[] totalResponse = null;

    try {
      long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
      long timeReceiveRemaining = 0;
      // A bad frame breaks out of this labelled loop at once, so a garbled reply is reported
      // immediately rather than after the timeout.
      restream:
      while (true) {
        timeReceiveRemaining = stopReceiveMessageTime -
            System.currentTimeMillis();
        if (timeReceiveRemaining <= PROCESS_TIME) {
          break;
        }
        boolean moreResponseToProcess = true;
        // A read-only call makes one 400 ms read. Setting the stop time to 0 ends the outer loop
        // after that pass, unless a chained reply pushes the stop time forward.
        if (onlyRead) {
          requestData = NO_DATA;
          timeout = 400;
          stopReceiveMessageTime = 0;
        }
        // requestData is replaced with NO_DATA after this call, so later passes only listen.
        response = port.physicalLayerAdvanced(requestData, timeout,
                                              onlyRead, false);

        totalResponse = response;
        requestData = NO_DATA;
        // Bytes saved after NOT_ENOUGH_DATA are put in front of the new read, so a frame split
        // across two reads is parsed whole.
        if (additionalData != null && additionalData.length > 0) {
          debugBytes(
              "[DioneDriver-sendMessage] Adding additional data to response:",
              additionalData);
          totalResponse = new byte[response.length + additionalData.length];
          System.arraycopy(additionalData, 0, totalResponse, 0,
                           additionalData.length);
          System.arraycopy(response, 0, totalResponse, additionalData.length,
                           response.length);
          additionalData = null;
        }
        // One received block may hold several frames; each pass parses one and carries
        // remainingDataInBuffer into the next.
        while (moreResponseToProcess) {
          if (interruptTransportLayer) {
            return SERIAL_PORT_NOT_RESPONDING;
          }
          moreResponseToProcess = false;
          if ( (totalResponse == null || totalResponse.length == 0) && onlyRead) {
            return RESP_OK;
          }
          ProcessedResponse processedResponse = checkResponse(totalResponse);
          debugProcessedResponse(processedResponse);
          // checkResponse only reports a complete, LRC-checked frame as RESPONSE_OK; its data is
          // handled as unsolicited, chained or final below.
          if (processedResponse.status == RESPONSE_OK) {
            debugTime("[DioneDriver-sendMessage] RESPONSE OK !\n");
            if (processedResponse.remainingDataInBuffer != null &&
                processedResponse.remainingDataInBuffer.length > 0) {
              totalResponse = new byte[processedResponse.
                  remainingDataInBuffer.length];
              System.arraycopy(processedResponse.
                               remainingDataInBuffer, 0,
                               totalResponse, 0, totalResponse.length);
              debugTime(
                  "[DioneDriver-sendMessage] There is more response to process ...\n");
              moreResponseToProcess = true;
            }
            // Events are applied to the shared state and do not end the call, except while card
            // status is being set up.
            if (processedResponse.isUnsolicited) {
              debugTime(
                  "[DioneDriver-sendMessage] Going to process unsolicited message...\n");
              processUnsolicitedResponse(processedResponse);

              if (isSettingUpCardStatus) {
                debugTime("[DioneDriver-sendMessage] Result from setting up card status - return RESP_OK\n");
                return RESP_OK;
              }
              // keep looking for the response
              continue;
            }
            else { //response is to a solicited request
              debugTime(
                  "[DioneDriver-sendMessage] Going to process solicited message...\n");
              // Chained parts are collected in solicitedData, and each part gives the reply a full
              // timeout again from now.
              if (processedResponse.isChained) {
                debugBytes("[DioneDriver-sendMessage] Data forms part of a chain, so storing it :",
                                processedResponse.data);
                solicitedData.write(processedResponse.data);
                if (processedResponse.remainingDataInBuffer != null) {
                  totalResponse = processedResponse.remainingDataInBuffer;
                  moreResponseToProcess = true;
                  debugBytes(
                      "[DioneDriver-sendMessage] More data follows: ",
                      totalResponse);
                }
                else {
                  totalResponse = NO_DATA;
                }
                //reset the timeout on the message since more of the chain is expected
                stopReceiveMessageTime = System.currentTimeMillis() + timeout;
                continue;
              }
              else {
                //chaining flag not set - the solicited message is complete
                solicitedData.write(processSolicitedResponse(processedResponse));

                // A reply that matches ABORTED is discarded and the wait goes on; any other reply
                // is returned once this block has no frames left.
                responseToSolicited = solicitedData.toByteArray();
                //an ABORTED response is ignored and the next response is awaited
                if (responseToSolicited.length == ABORTED.length &&
                    responseToSolicited[0] == ABORTED[0] &&
                    responseToSolicited[1] == ABORTED[1] &&
                    responseToSolicited[2] == ABORTED[2] &&
                    responseToSolicited[3] == ABORTED[3] &&
                    responseToSolicited[4] == ABORTED[4]) {
                  debugTime(
                      "[DioneDriver-sendMessage] Picked up an ABORTED response, moreResponseToProcess:" +
                      moreResponseToProcess +
                      ", so keep looking for next response\n");
                  responseToSolicited = null;
                  solicitedData.reset();
                }

                continue;
              }
            }
          }
          // we have an error
          if (processedResponse.status != NOT_ENOUGH_DATA) {
            // NEED_RESEND_REQUEST ends reading here; the caller gets SERIAL_PORT_GENERAL_ERROR, or
            // RESP_OK for a read-only call.
            debugTime("[DioneDriver-sendMessage] Some error occured...");
            break restream;
          }
          //not enough data
          debugBytes("[DioneDriver-sendMessage] Not enough data....Saving old data:",
                          totalResponse);
          // The incomplete frame is kept whole and read again with the next block.
          additionalData = totalResponse;
        }
        if (responseToSolicited != null &&
            responseToSolicited.length > 0) {
          debugBytes(
              "[DioneDriver-sendMessage] Returning response to solicited request:",
              responseToSolicited);
          return responseToSolicited;
        }
        debugTime("[DioneDriver-sendMessage] Repeat while loop!\n");
      }
      debugTime("[DioneDriver-sendMessage] Time is up!\n");
      // When time runs out, a read-only call reports RESP_OK. Otherwise, no bytes at all means
      // SERIAL_PORT_NOT_RESPONDING, and unparsed bytes mean SERIAL_PORT_GENERAL_ERROR.
      if (onlyRead) {
        debugTime(
            "[DioneDriver-sendMessage] Finished checking buffer, return RESP_OK\n");
        return RESP_OK;
      }
      if (totalResponse == null || totalResponse.length == 0) {
        debugTime(
            "[DioneDriver-sendMessage] No response - return SERIAL_PORT_NOT_RESPONDING\n");
        return SERIAL_PORT_NOT_RESPONDING;
      }
      debugTime(
          "[DioneDriver-sendMessage] response - but garbage\n");
      return SERIAL_PORT_GENERAL_ERROR;

    }
    catch (Exception e) {
      if (isDebugOn()) {
        e.printStackTrace();
      }

      return (new STSCardReaderException(e.toString())).getErrorResponse();
    }
  }

  /**
   * Returns the frame's data unchanged; an empty frame counts as a general error.
   */
  private byte[] processSolicitedResponse(ProcessedResponse response) {
    try {
      debugBytes("[" + getVersion() +
                      "-processSolicitedResponse] Entered with data:",
                      response.data);

      if (response.data != null && response.data.length >= 1) {
        return response.data;
      }
      //empty response is garbage
      return SERIAL_PORT_GENERAL_ERROR;
    }
    catch (Exception e) {
      if (isDebugOn()) {
        e.printStackTrace();
      }
      debugTime("[DioneDriver-processSolicitedResponse] Exception:" +
                     e.getMessage());
      return null;
    }
  }

  /**
   * Events are handled only if they end in 90 00. A reader power-on event marks card events for
   * re-arming. Only E0 templates, without their status word, are split into tags for
   * processUnsolTag.
   */
  private void processUnsolicitedResponse(ProcessedResponse response) {
    try {
      debugBytes(
          "[DioneDriver-processUnsolicitedResponse] Entered with data:",
          response.data, true);
      // Dione adds the status word to each unsolicited message.
      // If something short comes in then just don't process it.
      if (response.data == null || response.data.length < 2) {
        // Frames too short to hold the status word are ignored.
        debugTime("[DioneDriver-processUnsolicitedResponse] Unsolicited data is null or <2 in length - return \n");
        return;
      }

      // Check if status value is valid
      if ( (response.data[response.data.length - 2] != (byte) 0x90) ||
          (response.data[response.data.length - 1] != 0x00)) {
        debugTime("[DioneDriver-processUnsolicitedResponse] Unsolicited data is not 9000 - return\n");
        return;
      }

      // reader power on event
      if ( (response.data[0] == (byte) 0xE6) &&
          (response.data[2] == (byte) 0xC3) &&
          (response.data[3] == (byte) 0x01) &&
          (response.data[4] == (byte) 0x01) &&
          (response.data[5] == (byte) 0xC4) &&
          (response.data[6] == (byte) 0x11) &&
          (response.data[7] == (byte) 0x44) &&
          (response.data[8] == (byte) 0x65) &&
          (response.data[9] == (byte) 0x76)) {
        // After a reader power-on, the next insertion poll sends CARD_STATUS again, because the
        // reader no longer reports card events.
        debugTime("[DioneDriver-processUnsolicitedResponse] Unsolicited data - READER POWER ON\n");
        //reader has been reset - set up card events again
        firstEvent = true;
        isSettingUpCardStatus = true;
      }

      // Only interested in E0 messages
      if (response.data[0] != TEMPLATE_E0) {
        debugTime("[DioneDriver-processUnsolicitedResponse] Unsolicited data not of TEMPLATE E0 - return \n");
        return;
      }

      // process the contents of E0
      STS7816BerTlv tag;
      // The trailing 90 00 is left out before the template is parsed.
      tag = new STS7816BerTlv(response.data, 0, response.data.length - 2);
      STS7816BerTlv tagInternal;
      tagInternal = tag.getFirstSTSBerTLV();
      processUnsolTag(tagInternal, response);
      while ( (tagInternal = tag.getNextSTSBerTLV()) != null) {
        processUnsolTag(tagInternal, response);
      }
    }
    catch (Exception e) {
      if (isDebugOn()) {
        e.printStackTrace();
      }
      debugTime("[DioneDriver-processUnsolicitedResponse] Exception:" +
                     e.getMessage());
    }
  }

  /**
   * Updates shared state from one tag: 48 sets the slot flags, 63 caches the ATR, 5F22 buffers
   * track 2 and DFA205 records a key. Tags are compared case-insensitively, and other tags are
   * ignored.
   */
  private void processUnsolTag(STS7816BerTlv tag,
                               ProcessedResponse response) {

    final String TAG_48_CARD_INSERTION = "48";
    final String TAG_63_ATR = "63";
    final String TAG_5F22_TRACK2 = "5F22";
    final String TAG_DFA205_READ_KEYPRESS = "DFA205";

    final byte TAG_48_VALUE_CARD_IN = 0x01;

    // card insertion status
    if (tag.getTag().toUpperCase().compareTo(TAG_48_CARD_INSERTION) == 0) {
      // Only bit 0 of the first value byte counts: set means inserted, clear means removed.
      if ( (tag.getValue()[0] & TAG_48_VALUE_CARD_IN) == TAG_48_VALUE_CARD_IN) {
        // An event whose NAD is 0 counts for the swipepark; any other NAD counts for the pin pad.
        if (response.nad == 0) {
          debugTime(
              "[DioneDriver-processUnsolTag] Card is ** IN ** swipe and park \n");
          swipeparkCardIsIn = true;
        }
        else {
          pinpadCardIsIn = true;
          debugTime("[DioneDriver-processUnsolTag] Card is ** IN ** pin pad \n");
        }
        debugTime("[DioneDriver-processUnsolTag] Card is IN \n");
      }
      else {
        if (response.nad == 0) {
          debugTime(
              "[DioneDriver-processUnsolTag] Card is ** OUT ** swipe and park \n");
          swipeparkCardIsIn = false;
        }
        else {
          debugTime(
              "[DioneDriver-processUnsolTag] Card is ** OUT ** pin pad \n");
          pinpadCardIsIn = false;
        }
        // Removal from either slot drops the cached ATR.
        dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
      }
    }

    // ATR of a card in either the pin pad or the swipepark
    if (tag.getTag().toUpperCase().compareTo(TAG_63_ATR) == 0) {
      debugBytes("[DioneDriver-processUnsolTag] ATR :", tag.getValue());
      byte[] atrValue = tag.getValue();
      // The cached ATR always ends in 90 00: it is copied as is if it already has the status word,
      // otherwise 90 00 is appended.
      if (atrValue[atrValue.length - 2] == (byte) 0x90 &&
          atrValue[atrValue.length - 1] == (byte) 0x00) {
        dioneAtr = new byte[atrValue.length];
        System.arraycopy(atrValue, 0, dioneAtr, 0, atrValue.length);
      }
      else {
        // append the status word
        dioneAtr = new byte[atrValue.length + 2];
        System.arraycopy(atrValue, 0, dioneAtr, 0, atrValue.length);
        dioneAtr[dioneAtr.length - 2] = (byte) 0x90;
        dioneAtr[dioneAtr.length - 1] = 0x00;

      }

    }
    if (tag.getTag().toUpperCase().compareTo(TAG_5F22_TRACK2) == 0) {
      // A swipe is accepted when swipes are allowed with a card in, when it comes from the
      // swipepark with no pin pad card, or when no card is in either slot.
      if (allowMsrWhileCardIn ||
          (response.nad == NAD_SWIPEPARK && !pinpadCardIsIn) ||
          ( (!pinpadCardIsIn && !swipeparkCardIsIn))) {
        byte[] tagValue = tag.getValue();
        // More than 11 bytes counts as track data; shorter values store track2DataEmpty, which
        // replaces any earlier swipe.
        if (tagValue.length > 11) {
          // ignore duplicate track 2 events
          if (! (isTrack2AlreadyStored(tagValue))) {
            storeDioneTrack2(tagValue);
          }
        }
        else {
          dioneTrack2 = track2DataEmpty;
          debugBytes("[DioneDriver-processUnsolTag] Track2 : NO DATA", dioneTrack2);
        }
      }
    }

    // Only the first value byte is kept; readKeyPad polls for it becoming nonzero.
    if (tag.getTag().toUpperCase().compareTo(TAG_DFA205_READ_KEYPRESS) == 0) {
      debugBytes("[DioneDriver-processUnsolTag] Read keypress:", tag.getValue());
      lastKeyPress = tag.getValue()[0];
    }
  }

  /**
   * A swipe counts as a duplicate only while the cache is unexpired and the bytes are equal. With
   * a 3000 ms window, the same card swiped twice within 3 seconds is stored once.
   */
  private boolean isTrack2AlreadyStored(byte[] tagValue) {
    //this only applies while a previous track 2 is cached
    long now = System.currentTimeMillis();
    if (previousDioneTrack2 != null &&
        previousDioneTrack2ExpiryTime > now &&
        ByteArrayUtils.checkEqual(previousDioneTrack2, tagValue)) {
      if (isDebugOn()) {
        debugBytes("[DioneDriver-track2AlreadyStored] Duplicate track 2 event expires in " +
                        (previousDioneTrack2ExpiryTime - now) + "ms: ",
                        previousDioneTrack2);
      }
      return true;
    }
    return false;
  }

  /**
   * The status word is added for callers, but the cache keeps the bare tag value, which is what
   * isTrack2AlreadyStored compares against. With a window of 0 or less, nothing is cached and
   * every swipe is stored.
   */
  private void storeDioneTrack2(byte[] tagValue) {
    dioneTrack2 = new byte[tagValue.length + 2];
    System.arraycopy(tagValue, 0, dioneTrack2, 0, tagValue.length);
    dioneTrack2[dioneTrack2.length - 2] = (byte) 0x90;
    dioneTrack2[dioneTrack2.length - 1] = 0x00;
    debugBytes("[DioneDriver-storeDioneTrack2] Track2 from swipepark:", dioneTrack2);

    if (dioneTrack2CacheTime > 0) {
      previousDioneTrack2 = tagValue;
      previousDioneTrack2ExpiryTime =
          System.currentTimeMillis() + dioneTrack2CacheTime;
    }
  }

  /**
   * Returns true once the length bytes received in data form a complete frame, or cannot be a
   * frame start at all. For 01 00 02 90 00 93, 6 - 4 = 2 is at least LEN 2, so it is complete.
   */
  public boolean isNotify(byte[] data, int length) {
    try {
      switch (length) {
        // An empty buffer counts as ready.
        case 0:
          return true;
        case 2:
        case 3:
          // Two or three bytes with a known PCB may be the start of a frame, so more bytes are
          // awaited.
          if (data[PCB] == UNSOLICITED_PCB ||
              data[PCB] == SOLICITED_PCB ||
              data[PCB] == SOLICITED_CHAINED_PCB) {
            //may be part of a message - don't process it yet
            return false;
          }
          else {
            return true;
          }
        default:
          //command is at least 3 long + 1 lrc
          if (data[PCB] == UNSOLICITED_PCB ||
              data[PCB] == SOLICITED_PCB ||
              data[PCB] == SOLICITED_CHAINED_PCB) {
            // A full frame is LEN data bytes plus the four framing bytes.
            if (length - 4 >= (int) (0xFF & data[LEN])) {
              return true;
            }
          }
          else
            return true;
      }
    }
    catch (Exception e) {
      debugTime("[DioneDriver-isNotify] Exception :" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
      debugBytes("[DioneDriver-isNotify] (length:" + length + ") Exception data:",
                      data);
      return true;
    }
    return false;
  }

  /**
   * Frames the start of response: it reports NOT_ENOUGH_DATA for a partial frame,
   * NEED_RESEND_REQUEST for a bad NAD, PCB or LRC, or RESPONSE_OK with the data bytes and any
   * bytes after the frame.
   */
  private ProcessedResponse checkResponse(byte[] response) {

    debugBytes("[DioneDriver-checkResponse] Entered with:", response);
    try {
      ProcessedResponse processedResponse = new ProcessedResponse();
      // Under four bytes there cannot even be an empty frame, so more data is awaited.
      if (response == null || response.length < 4) {
        //just wait until more data
        processedResponse.status = NOT_ENOUGH_DATA;
        return processedResponse;
      }

      int receivedLRC, responseLength;
      // Make sure it has the right nad
      if ( (response[NAD] != NAD_PINPAD) &&
          (response[NAD] != NAD_CARD_PINPAD) &&
          (response[NAD] != NAD_CARD_SWIPEPARK) &&
          (response[NAD] != NAD_SWIPEPARK)) {
        // Frames from any address other than the four known NADs are rejected without reading
        // further.
        debugTime("[DioneDriver-checkResponse] Byte 0 should be NAD_PINPAD(01) or NAD_CARDDIRECT(11) - return NEED_RESEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }
      else {
        processedResponse.nad = response[NAD];
      }
      // Make sure it has the right PCB
      if (response[PCB] == SOLICITED_PCB) {
        // Sets the flags sendMessage branches on.
        processedResponse.isUnsolicited = false;
      }
      else if (response[PCB] == SOLICITED_CHAINED_PCB) {
        debugTime("[DioneDriver-checkResponse] Chained PCB....\n");
        processedResponse.isUnsolicited = false;
        processedResponse.isChained = true;
      }
      else if (response[PCB] == UNSOLICITED_PCB) {
        processedResponse.isUnsolicited = true;
      }
      else {
        debugTime("[DioneDriver-checkResponse] Byte 1 should be PCB - return NEED_RESEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }

      int expectedDataLength = (int) (0xFF & response[LEN]);
      // With LEN 2, five bytes are still short, because NAD, PCB, LEN, two data bytes and the LRC
      // make six.
      if (response.length < expectedDataLength + DAT + 1) {
        debugTime("[DioneDriver-checkResponse] Received Data Length:" +
                       response.length + "< (NAD_PCB_LEN+<Expected Data>+LRC:" +
                       (expectedDataLength + 4) + "\n");
        //just wait until more data
        processedResponse.status = NOT_ENOUGH_DATA;
        return processedResponse;
      }
      receivedLRC = response[DAT + expectedDataLength];
      responseLength = expectedDataLength + DAT + 1;
      byte lrc = 0;
      // The LRC is checked over NAD, PCB, LEN and data, as in addNAD. For 01 00 02 90 00 it must
      // be 93.
      for (int i = 0; i < responseLength - 1; i++) {
        lrc = (byte) (lrc ^ response[i]);
      }
      if (lrc != (byte) receivedLRC) {
        debugTime("DioneDriver-checkResponse] LRC Mismatch - Calculated:" +
                       ( (int) lrc & 0xff) + " Recieved:" +
                       ( (int) receivedLRC & 0xff) + "\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }
      processedResponse.status = RESPONSE_OK;
      processedResponse.data = new byte[expectedDataLength];
      System.arraycopy(response,
                       DAT,
                       processedResponse.data,
                       0,
                       processedResponse.data.length);
      // Bytes after the LRC belong to the next frame and are handed back to sendMessage.
      int lengthRemainingData = response.length - (expectedDataLength + DAT + 1);
      if (lengthRemainingData > 0) {
        processedResponse.remainingDataInBuffer =
            new byte[lengthRemainingData];
        System.arraycopy(response,
                         expectedDataLength + DAT + 1,
                         processedResponse.remainingDataInBuffer,
                         0,
                         processedResponse.remainingDataInBuffer.length);
      }
      return processedResponse;
    }
    catch (Exception e) {
      debugTime("[DioneDriver-checkResponse] Exception :" + e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
    }
    return null;

  }

  /**
   * One parsed frame as returned by checkResponse; data is only set when status is RESPONSE_OK.
   */
  class ProcessedResponse {
    boolean isChained = false;
    boolean isUnsolicited = false;
    byte nad = 0;
    byte[] data;
    byte[] remainingDataInBuffer;
    int status = 0;
  }

  /**
   * Logs a parsed frame only when debug is on.
   */
  private void debugProcessedResponse(ProcessedResponse processedResponse) {
    try {
      if (isDebugOn()) {
        String status;
        if (processedResponse.status == NOT_ENOUGH_DATA) {
          status = "NOT_ENOUGH_DATA";
        }
        else if (processedResponse.status == NEED_RESEND_REQUEST) {
          status = "NEED_RESEND_REQUEST";
        }
        else if (processedResponse.status == RESPONSE_OK) {
          status = "RESPONSE_OK";
        }
        else {
          status = "UNKOWN STATUS !";
        }
        String data;
        if (processedResponse.data == null ||
            processedResponse.data.length == 0) {
          data = "[DATA is null / 0 length]";
        }
        else {
          data = "[Data is :" +
              debugBytesString(processedResponse.data, false) + "]";
        }
        String remainingData;
        if (processedResponse.remainingDataInBuffer == null ||
            processedResponse.remainingDataInBuffer.length == 0) {
          remainingData = "[REMAINING DATA IN BUFFER is null / 0 length]";
        }
        else {
          remainingData = "[REAMAINING DATA IN BUFFER is :" +
              debugBytesString(processedResponse.remainingDataInBuffer, false) +
              "]";
        }

        debugTime("[DioneDriver-debugProcessedResponse] " +
                       "[isUnsolicited:" + processedResponse.isUnsolicited +
                       "]" +
                       "[nad:" + ( (int) processedResponse.nad & 0xFF) +
                       "] [Status:" + status + "]" + data + remainingData +
                       "\n");
      }
    }
    catch (Exception e) {
      debugTime("[DioneDriver-debugProcessedResponse] Exception :" +
                     e.getMessage());
      if (isDebugOn()) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Not synchronized, so it can run while another thread is blocked in transportLayer. It sets the
   * flag that stops retries and sendMessage processing, and interrupts the port read in progress.
   */
  public void interruptTransportLayer() {
    debugTime("[DioneDriver interruptTransportLayer] Interrupting transport layer\n");
    interruptTransportLayer = true;
    port.interruptPhysicalLayer();
  }

  /**
   * The slot flags are cleared locally before the power-off command is sent through exchangeAPDU.
   */
  public byte[] powerOff() {
    debugTime("[DioneDriver-powerOff] Switching card reader off\n");
    pinpadCardIsIn = false;
    swipeparkCardIsIn = false;
    return exchangeAPDU(STSSerialSmartCardReader.POWER_OFF, globalTimeout);
  }

  /**
   * Sets firstEvent before the power-on command is sent through exchangeAPDU.
   */
  public byte[] powerOn() {
    debugTime("[DioneDriver-powerOn] Switching card reader on\n");
    firstEvent = true;
    return exchangeAPDU(STSSerialSmartCardReader.POWER_ON, globalTimeout);
  }

  /**
     * Switch card reader on
     */
    private void setDTRRTSOn()
    {
        // Port errors are swallowed, so this also runs on a port that is not open.
        debugTime("[DioneDriver-setDTRRTSOn] Switching reader on\n");
        try
        {
            port.setDTR( PORT_ON_DTR );
            port.setRTS( PORT_ON_RTS );
        }
        catch (Exception e)
        {
          // ignore
        }
    }

    /**
     * Switch card reader off
     */
    private void setDTRRTSOff()
    {
      // RTS is set before DTR, the reverse of setDTRRTSOn; port errors are swallowed.
      debugTime("[DioneDriver-setDTRRTSOff] Switching reader off\n");
        try {
          port.setRTS(PORT_OFF_RTS);
          port.setDTR(PORT_OFF_DTR);
        } catch (Exception e) {
          // ignore errors
        }
    }

}
//end of class
