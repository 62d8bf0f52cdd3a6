/*
 * Drives a hybrid pin pad smart card reader that connects over TCP to a port shared through
 * STSIPServerManager. Each connection goes to the instance whose serial number it reports, and
 * claimed serials sit in a static table shared by all instances. open must succeed first, because
 * it sets the state flag that the public calls check. protocolLayer turns each translated APDU
 * code into a local answer or a reader command, which addNAD frames and transportLayer and
 * receiveMessage exchange. Unsolicited frames update the card flag, ATR, track 2 and key press
 * that later calls read, and a failed exchange reconnects through repairConnection.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSTerminal;
import sts.common.ByteArrayUtils;
import sts.common.STS7816BerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Driver for the Dione hybrid pin pad smart card reader connected over IP.
 * <p>
 * The driver shares an IP port with other Dione IP connections. Each incoming
 * connection is matched to a driver instance by the serial number that the
 * reader reports on request.
 * <p>
 * Supports APDU exchange, application selection, plaintext and enciphered pin
 * verification on the device, the display, the keypad and background magnetic
 * stripe reading.
 */

public class DioneIPDriver extends STSIPSmartHybridPinPadReader implements
	STSSerialPortConstants,STSIPServerManager.EnhancedSocketMatcher 

{

    /**
     * Version message.
     */

    private static final String version = "Dione IP Hybrid Pin Pad Smart Card Reader 1.30 06/08/2009";

    /**
     * translator
     */

    private STSAPDUTranslator translator = new STSAPDUTranslator();

    /**
     * general timeout
     */

    private int generalTimeout = 0;

    /**
     * read only timeout
     */

    private int readOnlyTimeout = 400;

    /**
     * returned data
     */
    byte[] response;

    /**
     * EMV capabilities of the reader.
     */

    private byte[] capabilities = { (byte) 0x01, (byte) 0x6B, (byte) 0x00,
	    (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x0D, (byte) 0x00,
	    (byte) 0x16, (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x08,
	    (byte) 0x0D, (byte) 0x1B,
	    (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
	    (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
	    (byte) 0xC3, (byte) 0xC4, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3,
	    (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0x00, (byte) 0x00,
	    (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0',
	    (byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '0',
	    (byte) '0', (byte) '0',
	    (byte) 0x00, (byte) 0x90, (byte) 0x00 };

    /*
     * --------------------------------------------------------------------------
     * Commands sent to the reader
     * --------------------------------------------------------------------------
     */

    /**
     * RESET command for reader
     */

    private static final byte[] RESET_DEVICE = { (byte) 0xD0, (byte) 0x00,
	    (byte) 0x00, (byte) 0x00 };

    /**
     * Display message
     * <p>
     * Add newline between rows (0x0D)
     * <p>
     * Response is 9000 if okay.
     */

    private static final byte[] DISPLAY = { (byte) 0xD2, (byte) 0x01,
	    (byte) 0x00, (byte) 0x01 };

    /**
     * Request card status
     */

    private static final byte[] CARD_STATUS = { (byte) 0xD0, (byte) 0x60,
	    (byte) 0x0B, (byte) 0x00 };

    /**********************************************************************************************************************************
     * header for option id
     */
    private static final byte[] OPTION_ID_TAG = { (byte) 0xDF, (byte) 0xA2,
	    (byte) 0x02, (byte) 0x01 };

    /**********************************************************************************************************************************
     * header for option text
     */
    private static final byte[] OPTION_TEXT_TAG = { (byte) 0xDF, (byte) 0xA2,
	    (byte) 0x03 };

    /**********************************************************************************************************************************
     * Cancel Choice Request
     **********************************************************************************************************************************
     */
    private static final byte[] CANCEL_REQUST_CHOICE = { (byte) 0xD2,
	    (byte) 0x03, (byte) 0x01, (byte) 0x00 };

    /**
     * Enable reporting of key presses
     */

    private static final byte[] READ_KEYPRESS_ENABLE = { (byte) 0xD0,
	    (byte) 0x61, (byte) 0x01, (byte) 0x00 };

    /**
     * Abort the current reader operation
     */

    private static final byte[] ABORT = { (byte) 0xD0, (byte) 0xFF,
	    (byte) 0x00, (byte) 0x00 };

    /**
     * Put the reader in standby
     */

    private static final byte[] STANDBY = { (byte) 0xD0, (byte) 0x62,
	    (byte) 0xFF, (byte) 0x00 };

    /**********************************************************************************************************************************
     * NAD for PIN PAD
     **********************************************************************************************************************************
     */
    private static final byte NAD_PINPAD = (byte) 0x01;

    /**
     * NAD for card direct access
     */
    private static final byte NAD_CARD_PINPAD = (byte) 0x11;

    /**
     * PCB unsolicited
     */
    private static final byte UNSOLICITED_PCB = (byte) 0x40;

    /**
     * PCB for chained solicited
     */
    private static final byte SOLICITED_CHAINED_PCB = (byte) 0x01;

    /**
     * PCB solicited response to command
     */
    private static final byte SOLICITED_PCB = (byte) 0x00;

    /**
     * TEMPLATE_E0
     */
    private static final byte TEMPLATE_E0 = (byte) 0xE0;

    /**
     * TEMPLATE_E6
     */
    private static final byte TEMPLATE_E6 = (byte) 0xE6;

    /**********************************************************************************************************************************
     * command for serial number
     **********************************************************************************************************************************
     */
    private static final byte[] SERIAL_NR = { (byte) 0xD0, (byte) 0x62,
	    (byte) 0x08, (byte) 0x00 };

    /**********************************************************************************************************************************
     * key for serial number
     **********************************************************************************************************************************
     */
    private static final String SERIAL_NUMBER_INFO = "sts.drivers.cardholder.serial.number";

    /*
     * --------------------------------------------------------------------------
     * Reader state
     * --------------------------------------------------------------------------
     */

    private String[] displayedText = new String[4];

    /**
     * NEWLINE for display
     */

    private static final byte NEWLINE = (byte) 0x0D;

    /**********************************************************************************************************************************
     * card inserted flag
     **********************************************************************************************************************************
     */
    private boolean pinpadCardIsIn = false;
    /**********************************************************************************************************************************
     * ATR reported by the reader
     **********************************************************************************************************************************
     */
    private byte[] dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
    /**********************************************************************************************************************************
     * Response when no track 2 data is available
     **********************************************************************************************************************************
     */
    private byte[] noTrack2Available = { (byte) 0x8E, (byte) 0x0D };
    /**********************************************************************************************************************************
     * Track2 data reported by the reader
     **********************************************************************************************************************************
     */
    private byte[] dioneTrack2 = noTrack2Available;
    /**********************************************************************************************************************************
     * CARD IN response
     **********************************************************************************************************************************
     */
    private byte[] CARD_IN = { (byte) 0xFF, (byte) 0x90, (byte) 0x00 };
    /**********************************************************************************************************************************
     * CARD OUT response
     **********************************************************************************************************************************
     */
    private byte[] CARD_OUT = { (byte) 0x00, (byte) 0x90, (byte) 0x00 };
    /**********************************************************************************************************************************
     * get transaction choice
     **********************************************************************************************************************************
     */
    private static final byte[] REQUEST_CHOICE = { (byte) 0xD2, (byte) 0x03,
	    (byte) 0x00, (byte) 0x01 };
    /**********************************************************************************************************************************
     * number of polls after which the card status is sent again
     **********************************************************************************************************************************
     */
    private static final int POLL_AFTER = 20;
    /**
     * Number of polls after which card status is sent, as insurance
     */
    private int sendAfterPolls = 20;
    /**
     * Last Magstripe reader response
     */
    private byte[] msr;

    /**
     * MAG reset count
     */

    private static int MAXMSRCOUNT = 140;

    /**
     * number of reads after which the mag strip should be refreshed
     */
    private int msrCount;
    /**
     * Enable background mag readers
     */
    private final byte[] ENABLE_BACKGROUND_MSR = { (byte) 0xFF, (byte) 0x03,
	    (byte) 0x2, (byte) 0x1, (byte) 0x0 };
    /**
     * Read background mag reader
     */
    private final byte[] READ_BACKGROUND_MSR = { (byte) 0xFF, (byte) 0x03,
	    (byte) 0x2, (byte) 0x2, (byte) 0x0 };
    /**
     * Empty track data
     */
    private byte[] track2DataEmpty = { (byte) 0x3B, (byte) 0x3F, (byte) 0x34,
	    (byte) 0x90, (byte) 0x00 };
    /**
     * backgroundMag enabled ?
     */
    private boolean backgroundMagEnabled = false;
    /**********************************************************************************************************************************
     * plain text pin tag
     **********************************************************************************************************************************
     */
    private static final byte[] PLAINTEXT_PIN = { (byte) 0xDE,
	    (byte) 0xD5, (byte) 0x01, (byte) 0x00 };
    /**********************************************************************************************************************************
     * Encrypted pin tag
     **********************************************************************************************************************************
     */
    private static final byte[] ENCIPHERED_PIN = { (byte) 0xDE,
	    (byte) 0xD5, (byte) 0x04, (byte) 0x00 };
    /**********************************************************************************************************************************
     * for condition exponent = 2^16+1
     **********************************************************************************************************************************
     */
    private static final byte[] TWO_SIXTEEN_PLUS_ONE_EXP = { (byte) 0x01,
	    (byte) 0x00, (byte) 0x01 };

    /**
     * Tag written ahead of the exponent value in an enciphered pin command. checkPin places this
     * exponent TLV first, then the modulus TLV under TAG_DF0E_MODULUS, and then the fixed
     * application label, currency, amount, transaction type and TVR TLVs.
     */
    private static final byte[] TAG_9F2E_EXPONENT = { (byte) 0x9F, (byte) 0x2E };
    /**********************************************************************************************************************************
     * tag_df0e, modulus
     **********************************************************************************************************************************
     */
    private static final byte[] TAG_DF0E_MODULUS = { (byte) 0xDF, (byte) 0x0E };
    /**********************************************************************************************************************************
     * tag for amount, 9F02
     **********************************************************************************************************************************
     */
    private static final byte[] TAG_9F02_AMOUNT = { (byte) 0x9F, (byte) 0x02 };
    /**********************************************************************************************************************************
     * tag for application label, 50
     **********************************************************************************************************************************
     */
    private static final byte[] TAG_50_APPLICATION_LABEL = { (byte) 0x50 };
    /**********************************************************************************************************************************
     * tag for currency, 5F2A
     **********************************************************************************************************************************
     */
    private static final byte[] TAG_5F2A_CURRENCY = { (byte) 0x5F, (byte) 0x2A };
    /**********************************************************************************************************************************
     * tag for transaction type, 9C
     **********************************************************************************************************************************
     */
    private static final byte[] TAG_9C_TRANSACTION_TYPE = { (byte) 0x9C };
    /**********************************************************************************************************************************
     * cancel in PIN mode
     **********************************************************************************************************************************
     */
    private static final byte[] CANCEL_PIN = { (byte) 0xDE, (byte) 0xD5,
	    (byte) 0x00, (byte) 0x00 };
    /**********************************************************************************************************************************
     * TAG_95_TVR - terminal verification results
     **********************************************************************************************************************************
     */
    private static final byte[] TAG_95_TVR = { (byte) 0x95 };
    /**********************************************************************************************************************************
     * command to get error code when pin fails
     **********************************************************************************************************************************
     */
    private static final byte[] GET_TAG_DF68_ERR = { (byte) 0x00, (byte) 0xCA,
	    (byte) 0xDF, (byte) 0x68 };
    /**********************************************************************************************************************************
     * command to get tvr error response
     **********************************************************************************************************************************
     */
    private static final byte[] GET_TAG_95_TVR = { (byte) 0x00, (byte) 0xCA,
	    (byte) 0x00, (byte) 0x95 };
    /**********************************************************************************************************************************
     * report PIN EMV module version
     **********************************************************************************************************************************
     */
    private static final byte[] EMV_PIN_VERSION = { (byte) 0xDE, (byte) 0x01,
	    (byte) 0x00, (byte) 0x00 };
    /**********************************************************************************************************************************
     * polls since the last card status message
     **********************************************************************************************************************************
     */
    private int lastSetUpCardStatusMsgCounter = POLL_AFTER;
    /**********************************************************************************************************************************
     * last on line status counter
     **********************************************************************************************************************************
     */
    private int lastOnLineStatusCounter = 0;
    /**********************************************************************************************************************************
     * interruptTranportLayer - to break loop
     **********************************************************************************************************************************
     */
    private volatile boolean interruptTransportLayer = false;
    /**********************************************************************************************************************************
     * reader firmware version string
     **********************************************************************************************************************************
     */
    private byte[] firmwareVersion = EMV_FIRMWARE_VERSION_DEFAULT;
    /**********************************************************************************************************************************
     * pin EMV version - default to non EMV
     **********************************************************************************************************************************
     */
    private byte[] pinEMVVersion = EMV_FIRMWARE_VERSION_DEFAULT;
    /**********************************************************************************************************************************
     * key pressed in background
     **********************************************************************************************************************************
     */
    private byte lastKeyPress = (byte) 0x00;
    /**********************************************************************************************************************************
     * key for ssl socket info
     **********************************************************************************************************************************
     */
    private static final String SSL_SOCKET_INFO = "sts.drivers.cardholder.ssl.socket";
    /**********************************************************************************************************************************
     * serial number of attached device
     **********************************************************************************************************************************
     */
    private String serialNumber = null;
    /**********************************************************************************************************************************
     * serial number hash table
     **********************************************************************************************************************************
     */
    private static Hashtable serialsInUse = new Hashtable();
    /**********************************************************************************************************************************
     * Received data not yet processed
     **********************************************************************************************************************************
     */
    private byte[] additionalData = null;

    /*
     * --------------------------------------------------------------------------
     * Functions available to class users
     * --------------------------------------------------------------------------
     */


    /**********************************************************************************************************************************
     * Returns Drivers Version
     *
     * @return String
     **********************************************************************************************************************************
     */
    public String getVersion() {
	return version;
    }

    /**
     * Decides whether the bytes received so far should be handed on. It answers true for an empty
     * buffer, for a second byte that is not one of the three PCB values, or once the frame is
     * complete. A frame is complete when the bytes after the 4 overhead bytes cover the length
     * byte. For example, 01 00 02 90 00 plus its LRC has length 6, and 6 - 4 = 2 meets the
     * declared 2. Lengths of 2 and 3 only have the PCB checked, because the length byte alone
     * cannot complete a frame there.
     */
    public boolean isNotify(final byte[] data, final int length) {
	try {
	    switch (length) {
	    case 0:
		return true;
	    case 2:
	    case 3:
		if (data[1] != UNSOLICITED_PCB
			&& data[1] != SOLICITED_PCB && data[1] != SOLICITED_CHAINED_PCB)
		    return true;
		break;
	    default:
		if (data[1] != UNSOLICITED_PCB
			&& data[1] != SOLICITED_PCB && data[1] != SOLICITED_CHAINED_PCB)
		    return true;
		// complete frame received
		if (((length - 4) >= ((int) data[2] & 0x000000FF)))
		    return true;
		break;
	    }
	} catch (Exception e) {
	    // Any exception, such as an index past the end of data, is logged and answered with true,
	    // the same answer as for a finished frame.
	    debugTime("[DioneIPDriver-isNotify] Exception :"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    debugBytes("[DioneIPDriver-isNotify] (length:"
		+ length + ") Exception data:", data);
	    return true;
	}
	return false;
    }

    /**********************************************************************************************************************************
     * interrupt receiving incoming traffic, in event user has cancelled
     **********************************************************************************************************************************
     */
    public void interruptTransportLayer() {
	debugTime("[DioneIPDriver interruptTransportLayer] Interrupting transport layer - cancel pin\n");
	// The flag is set before the abort goes out because receiveMessage checks it for every frame
	// it processes and returns SERIAL_PORT_NOT_RESPONDING once it is set. This method is not
	// synchronized, so it can run from another thread while transportLayer holds the lock; the
	// field is volatile so that thread sees the change. transportLayer clears the flag at the
	// start of each call, so one interrupt only ends the exchange in progress.
	interruptTransportLayer = true;
	// tell reader to abort
	try {
	    // sendMessage only writes and flushes the framed abort. No answer is read here, so the
	    // reader's reply stays on the socket for whatever read comes next, and a write failure is
	    // only printed.
	    sendMessage(soc, in, out, addNAD(NAD_PINPAD,
		SOLICITED_PCB, ABORT));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**********************************************************************************************************************************
     * Switches card reader off in a platform specific manner
     *
     * @return Response with status
     * @see #powerOn
     **********************************************************************************************************************************
     */
    public byte[] powerOff() {
	debugTime("[DioneIPDriver-powerOff] Switching card reader off\n");
	// The card flag is cleared before the power-off exchange. Until an unsolicited card event sets
	// it again, ISO APDUs are refused with CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED and
	// getAnswerToReset reports no card.
	pinpadCardIsIn = false;
	return exchangeAPDU(STSIPSmartCardReader.POWER_OFF, globalTimeout);
    }

    /**********************************************************************************************************************************
     * Switches card reader on in a platform specific manner i.e. by waking it
     * up.
     *
     * @return Response with status
     * @see #powerOff
     **********************************************************************************************************************************
     */
    public byte[] powerOn() {
	debugTime("[DioneIPDriver-powerOn] Switching card reader on\n");
	// firstEvent is the same flag that processUnsolicitedResponse raises when the reader reports
	// its own power-on, so both paths leave it true for the parent class to act on.
	firstEvent = true;
	return exchangeAPDU(STSIPSmartCardReader.POWER_ON, globalTimeout);
    }

    /**********************************************************************************************************************************
     * Opens a connection with the IP server
     *
     * @exception STSCardReaderException
     *                Electronic Card Reader Driver Error
     * @see #close
     **********************************************************************************************************************************
     */
    public void open() throws STSCardReaderException {
	// All four display lines must be non-null before displayTextLine runs, because it sums their
	// lengths and writes each one on every call. Starting them empty gives a blank screen with
	// only line separators.
	displayedText[0] = "";
	displayedText[1] = "";
	displayedText[2] = "";
	displayedText[3] = "";
	try {
	    // Any failure while opening, including a timeout waiting for the reader or a serial number
	    // already claimed, closes the driver and is rethrown wrapped in STSCardReaderException, so
	    // a failed open leaves state false.
	    internalOpen();
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-open] Exception: closing"
		+ e.getMessage());
	    close();
	    throw new STSCardReaderException("Failed to open driver "
		+ e.toString(), e);
	}
    }

    /**********************************************************************************************************************************
     * Closes connection with the server
     *
     * @see #open
     **********************************************************************************************************************************
     */
    public void close() {
	// Dropping the handler and connection references and clearing state means protocolLayer,
	// getTrack and getBackgroundTracks answer SERIAL_PORT_GENERAL_ERROR until open succeeds again.
	messageHandler = null;
	// let the message handler be gc'd when this object changes.
	connection = null;
	// let the connection be gc'd when this object changes.
	readerIsOffline();
	state = false;
    }

    /**********************************************************************************************************************************
     * Separate method for opening connection
     * <p>
     * Waits for a managed socket whose reader serial number matches this
     * driver, opens its streams and claims the serial number.
     *
     * @exception STSRegistryException
     *                Error reading registry settings
     * @exception IOException
     *                Error on the socket
     * @exception STSCardReaderException
     *                Already open, parent not set, no connection or serial
     *                number problem
     **********************************************************************************************************************************
     */
    public void internalOpen() throws STSRegistryException,
	IOException, STSCardReaderException {
	// Refuses a second open. repairConnection therefore depends on state being false by the time
	// it calls here.
	if (state)
	    throw new STSCardReaderException("already open");

	// terminal supplies the registry settings and the message handler, so nothing below can be
	// read without it.
	if (terminal == null)
	    throw new STSCardReaderException("parent has not been set");

	messageHandler = new STSDisplayMessageLanguage(terminal);

	// A missing or non-numeric timeout setting is ignored, and globalTimeout keeps its current
	// value. Both the wait for a socket below and the serial number request use it.
	try {
	    this.globalTimeout = Integer.parseInt(terminal.registry
		.getSmartCardReaderTimeout());
	} catch (STSRegistryException e) {
	} catch (NumberFormatException e) {
	}
	try {
	    // A registry failure here only turns enhanced insertion reporting off; it does not fail
	    // the open.
	    enhancedReporting = terminal.registry
		.getSmartCardInsertionReporting();
	} catch (STSRegistryException e) {
	    // no harm done
	    enhancedReporting = false;
	}

	// The manager for the configured port is asked for a socket that this instance accepts. This
	// driver is passed as the matcher, so isMatchingManagedSocket makes the decision. The wait
	// passed is twice globalTimeout, for example 60000 ms for a 30000 ms setting. A null result
	// means no reader matched in that time.
	STSIPServerManager.ManagedSocket ms = STSIPServerManager
	    .getManager(
		terminal.registry.getSmartCardReaderIPPort())
	    .getMatchingManagedSocket(this,
		globalTimeout * 2);
	if (ms == null)
	    throw new STSCardReaderException(
		"Timed out while waiting for new connection");

	// Streams come from the plain socket. out wraps the raw output stream so that sendMessage can
	// write whole frames and flush them.
	soc = getSocketFromManagedSocket(ms);

	in = soc.getInputStream();
	out = new DataOutputStream(soc.getOutputStream());
	// now get serial number and wait for response
	String newSerialNumber = getSerialNumberForSocket(soc);
	// The serial number is requested again on the accepted socket, which also shows the connection
	// still answers. Null means the request failed or the answer was shorter than 10 bytes.
	if (newSerialNumber == null) {
	    throw new STSCardReaderException(
		"Serial number from new socket is null - connection has been lost");
	}
	// Claiming the serial in the shared table re-checks it under the table's lock. An instance
	// that claimed the same serial after the match check above makes this one fail here.
	if (!setSerialNumber(newSerialNumber)) {
	    throw new STSCardReaderException("Serial number "
		+ newSerialNumber
		+ " already claimed by another driver");
	}
	debugTime("[DioneIPDriver-open] IP connection from accepted from "
	    + soc.getInetAddress().getHostAddress()
	    + getSerialNumberInternal() + "\n");
	// Per-connection state is reset before use: there is no ATR, stored magnetic data is erased,
	// and msrCount restarts at MAXMSRCOUNT, so getBackgroundTracks begins its empty-read countdown
	// afresh. state becomes true only after the serial number has been claimed.
	atr = null;
	eraseMsr = true;
	state = true;
	msr = null;
	msrCount = MAXMSRCOUNT;

    }

    /**********************************************************************************************************************************
     * When server hunts for this driver, get its details
     *
     * @param managedSocket
     *            ManagedSocket
     * @return boolean
     * @exception IOException
     *                if the reader returns no serial number
     **********************************************************************************************************************************
     */
    public boolean isMatchingManagedSocket(
	STSIPServerManager.ManagedSocket managedSocket)
	throws IOException {
	// Serves as the matcher callback given to getMatchingManagedSocket. The reader's serial number
	// is cached on the managed socket under SERIAL_NUMBER_INFO, so a socket already queried during
	// one check is not asked again when the next driver checks it.
	debugTime("[DioneIPDriver-isMatchingManagedSocket] Checking "
	    + managedSocket + "\n");

	String readerSerialNumber = (String) managedSocket
	    .getInfo(SERIAL_NUMBER_INFO);
	if (readerSerialNumber == null) {
	    // ask the reader and remember the answer on the managed socket
	    readerSerialNumber = getSerialNumberForSocket(getSocketFromManagedSocket(managedSocket));
	    // Only a real answer is cached. A failed request is tried again at the next check, and
	    // this time it makes isMatchingSerialNumber throw IOException.
	    if (readerSerialNumber != null) {
		managedSocket.setInfo(SERIAL_NUMBER_INFO,
		    readerSerialNumber);
	    }
	} else {
	    debugTime("[DioneIPDriver-isMatchingManagedSocket] Previous instance got serial number: "
		+ readerSerialNumber + "\n");
	}

	// The match accepts the serial this driver already holds or, when it holds none, any serial
	// that no instance has claimed.
	return isMatchingSerialNumber(readerSerialNumber);
    }

    /**********************************************************************************************************************************
     * Gets reading method
     *
     * @return always 1
     **********************************************************************************************************************************
     */
    public int getReadMode() {
	// getBackgroundTracks requires this value to be 1 before it reads the reader.
	return 1;
    }

    /**********************************************************************************************************************************
     * Gets magnetic strip track data from an open connection
     * <p>
     * Only track 2 is supported. The stored magnetic stripe data is returned
     * and then erased.
     *
     * @param trackNo
     *            1- 3
     * @return Response with status
     **********************************************************************************************************************************
     */
    public synchronized byte[] getTrack(int trackNo) {
	try {
	    // Returns stored track 2 data once. Other track numbers get
	    // INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER, and a closed driver gets
	    // SERIAL_PORT_GENERAL_ERROR.
	    debugTime("[DioneIPDriver getTrack] Entered function with:"
		+ trackNo + "\n");
	    if (!state)
		return SERIAL_PORT_GENERAL_ERROR;
	    if (trackNo == 2) {

		debugTime("[DioneIPDriver getTrack]:while true;\n");
		// Read any sitting on outbuffer
		if (!cardInsertionStatusPolling.isEnabled()) {
		    debugTime("[VerifoneSC500Driver getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
		    // When no background poll is running, the reader is read now with clearBuffer true, so
		    // msr holds only what this read returns.
		    getBackgroundTracks(true);
		}

		// RESP_OK, the bare status word, is the answer when nothing usable is stored. Stored data
		// is returned only if it has at least 11 bytes and ends in 90 00, and it is copied so that
		// later changes to msr do not reach the caller.
		response = RESP_OK;
		if ((msr != null) && (msr.length >= 11)
		    && (msr[msr.length - 2] == (byte) 0x90)
		    && (msr[msr.length - 1] == (byte) 0)) {
		    response = new byte[msr.length];
		    System.arraycopy(msr, 0, response, 0,
			response.length);
		}
		// msr is cleared in both cases, so a swipe is reported to one getTrack call only. A second
		// call without a new swipe gets RESP_OK.
		msr = null;
		debugTime("[DioneIPDriver getTrack] returns "
		    + response.length + " bytes\n");
		return response;
	    }
	    return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

	} catch (Exception e) {
	    // Any exception becomes the error response of an STSCardReaderException built from its
	    // text, the same pattern most methods here use.
	    debugTime("[DioneIPDriver getTrack] Exception:"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * Gets track data
     *
     * @param clearBuffer
     *            boolean
     * @return byte[]
     **********************************************************************************************************************************
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
	// Polls the reader's background magnetic stripe read and keeps the latest good swipe in msr
	// for getTrack. The raw response goes back to the caller whenever no exception occurs. msr
	// changes only in these ways: a 90 00 answer longer than 11 bytes is stored, a shorter 90 00
	// answer clears it, and any other answer counts msrCount down. The method is synchronized like
	// getTrack, so the two never interleave on msr.
	debugTime("[DioneIPDriver getBackgroundTracks] entered function with "
	    + clearBuffer + "\n");

	try {
	    // clearBuffer is applied before the state check, so even a closed driver drops its stored
	    // swipe.
	    if (clearBuffer) {
		msr = null;
	    }

	    if (!state)
		return SERIAL_PORT_GENERAL_ERROR;

	    if (getReadMode() != 1)
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

	    debugTime("[DioneIPDriver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
	    // The request goes through exchangeAPDU with globalTimeout. Only the last two bytes of the
	    // answer are inspected, so an answer of any length is accepted.
	    response = exchangeAPDU(READ_BACKGROUND_MSR,
		globalTimeout);

	    debugTime("[DioneIPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"
		+ STSPacking.fromPackedByteSpaced(response, 0,
		    response.length) + "\n");

	    // 8E 0C: background reading not enabled - enable it
	    if ((response.length > 1)
		&& (response[response.length - 2] == (byte) 0x8E)
		&& (response[response.length - 1] == (byte) 0x0C)) {
		// An answer ending in 8E 0C is treated as background reading being off. Reading is then
		// enabled and the reader read once more, and the second answer goes through the same
		// checks below.
		exchangeAPDU(ENABLE_BACKGROUND_MSR,
		    globalTimeout);
		debugTime("[DioneIPDriver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");

		// and read again
		response = exchangeAPDU(READ_BACKGROUND_MSR,
		    globalTimeout);
		debugTime("[DioneIPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"
		    + STSPacking.fromPackedByteSpaced(response, 0,
			response.length) + "\n");
	    }
	    if ((response.length > 1)
		&& (response[response.length - 2] == (byte) 0x90)
		&& (response[response.length - 1] == (byte) 0)) {
		// A 90 00 answer restarts the countdown at MAXMSRCOUNT whether or not it carries data. An
		// answer of 12 bytes or more is stored; exactly 11 bytes counts as empty and clears msr.
		msrCount = MAXMSRCOUNT;
		if (response.length > 11) {
		    debugTime("[DioneIPDriver getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
		    msr = response;
		} else {
		    debugTime("[DioneIPDriver getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
		    msr = null;
		}
	    } else {
		// Nothing there - after the maximum count, clear the stored data
		debugTime("[DioneIPDriver getBackgroundTrakcs] decrementing msrcount :"
		    + msrCount + " until 0 before clearing mag buffer\n");
		// Each answer that does not end in 90 00 lowers msrCount. Starting from 140, the stored
		// swipe is dropped on the 141st such answer in a row, when the count drops below zero, and
		// the count starts over at 140.
		msrCount--;
		if (msrCount < 0) {
		    msrCount = MAXMSRCOUNT;
		    debugTime("[DioneIPDriver getBackgroundTrakcs] Reached maximum count storing NULL\n");
		    msr = null;
		}
	    }
	    return response;
	} catch (Exception e) {
	    debugTime("[DioneIPDriver getBackgroundTracks] Exception:"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * Sends a command through the transport layer to the reader and returns
     * the response.
     * <p>
     * Each frame carries 4 bytes of overhead: node address (NAD), protocol
     * control byte (PCB), data length and a trailing LRC.
     *
     * @param command
     *            command to send the reader
     * @param timeout
     *            timeout to wait for return
     * @return response from reader
     **********************************************************************************************************************************
     */
    public synchronized byte[] transportLayer(byte[] command,
	int timeout) {
	// Ordinary exchanges pass false. Unsolicited frames are then processed, and the wait continues
	// until the solicited answer arrives or time runs out.
	return transportLayer(command, timeout, false);
    }

    /**********************************************************************************************************************************
     * send and Receive Message
     *
     * @param soc
     *            Socket
     * @param in
     *            InputStream
     * @param out
     *            DataOutputStream
     * @param command
     *            command to send
     * @param timeout
     *            timeout to wait
     * @param onlyRead
     *            only read in case of background
     * @param isSettingUpCardStatus
     *            isSettingUpCardStatus
     * @return response
     * @exception IOException
     *                from systems
     **********************************************************************************************************************************
     */
    protected byte[] sendReceiveMessage(Socket soc, InputStream in,
	DataOutputStream out, byte[] command, int timeout,
	boolean onlyRead, boolean isSettingUpCardStatus)
	throws IOException {
	// Writes the frame and then waits for its answer on the given socket and streams, which need
	// not be this driver's own; getSerialNumberForSocket uses this to question a socket before
	// accepting it. The receive still uses this instance's buffers and state, so unsolicited
	// frames from that socket update this instance.
	debugBytes("[DioneIPDriver-sendReceiveMessage] Entered with "
	    + soc + " (Timeout:" + timeout + ") Command:",
	    command, true);
	sendMessage(soc, in, out, command);
	return receiveMessage(soc, in, out, command, timeout,
	    onlyRead, isSettingUpCardStatus);
    }

    /**********************************************************************************************************************************
     * sendMessage
     *
     * @param soc
     *            Socket
     * @param in
     *            InputStream
     * @param out
     *            DataOutputStream
     * @param command
     *            byte[]
     * @exception IOException
     *                from systems
     **********************************************************************************************************************************
     */
    protected void sendMessage(Socket soc, InputStream in,
	DataOutputStream out, byte[] command) throws IOException {
	// out must exist. With NO_DATA nothing is written, but the stream is still flushed, which is
	// what the checkPin cancel path does.
	if (out == null)
	    throw new IOException(
		"No output stream while trying to sendMessage");

	out.write(command);
	out.flush();
    }

    /**********************************************************************************************************************************
     * Handles all logic for receiving responses from the reader
     *
     * @param soc
     *            Socket
     * @param in
     *            InputStream
     * @param out
     *            DataOutputStream
     * @param command
     *            command to send
     * @param timeout
     *            timeout to wait
     * @param onlyRead
     *            only read in case of background
     * @param isSettingUpCardStatus
     *            isSettingUpCardStatus
     * @return response
     * @exception IOException
     *                from systems
     **********************************************************************************************************************************
     */
    protected byte[] receiveMessage(Socket soc, InputStream in,
	DataOutputStream out, byte[] command, int timeout,
	boolean onlyRead, boolean isSettingUpCardStatus)
	throws IOException {
	// Both the socket and the output stream must be present, even for read-only calls; otherwise
	// the caller gets an IOException.
	if ((soc == null) || (out == null))
	    throw new IOException(
		"No socket or no output stream while trying to receiveMessage");
	try {
	    // The socket read timeout is set to the whole wait, so a single blocking read in
	    // receiveBytes cannot outlast it. When it expires, the resulting IOException is handled in
	    // the catch below.
	    soc.setSoTimeout(timeout);

	    boolean isSerialNrRequest = false;
	    if (command != null && command.length >= 7) {
		isSerialNrRequest = true;
		for (int i = 0; i < 4; i++) {
		    if (command[i + 3] != SERIAL_NR[i]) {
			isSerialNrRequest = false;
			break;
		    }
		}
	    }

	    /** Time to process anything received */
	    int PROCESS_TIME = 500;
	    // moreResponseToProcess drives the inner loop over frames already in hand. solicitedData
	    // gathers the data of a solicited answer, across chained frames when needed.
	    boolean moreResponseToProcess = true;
	    ByteArrayOutputStream solicitedData = new ByteArrayOutputStream();
	    byte[] responseToSolicited = null;
	    byte[] totalResponse = null;
	    // calculate time on which the receive should stop
	    long stopReceiveMessageTime = System.currentTimeMillis()
		+ timeout;
	    int timeReceiveRemaining = 0;
	    // A read starts only while more than 500 ms remain before the deadline. A 3000 ms timeout
	    // lets reads start for about 2500 ms. A timeout of 500 ms or less, including
	    // generalTimeout's initial 0, never reads and goes straight to the time-up handling, which
	    // reports SERIAL_PORT_NOT_RESPONDING for a normal call.
	    outerloop: while ((timeReceiveRemaining = (int) (stopReceiveMessageTime - System
		.currentTimeMillis())) > PROCESS_TIME) {
		moreResponseToProcess = true;
		// A read-only call makes one pass. The deadline is set to 0 so the loop condition fails
		// afterwards. A chained part would restart it with readOnlyTimeout, 400 ms, which is still
		// under the 500 ms margin.
		if (onlyRead) {
		    command = NO_DATA;
		    timeout = readOnlyTimeout;
		    stopReceiveMessageTime = 0L;
		}
		// A fresh 3-byte buffer takes NAD, PCB and length. Leftover bytes from an earlier read are
		// copied in first by checkAdditionalData, and then the socket is read.
		response = new byte[3];
		checkAdditionalData(0);
		receiveBytes(in, response, 0, onlyRead);

		// When only reading, -1 marks an empty input buffer
		if (onlyRead && response[0] == -1)
		    return RESP_OK;
		// Frame size is the length byte plus 3 header bytes plus 1 LRC byte. A length byte of 05
		// gives a 9-byte frame, of which the header already holds 3.
		int expectedLength = (int) (0x000000FF & response[2]) + 3 + 1;

		byte[] dataResponse = new byte[expectedLength];
		System.arraycopy(response, 0, dataResponse, 0,
		    response.length);
		// Extra line in case of data left over
		checkAdditionalData(3);
		// The rest of the frame is read from offset DAT, just after the header.
		receiveBytes(in, dataResponse, DAT, onlyRead);
		response = dataResponse;
		totalResponse = response;
		// command becomes NO_DATA once a frame has arrived. The request-choice check in the catch
		// below therefore applies only to a timeout before any frame arrived.
		command = NO_DATA;
		// Processes the frames held in totalResponse, one per pass. A pass repeats only when
		// checkResponse reported bytes after the frame it handled.
		while (moreResponseToProcess) {
		    // An interrupt is honoured between frames and ends the exchange with
		    // SERIAL_PORT_NOT_RESPONDING.
		    if (interruptTransportLayer) {
			return SERIAL_PORT_NOT_RESPONDING;
		    }
		    // only loop again when buffered data remains
		    moreResponseToProcess = false;
		    // Really nothing to process
		    if (((totalResponse == null)
			|| (totalResponse.length == 0)) && onlyRead)
			return RESP_OK;
		    // checkResponse rates the first frame in totalResponse as RESPONSE_OK, NOT_ENOUGH_DATA
		    // or NEED_RESEND_REQUEST, and returns its data and any bytes that follow it.
		    ProcessedResponse processedResponse = checkResponse(totalResponse);
		    debugProcessedResponse(processedResponse);
		    if (processedResponse.status == RESPONSE_OK) {
			debugTime("[DioneIPDriver-sendMessage] RESPONSE OK !\n");
			/**
			 * Keep any data following this frame for further
			 * processing
			 */
			if ((processedResponse.remainingDataInBuffer != null)
			    && (processedResponse.remainingDataInBuffer.length > 0)) {
			    // Bytes after this frame become both the input of the next inner pass and
			    // additionalData, so a second frame sent back to back, such as an event followed
			    // by the answer, is not lost. For example, 10 bytes whose first frame takes 6
			    // leave 4 bytes for the next pass.
			    totalResponse = new byte[processedResponse.remainingDataInBuffer.length];
			    System
				.arraycopy(processedResponse.remainingDataInBuffer,
				    0, totalResponse, 0,
				    totalResponse.length);
			    debugTime("[DioneIPDriver-sendMessage] There is more response to process ...\n");
			    moreResponseToProcess = true;
			    additionalData = totalResponse;
			}
			// Unsolicited frames update the card, ATR, track and key state but never become the
			// answer. During a card-status setup the first one is enough, and the call ends with
			// RESP_OK. Otherwise continue returns to the inner loop, which repeats only if bytes
			// remained; the outer loop then reads the next frame.
			if (processedResponse.isUnsolicited) {
			    debugTime("[DioneIPDriver-sendMessage] Going to process unsolicited message...\n");
			    processUnsolicitedResponse(processedResponse);
			    // if just setting up card status that's all we need
			    // to know
			    if (isSettingUpCardStatus) {
				debugTime("[DioneIPDriver-sendMessage] Result from setting up card status - return RESP_OK\n");
				return RESP_OK;
			    }
			    continue;
			}
			debugTime("[DioneIPDriver-sendMessage] Going to process solicited message...\n");
			// A chained frame's data is appended to solicitedData, and the deadline restarts from
			// now with the current timeout, so a long chain can take more than one timeout in
			// total. continue outerloop then reads the next part.
			if (processedResponse.isChained) {
			    debugBytes("[DioneIPDriver-sendMessage] Data forms part of a chain, so storing it :",
				processedResponse.data);
			    solicitedData.write(processedResponse.data);
			    /**
			     * Chained data needs a continued call to
			     * complete it
			     */
			    if (processedResponse.remainingDataInBuffer != null) {
				command = processedResponse.remainingDataInBuffer;
			    } else {
				command = NO_DATA;
			    }
			    // restart the timeout for the next part of the chain
			    stopReceiveMessageTime = System.currentTimeMillis()
				+ timeout;
			    continue outerloop;
			}
			// The last, unchained part completes the answer: for a chain of A (PCB 01) followed by
			// B (PCB 00), the caller receives A then B. processSolicitedResponse turns data of
			// fewer than 2 bytes into SERIAL_PORT_GENERAL_ERROR.
			solicitedData
			    .write(processSolicitedResponse(processedResponse));
			responseToSolicited = solicitedData.toByteArray();
			// A complete 9-byte answer whose text starts with ABORT is discarded and the collected
			// data reset. The loop then keeps waiting for the next solicited answer instead of
			// returning this one.
			if (responseToSolicited.length == 9) {
			    if (responseToSolicited[0] == (byte) 'A'
				&& responseToSolicited[1] == (byte) 'B'
				&& responseToSolicited[2] == (byte) 'O'
				&& responseToSolicited[3] == (byte) 'R'
				&& responseToSolicited[4] == (byte) 'T') {
				debugTime("[DioneIPDriver-sendMessage] Picked up an ABORTED response, moreResponseToProcess:"
				    + moreResponseToProcess
				    + ", so keep looking for next response\n");
				responseToSolicited = null;
				solicitedData.reset();
			    }
			}
		    } else if (processedResponse.status == NOT_ENOUGH_DATA) {
			// A partial frame is kept in additionalData. The inner loop ends, and the outer loop
			// reads again while time remains.
			debugBytes("[DioneIPDriver-sendMessage] Not enough data....Saving old data:",
			    totalResponse);
			/** No useable data at this stage - so save the old */
			additionalData = totalResponse;
		    } else {
			// A frame with a bad NAD, PCB or LRC ends the loop. Because bytes were received, a
			// normal call then returns SERIAL_PORT_GENERAL_ERROR, and a read-only call returns
			// RESP_OK.
			debugTime("[DioneIPDriver-sendMessage] Some error occured...");
			break outerloop;
		    }
		}
		// Returns as soon as a solicited answer has been assembled. Otherwise, for example after
		// only unsolicited frames, the outer loop reads again until the deadline.
		if (responseToSolicited != null
		    && responseToSolicited.length > 0) {
		    debugBytes("[DioneIPDriver-sendMessage] Returning response to solicited request:",
			responseToSolicited);
		    return responseToSolicited;
		}

		debugTime("[DioneIPDriver-sendMessage] Repeat while loop!\n");
		continue outerloop;
	    }
	    debugTime("[DioneIPDriver-sendMessage] Time is up!\n");

	    // This is just a buffer read - return ok
	    if (onlyRead) {
		// Read-only polls succeed even when time runs out, because finding nothing is a normal
		// outcome for them.
		debugTime("[DioneIPDriver-sendMessage] Finished checking buffer, return RESP_OK\n");
		return RESP_OK;
	    }
	    // With no bytes received at all, the reader is reported as not responding. Bytes that
	    // never formed a usable answer are reported as a general error.
	    if ((totalResponse == null) || (totalResponse.length == 0)) {
		debugTime("[DioneIPDriver-sendMessage] No response - return SERIAL_PORT_NOT_RESPONDING\n");
		return SERIAL_PORT_NOT_RESPONDING;
	    } else {
		debugTime("[DioneIPDriver-sendMessage] response - but garbage\n");
		return SERIAL_PORT_GENERAL_ERROR;
	    }
	} catch (IOException e) {
	    /**
	     * A timeout on a request choice is reported as not responding,
	     * other errors are passed on
	     */
	    if (command != null && command.length >= 7) {
		// On an IOException, including a read timeout, bytes 3 to 6 of the framed command, after
		// NAD, PCB and length, are compared with REQUEST_CHOICE. A request-choice timeout returns
		// the SERIAL_PORT_NOT_RESPONDING constant itself, which appSelResponseProcessing
		// recognises by reference and answers by cancelling the choice. Every other IOException is
		// rethrown, so transportLayer repairs the connection.
		boolean isRequestChoiceCommand = true;
		for (int i = 0; i < 4; i++) {
		    if (command[i + 3] != REQUEST_CHOICE[i]) {
			isRequestChoiceCommand = false;
			break;
		    }
		}
		if (isRequestChoiceCommand) {
		    debugError("[DioneIPDriver-receiveMessage] Request Choice Timeout",
			e);
		    return SERIAL_PORT_NOT_RESPONDING;
		}
	    }
	    debugError("[DioneIPDriver-receiveMessage] Exception and isPowerOffCommand=false: failure",
		e);
	    throw e;
	} catch (Exception e) {
	    // Exceptions other than IOException do not reach the repair path; they come back as an
	    // error response.
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString())
		.getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * same as transportLayer(command, timeout) except that it can set the
     * flag for card status polling
     *
     * @param command
     *            APDU as byte array
     * @param timeout
     *            in milliseconds
     * @param isSettingUpCardStatus
     *            boolean
     * @return reponse to the command even if no event about card status
     **********************************************************************************************************************************
     */
    protected synchronized byte[] transportLayer(byte[] command,
	int timeout, boolean isSettingUpCardStatus) {
	debugBytes("[DioneIPDriver-transportLayer] Command in: ("
	    + timeout + ")", command, true);
	// The interrupt flag is cleared at the start of every exchange, so an interrupt raised before
	// this call has no effect on it.
	interruptTransportLayer = false;
	try {
	    byte[] response = sendReceiveMessage(soc, in, out, command,
		timeout, false, isSettingUpCardStatus);
	    debugBytes("[DioneIPDriver-transportLayer] Return :",
		response, true);
	    // Answers shorter than 2 bytes cannot hold a status word and become
	    // SERIAL_PORT_GENERAL_ERROR. Other answers, including the constant objects returned by
	    // receiveMessage, are passed on unchanged, so callers can compare them by reference.
	    if (response == null || response.length < 2)
		return SERIAL_PORT_GENERAL_ERROR;
	    return response;
	} catch (Exception e) {
	    // Any exception is taken as a lost socket. repairConnection runs internalOpen and its wait
	    // for a matching socket, and a failed repair is only logged. Even after a successful
	    // repair, the caller gets SERIAL_PORT_NOT_RESPONDING for an IOException and an error
	    // response for anything else.
	    debugError("[DioneIPDriver-transportLayer] Socket gone down ! ",
		e);
	    debugTime("[DioneIPDriver-transportLayer] Repairing connection\n");
	    try {
		repairConnection();
	    } catch (Exception e2) {
		debugError("[DioneIPDriver-transportLayer] Error while trying to repair connection",
		    e2);
	    }
	    if (e instanceof IOException) {
		return SERIAL_PORT_NOT_RESPONDING;
	    } else {
		return new STSCardReaderException(e.toString())
		    .getErrorResponse();
	    }
	}
    }

    /**********************************************************************************************************************************
     * Applies the protocol layer to the APDU instructions according to the type
     * of card reader.
     * <p>
     * Pin verification is done by extracting the tags from the terminal data
     * and sending them to the reader.
     *
     * @param command
     *            Command to translate
     * @param timeout
     *            Timeout in milliseconds
     * @return response from reader
     **********************************************************************************************************************************
     */
    protected synchronized byte[] protocolLayer(byte[] command,
	int timeout) {
	try {
	    // Nothing is sent while the driver is closed. translator.translateAPDU maps the APDU to a
	    // numeric code, and an APDU it cannot translate returns the translator's own error
	    // response.
	    if (!state)
		return SERIAL_PORT_GENERAL_ERROR;

	    int APDUCode;
	    try {
		APDUCode = translator.translateAPDU(command);
	    } catch (STSCardReaderException e) {
		return e.getErrorResponse();
	    }
	    switch (APDUCode) {
	    case 0:
	    case 31:
		// RESET_READER or POWER_ON
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] RESET_READER or POWER_ON",
		    command);
		// Codes 0 and 31 wait six seconds and then send the device reset to the pin pad.
		debugTime("[DioneIPDriver-protocolLayer] Reader Reset\n");
		// give the reader time before resetting
		try {
		    Thread.sleep(6000);
		} catch (Exception e) {
		}
		// generalTimeout is set only here. Until then it stays 0, and later exchanges take their
		// wait from it: the key press enable, the pin error and TVR queries, the cancels and
		// standby.
		generalTimeout = timeout;
		byte[] resetResp = transportLayer(addNAD(NAD_PINPAD,
		    SOLICITED_PCB, RESET_DEVICE), timeout);
		// A reset answer longer than 2 bytes and ending in 90 00 is kept as firmwareVersion, and
		// the caller gets only RESP_OK. Any other answer is returned as it is.
		if ((resetResp.length > 2)
		    && (resetResp[resetResp.length - 2] == (byte) 0x90)
		    && (resetResp[resetResp.length - 1] == (byte) 0x00)) {
		    firmwareVersion = resetResp;
		    return RESP_OK;
		}
		return resetResp;

	    // firmwareVersion is EMV_FIRMWARE_VERSION_DEFAULT until a successful reset replaces it
	    // with the reader's reset answer.
	    case 1:
		// firmware version
		return firmwareVersion;

	    // capabilities is a fixed table ending in 90 00; the reader is not asked.
	    case 2:
		// capabilities
		return capabilities;

	    case 6:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] CARD_INSERTION",
		    command);
		// Card insertion polls go to getInsertionStatus, which answers from the card flag kept by
		// unsolicited events.
		return getInsertionStatus(timeout);

	    case 9:
	    case 13:
	    case 18:
		// Nothing to do - respond 90 00
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] BEEP or POWERDOWN or SET TRANSPORT PROT",
		    command);
		// These codes are acknowledged with RESP_OK without contacting the reader.
		return RESP_OK;

	    case 10:
	    case 11:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] WARM RESET/POWER UP",
		    command);
		// Warm reset and power up do not reach the reader. While a card is in, the ATR from the
		// last unsolicited ATR event is returned.
		return getAnswerToReset();

	    case 14:
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

	    case 15:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] DISPLAY_STRING",
		    command);
		// The column in command[5] becomes leading spaces, one fewer than its value: column 3
		// gives two spaces, and columns 0 and 1 give none. The text runs from offset 7 and drops
		// the final byte, so a 12-byte command carries 4 text bytes at offsets 7 to 10. command[6]
		// selects the line.
		StringBuffer text = new StringBuffer();
		int i;
		for (i = 1; i < command[5]; i++) {
		    text.append(" ");
		}
		text.append(new String(command, 7, command.length
		    - 8));
		return displayTextLine(command[6], text.toString(),
		    timeout);

	    case 17:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] READ KEYPAD",
		    command);
		// A command longer than 5 bytes carries its own timeout in bytes 5 and 6, high byte first,
		// so 01 F4 gives 500 ms. If reading them fails, the given timeout stays.
		if (command.length != 5) {
		    try {
			timeout = (int) (0x000000FF & command[5]) * 256
			    + (int) (0x000000FF & command[6]);
		    } catch (Exception e) {
			debugTime("\n[DioneIPDriver-protocolLayer] READ KEYPAD - error setting timeout"
			    + e.getMessage() + "\n");
		    }
		}
		return readKeyPad(timeout);

	    case 20:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] ISO APDU",
		    command);
		// Card APDUs need the card-in flag set by an unsolicited event. The APDU travels unchanged
		// inside a frame addressed with NAD_CARD_PINPAD instead of the pin pad address.
		if (!pinpadCardIsIn)
		    return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		return transportLayer(addNAD(NAD_CARD_PINPAD,
		    SOLICITED_PCB, command), timeout);

	    case 25:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] BACKGROUND_READ_MAG_ENABLE",
		    command);
		// Enabling only sets the flag and drops any stored track; nothing is sent to the reader.
		backgroundMagEnabled = true;
		clearMagStripeBuffer();
		return RESP_OK;

	    case 26:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] BACKGROUND_READ_MAG_STRIPE",
		    command);
		// Reading requires the enable above. The data returned is the track 2 held from the last
		// unsolicited track event, and reading clears it.
		if (!backgroundMagEnabled)
		    return SET_BACKGROUND_MSR_ERROR;
		return readBackgroundTracks();

	    case 27:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] BACKGROUND_READ_MAG_DISABLE",
		    command);
		// Disabling drops stored data, so nothing collected earlier is returned after a later
		// enable.
		clearMagStripeBuffer();
		backgroundMagEnabled = false;
		return RESP_OK;

	    case 29:
		debugBytes(
		    "\n[DioneDriver-protocolLayer] Getting EMV_MODULE_VERSION",
		    command);
		byte[] versionHash = transportLayer(addNAD(NAD_PINPAD,
		    SOLICITED_PCB, EMV_PIN_VERSION), timeout);
		debugBytes(
		    "[DioneDriver-protocolLayer] Response to EMV_MODULE_VERSION",
		    versionHash);
		// The version answer must be longer than 9 bytes and end in 90 00. Four bytes from offset
		// 4 are turned into text by STSPacking.fromPackedByte, and that text plus 90 00 becomes
		// pinEMVVersion. Otherwise the previous value, at first EMV_FIRMWARE_VERSION_DEFAULT, is
		// returned.
		if ((versionHash.length > 9)
		    && (versionHash[versionHash.length - 2] == (byte) 0x90)
		    && (versionHash[versionHash.length - 1] == (byte) 0x0)) {
		    String pinEmvVersionAscii = STSPacking.fromPackedByte(
			versionHash, 4, 4);
		    debugTime("[DioneIPDriver-protocolLayer] PIN MODULE VERSION:"
			+ pinEmvVersionAscii + "\n");
		    pinEMVVersion = new byte[pinEmvVersionAscii.length() + 2];
		    System.arraycopy(pinEmvVersionAscii.getBytes(), 0,
			pinEMVVersion, 0,
			pinEmvVersionAscii.getBytes().length);
		    pinEMVVersion[pinEMVVersion.length - 2] = (byte) 0x90;
		    pinEMVVersion[pinEMVVersion.length - 1] = (byte) 0x00;
		}
		return pinEMVVersion;

	    case 30:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] POWER OFF",
		    command);
		// Code 30 puts the reader in standby, which also drops the connection when the reader
		// accepts.
		return sendStandbyCommand();

	    case 104:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] CMD_DISPLAY_CLEAR_HOME",
		    command);
		return clearDisplay(timeout);

	    case 301:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] PLAIN TEXT PIN",
		    command);
		// Plaintext and enciphered entry build the same tags. The enciphered form also takes the
		// key exponent and modulus from the command.
		return checkPin(command, timeout, false);

	    case 302:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] ENCIPHERED TEXT PIN",
		    command);
		return checkPin(command, timeout, true);

	    case 305:
		debugBytes(
		    "\n[DioneIPDriver-protocolLayer] APPLICATION SELECTION",
		    command);
		return applicationSelection(command, timeout);

	    default:
		// Every other code, including 14 above, is refused with
		// INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER.
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
	    }
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-protocolLayer] Exception:"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**
     * Re-runs the open sequence on this instance after a failed exchange. It calls the parent
     * close rather than this class's close. internalOpen refuses when state is true, so the repair
     * depends on state being false at that point. The serial this driver holds makes
     * isMatchingSerialNumber accept only a socket from the same reader, and setSerialNumber
     * releases and reclaims it. On failure the driver is closed and STSCardReaderException is
     * thrown.
     */
    protected void repairConnection() throws STSCardReaderException {

	try {
	    super.close();
	    internalOpen();
	    this.state = true;
	} catch (Exception e) {
	    debugTime("[STSIPSmartCardReader-repairConnection] Exception: "
		+ e.getMessage() + "\n");
	    close();
	    throw new STSCardReaderException("Failed to repair connection "
		+ e.toString(), e);
	}

    }

    /*
     * --------------------------------------------------------------------------
     * Utility functions to assist class functionality
     * --------------------------------------------------------------------------
     */

    /**********************************************************************************************************************************
     * READ_KEYPAD
     * <p>
     *
     * @param timeout
     *            ms
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] readKeyPad(int timeout) {
	try {
	    // Waits for one key press. The buffer is drained, lastKeyPress cleared and key reporting
	    // enabled on the reader with generalTimeout, its answer ignored. Read-only receives then
	    // run every 200 ms until an unsolicited DFA205 event stores a key or the timeout ends. A
	    // key is returned as its byte followed by 90 00; a key byte of 0 cannot be told apart from
	    // no key. A 5000 ms timeout allows roughly 25 checks before SERIAL_PORT_NOT_RESPONDING.
	    debugTime("[DioneIPDriver-readKeyPad] Entered with timeout:"
		+ timeout + "\n");
	    ByteArrayOutputStream command = new ByteArrayOutputStream();
	    command.write(READ_KEYPRESS_ENABLE);

	    // The drain runs before lastKeyPress is cleared, so a key reported before this call is
	    // discarded, not returned.
	    receiveMessage(soc, in, out, NO_DATA, timeout, true, false);
	    lastKeyPress = (byte) 0;

	    // and send out for reader to read key pressed
	    transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, command
		.toByteArray()), generalTimeout);
	    long timeNow = System.currentTimeMillis();
	    long timeUp = timeNow + timeout;
	    while (System.currentTimeMillis() < timeUp) {
		// Each check is a single read-only pass, so it returns quickly when nothing is waiting.
		receiveMessage(soc, in, out, NO_DATA, timeout, true, false);
		if (lastKeyPress != (byte) 0) {
		    byte[] resp = new byte[3];
		    resp[0] = lastKeyPress;
		    resp[1] = (byte) 0x90;
		    resp[2] = (byte) 0;
		    debugBytes(
			"[DioneIPDriver-readKeyPad] Return :",
			resp, false);
		    return resp;
		}
		// Wait here
		try {
		    Thread.sleep(200);
		} catch (Exception e) {
		}
	    }
	    debugTime("[DioneIPDriver-readKeyPad] Return Serial port not responding\n");
	    return SERIAL_PORT_NOT_RESPONDING;
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-readKeyPad] Exception:"
		+ e.getMessage() + "\n");
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * Returns whether a card is in or out according to the last state reported
     * by unsolicited reader events.
     * <p>
     * Every few polls the card status is requested again, or the reader is
     * queried to check that it is still online. Otherwise only the buffer is
     * checked for unsolicited events.
     *
     * @param timeout
     *            ms
     * @return STSSerialPortConstants
     **********************************************************************************************************************************
     */
    private synchronized byte[] getInsertionStatus(int timeout) {
	try {
	    // Answers CARD_IN or CARD_OUT from pinpadCardIsIn and uses the polls to keep the reader's
	    // card reporting alive. While the card is out, lastSetUpCardStatusMsgCounter counts polls,
	    // and at sendAfterPolls (20) a poll sends CARD_STATUS. While the card is in,
	    // lastOnLineStatusCounter counts, and at 20 a TVR request checks that the reader is
	    // online. Other polls only read what is waiting. Both counters restart whenever an
	    // unsolicited card event arrives.
	    debugTime("[DioneIPDriver-getInsertionStatus] Entered lastSetUpCardStatusMsgCounter:"
		+ lastSetUpCardStatusMsgCounter
		+ " lastOnLineStatusCounter :"
		+ lastOnLineStatusCounter
		+ " sendAfterPolls:" + sendAfterPolls + " \n");

	    /** Set the counter values before setting poll flags */
	    boolean isCheckingOnlineStatus = false;
	    boolean isSettingUpCardStatus = false;
	    // The setup counter starts at POLL_AFTER, so the first poll after creation sends
	    // CARD_STATUS. Counters are tested before they are incremented, and a due setup takes
	    // priority over an online check due on the same poll.
	    if (lastSetUpCardStatusMsgCounter >= sendAfterPolls) {
		debugTime("[DioneIPDriver=getInsertionStatus] Have not set up solicited insertion events for "
		    + sendAfterPolls
		    + " polls - do it next time just to be careful\n");
		isSettingUpCardStatus = true;
		lastSetUpCardStatusMsgCounter = 0;
	    } else if (lastOnLineStatusCounter >= sendAfterPolls) {
		debugTime("[DioneIPDriver=getInsertionStatus] Have not checked online events for "
		    + sendAfterPolls
		    + " polls - do it next time just to be careful\n");
		isCheckingOnlineStatus = true;
		lastOnLineStatusCounter = 0;
	    }
	    // Only one counter grows per poll, chosen by the card flag as it stood before this poll's
	    // exchange.
	    if (!pinpadCardIsIn) {
		lastSetUpCardStatusMsgCounter++;
	    } else {
		lastOnLineStatusCounter++;
	    }
	    if (isSettingUpCardStatus) {
		debugTime("[DioneIPDriver-getInsertinStatus] Sending CARD_STATUS to set up unsolicited events\n");
		// SERIAL_PORT_NOT_RESPONDING here means that the reader is
		// offline
		byte[] insertResp = transportLayer(addNAD(NAD_PINPAD,
		    SOLICITED_PCB, CARD_STATUS), timeout, true);
		debugBytes(
		    "[DioneIPDriver-getInsertionStatus] Genuine transport Layer Response:",
		    insertResp, true);
		// The request passes isSettingUpCardStatus, so the first unsolicited frame ends the wait
		// with RESP_OK. A SERIAL_PORT_NOT_RESPONDING answer sets sendAfterPolls to 0. Every
		// following poll then sends CARD_STATUS again, until one gets through and sendAfterPolls
		// is restored to POLL_AFTER.
		if ((insertResp != null)
		    && (insertResp.length == 2)
		    && (insertResp[0] == SERIAL_PORT_NOT_RESPONDING[0])
		    && (insertResp[1] == SERIAL_PORT_NOT_RESPONDING[1])) {
		    debugTime("[DioneIPDriver-getInsertionStatus] NOT RESPONDING \n");
		    sendAfterPolls = 0;
		    return SERIAL_PORT_NOT_RESPONDING;
		}
		// All okay now, back to original
		sendAfterPolls = POLL_AFTER;
		isSettingUpCardStatus = false;
	    } else if (isCheckingOnlineStatus) {
		debugTime("[DioneIPDriver-getInsertinStatus] Sending GetTAGTVR just to check reader is online\n");
		// The TVR request serves only as a liveness check. Its content is ignored, and only a
		// not-responding answer is passed on.
		byte[] resp = transportLayer(addNAD(NAD_PINPAD,
		    SOLICITED_PCB, GET_TAG_95_TVR), timeout);
		debugBytes(
		    "[DioneIPDriver-getInsertionStatus] result of online check",
		    resp, true);
		if ((resp != null)
		    && (resp.length == 2)
		    && (resp[0] == SERIAL_PORT_NOT_RESPONDING[0])
		    && (resp[1] == SERIAL_PORT_NOT_RESPONDING[1]))
		    return SERIAL_PORT_NOT_RESPONDING;
	    } else {
		// A read-only pass picks up any card events already waiting, without sending anything.
		debugTime("[DioneIPDriver-getInsertionStatus] Checking Serial buffer for unsolicited events\n");
		// just see if anything is in the buffer
		receiveMessage(soc, in, out, NO_DATA, timeout,
		    true, false);
	    }
	    // The flag read here already reflects any event processed during the exchange above.
	    if (pinpadCardIsIn) {
		debugTime("[DioneIPDriver-getInsertionStatus] return CARD_IN pin pad\n");
		return CARD_IN;
	    } else {
		debugTime("[DioneIPDriver-getInsertionStatus] return CARD_OUT pin pad\n");
		return CARD_OUT;
	    }

	} catch (Exception e) {
	    debugTime("[DioneIPDriver-getInsertionStatus] Exception:"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}

    }

    /**********************************************************************************************************************************
     * get ATR from data returned through transport layer
     *
     * @return byte[]
     **********************************************************************************************************************************
     */
    private synchronized byte[] getAnswerToReset() {
	// Answers from dioneAtr without asking the reader. dioneAtr is set by an unsolicited ATR event
	// and reset to POWER_COULD_NOT_BE_APPLIED_TO_CARD when the card is removed.
	debugTime("[DioneIPDriver getAnswerToReset] Entered function\n");
	if (pinpadCardIsIn)
	    return dioneAtr;
	debugTime("[DioneIPDriver getAnswerToReset] Card not in pinpad\n");
	return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
    }

    /**********************************************************************************************************************************
     * displayTextLine for multiple lines
     *
     * @param line
     *            line to write to
     * @param str
     *            String to write
     * @param timeout
     *            ms to wait before returning
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] displayTextLine(int line, String str, int timeout) {
	// Keeps all four lines in displayedText and resends the whole screen on every call, so writing
	// one line leaves the other three as last set. Lines run from 1 to 4, and 0 and values above 4
	// are refused. A negative line fails on the array index and comes back as an error response.
	debugTime("[DioneIPDriver-displayTextLine] line:"
	    + line + " String:" + str + " timeout:" + timeout + "\n");

	try {
	    // max four lines
	    if (line > 4)
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

	    // lines are one based
	    if (line == 0)
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

	    // All lines are written out every time:
	    // first fill in the line, then the whole thing
	    displayedText[line - 1] = str;
	    // The length byte counts the characters of the four lines plus 3 separators. Lines "AB",
	    // "", "CDE" and "" give 2 + 0 + 3 + 0 + 3 = 8.
	    int commandLength = displayedText[0].length()
		+ displayedText[1].length() + displayedText[2].length()
		+ displayedText[3].length() + 3;

	    ByteArrayOutputStream command = new ByteArrayOutputStream();

	    // The command is DISPLAY, the length byte, then the lines with NEWLINE between them and
	    // none after the last. addNAD then frames it for the pin pad.
	    command.write(DISPLAY);
	    command.write((byte) commandLength);
	    command.write(displayedText[0].getBytes());
	    command.write(NEWLINE);
	    command.write(displayedText[1].getBytes());
	    command.write(NEWLINE);
	    command.write(displayedText[2].getBytes());
	    command.write(NEWLINE);
	    command.write(displayedText[3].getBytes());
	    byte[] response = transportLayer(addNAD(NAD_PINPAD,
		SOLICITED_PCB, command.toByteArray()), timeout);
	    // A 90 00 answer is reduced to RESP_OK. Anything else, including the not-responding
	    // constant, is returned unchanged.
	    if ((response[response.length - 2] == (byte) 0x90)
		&& (response[response.length - 1] == 0x0))
		return RESP_OK;
	    else
		return response;
	} catch (Exception e) {
	    debugTime("[DioneIPDriver displayTextLine] Exception:"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * Clear display
     *
     * @param timeout
     *            ms
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] clearDisplay(int timeout) {
	debugTime("[DioneIPDriver clearDisplay] Clearing Display\n");
	displayedText[0] = " ";
	displayedText[1] = "";
	displayedText[2] = "";
	displayedText[3] = "";
	return displayTextLine(1, "", timeout);
    }

    /**********************************************************************************************************************************
     * Reads any stored mag stripe in reader
     *
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] readBackgroundTracks() {
	try {
	    // Returns a copy of the stored track and then clears the store, so each swipe is handed
	    // out once. With nothing stored, the noTrack2Available bytes are returned; after an empty
	    // track event, the track2DataEmpty bytes are returned.
	    byte[] temp = new byte[dioneTrack2.length];
	    System.arraycopy(dioneTrack2, 0, temp, 0, temp.length);
	    clearMagStripeBuffer();
	    debugTime("[DioneIPDriver readBackgroundTracks returns:"
		+ STSPacking
		    .fromPackedByteSpaced(temp, 0, temp.length) + "\n");
	    return temp;
	} catch (Exception e) {
	    debugTime("[DioneIPDriver readBackgroundTracks] Exception:"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * Clear mag reader stripe buffer
     **********************************************************************************************************************************
     */
    private void clearMagStripeBuffer() {
	// Resets to the shared noTrack2Available array, which readBackgroundTracks copies rather than
	// returning directly.
	dioneTrack2 = noTrack2Available;
    }

    /**********************************************************************************************************************************
     * checkPin - fires the enter pin command,
     * <ul>
     * <li>builds the tags for the command. Enciphering requires two extra
     * tags, the exponent and the modulus.
     * <li>sends the command, then queries the DF68 error tag and the TVR (95)
     * value and returns a suitable response
     * </ul>
     * Tags are sent in the sequence application label, currency, amount,
     * transaction type and TVR.
     *
     * @param command
     *            byte[]
     * @param timeout
     *            int
     * @param enciphered
     *            boolean
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] checkPin(byte[] command, int timeout,
	boolean enciphered) {
	// Builds one pin entry command from terminal data, plus the key carried in the command for the
	// enciphered form, and sends it. Before reading the result, it always asks the reader for its
	// DF68 error tag and its TVR. Any exception, including a terminal that is not an
	// STSEMVTerminal, ends in PIN_PAD_FAILURE, so the method never throws.
	debugTime("[DioneIPDriver-checkPin] with timeout:"
	    + timeout + " enciphered:" + enciphered + "\n");
	try {
	    // Need these parameters, will be required in both cases
	    STSEMVTerminal et = (STSEMVTerminal) terminal;
	    // Amount 9F02, currency 5F2A, application name DF27 and transaction type 9C come from the
	    // terminal's BER-TLV data. The DF27 value is sent under tag 50.
	    byte[] amount = STSEMVRegistry.getBerTlv(((STSTerminal) et).getTerminalData(), "9F02")
		.getValue();
	    byte[] currency = STSEMVRegistry.getBerTlv(((STSTerminal) et).getTerminalData(), "5F2A")
		.getValue();
	    byte[] appName = STSEMVRegistry.getBerTlv(((STSTerminal) et).getTerminalData(), "DF27")
		.getValue();
	    byte[] tranType = STSEMVRegistry.getBerTlv(((STSTerminal) et).getTerminalData(), "9C")
		.getValue();
	    // The TVR sent to the reader is always five zero bytes. The reader's own TVR is read back
	    // after entry.
	    byte[] tvr = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
		(byte) 0x00 };
	    byte[] tvrResp = null;
	    // A missing or empty application name is replaced with 16 spaces, so tag 50 is never
	    // empty.
	    if ((appName == null) || (appName.length == 0)) {
		appName = new byte[16];
		for (int i = 0; i < 16; i++) {
		    appName[i] = (byte) 0x20;
		}
	    }
	    // build up array as we go
	    int PEPKE_LENGTH = 1;
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    // Command in bytes, with enciphered or plaintext
	    bos.write(enciphered ? ENCIPHERED_PIN : PLAINTEXT_PIN);

	    // length of tag length
	    int dataLength = 0;

	    byte[] tag50ApplicationLabelTLV = concatTLV(TAG_50_APPLICATION_LABEL, appName);
	    byte[] tag5F2ACurrencyTLV = concatTLV(TAG_5F2A_CURRENCY, currency);
	    byte[] tag9F02AmountTLV = concatTLV(TAG_9F02_AMOUNT, amount);
	    byte[] tag9CTransactionTypeTLV = concatTLV(TAG_9C_TRANSACTION_TYPE, tranType);
	    byte[] tag95TVRTLV = concatTLV(TAG_95_TVR, tvr);

	    // dataLength is the size of the template contents. With a 16-byte name, 2-byte currency,
	    // 6-byte amount and 1-byte type it is 18 + 5 + 9 + 3 + 7 = 42.
	    dataLength = tag50ApplicationLabelTLV.length + tag5F2ACurrencyTLV.length + 
		tag9F02AmountTLV.length + tag9CTransactionTypeTLV.length +
		tag95TVRTLV.length;

	    byte[] exponentTLV = null;
	    byte[] modulusTLV = null;
	    if (enciphered) {
		// key exponent - is 2^16+1 (10001)or otherwise one byte
		debugTime("[DioneIPDriver-checkPin] ENCIPHERED\n");
		byte[] pepke = null;
		// The exponent comes from command[7]. FF selects the three-byte exponent 01 00 01; any
		// other value is sent as that single byte.
		if (command[7] == (byte) 0xFF) {
		    pepke = TWO_SIXTEEN_PLUS_ONE_EXP; // 2^16+1
		    debugTime("[DioneIPDriver-checkPin] EXPONENT is 2^16+1\n");
		} else {
		    pepke = new byte[1];
		    pepke[0] = command[7];
		    debugTime("[DioneIPDriver-checkPin] Exponent is NOT 2^16+1 is :"
			+ (pepke[0]) + "\n");
		}
		// The modulus is every byte from offset 8 except the last, so a 137-byte command carries
		// 128 bytes. concatTLV then gives DF 0E 81 80 followed by the 128 bytes, 132 bytes in all.
		byte modulus[] = new byte[command.length - 9];
		System.arraycopy(command, 8, modulus, 0, modulus.length);
		debugBytes(
		    "[DioneIPDriver-CheckPIN]MODULUS:DF0E tag->",
		    modulus);
		debugBytes(
		    "[DioneIPDriver-EXPONENT:9F2E pepke tag->",
		    pepke);

		// modulus
		modulusTLV = concatTLV(TAG_DF0E_MODULUS, modulus);

		// exponent
		exponentTLV = concatTLV(TAG_9F2E_EXPONENT, pepke);

		// Both key TLVs add to dataLength. With the 3-byte exponent (a 6-byte TLV) and that
		// 132-byte modulus TLV, 42 becomes 180.
		dataLength += (exponentTLV.length + modulusTLV.length);
	    } else {
		debugTime("[DioneIPDriver-checkPin] NOT ENCIPHERED\n");
	    }
	    // A template longer than 127 bytes needs the long length form E0 81 nn, so the byte before
	    // it counts 3 extra: 180 gives B7, E0, 81, B4. Otherwise the short form E0 nn adds 2: 42
	    // gives 2C, E0, 2A.
	    if (dataLength > 127) {
		bos.write((byte) (dataLength + 3));
		bos.write(TEMPLATE_E0);
		bos.write(((byte) 0x81));
	    } else {
		bos.write((byte) (dataLength + 2));
		bos.write(TEMPLATE_E0);
	    }
	    bos.write((byte) dataLength);
	    // The key TLVs go first, then the five fixed tags in a set order.
	    if (enciphered) {
		bos.write(exponentTLV);
		bos.write(modulusTLV);
	    }
	    bos.write(tag50ApplicationLabelTLV);
	    bos.write(tag5F2ACurrencyTLV);
	    bos.write(tag9F02AmountTLV);
	    bos.write(tag9CTransactionTypeTLV);
	    bos.write(tag95TVRTLV);

	    // The pin answer is evaluated only after the DF68 and TVR requests, both sent with
	    // generalTimeout. The DF68 answer is only logged, while the TVR answer decides the 01 case
	    // below.
	    byte[] pinResponse = transportLayer(addNAD(NAD_PINPAD,
		SOLICITED_PCB, bos.toByteArray()), timeout);
	    // check for any errors
	    debugTime("[DioneIPDriver-checkPin] Getting any error tag DF68  from reader\n");
	    byte[] errorResp = transportLayer(addNAD(
		NAD_PINPAD, SOLICITED_PCB, GET_TAG_DF68_ERR),
		generalTimeout);
	    debugBytes(
		"[DioneIPDriver-checkPIN] DF68 Response:",
		errorResp, true);
	    // get any card error codes
	    debugTime("[DioneIPDriver-checkPin] Getting TVR response from reader\n");
	    tvrResp = transportLayer(addNAD(NAD_PINPAD,
		SOLICITED_PCB, GET_TAG_95_TVR), generalTimeout);
	    debugBytes("[DioneIPDriver-checkPIN] TVR Response:",
		tvrResp);
	    // check response
	    debugBytes("[DioneIPDriver-checkPin] PIN RESPONSE:",
		pinResponse);
	    // The comparison is by reference against the constants that receiveMessage and
	    // transportLayer return, and the code treats them as a cancelled or expired entry.
	    // CANCEL_PIN is sent and an empty write flushes the stream. If the cancel also gets no
	    // answer, the result is PIN_PAD_FAILURE. Otherwise the terminal's pin cancel control
	    // decides: 1 gives PIN_TRANSACTION_CANCELLED, 2 gives PIN_SKIPPED, and anything else gives
	    // PIN_TIME_OUT.
	    if (pinResponse == SERIAL_PORT_NOT_RESPONDING
		|| pinResponse == SERIAL_PORT_GENERAL_ERROR) {
		// Possible reason is that the cancel key was pressed:
		debugTime("[DioneIPDriver-checkPin] SERIAL_PORT_NOT_RESPONDING -  sending cancel command\n");
		byte[] pinCancelResponse = transportLayer(addNAD(
		    NAD_PINPAD, SOLICITED_PCB, CANCEL_PIN),
		    generalTimeout);
		debugTime("[DioneIPDriver-CheckPin] **** SPECIAL PROCESSING FOR PIN CANCEL ****\n");
		sendMessage(soc, in, out, NO_DATA);
		debugTime("[DioneIPDriver-CheckPin] **** END SPECIAL PROCESSING FOR PIN CANCEL ****\n");
		if (pinCancelResponse == SERIAL_PORT_NOT_RESPONDING) {
		    debugTime("[DioneIPDriver-checkPin] Serial port is not responding to cancel command - pin pad failutre\n");
		    return STSPinVerification.PIN_PAD_FAILURE;
		}
		int ix = terminal.pinVerification.getPinCancelControl();
		debugTime("[DioneIPDriver checkPIN] PinCancelControl:"
		    + ix + "\n");
		if (ix == 1) {
		    debugTime("[DioneIPDriver checkPIN] return PIN TRANSACTION CANCELLED\n");
		    return STSPinVerification.PIN_TRANSACTION_CANCELLED;
		} else if (ix == 2) {
		    debugTime("[DioneIPDriver checkPIN] return PIN SKIPPED\n");
		    return STSPinVerification.PIN_SKIPPED;
		}
		debugTime("[DioneIPDriver checkPIN] return PIN TIMEOUT\n");
		return STSPinVerification.PIN_TIME_OUT;
	    }
	    // Responses with an unexpected length are reported as pin pad
	    // failure
	    else if (pinResponse.length == 3
		&& pinResponse[pinResponse.length - 2] == (byte) 0x90
		&& pinResponse[pinResponse.length - 1] == (byte) 0x0) {
		// Only a 3-byte answer made of a result byte and 90 00 is read. 08 means cancelled by the
		// user, 02 gives PIN_OK, 05 returns the status 6A 81 itself, and 01 is judged from the
		// TVR. Any other byte, or any other answer shape, gives PIN_PAD_FAILURE.
		switch (pinResponse[0]) {
		case 0x08:

		    debugTime("[DioneIPDriver-checkPin] USER Cancelled \n");
		    return STSPinVerification.PIN_TRANSACTION_CANCELLED; // User cancelled
		case 0x01:
		    // check to tvr to analyse
		    if ((tvrResp != null)
			&& (tvrResp.length == 7)
			&& (tvrResp[tvrResp.length - 2] == (byte) 0x90)
			&& (tvrResp[tvrResp.length - 1] == (byte) 0x0)) {
			// The TVR answer must be 7 bytes: five TVR bytes and 90 00. Bit 20 of the third TVR
			// byte, the EMV pin try limit exceeded bit, gives PIN_TRY_LIMIT_EXCEEDED. Without that
			// bit, or with any other TVR answer, the 01 result is a pin pad failure.
			debugTime("[DioneIPDriver-checkPin] Checking TVR for PIN_TRY_LIMIT_EXCEEDED or PIN PAD FAILURE\n");
			if ((tvrResp[2] & (byte) 0x20) == 0x20) {
			    debugTime("[DioneIPDriver-checkPin] PIN_TRY_LIMIT_EXCEEDED \n");
			    return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
			}
			debugTime("[DioneIPDriver-checkPin] PIN_PAD_FAILURE \n");
			return STSPinVerification.PIN_PAD_FAILURE;
		    } else {
			debugTime("[DioneIPDriver-checkPIN] Invalid TVR Response - Pin pad failure\n");
			return STSPinVerification.PIN_PAD_FAILURE;
		    }
		case 0x02:
		    debugTime("[DioneIPDriver-checkPin] PIN OK \n");
		    return STSPinVerification.PIN_OK;
		case 0x05:
		    debugTime("[DioneIPDriver-checkPin] NON EMV card -return 6A81\n");
		    byte[] temp = { (byte) 0x6A, (byte) 0x81 };
		    return temp;
		default:
		    debugTime("[DioneIPDriver-checkPin] Error - Dione returned :"
			+ (int) (0x000000FF & pinResponse[0]) + "\n");
		    return STSPinVerification.PIN_PAD_FAILURE;
		}

	    } else {
		debugTime("[DioneIPDriver-checkPin] Unknown PIN Response - return PIN_PAD_FAILURE\n");
		// unknown response - return pin pad failure code
		return STSPinVerification.PIN_PAD_FAILURE;
	    }
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-checkPin] Exception :"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return STSPinVerification.PIN_PAD_FAILURE;
	}
    }

    /**********************************************************************************************************************************
     * Concat TLV
     *
     * @param tag
     *            byte[]
     * @param value
     *            byte[]
     * @return byte[]
     **********************************************************************************************************************************
     */	
    private byte[] concatTLV(byte[] tag, byte[] value) {
	// determine length and convert to bytes
	byte[] tagLength;
	// Builds the tag, a BER length and the value. Values of up to 127 bytes take one length byte;
	// longer ones take 81 and one byte. So 16 bytes under tag 50 give 50 10, and 200 bytes give 81
	// C8 after the tag.
	if (value.length > 127) {
	    tagLength = new byte[2];
	    tagLength[0] = (byte) 0x81;
	    tagLength[1] = (byte) value.length;
	} else {
	    tagLength = new byte[1];
	    tagLength[0] = (byte) value.length;
	}
	// concat tag, tag length and tag data
	int conCatLength = tag.length + value.length + tagLength.length;
	byte[] conCat = new byte[conCatLength];

	System.arraycopy(tag, 0, conCat, 0, tag.length);
	System.arraycopy(tagLength, 0, conCat, tag.length, tagLength.length);
	System.arraycopy(value, 0, conCat, (tag.length + tagLength.length), value.length);

	return conCat;
    }

    /**********************************************************************************************************************************
     * Application selection. The applications are strung together as
     * OptionID/OptionText pairs after the request choice command, and the
     * chosen option is returned by the reader.
     * <p>
     * The choice command blocks until pressed or timeout
     *
     * @param command
     *            command with the comma separated application list from
     *            offset 19
     * @param timeout
     *            ms
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] applicationSelection(byte[] command, int timeout) {
	try {
	    // Shows the choices on the pin pad and returns the zero-based index of the one picked. The
	    // names start at offset 19 of the command, separated by commas, with a backslash before a
	    // comma that belongs to a name. Commands shorter than 19 bytes, and lists of more than 8
	    // names, get INVALID_INSTRUCTION. The exchange waits for the caller's timeout, and
	    // appSelResponseProcessing turns a timeout into a cancel.
	    debugTime("[DioneIPDriver-applicationSelection] Entered with timeout:"
		+ timeout + "\n");
	    if (command.length < 19) {
		return INVALID_INSTRUCTION;
	    }
	    Vector aidList = getAIDList(command);
	    /** At most 8 entries are accepted */
	    if (aidList.size() > 8)
		return STSSerialPortConstants.INVALID_INSTRUCTION;

	    /**
	     * Write out as many options as there are in the list as
	     * OPTION_ID_TAG and OPTION_TEXT_TAG items
	     */
	    ByteArrayOutputStream request = new ByteArrayOutputStream();
	    // Each name becomes option id DF A2 02 01 plus its one-based number, then DF A2 03, the
	    // text length and the text. For names "ABC" and "DEFG" that is 12 + 13 = 25 bytes, so the
	    // length byte written next is 19 hex.
	    byte[] optionData = getOptionData(aidList);

	    // Add the tag header
	    request.write(REQUEST_CHOICE);
	    // write(int) keeps only the low byte of the option data length.
	    request.write(optionData.length);
	    request.write(optionData);
	    byte[] selectionResponse = transportLayer(addNAD(
		NAD_PINPAD, SOLICITED_PCB, request.toByteArray()),
		timeout);
	    return appSelResponseProcessing(selectionResponse);
	} catch (Exception e) {
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * get AID list
     *
     * @param command
     *            APDU as byte array
     * @return Vector of ByteArrayOutputStream items
     **********************************************************************************************************************************
     */
    private Vector getAIDList(byte[] command) {
	try {
	    debugBytes("[DioneIPDriver-getAIDList] Entered with ",
		command);
	    // Splits the command from offset 19 at commas not preceded by a backslash, and drops the
	    // backslash of each escaped comma. For example, AB\,C,D gives "AB,C" and "D". A trailing
	    // comma adds no empty item, two commas in a row add one, and an exception returns null.
	    Vector result = new Vector();
	    int startPos = 19;
	    int searchPos = startPos;
	    int endPos = 0;
	    while (startPos < command.length) {
		endPos = indexOf(command, searchPos, ',');
		// Set end of string, or to last character
		if (endPos == -1) {
		    endPos = command.length;
		}
		// Look at previous byte - if it's '\', ignore
		if ((endPos > 0) && (endPos < command.length)
		    && (command[endPos - 1] == '\\')) {
		    // An escaped comma is skipped by searching again after it while keeping the item's
		    // start, so the item runs on to the next unescaped comma. A comma escaped at the very
		    // end of the list is kept, because the search then reaches the end.
		    searchPos = endPos + 1;
		    continue;
		}
		// Item found for list
		ByteArrayOutputStream item = new ByteArrayOutputStream();
		int ix = 0;
		// While copying, a backslash directly before a comma is left out; other backslashes are
		// kept.
		for (int iy = startPos; iy < endPos; iy++) {
		    // skip the escape before a comma
		    if ((iy + 1 < endPos) && (command[iy] == '\\')
			&& (command[iy + 1] == ','))
			continue;
		    item.write(command[iy]);
		    ix++;
		}
		// Add to vector
		result.addElement(item);
		startPos = endPos + 1;
		searchPos = startPos;
	    }
	    return result;
	} catch (Exception e) {
	    debugTime("DioneDriver-getAidList] Exception:"
		+ e.getMessage() + "\n");
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return null;
	}
    }

    /**********************************************************************************************************************************
     * indexOf
     *
     * @param data
     *            byte[]
     * @param pos
     *            int
     * @param val
     *            char
     * @return int
     **********************************************************************************************************************************
     */
    private int indexOf(byte[] data, int pos, char val) {
	try {
	    // Linear search from pos. It returns the first index whose byte equals val, or -1 when
	    // there is none or pos is past the end.
	    for (int ix = pos; ix < data.length; ix++) {
		if (data[ix] == val) {
		    return ix;
		}
	    }
	} catch (Exception e) {
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	}
	return -1;
    }

    /**********************************************************************************************************************************
     * getOptionData
     *
     * @param aidList
     *            Vector
     * @return byte[]
     * @exception IOException
     *                from systems
     **********************************************************************************************************************************
     */
    private byte[] getOptionData(Vector aidList) throws IOException {
	try {
	    // Option numbers start at 1 and rise in list order. appSelResponseProcessing subtracts 1
	    // to give the caller a zero-based index.
	    int itemIndex = 0x01;
	    ByteArrayOutputStream request = new ByteArrayOutputStream();
	    Enumeration e = aidList.elements();
	    while (e.hasMoreElements()) {
		byte[] itemText = ((ByteArrayOutputStream) e.nextElement())
		    .toByteArray();
		// Add the option id tag and its number
		request.write(OPTION_ID_TAG);
		request.write(itemIndex++);
		// Add the option Text tag
		request.write(OPTION_TEXT_TAG);
		request.write(itemText.length);
		// add option text
		request.write(itemText);
	    }
	    return request.toByteArray();
	} catch (Exception e) {
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * appSelResponseProcessing
     *
     * @param response
     *            byte[]
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] appSelResponseProcessing(byte[] response) {
	try {
	    debugBytes(
		"[DioneIPDriver-appSelResponseProcessing] Entered with ",
		response);
	    // The not-responding constant is recognised by reference. It comes either from a
	    // request-choice timeout in receiveMessage or from a failed exchange in transportLayer.
	    // The pending choice is cancelled on the reader with generalTimeout, and the caller gets
	    // TIMEOUT_HAS_EXPIRED.
	    if (response == SERIAL_PORT_NOT_RESPONDING) {
		debugTime("[DioneIPDriver-appSelResponseProcessing] Timeout - so send CANCEL_REQUEST_CHOICE\n");
		transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
		    CANCEL_REQUST_CHOICE), generalTimeout);
		debugBytes(
		    "[DioneIPDriver-appSelResponseProcessing] CANCEL_REQUEST_CHOICE sent - return TIMEOUT",
		    TIMEOUT_HAS_EXPIRED);
		return TIMEOUT_HAS_EXPIRED;
	    }
	    // Answers shorter than 2 bytes are a card interface error. A bare 90 00 is reported as
	    // COMMAND_WAS_CANCELLED, and any other 2-byte status is passed through.
	    if (response.length < 2) {
		debugTime("[DioneIPDriver-appSelResponseProcessing] length<2 - return CARD_INTERFACE_GENERAL_ERROR\n");
		return CARD_INTERFACE_GENERAL_ERROR;
	    } else if (response.length == 2) {
		if (response[0] == (byte) 0x90 && response[1] == 0) {
		    debugTime("[DioneIPDriver-appSelResponsePRocessing] Response =90 00, ->Command was Cancelled\n");
		    return COMMAND_WAS_CANCELLED;
		}
		debugBytes(
		    "[DioneIPDriver-appSelResponseProcessing] Returning ",
		    response);
		return response;
	    } else if (response.length == 7 && response[0] == (byte) 0xDF
		&& response[1] == (byte) 0xA2) {
		// Got result: option ids are one based, the answer zero based
		byte[] result = new byte[3];
		// In the 7-byte DF A2 answer, byte 4 holds the one-based option number written by
		// getOptionData. Option 02 gives the caller 01 90 00.
		result[0] = (byte) (response[4] - 1);
		result[1] = (byte) 0x90;
		result[2] = (byte) 0;
		debugBytes(
		    "[DioneIPDriver-appselResponseProcessing] Got result return:",
		    result);
		return result;
	    } else {
		// Any other answer shape is logged as text and reported as a card interface error.
		debugTime(new String(response)); // Display reason for
		// error
		debugTime("[DioneIPDriver-appSelResponseProcessing] return CARD_INTERFACE_GENERAL_ERROR\n");
		return CARD_INTERFACE_GENERAL_ERROR;
	    }

	} catch (Exception e) {
	    debugTime("[DioneIPDriver-appSelResponseProcessing] Exception occured:"
		+ e.getMessage() + "\n");
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return new STSCardReaderException(e.toString()).getErrorResponse();
	}
    }

    /**********************************************************************************************************************************
     * Puts the reader in standby and drops the IP connection if the reader
     * accepts
     *
     * @return byte[]
     **********************************************************************************************************************************
     */
    public byte[] sendStandbyCommand() {
	debugTime("[DioneIPDriver-sendStandbyCommand]");
	// STANDBY is sent with generalTimeout. Only when ByteArrayUtils.check accepts the answer
	// against RESP_OK is the reader marked offline and the IP connection closed. The reader's
	// answer is returned either way.
	byte[] response = transportLayer(addNAD(NAD_PINPAD,
	    SOLICITED_PCB, STANDBY), generalTimeout);
	debugBytes(
	    "[DioneIPDriver-sendStandbyCommand] Received ", response);
	if (ByteArrayUtils.check(response, RESP_OK)) {
	    debugTime(
		"[DioneIPDriver-sendStandbyCommand] RESP_OK - dropping IP connection");
	    readerIsOffline();
	    closeIP();
	}
	return response;
    }

    /**********************************************************************************************************************************
     * byte for NAD
     **********************************************************************************************************************************
     */
    private static final int NAD = 0x00;
    /**********************************************************************************************************************************
     * byte for PCB
     **********************************************************************************************************************************
     */
    private static final int PCB = 0x01;
    /**********************************************************************************************************************************
     * byte for LEN
     **********************************************************************************************************************************
     */
    private static final int LEN = 0x02;
    /**********************************************************************************************************************************
     * byte for Data i.e. remaining bytes
     **********************************************************************************************************************************
     */
    private static final int DAT = 3;

    /**********************************************************************************************************************************
     * Not all of the frame has been received yet
     **********************************************************************************************************************************
     */

    private int NOT_ENOUGH_DATA = 1;

    /**********************************************************************************************************************************
     * Where the frame is invalid
     **********************************************************************************************************************************
     */
    private int NEED_RESEND_REQUEST = 2;
    /**********************************************************************************************************************************
     * After basic processing, all OK
     **********************************************************************************************************************************
     */
    private int RESPONSE_OK = 3;
    /**********************************************************************************************************************************
     * no data to send
     **********************************************************************************************************************************
     */
    private static final byte[] NO_DATA = {};

    /**********************************************************************************************************************************
     * add NAD to command array in the format NAD PCB DATALEN DATA LRC
     *
     * @param nad
     *            byte
     * @param solicited
     *            byte
     * @param command
     *            byte[]
     * @return byte[]
     **********************************************************************************************************************************
     */
    private byte[] addNAD(byte nad, byte solicited, byte[] command) {
	// Frame layout is NAD, PCB, data length, data, then the LRC, which is the XOR of every byte
	// before it. Framing reset D0 00 00 00 for NAD 01 with PCB 00 gives 01 00 04 D0 00 00 00 D5,
	// since 01 XOR 04 XOR D0 is D5 and zero bytes leave the XOR unchanged. checkResponse checks
	// received frames the same way.
	try {
	    debugBytes(
		"[DioneIPDriver-addNAD] Entered with nad:" + nad
		+ " Command:", command);
	    byte lrc = 0;
	    byte[] fullCommand = new byte[command.length + 4];
	    // NAD
	    fullCommand[0] = nad;
	    // PCB
	    fullCommand[1] = solicited;
	    // length
	    fullCommand[2] = (byte) command.length;

	    // add data
	    for (int i = 0; i < fullCommand.length - 1; i++) {
		// One pass both copies the data bytes, from index 3 on, and folds every byte except the
		// last into the LRC. The header bytes are already in place when they are folded.
		if (i > 2) { // offset for NAD etc
		    fullCommand[i] = command[i - 3];
		}
		lrc = (byte) (lrc ^ fullCommand[i]);
	    }
	    // LRC at end
	    fullCommand[fullCommand.length - 1] = lrc;

	    debugBytes(
		"[DioneIPDriver-addNAD] Returned :", fullCommand);
	    return fullCommand;
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-addNAD] Exception occured:"
		+ e.getMessage() + " return null");
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    return null;
	}
    }

    /**********************************************************************************************************************************
     * receive response bytes till it fills the buffer fully
     *
     * @param in
     *            InputStream
     * @param buffer
     *            These are returned and filled
     * @param offset
     *            place to start
     * @param onlyRead
     *            set flag on read
     * @exception IOException
     *                from systems
     **********************************************************************************************************************************
     */
    private void receiveBytes(InputStream in, byte[] buffer,
	int offset, boolean onlyRead) throws IOException {
	// Check incoming buffer has anything
	if (onlyRead && in.available() == 0) {
	    // With onlyRead and nothing available, the first buffer byte is set to -1 instead of
	    // blocking, and receiveMessage reads that as an empty buffer. The check is made once, at
	    // entry, so once bytes are available the call waits for the whole buffer like a normal
	    // read.
	    debugTime("[DioneIPDriver-receiveBytes] Buffer Empty\n");
	    // tell the caller the buffer was empty - exit without error
	    buffer[0] = (byte) (-1);
	    return;
	}
	debugTime("[DioneIPDriver-receiveBytes] Reading up to "
	    + buffer.length + " bytes starting at offset=" + offset
	    + "\n");
	int readThisTime;
	// Reads until the buffer is full from the given offset. Each read blocks for up to the socket
	// timeout set by receiveMessage, and an expiry ends the call with an IOException. End of
	// stream (-1) becomes an IOException that names the missing byte count.
	while (offset < buffer.length) {
	    int remainingBytes = buffer.length - offset;
	    debugTime("[DioneIPDriver-receiveBytes] Waiting for "
		+ remainingBytes + " bytes\n");
	    readThisTime = in.read(buffer, offset, remainingBytes);
	    debugBytes(
		"[DioneIPDriver-receiveBytes] Read "
		    + readThisTime + " bytes: ", buffer, true);
	    if (readThisTime < 0) {
		throw new IOException("Socket disconnected while expecting "
		    + remainingBytes + " more bytes");
	    }
	    offset += readThisTime;
	}
	debugBytes(
	    "[DioneIPDriver-receiveBytes] Finished with " + offset
		+ " bytes read:", buffer, true);
    }

    /**********************************************************************************************************************************
     * check if there is some extra data
     *
     * @param offset
     *            int
     **********************************************************************************************************************************
     */
    private void checkAdditionalData(int offset) {
	// Moves bytes left over from an earlier frame into the current response buffer at offset and
	// keeps the rest. At most response.length bytes move: 5 waiting bytes and a 3-byte header
	// buffer move 3 and keep 2.
	if (additionalData != null && additionalData.length > 0) {
	    debugBytes(
		"[DioneIPDriver-sendMessage] Adding additional data to response:",
		additionalData);
	    int copyLength = 0;
	    if (response.length > additionalData.length) {
		copyLength = additionalData.length;
	    } else {
		copyLength = response.length;
	    }
	    System.arraycopy(additionalData, 0, response, offset, copyLength);
	    byte[] tempAdditionalData = new byte[additionalData.length
		- copyLength];
	    // keep the part that has not been used yet
	    System.arraycopy(additionalData, copyLength, tempAdditionalData, 0,
		tempAdditionalData.length);
	    additionalData = tempAdditionalData;
	}

    }

    /*
     * --------------------------------------------------------------------------
     * Solicited responses, answering commands sent by the application
     * --------------------------------------------------------------------------
     */

    private byte[] processSolicitedResponse(
	ProcessedResponse response) {
	try {
	    // The data still ends with the reader's status word, because everything between the length
	    // byte and the LRC is kept. Fewer than 2 bytes cannot hold a status word and become
	    // SERIAL_PORT_GENERAL_ERROR.
	    debugBytes(
		"[DioneIPDriver-processSolicitedResponse] Entered with data:",
		response.data);
	    // check for valid length
	    if ((response.data == null) || (response.data.length < 2))
		return SERIAL_PORT_GENERAL_ERROR;
	    // Return data only
	    return response.data;

	} catch (Exception e) {
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    debugTime("[DioneIPDriver-processSolicitedResponse] Exception:"
		+ e.getMessage());
	    return null;
	}
    }

    /*
     * --------------------------------------------------------------------------
     * Unsolicited responses such as card status, ATR, track data and key
     * presses. They are processed outside of command responses.
     * --------------------------------------------------------------------------
     */

    /**********************************************************************************************************************************
     * unsolicited response
     *
     * @param response
     *            ProcessedResponse
     **********************************************************************************************************************************
     */
    private void processUnsolicitedResponse(
	ProcessedResponse response) {
	try {
	    debugBytes(
		"[DioneIPDriver-processUnsolicitedResponse] Entered with data:",
		response.data, true);
	    // Frames too short for a status word, or not ending in 90 00, are ignored entirely.
	    if ((response.data == null) || (response.data.length < 2)) {
		debugTime("[DioneIPDriver-processUnsolicitedResponse] Unsolicited data is null or <2 in length - return \n");
		return;
	    }
	    if ((response.data[response.data.length - 2] != (byte) 0x90)
		|| (response.data[response.data.length - 1] != 0)) {
		// return because data isn't even acceptable
		debugTime("[DioneIPDriver-processUnsolicitedResponse] Unsolicited data is not 9000 - return\n");
		return;
	    }
	    // A fixed byte pattern at the start of an E6 template, which the code identifies as the
	    // reader powering on, sets firstEvent. The frame's tags are still processed below.
	    if ((response.data[0] == (byte) 0xE6)
		&& ((response.data[2] == (byte) 0xC3)
		    && (response.data[3] == 0x1) && (response.data[4] == 0x1))
		&& ((response.data[5] == (byte) 0xC4)
		    && (response.data[6] == 0x11)
		    && (response.data[7] == 0x44)
		    && (response.data[8] == 0x65) && (response.data[9] == 0x76))) {
		// power on unsolicited - force process requiring start up
		debugTime("[DioneIPDriver-processUnsolicitedResponse] Unsolicited data - READER POWER ON\n");
		firstEvent = true;
	    }

	    // The data minus its status word is parsed as BER-TLV. Every tag returned by
	    // getFirstSTSBerTLV and getNextSTSBerTLV goes to processUnsolTag in order, so one frame
	    // can update several pieces of state. An exception is logged and stops processing of the
	    // rest of the frame.
	    STS7816BerTlv tag = new STS7816BerTlv(
		response.data, 0, response.data.length - 2);
	    STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();
	    processUnsolTag(tagInternal, response);
	    while ((tagInternal = tag.getNextSTSBerTLV()) != null) {
		processUnsolTag(tagInternal, response);
	    }

	} catch (Exception e) {
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    debugTime("[DioneIPDriver-processUnsolicitedResponse] Exception:"
		+ e.getMessage());
	}
    }

    /**********************************************************************************************************************************
     * Run through unsolicited responses and pick out the stuff that's needed
     *
     * @param tag
     *            STS7816BerTlv
     * @param response
     *            ProcessedResponse
     **********************************************************************************************************************************
     */
    private void processUnsolTag(STS7816BerTlv tag,ProcessedResponse response) 
    {
	// Compares each tag as an upper-case string and acts on four tags; any other tag is ignored.
	String TAG_48_CARD_INSERTION = "48";
	String TAG_63_ATR = "63";
	String TAG_5F22_TRACK2 = "5F22";

	String TAG_DFA205_READ_KEYPRESS = "DFA205";
	byte TAG_48_VALUE_CARD_IN = 0x01;
	if (tag.getTag().toUpperCase()
	    .compareTo(TAG_48_CARD_INSERTION) == 0) {

	    // For tag 48, bit 01 of the first value byte means a card is in, and the stored track is
	    // cleared. Without that bit the card is out, and the ATR falls back to
	    // POWER_COULD_NOT_BE_APPLIED_TO_CARD. Either way both poll counters restart, so
	    // getInsertionStatus waits another sendAfterPolls polls before its next setup or online
	    // check.
	    if ((tag.getValue()[0] & TAG_48_VALUE_CARD_IN) == (TAG_48_VALUE_CARD_IN)) {
		pinpadCardIsIn = true;
		debugTime("[DioneIPDriver-processUnsolTag] Card is ** IN ** pin pad \n");
		clearMagStripeBuffer();
		debugTime("[DioneIPDriver-processUnsolTag] Card is IN \n");
	    } else {
		debugTime("[DioneIPDriver-processUnsolTag] Card is ** OUT ** pin pad \n");
		pinpadCardIsIn = false;
		dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
	    }
	    lastSetUpCardStatusMsgCounter = 0;
	    lastOnLineStatusCounter = 0;
	}
	if (tag.getTag().toUpperCase().compareTo(TAG_63_ATR) == 0) {
	    debugBytes("[DioneIPDriver-processUnsolTag] ATR :",tag.getValue());
	    // Tag 63 keeps a copy of the ATR with 90 00 appended when it is missing. 3B 00 is stored
	    // as 3B 00 90 00, and an ATR already ending in 90 00 is stored unchanged.
	    byte[] atrValue = tag.getValue();
	    // append 9000 if the ATR does not end with it
	    if (atrValue[atrValue.length-2]== (byte)0x90 && atrValue[atrValue.length-1]==(byte)0) {
		dioneAtr = new byte[atrValue.length];
		System.arraycopy(atrValue,0,dioneAtr,0,atrValue.length);
	    } else {
		dioneAtr = new byte[atrValue.length+2];
		System.arraycopy(atrValue,0,dioneAtr,0,atrValue.length);
		dioneAtr[dioneAtr.length-2]= (byte)0x90;
		dioneAtr[dioneAtr.length-1]= (byte)0;
	    }
	}
	if (tag.getTag().toUpperCase().compareTo(TAG_5F22_TRACK2) == 0) 
	{
	    // Tag 5F22 is stored as track 2, with 90 00 appended, only when it is longer than 11 bytes
	    // and no card is in. Otherwise track2DataEmpty replaces whatever was stored.
	    if ((tag.getValue().length > 11) && (!pinpadCardIsIn)) 
	    {
		// add 9000 status word
		dioneTrack2 = new byte[tag.getValue().length + 2];
		System.arraycopy(tag.getValue(), 0, dioneTrack2, 0,
		    tag.getValue().length);
		dioneTrack2[dioneTrack2.length - 2] = (byte) 0x90;
		dioneTrack2[dioneTrack2.length - 1] = (byte) 0;
		debugBytes(
		    "[DioneIPDriver-processUnsolTag] Track2 from pinpad:",
		    dioneTrack2);
	    } else {
		dioneTrack2 = track2DataEmpty;
		debugBytes(
		    "[DioneIPDriver-processUnsolTag] Track2 : NO DATA",
		    dioneTrack2);
	    }
	}

	// pick up any keypresses
	if (tag.getTag().toUpperCase().compareTo(TAG_DFA205_READ_KEYPRESS) == 0) {
	    debugBytes(
		"[DioneIPDriver-processUnsolTag] Read keypress:", tag
		    .getValue());
	    // Tag DFA205 keeps its first value byte as the last key pressed, which readKeyPad polls
	    // for.
	    lastKeyPress = tag.getValue()[0];
	}
    }

    /*
     * --------------------------------------------------------------------------
     * Checks a received frame: NAD, PCB, length and LRC. Sets the status, the
     * data and any data remaining after the frame.
     * --------------------------------------------------------------------------
     */

    private ProcessedResponse checkResponse(byte[] response) {
	// Validates the first frame in the buffer in this order: at least 4 bytes, NAD 01 or 11, PCB
	// 00, 01 or 40, enough bytes for the declared length, then the LRC. A short buffer is
	// NOT_ENOUGH_DATA, and a bad byte is NEED_RESEND_REQUEST. For example, 01 00 02 90 00 93
	// passes, since 01 XOR 02 XOR 90 is 93, and yields data 90 00. Any bytes after the sixth go to
	// remainingDataInBuffer.
	debugBytes("[DioneIPDriver-checkResponse] Entered with:",
	    response);
	try {
	    ProcessedResponse processedResponse = new ProcessedResponse();
	    // If complete response not found
	    if (response == null || response.length < (DAT + 1)) {
		processedResponse.status = NOT_ENOUGH_DATA;
		return processedResponse;
	    } else {
		// check NAD PCB
		if (response[0] == NAD_PINPAD
		    || response[0] == NAD_CARD_PINPAD) {
		    processedResponse.nad = response[0];
		} else {
		    debugTime("[DioneIPDriver-checkResponse] Byte 0 should be NAD_PINPAD(01) or NAD_CARDDIRECT(11) - return NEED_RESEND_REQUEST\n");
		    processedResponse.status = NEED_RESEND_REQUEST;
		    return processedResponse;
		}
		if (response[1] == SOLICITED_PCB) {
		    processedResponse.isUnsolicited = false;
		} else if (response[1] == SOLICITED_CHAINED_PCB) {
		    debugTime("[DioneIPDriver-checkResponse] Chained PCB....\n");
		    processedResponse.isUnsolicited = false;
		    processedResponse.isChained = true;
		} else if (response[1] == UNSOLICITED_PCB) {
		    processedResponse.isUnsolicited = true;
		} else {
		    debugTime("[DioneIPDriver-checkResponse] Byte 1 should be PCB - return NEED_RESEND_REQUEST\n");
		    processedResponse.status = NEED_RESEND_REQUEST;
		    return processedResponse;
		}
		// The length byte is read unsigned, so a frame carries 0 to 255 data bytes.
		int expectedDataLength = (int) (0x000000FF & (int) response[2]);

		if (response.length < (expectedDataLength + DAT + 1)) {
		    // more data needed !
		    debugTime("[DioneIPDriver-checkResponse] Received Data Length:"
			+ response.length
			+ "< (NAD_PCB_LEN+<Expected Data>+LRC:"
			+ (expectedDataLength + DAT + 1) + "\n");
		    processedResponse.status = NOT_ENOUGH_DATA;
		    return processedResponse;
		} else {
		    // The received and computed LRC are both sign-extended bytes when compared, so equal
		    // bytes compare equal.
		    int receivedLRC = response[DAT + expectedDataLength];
		    int responseLength = (expectedDataLength + DAT + 1);
		    byte lrc = 0;
		    // LRC over everything before the LRC byte
		    for (int i = 0; i < responseLength - 1; i++) {
			lrc = (byte) (lrc ^ response[i]);
		    }
		    if (lrc != receivedLRC) {
			debugTime("DioneDriver-checkResponse] LRC Mismatch - Calculated:"
			    + (lrc & 0xFF)
			    + " Recieved:"
			    + (receivedLRC & 0xFF) + "\n");
			processedResponse.status = NEED_RESEND_REQUEST;
			return processedResponse;
		    }
		    processedResponse.status = RESPONSE_OK;
		    processedResponse.data = new byte[expectedDataLength];
		    System.arraycopy(response, DAT, processedResponse.data, 0,
			processedResponse.data.length);
		    int lengthRemainingData = response.length
			- (expectedDataLength + DAT + 1);
		    if (lengthRemainingData > 0) {
			processedResponse.remainingDataInBuffer = new byte[lengthRemainingData];
			System
			    .arraycopy(
				response,
				(expectedDataLength + DAT + 1),
				processedResponse.remainingDataInBuffer,
				0,
				processedResponse.remainingDataInBuffer.length);
		    }
		}
	    }
	    return processedResponse;
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-checkResponse] Exception :"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	    // An exception returns null rather than a status.
	    return null;
	}

    }

    /**
     * Object to hold processed responses
     */
    class ProcessedResponse {

	/**
	 * Set for PCB 01. receiveMessage keeps collecting data until a frame arrives without it.
	 */
	boolean isChained = false;

	/**
	 * Set for PCB 40. Such frames go to processUnsolicitedResponse and never form the answer.
	 */
	boolean isUnsolicited = false;

	/**
	 * NAD of the frame, 01 or 11; here it is read only by debugProcessedResponse.
	 */
	byte nad = (byte) 0x00;

	/**
	 * Data stored here excluding NAD,PCB,LEN and LRC
	 */
	byte[] data;

	/**
	 * If there is data left over after processed response
	 */
	byte[] remainingDataInBuffer;

	/**
	 * defaults to 0
	 */
	int status = 0;
    }

    /**********************************************************************************************************************************
     * log a processed response
     *
     * @param processedResponse
     *            ProcessedResponse
     **********************************************************************************************************************************
     */
    private void debugProcessedResponse(
	ProcessedResponse processedResponse) {
	try {
	    // Builds the log line only when debugging is on. Status values other than the three known
	    // ones, such as the default 0, are labelled unknown.
	    if (isDebugOn()) {
		String status;
		if (processedResponse.status == NOT_ENOUGH_DATA) {
		    status = "NOT_ENOUGH_DATA";
		} else if (processedResponse.status == NEED_RESEND_REQUEST) {
		    status = "NEED_RESEND_REQUEST";
		} else if (processedResponse.status == RESPONSE_OK) {
		    status = "RESPONSE_OK";
		} else {
		    status = "UNKOWN STATUS !";
		}
		String data;
		if ((processedResponse.data == null)
		    || (processedResponse.data.length == 0)) {
		    data = "[DATA is null / 0 length]";
		} else {
		    data = "[Data is :"
			+ debugBytesString(processedResponse.data, false)
			+ "]";
		}
		String remainingData;
		if ((processedResponse.remainingDataInBuffer == null)
		    || (processedResponse.remainingDataInBuffer.length == 0)) {
		    remainingData = "[REMAINING DATA IN BUFFER is null / 0 length]";
		} else {
		    remainingData = "[REAMAINING DATA IN BUFFER is :"
			+ debugBytesString(
			    processedResponse.remainingDataInBuffer,
			    false) + "]";
		}
		debugTime("[DioneIPDriver-debugProcessedResponse] "
		    + "[isUnsolicited:" + processedResponse.isUnsolicited
		    + "]" + "[nad:" + (processedResponse.nad & 0xFF)
		    + "] [Status:" + status + "]" + data + remainingData
		    + "\n");
	    }
	} catch (Exception e) {
	    debugTime("[DioneIPDriver-debugProcessedResponse] Exception :"
		+ e.getMessage());
	    if (isDebugOn()) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Claims a serial in the table shared by all instances, under that table's lock. The
     * instance's previous serial is released first, so reclaiming the same serial after a
     * reconnect succeeds. A serial held by another instance returns false and leaves this instance
     * with none, and null releases and returns true. Example: if A holds X and B asks for X, B
     * gets false and its serialNumber becomes null.
     */
    private boolean setSerialNumber(String number) {
	synchronized (serialsInUse) {
	    if (serialNumber != null) {
		serialsInUse.remove(serialNumber);
	    }
	    serialNumber = number;
	    if (serialNumber != null) {
		if (serialsInUse.containsKey(number)) {
		    serialNumber = null;
		    return false;
		} else {
		    serialsInUse.put(serialNumber, serialNumber);
		    return true;
		}
	    } else {
		return true;
	    }
	}
    }

    private String getSerialNumberInternal() {
	return serialNumber;
    }

    /**********************************************************************************************************************************
     * for special case where serial number must be got from socket
     *
     * @param socket
     *            Socket
     * @return String
     **********************************************************************************************************************************
     */
    private String getSerialNumberForSocket(Socket socket) {
	// Asks the reader on the given socket for its serial, using fresh streams on that socket and
	// globalTimeout. The serial is the 8 bytes before the final 2 status bytes, so a 12-byte
	// answer gives bytes 2 to 9 as text. An answer shorter than 10 bytes, or any exception, gives
	// null.
	String serialNrStr = null;
	try {
	    byte[] serialNrRsp = sendReceiveMessage(socket, socket
		.getInputStream(), new DataOutputStream(socket
		    .getOutputStream()), addNAD(NAD_PINPAD,
		    SOLICITED_PCB, SERIAL_NR), globalTimeout, false,
		false);
	    debugBytes(
		"[DioneIPDriver-getSerialNumberForSocket] Serial Nr Bytes Returned:",
		serialNrRsp);
	    // serial number is the 8 bytes before the status word
	    if (serialNrRsp.length >= 10) {
		byte[] serialNr = new byte[8];
		System.arraycopy(serialNrRsp, serialNrRsp.length - 10,
		    serialNr, 0, 8);
		serialNrStr = new String(serialNr);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	debugTime("[DioneIPDriver-getSerialNumberForSocket] Serial Nr Returned:"
	    + "\n");
	return serialNrStr;
    }

    /**********************************************************************************************************************************
     * gets the plain socket of the managed socket
     *
     * @param managedSocket
     *            ManagedSocket
     * @return Socket
     * @exception IOException
     *                from systems
     **********************************************************************************************************************************
     */
    private Socket getSocketFromManagedSocket(
	STSIPServerManager.ManagedSocket managedSocket)
	throws IOException {

	debugTime("[DioneIPDriver-getSocketFromManagedSocket] Using plain socket\n");
	// The managed socket's own socket is used directly, with no extra layer.
	return managedSocket.getSocket();
    }

    /**
     * A missing or empty serial is an IOException, not a non-match. A driver that already holds a
     * serial accepts only that serial, which lets a reconnecting reader rejoin its own driver. A
     * driver without one accepts any serial that no instance has claimed. This check and the later
     * claim in setSerialNumber are separate steps, and setSerialNumber checks again.
     */
    private boolean isMatchingSerialNumber(String readerSerialNumber)
	throws IOException {

	debugTime("[DioneIPDriver-isMatchingSerialNumber] Checking "
	    + readerSerialNumber + "\n");
	if ((readerSerialNumber == null) || ("".equals(readerSerialNumber))) {
	    debugTime("[DioneIPDriver-isMatchingSocket] No match: serial number was null\n");
	    throw new IOException(
		"Socket returned no serial number for Verifone Vx610 IP Driver");
	}

	if (getSerialNumberInternal() != null) {
	    if (getSerialNumberInternal().equals(readerSerialNumber)) {
		debugTime("[DioneIPDriver-isMatchingSocket] Match: serial number "
		    + getSerialNumberInternal() + " matches\n");
		return true;
	    } else {
		debugTime("[DioneIPDriver-isMatchingSocket] No match: driver serial number "
		    + getSerialNumberInternal()
		    + " does not match reader "
		    + readerSerialNumber + "\n");
		return false;
	    }
	} else {
	    if (isSerialNumberInUse(readerSerialNumber)) {
		debugTime("[DioneIPDriver-isMatchingSocket] No match: another driver has already claimed serial number "
		    + readerSerialNumber + "\n");
		return false;
	    } else {
		debugTime("[DioneIPDriver-isMatchingSocket] Match: serial number "
		    + readerSerialNumber + " is unclaimed\n");
		return true;
	    }
	}
    }

    /**
     * Null counts as in use, so it can never be matched. The lookup takes the same lock that
     * setSerialNumber uses.
     */
    private static boolean isSerialNumberInUse(String number) {
	if (number == null) {
	    return true;
	}
	synchronized (serialsInUse) {
	    return serialsInUse.containsKey(number);
	}
    }

}
