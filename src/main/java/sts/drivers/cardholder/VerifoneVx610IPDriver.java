/*
 * Drives a card reader and PIN pad that connects to the terminal over TCP, optionally wrapped in
 * SSL, through a shared STSIPServerManager. protocolLayer translates each terminal APDU to a
 * command code and dispatches to handlers. Each handler builds a reader message (four command
 * bytes, a three-byte big-endian payload length, then tagged fields) and sends it through
 * transportLayer, sendReceiveMessage and receiveMessage. vx610ResponseProcessing maps the reply's
 * trailing two-character result back to terminal status words. A socket belongs to the driver
 * whose leased serial number matches the one the reader reports in its probe data, and a static
 * table stops two instances leasing the same serial. The instance also keeps shared state: a
 * mirror of the screen lines that is resent after every reconnect, swiped track 2 and background
 * stripe buffers, and a pending print buffer used when printing is deferred until card eject.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sts.businesslogic.STSPinVerification;
import sts.common.STSCriticalSection;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.common.STSRegistry;
import sts.common.STSRegistryException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMultiLineMessageLanguage;
import sts.drivers.common.STSSecureSocketFactory;
import sts.drivers.common.STSSerialPortConstants;
import sts.logging.application.STSAppLog;

/**
 * A device driver for the Verifone VX 610 Card Reader associated with an STS Terminal.  This class enables access to
 * the Verifone VX 610 device through Java.
 */

public class VerifoneVx610IPDriver extends STSIPSmartHybridPinPadReader implements STSEMVConstants, STSIPServerManager.EnhancedSocketMatcher, STSIPServerManager.SocketConnectedListener
{
	/**
	 * Turns incoming terminal APDUs into the integer codes that protocolLayer switches on; a
	 * translation failure carries its own error response.
	 */
	private STSAPDUTranslator							translator = new STSAPDUTranslator();

	private static final String							version = "Verifone Vx610 IP Smart Card Reader Driver 3.60 27/08/2009";


	/**
	 * Fixed prefix of the read-capabilities reply; doReadCapabilities appends the reader's serial
	 * number, a zero terminator and RESP_OK.
	 */
	private static final byte[] 						CAPABILITIES 				= {(byte)0xD4, 	0x00, 	0x00, 	0x00, 	0x00, 	0x03, 0x11, 	0x00, 	0x00, 	0x00, 	0x00, 	0x00, 	0x00};
	/**
	 * Sent for a reader reset with two extra seconds of timeout; the variant below is sent by
	 * clearCardReaderTrack2Data to discard swiped data held by the reader, and its reply is
	 * ignored.
	 */
	private static final byte[] 						RESET 						= {(byte)0x52, 	0x51, 	0x52, 	0x53, 	0x00, 	0x00, 0x00};
	private static final byte[] 						RESET_WITHOUT_CLS			= {(byte)0x52, 	0x51, 	0x52, 	0x45, 	0x00, 	0x00, 0x00};

	/**
	 * Both ask for card data with a one-byte selector; getAnswerToReset takes the ATR from offset
	 * 11 of the reply, readTrack2Data expects tag bytes at offsets 7 and 8 and a length at offset
	 * 10.
	 */
	private static final byte[] 						CARD_DATA_GET_ATR 			= {(byte)0x52, 	0x51, 	0x43, 	0x44, 	0x00, 	0x00, 0x01, 	0x08};
	private static final byte[] 						CARD_DATA_GET_TRACK2		= {(byte)0x52, 	0x51, 	0x43, 	0x44, 	0x00, 	0x00, 0x01, 	0x02};

	/**
	 * Command codes without length bytes: callers append a three-byte big-endian payload length
	 * and the payload; the third and fourth bytes are what receiveMessage matches against a
	 * reply's header and what vx610ResponseProcessing uses to choose an error table.
	 */
	private static final byte[]							EXCHANGE_DATA 				= {(byte)0x52, 	0x51, 	0x45, 	0x4D};
	private static final byte[]							APPL_SELECTION 				= {(byte)0x52, 	0x51, 	0x4D, 	0x55};
	private static final byte[]							CANCEL_COMMAND 				= {(byte)0x52, 	0x51, 	0x43, 	0x41, 	0x00, 	0x00, 0x00};
	private static final byte[]							CARD_STATUS 				= {(byte)0x52, 	0x51, 	0x43, 	0x53, 	0x00, 	0x00, 0x00};
	/**
	 * Extended card status carries its own five-byte payload; waitForEvent uses it when
	 * canCardStatusReturnKeyPress is true, and its reply may hold a tagged key entry from offset
	 * 8.
	 */
	private static final byte[]							CARD_STATUS_EXTENDED 		= {(byte)0x52, 	0x51, 	0x43, 	0x53, 	0x00, 	0x00, 0x05, 	0x45, 	0x42, 	0x00, 	0x01, 	(byte)0xF5};
	private static final byte[]							DISPLAY_MESSAGE 			= {(byte)0x52, 	0x51, 	0x44, 	0x4D};
	private static final byte[]							PRINT_MESSAGE 				= {(byte)0x52, 	0x51, 	0x50, 	0x4D};
	private static final byte[]							PROBE 						= {(byte)0x52, 	0x51, 	0x50, 	0x42, 	0x00, 	0x00, 0x00};
	private static final byte[]							BACKLIGHT_ON 				= {(byte)0x52, 	0x51, 	0x42, 	0x4C, 	0x00, 	0x00, 0x01, 	0x01};
	private static final byte[]							SELECT_APDU_APP 			= {(byte)0x02, 	0x50, 	0x30, 	0x30, 	0x30, 	0x32, 0x03};
	private static final byte[] 						BEEP						= {(byte)0x52, 	0x51, 	0x42, 	0x50, 	0x00, 	0x00, 0x00};
	private static final byte[]							ENC_PIN_VER 				= {(byte)0x52, 	0x51, 	0x50, 	0x4C, 	0x00, 	0x00, 0x00};
	private static final byte[] 						GET_KEY_INPUT				= {(byte)0x52, 	0x51, 	0x47, 	0x4B};
	
	private static final byte[] 						POWER_OFF					= {(byte)0x52, 	0x51, 	0x50, 	0x4F, 	0x00, 	0x00, 0x00};
	private static final byte[] 						WAIT_FOR_KEY				= {(byte)0x52, 	0x51, 	0x57, 	0x4B};

	/**
	 * receiveMessage classifies each incoming message by these two leading bytes: events are read
	 * and discarded, responses are returned, anything else is a protocol error.
	 */
	private static final byte[] 						RESPONSE_HEADER				= {'R',  					'P'};
	private static final byte[] 						EVENT_HEADER				= {'E',  					'V'};
	/**
	 * Tag written before the menu header text by getAIDPayload; the fixed header text below is
	 * used for EMV application selection, while selectFromMenu takes its header from the command.
	 */
	private static final byte[] 						MENU_HEADER_TAG				= {'M',  					'H'};
	private static final byte[] 						MENU_HEADER					= {'P',  					'l',  'e', 	'a',  	's',  	'e',  ' ', 	's', 'e',  'l',  'e', 	'c',  't'};

	/**
	 * Display and print control markers are literal backslash sequences of three characters, so
	 * each byte form below is three bytes long; clearDisplay depends on that when it writes a
	 * hard-coded length of 3.
	 */
	protected final static String						NEWLINE_STRING = "\\nl";
	protected final static String						SMALL_FONT_STRING = "\\sf";
	protected final static String						LARGE_FONT_STRING = "\\lf";
	protected final static String						HUGE_FONT_STRING = "\\hf";
	private final static String							CENTRE_TEXT_STRING = "\\ct";
	private final static String							RIGHT_JUSTIFY_STRING = "\\rj";

	/**
	 * Byte forms written straight into display and print payloads; NONE writes nothing and stands
	 * for left justification or an unknown format code.
	 */
	private static final byte[]							NEWLINE = STSLanguageUtilities.getSafeBytes(NEWLINE_STRING);
	private static final byte[]							SMALL_FONT = STSLanguageUtilities.getSafeBytes(SMALL_FONT_STRING);
	private static final byte[]							LARGE_FONT = STSLanguageUtilities.getSafeBytes(LARGE_FONT_STRING);
	private static final byte[]							HUGE_FONT = STSLanguageUtilities.getSafeBytes(HUGE_FONT_STRING);
	private static final byte[]							CENTRE_TEXT = STSLanguageUtilities.getSafeBytes(CENTRE_TEXT_STRING);
	private static final byte[]							RIGHT_JUSTIFY = STSLanguageUtilities.getSafeBytes(RIGHT_JUSTIFY_STRING);
	private static final byte[] 						NONE = {};

	private static final byte[]							GETKEY_FIRST_DIGIT			= {'X','K',0,1,'1','M','D',0,1,'M'};
	private static final byte[]							GETKEY_NEXT_DIGITS			= {'E','D',0,1};
	/**
	 * Tagged fields for the key input payload: a two-letter tag, a two-byte length, then the
	 * value; the tags with no length here get length and value appended by readKeypadSecure.
	 */
	private static final byte[]							GETKEY_CURRENCY				= {'D','P',0,1,'2'};
	/**
	 * The length is fixed at one, so only a single-digit echo line fits, which is why
	 * readKeypadSecure rejects echo lines above 9.
	 */
	private static final byte[]							GETKEY_LINE_NUMBER			= {'L','N',0,1};
	private static final byte[]							GETKEY_TIMEOUT				= {'T','O'};
	private static final byte[]							GETKEY_DISPLAY_TEXT			= {'D','M'};
	private static final byte[]							GETKEY_DEFAULT_VALUE		= {'E','D'};
	/**
	 * Returned by the getGetKeyMaxDigits hook, so a subclass can change the maximum digit field
	 * without touching readKeypadSecure.
	 */
	private static final byte[]							GETKEY_MAX_DIGITS			= {'X','K',0,2,'1','9'};
	/**
	 * Compared with the last two bytes of the key input payload; a match means the customer
	 * cancelled entry.
	 */
	private static final byte[]							CANCEL_KEY					= {'1','B'};

	/**
	 * Reply synthesised by receiveMessage when the socket drops during power off; it is 9 bytes
	 * and ends in '0','0', so vx610ResponseProcessing accepts it as RESP_OK.
	 */
	private static final byte[]							POWER_OFF_OK				= {'R', 'P',  'P', 	'O',  	0,  	0,  0, 	'0', '0'};


	/**
	 * Set by cardOn and cleared by cardOff; waitForEvent restarts insertion polling only while
	 * this is false.
	 */
	private boolean cardOn = false;


	/**
	 * Bit masks applied to the status byte at offset 7 of a card status reply; getAnswerToReset
	 * tests CARD_HAS_ATR before the slot bit so a card with an ATR is never reported as unpowered.
	 */
	private final static byte									CARD_SWIPED = (byte)0x01;
	private final static byte									CARD_HAS_TRACK2 = (byte)0x04;
	private final static byte									CARD_IN_ICC_SLOT = (byte)0x10;
	private final static byte									CARD_HAS_ATR	= (byte)0x20;
	private final static byte									ENTER_KEY_PRESSED = 0x40;
	private final static byte									OTHER_KEY_PRESSED = (byte)0x80;
	/**
	 * Event bits shared by the target mask in byte 3 of a wait-for-event command and the first
	 * byte of its reply; a mask of 0x06, for example, waits for keys and swipes but ignores card
	 * insertion.
	 */
	private final static int									STS_EVENT_ICC	= 0x01;
	private final static int									STS_EVENT_SWIPED	= 0x02;
	private final static int									STS_EVENT_KEY	= 0x04;  //Include ENTER and ESC



	/**
	 * Track entries use a status byte, a two-byte length and the data; EMPTY_TRACK and ERROR_TRACK
	 * are zero-length entries that differ only in status.
	 */
	private final static byte 									MSR_READ_SUCCESSFUL = 0x00;
	private final static byte 									MSR_READ_ERROR = 0x01;
	private final static byte 									MSR_NO_DATA = 0x02;
	private final static byte 									MSR_TRACK_NOT_SUPPORTED = 0x03;
	private final static byte 									START_SENTINEL = ';';
	private final static byte 									END_SENTINEL = '?';
	private final static byte[] 								EMPTY_TRACK = {MSR_NO_DATA,  0, 0};
	private final static byte[] 								ERROR_TRACK = {MSR_READ_ERROR, 0, 0};
	/**
	 * An empty track entry followed by RESP_OK, the same shape readTrack2Data produces, so
	 * build3TrackMSRResponseFromTrack2Response can strip the last two bytes of either.
	 */
	private final static byte[] 								TRACK2_DATA_EMPTY = {EMPTY_TRACK[0], EMPTY_TRACK[1], EMPTY_TRACK[2], STSSerialPortConstants.RESP_OK[0], STSSerialPortConstants.RESP_OK[1]};
	private final static byte[] 								NO_TRACK2_AVAILABLE = STSSerialPortConstants.NO_BACKGROUND_MSR;
	/**
	 * Works out to 3 * 3 + 2 + 1 = 12; three empty entries plus a status word make 11 bytes, so
	 * getBackgroundTracks stores a reply only when it has at least 13 bytes, meaning some track
	 * carries data.
	 */
	private final static int									MIN_VALID_MSR_BYTES = EMPTY_TRACK.length * 3 + 2 + 1;
	/**
	 * Latest track 2 entry plus status word, filled by getCardStatus when a swipe is seen and
	 * reset to the no-data marker once reported.
	 */
	private byte[]												track2Data = TRACK2_DATA_EMPTY;
	/**
	 * Last background stripe reply that held data; getTrack consumes it and sets it back to null.
	 */
	private byte[]                                              msr;
    private boolean                                         backgroundMagEnabled = false;

    /**
     * Used by checkPIN when the registry timeout is missing or not a number.
     */
    private int                                             DEFAULT_LOADKEY_TIMEOUT = 2000;

	/**
	 * Card status answers: first byte -1 (0xFF) for a card in the slot, 0 for none, then RESP_OK;
	 * protocolLayer recognises either by its length of 3 and the OK bytes.
	 */
	private static final byte[]							RESP_CARD_IN				= {-1,  STSSerialPortConstants.RESP_OK[0],  STSSerialPortConstants.RESP_OK[1]};
	private static final byte[]							RESP_CARD_OUT				= {0,  STSSerialPortConstants.RESP_OK[0],  STSSerialPortConstants.RESP_OK[1]};

	private final static byte									CARD_IN_SLOT_NO_ATR	= CARD_IN_ICC_SLOT;
	/**
	 * Commands and tags for loading a PIN encryption key and asking for a PIN; sendKey picks one
	 * of the four-byte big-endian exponent values from byte 2 of the key data.
	 */
	private static final byte[]							LOAD_PIN_KEY				= {'R','Q','L','K'};
	private static final byte[]							GET_PIN						= {'R','Q','G','P'};
	private static final byte[]							EXPONENT_TAG				= {'E','X'};
	private static final byte[]							MODULUS_TAG					= {'K','Y'};
	private static final byte[]							PLAINTEXT_TAG				= {'P','P'};
	private static final byte[]							ENCYPHERED_TAG				= {'E','P'};
	private static final byte[]							EXPONENT_2					= {0, 	0, 	0, 	2};
	private static final byte[]							EXPONENT_3					= {0, 	0, 	0, 	3};
	
	private static final byte[]							EXPONENT_FF					= {0, 	1, 	0, 	1};

	protected String[]							displayedText = new String[getDisplayRows()];
	/**
	 * Last status byte read from the reader, overwritten by each getCardStatus and
	 * getAnswerToReset.
	 */
	private byte                                            cardStatus = 0;


	/**
	 * Both flags are raised by interruptTransportLayer; transportLayer clears the first on every
	 * call and waitForEvent clears the second on entry, so an interrupt only affects the operation
	 * in progress.
	 */
	protected boolean									interruptTransportLayer = false;
	protected boolean									interruptWaitForEvent = false;

	/**
	 * While true, receiveMessage treats a socket failure as a successful power off.
	 */
	protected boolean									isPowerOffCommand = false;


 // Number of failed background reads before the stored tracks are discarded
 private static int MAXMSRCOUNT = 140;
 /**
  * Counts down failed background reads from MAXMSRCOUNT and is reset on any OK read; msr is
  * discarded only after the count passes below zero, which takes 141 consecutive failures from
  * 140.
  */
 private int    msrCount ;      
 /**
  * Passed to the inherited exchangeAPDU; a read answered with 8E 0C makes getBackgroundTracks send
  * the enable command and read again.
  */
 private final byte[] ENABLE_BACKGROUND_MSR  = {-1, 3, 2, 1, 0};
 private final byte[] READ_BACKGROUND_MSR  = {-1, 3, 2, 2, 0};

 /**
  * The first OK card status after open sets firstEvent and turns the backlight on, once per
  * session.
  */
 private boolean    synced = false;         //this has been set to false at opening and set to true once the first non error is received



	// Track the amount on the screen so that once entered is doesn't need to be entered again during a single transaction

	private boolean												sameTransaction = false;
	private String												amountDuringPin = "";


	/**
	 * Serial number this instance has leased, or null; the static table is shared by all
	 * instances, maps each leased serial to itself and is the lock for every lease change.
	 */
	private String												serialNumber = null;
	private static Hashtable									serialsInUse = new Hashtable();
	private STSIPServerManager									ipServerManager = null;

	/**
	 * With print on eject, printed lines collect in pendingPrintText, bounded to
	 * MAX_PRINTABLE_CHARACTERS bytes, and are sent when the buffer would overflow or on a form
	 * feed.
	 */
	private boolean												printOnEject = false;
	private final ByteArrayOutputStream							pendingPrintText = new ByteArrayOutputStream();

	private final static int									MAX_PRINTABLE_CHARACTERS = 500;


	/**
	 * Socket currently owned by this driver, guarded by socketLock; null means the next getSocket
	 * asks the server manager for a matching connection.
	 */
	private Socket												currentSocket = null;
	private final STSCriticalSection							socketLock = new STSCriticalSection();

	/**
	 * In terminal prompt text ESCAPE introduces a one-byte prompt number, which
	 * writeVerifoneFormattedPrompts rewrites as PROMPT followed by three decimal digits.
	 */
	public static final byte									ESCAPE = 0x1B;
	public static final byte[] 									PROMPT = {'\\', 'P'};

	/**
	 * Printer defaults written at the start of every printed line; changed by
	 * doSetPrintJustification and doSetPrintFont.
	 */
	private byte[]												defaultPrintJustification = NONE;
	private byte[]												defaultPrintFont = LARGE_FONT;

	/**
	 * Keys for values cached on a managed socket, so an SSL wrapper is built once per connection
	 * and a serial number is probed once even across driver instances.
	 */
	private static final String									SSL_SOCKET_INFO = "sts.drivers.cardholder.ssl.socket";
	private static final String									SERIAL_NUMBER_INFO = "sts.drivers.cardholder.serial.number";

	public VerifoneVx610IPDriver()
	{
		// Rows start empty rather than null, so the comparisons in splitAndStoreDisplayText and
		// the joins in displayTextLines and getPinPrompt never meet a null.
		for (int i=0;i<displayedText.length;i++)
		{
			displayedText[i] = "";
		}
	}

	public String getVersion()
	{
		return version;
	}


	
	/**
	 * Leases under the shared table's lock: any lease this instance held is released first, so
	 * re-leasing its own serial succeeds; a serial held by another instance leaves this one with
	 * no serial and returns false; passing null only releases and returns true.
	 */
	private boolean setSerialNumber(String number)
	{
		synchronized (serialsInUse)
		{
			// If there was an old serial number leased to this driver instance then we will
			// have to release that lease
			if (serialNumber != null)
			{
				serialsInUse.remove(serialNumber);
			}
			
			serialNumber = number;
			
			// If we are not setting the serial number to null, we will have to lease the number
			if (serialNumber != null)
			{
				// Only lease this number if it is currently unleased
				if (serialsInUse.containsKey(number))
				{
					serialNumber = null;
					
					// Failed to get a lease on the serial number
					return false;
				}
				serialsInUse.put(serialNumber, serialNumber);
			
				return true;
			}
			else
			{
				return true;
			}
		}
	}
	
	
	private String getSerialNumberInternal()
	{
		return serialNumber;
	}
	
	
	/**
	 * A null serial counts as in use, so a reader that reports no serial can never be claimed.
	 */
	private static boolean isSerialNumberInUse(String number)
	{
		if (number == null)
		{
			return true;
		}
		else synchronized (serialsInUse)
		{
			return serialsInUse.containsKey(number);
		}
	}
	
	

	/**
	 * The probe entry tagged 'T','S' holds the serial number that ties a socket to a driver
	 * instance.
	 */
	private String getSerialNumberForSocket(Socket socket, int timeout)
	{
		return getProbeDataByTag(socket, timeout, 'T', 'S');
	}

	private String getFirmwareForSocket(Socket socket, int timeout)
	{
		return getProbeDataByTag(socket, timeout, 'F', 'V');
	}
	
	
	/**
	 * Sends PROBE directly on the given socket, outside transportLayer, so a failure here neither
	 * closes nor replaces currentSocket. Entries from offset 7 are two tag characters, a two-byte
	 * big-endian length and the value; an entry at 7 with length 5 has its value at 11 to 15 and
	 * the next entry at 16. Returns null on a non-OK reply, a missing tag or any exception, such
	 * as an index running past the end.
	 */
	private String getProbeDataByTag(Socket socket, int timeout, char desiredTag0, char desiredTag1)
	{
		debugTime("[VerifoneVx610IPDriver-getProbeDataByTag] " + socket + "\n");
		
		try
		{
			byte[] vx610response = sendReceiveMessage(socket, PROBE,  globalTimeout);

			byte[] stsResponse = vx610ResponseProcessing(vx610response);

			if (stsResponse[0] != STSSerialPortConstants.RESP_OK[0] || stsResponse[1] != STSSerialPortConstants.RESP_OK[1])
			{
				return null;
			}

			// Probe data is a list of tagged entries
			// The first 7 bytes are the header, command and length - 7 is first index
			for (int index = 7; index < vx610response.length; )
			{
				// Tag is two characters
				int tag0 = vx610response[index];
				int tag1 = vx610response[index + 1];
				
				// Length is 2 bytes long, big endian
				int len = ((vx610response[index + 2] & 0xff) << 8) + ((vx610response[index + 3] & 0xff) << 0);
				
				if (tag0 == desiredTag0 && tag1 == desiredTag1)
				{
					// Builds the string with the platform default charset.
					return new String(vx610response, index + 4, len);
				}
				else
				{
					index += 4 + len;
				}
			}
		}
		catch (Exception ex)
		{
			debugError("[VerifoneVx610IPDriver-getProbeDataByTag]", ex);
		}
					
		return null;
	}
	
	
	/**
	 * Layers SSL over the socket already accepted by the server manager, with key store, trust
	 * store, client authentication, CRL, authorised DN list and cipher suites all taken from the
	 * registry.
	 */
	private Socket wrapInSSLSocket(Socket plain) throws IOException
	{
		STSRegistry registry = terminal.registry;
		STSSecureSocketFactory ssf = STSSecureSocketFactory.getInstance(
				registry.getSmartCardReaderSSLKeyStore(), 
				registry.getSmartCardReaderSSLKeyStorePassword(), 
				registry.getSmartCardReaderSSLTrustStore(), 
				registry.getSmartCardReaderSSLTrustStorePassword(), 
				registry.getSmartCardReaderSSLAuthenticate(),
				registry.getSmartCardReaderSSLCRL(), 
				registry.getSmartCardReaderSSLAuthorisedDNList(),
				registry.getSmartCardReaderSSLCipherSuites());

		return ssf.createSocket(plain, plain.getInetAddress().getHostName(), plain.getPort(), true, false);
	}

	
	/**
	 * With SSL enabled the wrapper is built once per managed socket and cached under
	 * SSL_SOCKET_INFO; wrapping the same plain socket a second time would start a new handshake on
	 * a stream that is already in use.
	 */
	private Socket getSocketFromManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException
	{
		if (terminal.registry.getSmartCardReaderSSL())
		{
			debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Getting SSL socket\n");
			
			Socket socket = (Socket) managedSocket.getInfo(SSL_SOCKET_INFO);
			if (socket == null)
			{
				debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Wrapping plain socket in SSL socket\n");
				
				socket = managedSocket.getSocket();
				socket = wrapInSSLSocket(socket);
				managedSocket.setInfo(SSL_SOCKET_INFO, socket);
				
				debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Created " + socket + "\n");
			}
			else
			{
				debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Using existing SSL socket " + socket + "\n");
			}
			
			return socket;
		}
		else
		{
			debugTime("[VerifoneVx610Driver-getSocketFromManagedSocket] Using plain socket\n");
			return managedSocket.getSocket();
		}
	}
		
	
	/**
	 * Runs once per session and needs state false and a terminal set. Registry values are read
	 * first, then the socket listener is registered, then getSocket waits up to globalTimeout for
	 * a matching connection, then the reader's serial is probed and leased. state becomes true
	 * only after the lease, so protocolLayer refuses commands until the socket and serial are both
	 * settled.
	 */
	public void internalOpen() throws STSRegistryException, IOException, STSCardReaderException
	{
		if (state)
		{
			throw new STSCardReaderException("already open");
		}
		else if (terminal == null)
		{
			throw new STSCardReaderException("parent has not been set");
		}

		messageHandler = new STSDisplayMultiLineMessageLanguage(terminal);

		// A missing or non-numeric registry value leaves the inherited default timeout in place.
		try
		{
			globalTimeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
		}
		catch (STSRegistryException e)
		{
			// If the timeout has not been set in the registry then leave it with its default timeout
		}
		catch (NumberFormatException e)
		{
			// If the timeout has not been set in the registry then leave it with its default timeout
		}
		
	 	try
		{
			enhancedReporting = terminal.registry.getSmartCardInsertionReporting();
		}
		catch (STSRegistryException e)
		{
			enhancedReporting = false;
		}
		
		printOnEject = terminal.registry.getSmartCardReaderPrintOnEject();
		
		// Drops print data left from a previous session so it cannot be printed on this one.
		pendingPrintText.reset();
			
		// One manager per listening port; registering as a listener lets socketConnected drop a
		// stale socket when the same reader reconnects.
		ipServerManager = STSIPServerManager.getManager(terminal.registry.getSmartCardReaderIPPort());
		ipServerManager.addSocketConnectedListener(this);
		
		Socket ipSocket = getSocket();
		
		if (ipSocket == null)
		{
			throw new STSCardReaderException("[VerifoneVx610IPDriver - internalOpen]: no socket found");
		}
		
		// While this instance holds no serial, isMatchingSerialNumber accepted any unclaimed one,
		// so the serial is read again here and leased to pin the reader to this instance.
		String newSerialNumber = getSerialNumberForSocket(ipSocket, globalTimeout);
		if (newSerialNumber == null)
		{
			throw new STSCardReaderException("Serial number from new socket is null - connection has been lost");
		}
		
		// Ensure no other instance of the reader has the same serial number
		// We lease the serial number for the lifetime of this instance 
		if (!setSerialNumber(newSerialNumber))
		{
			throw new STSCardReaderException("Serial number " + newSerialNumber + " already claimed by another driver");
		}
		
		debugTime("[STSIPSmartCardReader-open] IP connection from accepted from " + ipSocket.getInetAddress().getHostAddress() + (getSerialNumberInternal()) + "\n");
	
		// Clears per-session card and stripe state so nothing from an earlier connection is
		// reported.
		atr = null;

		eraseMsr = true;

		state = true;

	 	synced = false;
	 	msr=null;
	 	track2Data=TRACK2_DATA_EMPTY;
	 	msrCount = MAXMSRCOUNT; 
	}

	/**
	 * Any failure during internalOpen, including registry and I/O errors, is wrapped in
	 * STSCardReaderException after the socket is dropped, so a failed open leaves no connection
	 * behind.
	 */
	public void open() throws STSCardReaderException
	{
		try
		{
			internalOpen();
		}
		catch (Exception e)
		{
			debugTime("[STSIPSmartCardReader-open] Exception: closing" + e.getMessage());

			setSocket(null);
			
			throw new STSCardReaderException("Failed to open driver " + e.toString(), e);
		}
	}

	/**
	 * Releasing the lease first lets another instance claim the reader; every step tolerates a
	 * second call, which matters because finalize calls close again.
	 */
	public void close()
	{
		debugTime("[VerifoneVx610IPDriver-close]\n");
		
		setSerialNumber(null);
			
		setSocket(null);
		
		if (ipServerManager != null)
		{
			ipServerManager.removeSocketConnectedListener(this);
		}
		
		super.close();
	}


	protected void finalize()
	{
		debugTime("[VerifoneVx610IPDriver-finalize]\n");
		
		close();
	}


	/**
	 * The lock covers only getting the socket; the manager's matching calls back into
	 * isMatchingManagedSocket while it is held. A new socket gets the mirrored screen redrawn
	 * after the lock is released. That redraw goes through transportLayer and back into getSocket,
	 * which now finds currentSocket set. The value returned is read outside the lock and may be
	 * null.
	 */
	protected Socket getSocket()
	{
		// If we get a new socket we will restore the display 
		boolean newSocket = false;
		
		socketLock.lock();
		try
		{
			if (currentSocket == null)
			{
				STSIPServerManager.ManagedSocket managedSocket = ipServerManager.getMatchingManagedSocket(this, globalTimeout);
				if (managedSocket != null)
				{
					newSocket = true;
					
					currentSocket = getSocketFromManagedSocket(managedSocket);
				}
			}
		}
		catch (IOException e)
		{
			debugError("[VerifoneVx610IPDriver-getSocket", e);
		}
		finally
		{
			socketLock.unlock();
		}
		
		// This isn't atomic the socket may already have changed but it is only used when we get a socket
		if (newSocket)
		{
			// Restores what the terminal last displayed, because a reconnected reader does not
			// show it.
			displayTextLines(displayedText, globalTimeout);
		}
		
		return currentSocket;
	}
	
	/**
	 * Uses tryLock, so when another thread holds the lock this returns false and leaves the socket
	 * in place. Otherwise the new socket is installed before the old one is closed, so no caller
	 * picks up the closed socket from currentSocket.
	 */
	public boolean setSocket(Socket s)
	{
		if (socketLock.tryLock())
		{
			try
			{
				Socket oldSocket = currentSocket;

				currentSocket = s;

				try
				{
					// If there was an old socket then close it now
					// If we have closed or are replacing it calling close again is harmless
					if (oldSocket != null)
					{
						debugTime("[VerifoneVx610IPDriver-setSocket] Closing old socket: " + oldSocket);
						STSAppLog.getLogger(VerifoneVx610IPDriver.class).debug("setSocket", "Closing socket " + oldSocket);
						oldSocket.close();
					}
				}
				catch (IOException ex)
				{
					debugError("[VerifoneVx610IPDriver-setSocket] IO exception while closing old socket", ex);
				}
			}
			finally
			{
				socketLock.unlock();
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Hook: true makes waitForEvent poll with the extended status command, whose reply can report
	 * key presses.
	 */
	protected boolean canCardStatusReturnKeyPress()
	{
		return true;
	}

	/**
	 * Hook that fixes how many rows displayedText mirrors; it is called while fields are being
	 * initialised.
	 */
	protected int getDisplayRows()
	{
		return 4;
	}

	/**
	 * Builds a display APDU and hands it to the inherited exchangeAPDU: byte 4 is the text length
	 * plus 2, byte 5 the column, byte 6 the row, the text starts at 7 and one trailing zero byte
	 * follows. For "AB" at column 1, row 2, the command is 10 bytes with byte 4 = 4. Only clear
	 * changes the mirror here; the text itself is not stored.
	 */
	public byte[] displayText(int column, int row, String text, boolean clear)
	{
		if (!state)
		{
			// Immediate response due to state
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		if (text == null)
		{
			// Immediate response
			return STSSerialPortConstants.RESP_OK;
		}

		if (clear)
		{
			displayedText[0] = "                ";
			for (int i=1;i<displayedText.length;i++)
			{
				displayedText[i] = "";
			}
		}

		byte[] preCommand = {(byte) 0xff, 0x05, 0 /* len */, 0, 0, 0 /* col, row */};

		byte[] textBytes = STSLanguageUtilities.getSafeBytes(text);

		byte[] command = new byte[textBytes.length + preCommand.length + 2];

		System.arraycopy(preCommand, 0, command, 0, 4);	/* Up to len */
		System.arraycopy(textBytes, 0, command, 7, textBytes.length);

		command[4] = (byte) (textBytes.length + 2);		/* Length of rest of message */
		command[5] = (byte) column;
		command[6] = (byte) row;

		return exchangeAPDU(command, globalTimeout);
	}


	/**
	 * Synchronized on the same monitor as transportLayer, so a terminal command and any reader
	 * traffic it causes never interleave with another caller's. Every exception becomes an error
	 * response rather than propagating.
	 */
	protected synchronized byte[] protocolLayer(byte[] command, int timeout)
	{
		try
		{
			debug("\n\n\n");
			debugBytes("[VerifoneVx610-protocolLayer] --------> Entered Protocol Layer with :\n", command);

			if (!state)
			{
				// Immediate response due to state
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			int APDUCode;
			try
			{
				APDUCode = translator.translateAPDU(command);
			}
			catch (STSCardReaderException e)
			{
				// Immediate response if error processing
				return e.getErrorResponse();
			}

			switch (APDUCode)
			{
				case 0:		// Reader reset
				{
					debugTime("[Verifone Vx610Driver protocolLayer] Reader Reset\n");

					// The reset reply decides the result; the backlight reply is ignored. The
					// mirror is blanked without a display command, so the next line shown redraws
					// from empty rows.
					byte[] vx610response = transportLayer(RESET, timeout+2000);
					//Clear the pin pad display
					for (int i=0;i<displayedText.length;i++)
					{
						displayedText[i] = "";
					}
					transportLayer(BACKLIGHT_ON, timeout+2000);

					pendingPrintText.reset();
				 	return vx610ResponseProcessing(vx610response);
				}

				case 1:		// Probe capabilities
				{
					// Returns the raw probe payload with RESP_OK appended; an empty payload or an
					// error reply becomes a general error.
					byte[] vx610response = transportLayer(PROBE, timeout);
					byte[] data = extractVx610Data(vx610response);

					if (data != null && data.length > 0)
					{
						// Need to add the response too
 						byte[] retData = new byte[data.length + 2];
						System.arraycopy(data, 0, retData, 0, data.length);
						retData[retData.length-2] = STSSerialPortConstants.RESP_OK[0];
						retData[retData.length-1] = STSSerialPortConstants.RESP_OK[1];
						return retData;
					}
					else
					{
				     	return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
					}
				}

				case 2:		// Read capabilities
					return doReadCapabilities(timeout);

				// Byte 4 gives the length of a raw reader message starting at byte 5, which is
				// sent as is; the reply is returned unprocessed.
				case 5:		// Native reader command
				{
					byte[] nativeRequest = new byte[command[4] & 0xff];
					System.arraycopy(command, 5, nativeRequest, 0, nativeRequest.length);
					return transportLayer(nativeRequest, timeout);
				}

				case 6:		// Card status
				{
					byte[] tempResp = getCardStatus(timeout);
					// Only a three-byte OK answer, card in or out, counts as the first successful
					// status after open.
					if(tempResp.length==3 && tempResp[1]==STSSerialPortConstants.RESP_OK[0] && tempResp[2]==STSSerialPortConstants.RESP_OK[1] && !synced)
					{
						debugTime("[VerifoneVx610-protocolLayer] WARNING - setting firstEvent true, [synced=true]\n");
						firstEvent = true;
						synced =true;
                        transportLayer(BACKLIGHT_ON, timeout+2000);
                    }
				    return tempResp;
				}

				// A new ATR starts a new transaction, so the next PIN prompt takes a fresh amount
				// snapshot.
				case 10:
				case 11:	// Answer to reset
					sameTransaction=false;
					return getAnswerToReset(timeout);

				case 13:
					return STSSerialPortConstants.RESP_OK;

				case 14:
					return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

				case 15:	// Display line
				{
					// Byte 5 is a one-based column turned into leading spaces, so column 3 gives
					// two spaces; the text runs from byte 7 up to but not including the last byte,
					// and byte 6 is the line.
					StringBuffer text = new StringBuffer();
				    for (int i=1;i<command[5];i++)
				    {
				    	text.append(" ");
				    }

					text.append(new String(command, 7, command.length - 8));

					return displayTextLine(command[6], text.toString(), timeout);
				}

				case 17:	// Read keypad
					return readKeypad(command, timeout, null);

				case 18:	// Beep
				{
					byte[] response2 = transportLayer(BEEP,  timeout);
				  	return vx610ResponseProcessing(response2);
				}

				case 19:
				    return STSSerialPortConstants.RESP_OK;

				case 20:	// Exchange APDU
					return doExchangeAPDU(command, timeout);

				// Enabling discards any stale track data; reading requires the mode to be enabled;
				// clearing both discards data and disables.
				case 25:	// Set background MSR
                    backgroundMagEnabled=true;
				    clearMagStripeBuffer();
				    return STSSerialPortConstants.RESP_OK;

				case 26:	// Read background tracks
					if (!backgroundMagEnabled)
					{
						return STSSerialPortConstants.SET_BACKGROUND_MSR_ERROR;
					}
				    return readBackgroundTracks();

				case 27:	// Clear background MSR
                    clearMagStripeBuffer();
		            backgroundMagEnabled=false;
					return STSSerialPortConstants.RESP_OK;

				case 29:	// Encrypted PIN verification
				{
					// Returns the reader's verification payload with RESP_OK appended, or a
					// general error when the payload is empty or missing.
					byte[] vx610response = transportLayer(ENC_PIN_VER, timeout);
					byte[] emvVerResp = extractVx610Data(vx610response);

					if (emvVerResp != null && emvVerResp.length > 0)
					{
 						byte[] retEmvData = new byte[emvVerResp.length + 2];
						System.arraycopy(emvVerResp, 0, retEmvData, 0, emvVerResp.length);
						retEmvData[retEmvData.length-2] = STSSerialPortConstants.RESP_OK[0];
						retEmvData[retEmvData.length-1] = STSSerialPortConstants.RESP_OK[1];
						return retEmvData;
					}
					else
					{
						return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
					}
				}

				case 30:	// Power off
					return doPowerOff(timeout);

				case 35:	// Read keypad
					return readKeypad(command, timeout, null);

				case 104:	// Clear display
					return clearDisplay(timeout);

				// Byte 2 selects the printer operation and byte 3 carries its argument; print text
				// runs from byte 5 up to but not including the last byte.
				case 220:	// Printer commands
					switch (command[2])
					{
						case 1:
							return doSetPrintJustification(command[3]);
						case 2:
							return doSetPrintFont(command[3]);
						case 3:
							return STSSerialPortConstants.RESP_OK;
						case 16:
						    return printTextLine(new String(command, 5, command.length - 6), timeout);
						case 32:
							return formFeed(command[3], timeout);
						default:
							debugTime("[Verifone-protocolLayer] Unsupported printer command " + APDUCode);
							return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
					}

				case 301:
				case 302:	// PIN entry
				    return doPin(command, timeout);

				case 304:
				    return waitForEvent(command, timeout);

				case 305:
					return applicationSelection(command, timeout);

				case 308:
					return selectFromMenu(command, timeout);

				default:

					debugTime("[Verifone-protocolLayer] Unsupported command " + APDUCode);

				    return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			}
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-protocolLayer] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	/**
	 * getBackgroundTracks proceeds only when the read mode is 1.
	 */
	public int getReadMode()
	{
		return 1;
	}


	/**
	 * The flag is set before delegating, so waitForEvent's cleanup sees the new power state.
	 */
	public byte[] cardOn()
	{
		cardOn = true;
		return super.cardOn();
	}

	public byte[] cardOff()
	{
		cardOn = false;
		return super.cardOff();
	}


	/**
	 * May block to reconnect through getSocket; a null socket or any other failure gives null.
	 */
	public String getAddress()
	{
		if (!state)
		{
			// Immediate response due to state
			return null;
		}

		try
		{
			return getSocket().getInetAddress().getHostAddress();
		}
		catch (Exception e)
		{
			return null;
		}
	}




	/**
	 * Hook: puts a newline and the small font after the prompt text so digits echo on their own
	 * line.
	 */
	protected String addPinPromptControlCharacters(String promptMsg)
	{
		return promptMsg + NEWLINE_STRING + SMALL_FONT_STRING;
	}

	protected String getPinPrompt()
	{
	    if (!sameTransaction)
		{
			sameTransaction=true;
			amountDuringPin = displayedText[0];
		}

		String infoDuringPin = displayedText[1];


		String promptMsg = terminal.registry.getLangString(terminal.getCardHolderDisplay().getLanguage(), "09");

		promptMsg = addPinPromptControlCharacters(promptMsg);

		return normaliseFontSize(amountDuringPin + NEWLINE_STRING + infoDuringPin + NEWLINE_STRING + promptMsg);
	}


	/**
	 * Hook left empty here; a subclass can wait before the PIN request is sent.
	 */
	protected void delayBeforePinEntry()
	{
	}


	/**
	 * Drops the five header bytes and the last byte of the APDU, so a 10-byte APDU yields the 4
	 * bytes at offsets 5 to 8. Pin cancel control 1 overrides any result with cancelled. Otherwise
	 * an 8E 0B reply (-114 is 0x8E as a signed byte) becomes PIN_TIME_OUT unless control is 2.
	 */
	protected byte[] doPin(byte[] pinDataAPDU, int timeout)
	{
		try
		{
			debugTime("[Verifone Vx610Driver doPin] pinDataAPDU:" + STSPacking.fromPackedByteSpaced(pinDataAPDU, 0, pinDataAPDU.length) +  " Timeout:" + timeout + "\n");
  		    byte[] pinData = new byte[pinDataAPDU.length-6];
			System.arraycopy(pinDataAPDU,5,pinData,0,pinData.length);
            debugTime("[Verifone Vx610Driver doPin] pinData:" + STSPacking.fromPackedByteSpaced(pinData, 0, pinData.length)+ "\n");
			delayBeforePinEntry();
			byte[] response = checkPIN(pinData, getPinPrompt());

	   		int ix = terminal.pinVerification.getPinCancelControl();
	   		debugTime("[VerifoneVx610IPDriver doPIN] checkPIN returns :" + STSPacking.fromPackedByte(response, 0, response.length) + " getPinCancelControl:" + ix + "\n");
	   		// Pin cancel control 1 cancels the PIN entry, 2 keeps the timeout response as it is
	   		if (ix == 1)
	   		{
	   		  response = STSPinVerification.PIN_TRANSACTION_CANCELLED;
	   		}
	   		else if ((response[0] == -114) && (response[1] == 11))
	   		{
				if (ix != 2)
				{
			 	    response=STSPinVerification.PIN_TIME_OUT;
				}
	   		}
			return response;
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-doPin] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	/**
	 * Data longer than 2 bytes carries a public key, which is loaded with sendKey before an
	 * enciphered PIN is requested; shorter data requests a plaintext PIN. The request is the
	 * display message as one tagged field under the GET_PIN code. The reply has a three-byte
	 * length at offset 4, the payload from 7, then two ASCII result digits.
	 */
	private  byte[] checkPIN(byte[] pinData, String dspMsg)
	{
		try
		{

			debugTime("[VerifoneVx610IPDriver checkPIN] dspMsg:" + dspMsg + "\n");

			byte[] response = null;

			if(pinData.length > 2)
			{
				// Get pinpad timeout
				int timeout = 0;
				try{
					// A missing or non-numeric registry timeout falls back to
					// DEFAULT_LOADKEY_TIMEOUT.
					timeout=Integer.parseInt(terminal.registry.getSmartCardReaderTimeout()) ;
				}
				catch (Exception e){timeout=DEFAULT_LOADKEY_TIMEOUT;}
				// Send the key to the pin pad
				debugTime("[VerifoneVx610IPDriver checkPIN] -data:" + STSPacking.fromPackedByteSpaced(pinData, 0, pinData.length)+ " dspMsg:" + dspMsg + "\n");
				debugTime("[VerifoneVx610IPDriver checkPIN] sendKey with timeout:" + timeout + "\n");
				byte[] resp = sendKey(pinData, timeout);
				debugTime("[VerifoneVx610IPDriver checkPin] : sendKey response" + STSPacking.fromPackedByte(resp, 0, resp.length) + "\n");
				// The key load counts as successful only when the reply's last two bytes are the
				// characters '0','0'.
				if(resp != null && resp.length >=2 && resp[resp.length-2] == (byte)0x30 && resp[resp.length-1] == (byte)0x30)
					{
					  // PIN pad returned OK
					}
				else
				{
					debugTime("[VerifoneVx610IPDriver checkPin] Got bad response to sendKey returning CARD_INTERFACE_GENERAL_ERROR\n");
			        return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
				}
			}

       		byte dspMsgBytes[] = STSLanguageUtilities.getSafeBytes(dspMsg);

			int dspMsgLength = dspMsgBytes.length;
       		// The payload is the tag (2), its length (2) and the message, so a 20-byte message
       		// gives 24, written as 00 00 18; the byte casts keep only the low eight bits, so 300
       		// gives 00 01 2C.
       		int payloadLength = dspMsgLength + 4;

			ByteArrayOutputStream commandStream = new ByteArrayOutputStream();

			commandStream.write(GET_PIN);
			commandStream.write((byte)(payloadLength/65536));
			commandStream.write((byte)(payloadLength/256));
			commandStream.write((byte)(payloadLength%256));
			if(pinData.length > 2)
				commandStream.write(ENCYPHERED_TAG);
			else
				commandStream.write(PLAINTEXT_TAG);
			commandStream.write((byte)(dspMsgLength/256));
			commandStream.write((byte)(dspMsgLength%256));
			commandStream.write(dspMsgBytes);

			int pinTimeout = terminal.registry.getPinVerificationTimeout();
			byte command[] = commandStream.toByteArray();
			debugTime("[VerifoneVx610IPDriver checkPIN] sending to transportLayer (timeout:"+pinTimeout+") :" + STSPacking.fromPackedByteSpaced(command, 0, command.length)+"\n");
			// An interrupt raised since the last transport call skips the PIN request and is
			// handled as no response.
			if (interruptTransportLayer)
			{
				// Immediate response due to customer interruption of a waiting command
				response =  STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			else
			{
				// Flagged as a customer action, so a timeout makes transportLayer send a cancel
				// and stop the prompt on the pad.
				response =  transportLayer(command, pinTimeout, true);
			}
			debugTime("[VerifoneVx610IPDriver checkPin] transportLayer returns:" + STSPacking.fromPackedByteSpaced(response, 0, response.length)+ "\n");
			// No answer becomes cancelled when pin cancel control is set and timeout otherwise.
			if (response[response.length-2]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]
				&& response[response.length-1]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])
			{
				debugTime("[VerifoneVx610IPDriver checkPin] WARNING SERIAL_PORT_NOT_RESPONDNG\n");
                return (terminal.pinVerification.getPinCancelControl()!=0?(STSSerialPortConstants.COMMAND_WAS_CANCELLED):(STSSerialPortConstants.TIMEOUT_HAS_EXPIRED));
			}

            debugBytes("[VerifoneVx610IPDriver checkPin] Respone from pin pad:",response,true);

            if(response == null  || response.length < 9)
			{
		   		return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
			}
			else // Got a valid respone from the pinpad
			{
            	int respLen = (response[4] & 0xFF) * 65536 + (response[5] & 0xFF) * 256 + (response[6] & 0xFF);
         		if(response.length < 9+respLen)
         		{
				 	return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				}
				else
				{
	            	byte payLoad[] = new byte[respLen];
            		System.arraycopy(response,7,payLoad,0,respLen);
					// Two ASCII digits give the code, so '0','4' gives 4 and the payload is
					// returned; any code not listed becomes a general card interface error.
					int  respCode= ((response[7+respLen]-(byte)0x30)*10)  + (response[8+respLen] -(byte)0x30);


                    debugBytes("[VerifoneVx610 checkPin] respCode:"+respCode + " payLoad:",payLoad,true);
					switch(respCode)
					{
				    	case 0:		return (payLoad);	  // Pin entered OK
				    	case 1:		return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;	  //invalid data transmitted
				    	case 4:		return (payLoad);	    // Pin entered OK/ offline PIN
				    	case 5:		return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				    	case 6:     return STSPinVerification.PIN_SKIPPED;
				    	case 7:     return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
				    	case 9:     return STSPinVerification.PIN_PAD_FAILURE;  //PIN pad in locked state
                         default:
							break;
					}

					return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
				}
		    }
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-checkPIN] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}


	/**
	 * Byte 2 of the key data picks the exponent and the modulus runs from byte 3 to the end. The
	 * payload is the exponent field (2 + 2 + 4 bytes) plus the modulus field (2 + 2 + modulus),
	 * which is modulus + 12, so a 128-byte modulus from 131 bytes of data gives 140, written as 00
	 * 00 8C.
	 */
	private byte[] sendKey(byte[] command, int timeout)
	{
		debugTime("[VerifoneVx610IPDriver sendKey] Entered with:" + STSPacking.fromPackedByteSpaced(command, 0, command.length) + "\n");
 		try
 		{
     		int modulusLength = command.length-3;  // The modulus follows the first 3 bytes
     		int payloadLength = modulusLength + 12;
			debugTime("[VerifoneVx610IPDriver sendKey] modulusLength:" + modulusLength + "\n");
			debugTime("[VerifoneVx610IPDriver sendKey] payloadLength:" + payloadLength + "\n");
			ByteArrayOutputStream commandStream = new ByteArrayOutputStream();

			byte response[];

			commandStream.write(LOAD_PIN_KEY);
			commandStream.write((byte)(payloadLength/65536));
			commandStream.write((byte)(payloadLength/256));
			commandStream.write((byte)(payloadLength%256));
			commandStream.write(EXPONENT_TAG);
			commandStream.write((byte)0);
			commandStream.write((byte)4);
			switch(command[2])
			{
				case 2:
					commandStream.write(EXPONENT_2);
				break;
				case 3:
					commandStream.write(EXPONENT_3);
				break;
				default:
					commandStream.write(EXPONENT_FF);
				break;
			}

			commandStream.write(MODULUS_TAG);
			commandStream.write(((modulusLength/256)&0xff));
			commandStream.write(((modulusLength%256)&0xff));
			commandStream.write(command,3,modulusLength);

			byte keyCommand[] = commandStream.toByteArray();
			debugTime("[VerifoneVx610IPDriver sendKey] :Command " + STSPacking.fromPackedByteSpaced(keyCommand, 0, keyCommand.length)+"\n");
			response = transportLayer(keyCommand, timeout);
			debugTime("[VerifoneVx610IPDriver sendKey] :Response:" + STSPacking.fromPackedByteSpaced(response, 0, response.length)+"\n");
			return (response);
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-sendKey] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}

	}


	/**
	 * Polls card status first so a swipe since the last poll lands in track2Data, then clears the
	 * buffer so each swipe is reported once.
	 */
	private byte[] readBackgroundTracks()
	{
		try
		{
			getCardStatus(globalTimeout);

		    byte[] response = build3TrackMSRResponseFromTrack2Response(track2Data);
		    clearMagStripeBuffer();
		    return response;
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-readBackgroundTracks] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	/**
	 * Produces three track entries and RESP_OK: empty track 1, the stored track 2 entry without
	 * its status word (or ERROR_TRACK when nothing but a status word is stored), and empty track
	 * 3. TRACK2_DATA_EMPTY yields 3 + 3 + 3 + 2 = 11 bytes.
	 */
	private byte[] build3TrackMSRResponseFromTrack2Response(byte[] track2)
	{
	    try
	    {
	   	 	// Output is EMPTY_TRACK, TRACK2 without its status bytes or ERROR_TRACK if not greater than 2 bytes, EMPTY_TRACK and RESP_OK

			ByteArrayOutputStream response = new ByteArrayOutputStream(track2.length - 2 + 2 * EMPTY_TRACK.length); // More than enough space

			// Write empty track 1
			response.write(EMPTY_TRACK);

			if (track2.length > 2)
			{
				// Track 2 data without its status bytes
				response.write(track2,  0, track2.length - 2);
			}
			else
			{
				response.write(ERROR_TRACK);
			}


			// Write empty track 3
			response.write(EMPTY_TRACK);

			response.write(STSSerialPortConstants.RESP_OK);

			byte[] responseBytes = response.toByteArray();

			debugBytes("[VerifoneVx610IPDriver-build3TrackMSRResponseFromTrack2Response returns", responseBytes);

			return responseBytes;
		}
		catch (Exception e)
		{
			debugTime("[VerifoneVx610IPDriver-build3TrackMSRResponseFromTrack2Response] Unexpected error " + e.getMessage() + "\n");
		    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
	}

	private byte[] buildNTrackMSRResponseFromTrack2Response(byte[] track2, byte[] tracks, int start, int length)
	{
	    try
	    {
			debugBytes("[VerifoneVx610IPDriver-buildNTrackMSRResponseFromTrack2Response tracks (start=" + start + " length=" + length, tracks);

	   	 	// Output is the track 2 data for each requested track 2 and EMPTY_TRACK for every other track

			ByteArrayOutputStream response = new ByteArrayOutputStream(track2.length - 2 + ((length - start) * EMPTY_TRACK.length)); // More than enough space

			for (int i = start; i < start + length; i++)
			{
				if (tracks[i] == 2)
				{
					// Track 2 data without its status bytes
					response.write(track2,  0, track2.length - 2);
				}
				else
				{
					response.write(EMPTY_TRACK);
				}
			}

			byte[] responseBytes = response.toByteArray();

			debugBytes("[VerifoneVx610IPDriver-buildNTrackMSRResponseFromTrack2Response returns", responseBytes);

			return responseBytes;
		}
		catch (Exception e)
		{
			debugTime("[VerifoneVx610IPDriver-build3TrackMSRResponseFromTrack2Response] Unexpected error " + e.getMessage() + "\n");
		    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
	}

	/**
	 * Replaces the stored track with the no-data marker rather than null, so later builds still
	 * find a status word to strip.
	 */
	private void clearMagStripeBuffer()
	{
            track2Data = NO_TRACK2_AVAILABLE;
	}


	 /**
	  * Supports track 2 only. When insertion polling is off it reads background tracks itself,
	  * which may fill msr. The stored reply must be at least 11 bytes and end in RESP_OK. The
	  * located entry is framed as ';' data '?' LRC status, so 4 data bytes give a 9-byte reply
	  * with the LRC over bytes 0 to 5. Without a track the plain RESP_OK is returned, and msr is
	  * cleared either way.
	  */
	 public synchronized byte[] getTrack(int trackNo)
	 {
	 		 try
			  {
			    debugTime("[VerifoneVx610IPDriver getTrack] Entered function with:" + trackNo + "\n");


				if (!state)
				{
						// Immediate response due to state
						return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				}

				if (trackNo != 2)
				{
		  			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
				}

				byte response[] = STSSerialPortConstants.RESP_OK;
 				// The loop body returns on its first pass.
 				while (true)
				{
			  		debugTime("[VerifoneVx610IPDriver getTrack]:while true;\n");
  			  		if (!cardInsertionStatusPolling.isEnabled())
  			  		{
  			  			debugTime("[VerifoneSC500Driver getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
			    		getBackgroundTracks(true);
 			    	}

 			    	byte[] magStripeData = msr;

  			    	if (magStripeData != null && magStripeData.length >= 11)
					{
						if ((magStripeData[magStripeData.length-2] == STSSerialPortConstants.RESP_OK[0]) && (magStripeData[magStripeData.length-1] == STSSerialPortConstants.RESP_OK[1]))
						{
						   	ByteSubsequence trackInfo = findTrack(magStripeData, trackNo);
							if (trackInfo != null)
							{
						 		response = new byte[trackInfo.length + 5];
								System.arraycopy(magStripeData, trackInfo.start, response, 1, trackInfo.length);
						 		response[0] = START_SENTINEL;
					     		response[response.length-4] = END_SENTINEL;
						 		response[response.length-3] = calculateLRC(response, 0, response.length-3);
						 		response[response.length-2] = STSSerialPortConstants.RESP_OK[0];
						 		response[response.length-1] = STSSerialPortConstants.RESP_OK[1];
						 	}
						}
					}
					msr = null;
 		  			debugTime("[VerifoneVx610IPDriver getTrack] returns:" + STSPacking.fromPackedByte(response, 0, response.length) + "\n");
						return response;
				}

		  }
		  catch (Exception e)
		  {
		   		if(isDebugOn()) {
			    	debugTime("[VerifoneVx610IPDriver-getTrack] ERROR :" + e.getMessage() + "\n");
			     	e.printStackTrace();
			    }
			  	return (new STSCardReaderException(e.toString()).getErrorResponse());
		  }
	}

	/**
	 * XORs bytes from start up to but not including end, then sets bits 4 and 5; ';' (0x3B) XOR
	 * '?' (0x3F) gives 0x04, returned as 0x34.
	 */
	private byte calculateLRC(byte[] data, int start, int end)
	{
		 int lrc = 0;
		 for (int i = start; i < end; i++)
		 {
		 	lrc ^= data[i];
		 }

		// Always set bits 4 and 5 of the LRC

		return (byte) (lrc | 0x30);
	}



 	/**
 	 * Walks entries of a status byte, a two-byte length and the data, counting tracks from 1;
 	 * track 2 starts at 3 + the length of track 1. An entry that reaches or passes the end gives
 	 * null, so the trailing status word is never counted as track data.
 	 */
 	public ByteSubsequence findTrack(byte[] data, int trackToFind)
	{
		int offset = 0;
		int track = 1;
		while (offset + 3 < data.length)
		{
			int length = (data[offset + 1] << 8) + data[offset + 2];
			if (offset + 3 + length >= data.length)
			{
				return null;
			}
			else if (track == trackToFind)
			{
				return new ByteSubsequence(offset + 3, length);
			}
			else
			{
				offset += length + 3;
				track++;
			}
		}

		return null;
	}

	/**
	 * Index of the count-th ';' in the array, or -1 when there are fewer.
	 */
	public int findStartSentinel(byte[] data, int count)
	{
		int found = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == START_SENTINEL)
			{
				found++;
				if (found == count)
				{
					return i;
				}
			}
		}

		return -1;
	}

	public int findEndSentinel(byte[] data, int start)
	{
		for (int i = start; i < data.length; i++)
		{
			if (data[i] == END_SENTINEL)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Index just after the first '?' at or after start, or -1 when there is none or it is the last
	 * byte; a missing sentinel gives -1 + 1 = 0, which fails the range test.
	 */
	public int findLrc(byte[] data, int start)
	{
		int lrc = findEndSentinel(data, start) + 1;

		if (lrc > 0 && lrc < data.length)
		{
			return lrc;
		}
		else
		{
			return -1;
		}
	}


	/**
	 * clearBuffer drops msr even when the driver is closed. An OK reply resets the failure
	 * countdown and is kept only when it holds track data. A failed read only decrements the
	 * countdown, so a few missed polls do not lose a swipe. The raw reply is returned whatever
	 * happens to msr.
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer)
	{
		try
		{
			 debugTime("[VerifoneVx610IPDriver getBackgroundTracks] entered function with " + clearBuffer + "\n");
			 byte response[]=null;

			if(clearBuffer)
				msr = null;  //clear msr buffer

			if (!state)
			{
							// Immediate response due to state
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			if(getReadMode() != 1)
			{
		 		return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}

			debugTime("[VerifoneVx610IPDriver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");

			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
			debugTime("[VerifoneVx610IPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" + STSPacking.fromPackedByteSpaced(response, 0, response.length) +"\n");
			if( (response.length > 1) &&
		    	 (response[response.length-2] == (byte)0x8E) && (response[response.length-1] == (byte)0x0C) )
		    {
		    	// Background MSR is not enabled, enable it and read again
		    	exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
		    	debugTime("[VerifoneVx610IPDriver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
		    	response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		    	debugTime("[VerifoneVx610IPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" + STSPacking.fromPackedByteSpaced(response, 0, response.length) +"\n");
		    }

			if ( (response.length > 1) &&
		    	 (response[response.length-2] == STSSerialPortConstants.RESP_OK[0]) && (response[response.length-1] == STSSerialPortConstants.RESP_OK[1]) )
			{
				msrCount = MAXMSRCOUNT;
				if(response.length > MIN_VALID_MSR_BYTES)
				{
					debugTime("[VerifoneVx610IPDriver getBackgroundTracks] Tracks contain some data, Storing data\n");
					msr = response;//Storing mag stripe data
				}
			}
			else
			{
				debugTime("[VerifoneVx610IPDriver getBackgroundTrakcs] decrementing msrcount :" +  msrCount + " until 0 before clearing mag buffer\n");
				msrCount--;
				if(msrCount < 0)
				{
					msrCount = MAXMSRCOUNT;
					debugTime("[VerifoneVx610IPDriver getBackgroundTrakcs] Reached maximum count storing NULL\n");
					msr = null;
				}
			}
			 return response;
	 	}
		catch (Exception e)
		{
			if(isDebugOn()) {
		 	   debugTime("[VerifoneVx610IPDriver-getBackgroundTracks] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}


	/**
	 * Not synchronized, so it can run while another thread is blocked in transportLayer; the
	 * cancel is sent without waiting for a reply.
	 */
	public  void interruptTransportLayer()
	{
		interruptTransportLayer = true;
		interruptWaitForEvent = true;

		sendCancelCommand();
	}

	/**
	 * Sends the whole APDU as the payload of an exchange command and returns the reply payload, or
	 * a mapped error status when the reply is not OK.
	 */
	private byte[] doExchangeAPDU(byte[] command, int timeout)
	{
		try
		{
			int commandLength = command.length;

			ByteArrayOutputStream commandStream = new ByteArrayOutputStream();

			commandStream.write(EXCHANGE_DATA);
			commandStream.write((byte)(commandLength/65536));
			commandStream.write((byte)(commandLength/256));
			commandStream.write((byte)(commandLength%256));
			commandStream.write(command);
			byte[] vx610Response = transportLayer(commandStream.toByteArray(), timeout);

			return extractVx610Data(vx610Response);

		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-doExchangeAPDU] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	private byte[] getAnswerToReset(int timeout)
	{
		try
		{
			debugTime("[VerifoneVx610IPDriver getAnswerToReset] Entered function timeout:" + timeout + "\n");

			byte[] vx610response = transportLayer(CARD_STATUS, timeout);
			byte[] response = vx610ResponseProcessing(vx610response);

			// vx610ResponseProcessing returns the RESP_OK constant object itself, so this
			// reference comparison tells success apart.
			if (response != STSSerialPortConstants.RESP_OK)
			{
							// Card status failed
				return response;
			}

			cardStatus = vx610response[7];
			if  ((cardStatus & CARD_HAS_ATR)== CARD_HAS_ATR) //CARD IN Slot and has ATR
			{
				debugTime("[VerifoneVx610IPDriver getAnswerToReset]CARD IN SLOT AND ATR -> Send APDU for ATR\n");
				byte[] atrResponse = transportLayer(CARD_DATA_GET_ATR, timeout);
				response = vx610ResponseProcessing(atrResponse);

				if (response == STSSerialPortConstants.RESP_OK)
				{
					// The ATR starts at offset 11 and the reply ends in two result characters,
					// which are overwritten with RESP_OK; a 20-byte reply yields a 9-byte ATR with
					// its status.
					byte[] atr = new byte[atrResponse.length-11];
					System.arraycopy(atrResponse,11,atr,0,atr.length);
					atr[atr.length-2] = STSSerialPortConstants.RESP_OK[0];
					atr[atr.length-1] = STSSerialPortConstants.RESP_OK[1];
					debugTime("[VerifoneVx610IPDriver getAnswerToReset] returning ATR:" + STSPacking.fromPackedByte(atr, 0, atr.length)+"\n");
					return atr;   // success
				}
				else
				{
					// Error response from command
					debugTime("[VerifoneVx610IPDriver getAnswerToReset] Error response :" + STSPacking.fromPackedByte(response, 0, response.length)+ "\n");
					return response;
				}
			}
			else if  ((cardStatus & CARD_IN_SLOT_NO_ATR)== CARD_IN_SLOT_NO_ATR) //CARD IN Slot but no ATR!
			{
				debugTime("[VerifoneVx610IPDriver getAnswerToReset] No ATR \n");
				return STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD;
			}
			else
			{
				debugTime("[VerifoneVx610IPDriver-getAnswerToReset] CARD NOT IN SLOT\n");
				return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
			}



		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[VerifoneVx610IPDriver-getAnswerToReset] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	/**
	 * Besides reporting the slot, a swipe with track 2 is read, stored in track2Data and cleared
	 * on the reader, so every status poll, including background and ATR paths, captures swipes.
	 */
	private byte[] getCardStatus(int timeout)
	{
		try
		{
			boolean cardin = false;
			debugTime("[VerifoneVx610IPDriver getCardStatus] Entered function\n");

			byte[] vx610response = transportLayer(CARD_STATUS, timeout);

			byte[] response = vx610ResponseProcessing(vx610response);
			if (response != STSSerialPortConstants.RESP_OK)
			{
				return response;
			}

			cardStatus = vx610response[7];
			if  ((cardStatus & CARD_SWIPED)==CARD_SWIPED) //CARD Swiped
			{
				debugTime("[VerifoneVx610IPDriver getCardStatus] ***************** CARD SWIPED ***********************\n");
				if  ((cardStatus & CARD_HAS_TRACK2)==CARD_HAS_TRACK2) //CARD HAS Track 2
				{
    				debugTime("[VerifoneVx610IPDriver getCardStatus] ***************** CARD HAS TRACK 2 ***********************\n");
					track2Data = readTrack2Data(timeout);
				 	clearCardReaderTrack2Data(timeout);
				}
				else
				{
    				debugTime("[VerifoneVx610IPDriver getCardStatus] ***************** CARD does NOT have TRACK 2 ***********************\n");
				}
			}

			if  ((cardStatus & CARD_IN_ICC_SLOT)==CARD_IN_ICC_SLOT) //CARD IN Slot
			{
				debugTime("[VerifoneVx610IPDriver getCardStatus] Returns CARD IN\n");
				return RESP_CARD_IN;
			}
			else
			{
				debugTime("[VerifoneVx610IPDriver getCardStatus] Returns CARD OUT\n");
				return RESP_CARD_OUT;
			}
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[VerifoneVx610IPDriver-getCardStatus] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}

	/**
	 * Hook: when true, readTrack2Data skips one leading byte and two trailing bytes of the track
	 * data.
	 */
	protected boolean track2DataIncludesSentinels(byte[] data, int start, int length)
	{
		return false;
	}

	/**
	 * Needs an OK reply tagged 'T','2' at offsets 7 and 8, with the data length in the single byte
	 * at offset 10 and the data from 11. The result is a track entry (status 0, two-byte length,
	 * data) followed by RESP_OK, so 37 data bytes give 42 bytes. A length that does not fit, or
	 * any error, gives TRACK2_DATA_EMPTY.
	 */
	private byte[] readTrack2Data(int timeout)
	{
		debugTime("[VerifoneVx610IPDriver-readTrack2Data] Entered");

		byte[] sc5000Response = transportLayer(CARD_DATA_GET_TRACK2, timeout);

		byte[] resp = vx610ResponseProcessing(sc5000Response);
		if (resp == STSSerialPortConstants.RESP_OK && sc5000Response[7] == 'T' && sc5000Response[8] == '2')
		{
			int length = sc5000Response[10];
            if (length+10>sc5000Response.length)
            {
   				return TRACK2_DATA_EMPTY;
            }
			else
			{
				debugTime("[VerifoneVx610IPDriver getCardStatus] Length of track 2 data:" + length  + "\n");

				int start;
				if (track2DataIncludesSentinels(sc5000Response, 11, length))
				{
					start = 12;
					length -= 3;
				}
				else
				{
					start = 11;
				}
				debugTime("[VerifoneVx610IPDriver getCardStatus] Taking " + length + " bytes starting at " + start + "\n");

				byte[] data = new byte[length+5];
				data[0] = (byte)0;
				data[1] = (byte)(length>>8);
				data[2] = (byte)(length);
				System.arraycopy(sc5000Response,start,data,3,length);
				data[data.length-2] = STSSerialPortConstants.RESP_OK[0];
				data[data.length-1] = STSSerialPortConstants.RESP_OK[1];
				debugTime("[VerifoneVx610IPDriver getCardStatus] track 2 data:" + STSPacking.fromPackedByteSpaced(data, 0, data.length) + "\n");
				return data;
			}
		}
		else
		{
				// Error response from command
			debugTime("[VerifoneVx610IPDriver getCardStatus] Bad response to get track2 data:" + STSPacking.fromPackedByteSpaced(resp, 0, resp.length)+ "\n");
			return TRACK2_DATA_EMPTY;
		}
	}



	private void clearCardReaderTrack2Data(int timeout)
	{
		transportLayer(RESET_WITHOUT_CLS, timeout);
	}


	/**
	 * Replaces each real '\n' with the three-character newline marker; StringTokenizer returns the
	 * delimiters as tokens, so "A\nB" becomes "A" marker "B".
	 */
	private String replaceNewlineCharacters(String input)
	{
		StringBuffer output = new StringBuffer(input.length() * 2);

		StringTokenizer tokens = new StringTokenizer(input, "\n", true);

		while (tokens.hasMoreTokens())
		{
			String nextLine = tokens.nextToken();
			if (nextLine.equals("\n"))
			{
				output.append(NEWLINE_STRING);
			}
			else
			{
				output.append(nextLine);
			}
		}

		return output.toString();
	}

	private boolean splitAndStoreDisplayText(String[] screen, String text, int line)
	{
		int offset = 0;

		int newlineStringLength = NEWLINE_STRING.length();

		boolean hasAnythingChanged = false;
		for (; line <= screen.length; line++)
		{
			int newline = text.indexOf(NEWLINE_STRING, offset);

			String newText;
			if (newline >= 0)
			{
				newText = text.substring(offset, newline);
			}
			else
			{
				newText = text.substring(offset);
			}

			if (!newText.equals(screen[line-1]))
			{
				hasAnythingChanged = true;
			}

			screen[line-1] = newText;

			if (newline < 0)
			{
				break;
			}

			offset = newline + newlineStringLength;
		}

		return hasAnythingChanged;
	}

	private byte[] displayTextLine(int line, String str, int timeout)
	{
		debugTime("*********  DISPLAY TEXT LINE **********:line:" + line + " str:" + str + "\n");
		str = replaceNewlineCharacters(str);

		// Lines are one-based, so 0 and anything past the mirrored rows are rejected.
		if (line > displayedText.length)
		{
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		else if (line == 0)
		{
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
		boolean hasAnythingChanged = splitAndStoreDisplayText(displayedText, str, line);

			// Optimise display to avoid strobing
		if (!hasAnythingChanged)
		{
			return STSSerialPortConstants.RESP_OK;
		}

		// Any change redraws the whole screen from the mirror in one command.
		return displayTextLines(displayedText, timeout);
	}


	//Separate method so that we can display multiple lines at a time
	private byte[] displayTextLines(String[] displayedText, int timeout)
	{
		debugTime("[VerifoneVx610IPDriver-displayTextLines]\n");
		try
		{
		    // Joins every mirrored row with the newline marker into one display payload, preceded
		    // by the font prefix chosen from the first row. Rows "A","","","" give the small font
		    // marker, a newline marker, "A" and three more newline markers.
		    ByteArrayOutputStream displayedTextBuffer = new ByteArrayOutputStream();

			for (int i=0; i<displayedText.length; i++)
			{
				if (i == 0)
				{
					displayedTextBuffer.write(STSLanguageUtilities.getSafeBytes(prefixForDisplayedText(displayedText[i])));
				}
				else
				{
					displayedTextBuffer.write(NEWLINE);
				}

				displayedTextBuffer.write(STSLanguageUtilities.getSafeBytes(displayedText[i]));
			}

			int commandLength = displayedTextBuffer.size();

			ByteArrayOutputStream command = new ByteArrayOutputStream();

			command.write(DISPLAY_MESSAGE);
			command.write((byte)(commandLength/65536));
			command.write((byte)(commandLength/256));
			command.write((byte)(commandLength%256));
			command.write(displayedTextBuffer.toByteArray());
			byte[] response = transportLayer(command.toByteArray(), timeout);
        	byte[] stsResponse = vx610ResponseProcessing(response);
			return stsResponse;
		}
		catch (IOException e)
		{
         		return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private byte[] clearDisplay(int timeout)
	{
		debugTime("[VerifoneVx610 - clearDisplay] Entered function\n");
		try
		{
	      displayedText[0] = "                ";
	     	for(int i=1;i<displayedText.length;i++)
	       {
	     	displayedText[i] = "";
	       }

			ByteArrayOutputStream command = new ByteArrayOutputStream();

			command.write(DISPLAY_MESSAGE);
			command.write(0);
			command.write(0);
			// The payload is exactly the three-byte newline marker.
			command.write(3);		// Length of NEWLINE
			command.write(NEWLINE);
			byte[] response = transportLayer(command.toByteArray(), timeout);
        	byte[] sc5000resp = vx610ResponseProcessing(response);
			return sc5000resp;
		}
		catch (IOException e)
		{
        	return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Each line gets the current justification and font first; a newline marker is added unless
	 * the text already ends with one. It is buffered when printing waits for eject and sent at
	 * once otherwise.
	 */
	private byte[] printTextLine(String str, int timeout)
	{
		debugTime("[VerifoneVx610IPDriver-printTextLine] " + str + "\n");

		try
		{

			ByteArrayOutputStream payload = new ByteArrayOutputStream(str.length() + 10);
			// Add the print font/justification commands
			writeVerifoneFormattedPrint(payload, str);
			if (!str.endsWith(NEWLINE_STRING))
			{
				payload.write(NEWLINE, 0, NEWLINE.length);
			}

			if (printOnEject)
			{
				return addToPendingBytes(payload, false, timeout);
			}
			else
			{
				return sendPrintCommand(payload.toByteArray(), timeout);
			}
		}
		catch (IOException e)
		{
			debugError("[VerifoneVx610IPDriver-printTextLine]", e);
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private byte[] sendPrintCommand(byte[] printData, int timeout)
	{
		int commandLength = printData.length;

		ByteArrayOutputStream command = new ByteArrayOutputStream();

		command.write(PRINT_MESSAGE, 0, PRINT_MESSAGE.length);
		command.write((byte)(commandLength/65536));
		command.write((byte)(commandLength/256));
		command.write((byte)(commandLength%256));
		command.write(printData, 0, printData.length);

		// An out-of-paper reply is retried once; whatever the second attempt returns, including
		// out of paper again, is passed back.
		int attempt = 1;
		while (true)
		{
			byte[] response = transportLayer(command.toByteArray(), timeout);
        	byte[] sc5000resp = vx610ResponseProcessing(response);

			// On paper out the message is sent once more
			if (attempt < 2 && (sc5000resp[0] == STSSerialPortConstants.PRINTER_OUT_OF_PAPER[0] && sc5000resp[1] == STSSerialPortConstants.PRINTER_OUT_OF_PAPER[1]))
			{
				attempt++;

				debugTime("PRINTER_OUT_OF_PAPER\n");
			}
			else
			{
				return sc5000resp;
			}
		}
	}


	private byte[] addToPendingBytes(ByteArrayOutputStream newBytes, boolean forceSendCommand, int timeout)
	{
		return addToPendingBytes(newBytes.toByteArray(), forceSendCommand, timeout);
	}

	/**
	 * When the new bytes would push the buffer past MAX_PRINTABLE_CHARACTERS, the buffer is
	 * printed first. If that fails, the error is returned and the new bytes are not added. With
	 * 450 bytes buffered, adding 60 prints the 450 and then holds the 60.
	 */
	private byte[] addToPendingBytes(byte[] newBytes, boolean forceSendCommand, int timeout)
	{
		if (isDebugOn())
		{
			debugBytes("[VerifoneVx610IPDriver-addToPendingBytes] forceSendCommand=" + forceSendCommand + " timeout=" + timeout, newBytes);
		}

		try
		{
			if (pendingPrintText.size() + newBytes.length > MAX_PRINTABLE_CHARACTERS)
			{
				if (isDebugOn())
				{
					debugTime("[VerifoneVx610IPDriver-addToPendingBytes] Printing existing buffer " + pendingPrintText.size() + "+" + newBytes.length + ">" + MAX_PRINTABLE_CHARACTERS);
				}

				byte[] response = sendPendingBytes(timeout);
				if (response.length < 2 || response[response.length-2] != STSSerialPortConstants.RESP_OK[0] || response[response.length-1] != STSSerialPortConstants.RESP_OK[1])
				{
					return response;
				}
			}

			if (isDebugOn())
			{
				debugTime("[VerifoneVx610IPDriver-addToPendingBytes] Adding new characters");
			}

			pendingPrintText.write(newBytes);

			if (forceSendCommand)
			{
				return sendPendingBytes(timeout);
			}
			else
			{
				return STSSerialPortConstants.RESP_OK;
			}
		}
		catch (IOException e)
		{
			debugError("[VerifoneVx610IPDriver-addPendingBytes]", e);

	    		return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * The buffer is reset in finally, so text is never printed twice even when sending fails.
	 */
	private byte[] sendPendingBytes(int timeout) throws IOException
	{
		debugTime("[VerifoneVx610IPDriver-sendPendingBytes]");

		byte[] response;

		try
		{
			response = sendPrintCommand(pendingPrintText.toByteArray(), timeout);
		}
		finally
		{
			pendingPrintText.reset();
		}

		debugBytes("[VerifoneVx610IPDriver-sendPendingBytes] returned", response);
		return response;
	}


	/**
	 * Byte 3 arrives as a signed byte, so 0xFF is -1 and needs the mask. One newline marker goes
	 * out per two half lines, rounded up: 5 gives 3 and 0xFF becomes 14, giving 7. With print on
	 * eject this also forces the whole buffer out. Otherwise, for 0 half lines printTextLine still
	 * adds a single newline.
	 */
	private byte[] formFeed(int halfLines, int timeout)
	{
		debugTime("[VerifoneVx610IPDriver-formFeed] halfLines=" + halfLines + " timeout=" + timeout);

		StringBuffer lines = new StringBuffer();

		if ((halfLines & 0x00FF) == 0xFF)
		{
			// 0xFF means as much paper as possible, we send 14 half lines
			halfLines = 14;
		}

		for (int i = 0; i < halfLines; i += 2)
		{
			lines.append(NEWLINE_STRING);
		}

		if (printOnEject)
		{
			return addToPendingBytes(lines.toString().getBytes(), true, timeout);
		}
		else
		{
			return printTextLine(lines.toString(), timeout);
		}
	}

	private byte[] applicationSelection(byte[] command, int timeout)
	{
		try
		{
			// The AID list starts at offset 19, so a shorter command cannot be valid.
			if (command.length < 19)
			{
				// Command too short
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			Vector aidList = getAIDList(command);

			byte[] payload = getAIDPayload(MENU_HEADER, aidList);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(APPL_SELECTION);
			stream.write((byte)(payload.length/65536));
			stream.write((byte)(payload.length/256));
			stream.write((byte)(payload.length%256));
			stream.write(payload);
			// Bytes 6 to 9 give a big-endian timeout passed to the socket as milliseconds,
			// replacing the terminal's timeout for this prompt.
			int appSelTimeout = ((command[6] & 0xFF) * 0x1000000) + ((command[7] & 0xFF) * 0x10000) + ((command[8] & 0xFF) * 0x100) + (command[9] & 0xFF);
			byte[] response = transportLayer(stream.toByteArray(), appSelTimeout, true);
			
			if (response[response.length-2]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]
						&& response[response.length-1]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])
			{
				debugTime("[VerifoneVx610IPDriver-applicationSelection] WARNING - SERIAL_PORT_NOT_RESPONDING sendCancelIfRequired\n");
				return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
			}
			
			return appSelResponseProcessing(response);
		}
		catch (IOException e)
		{
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * A selection reply must carry exactly two payload bytes, the item number as two ASCII digits;
	 * the units digit at offset 8 minus '1' gives the zero-based index, so "03" gives 2.
	 */
	private byte[] appSelResponseProcessing(byte[] vx610Response)
	{
		byte[] resp = vx610ResponseProcessing(vx610Response);

		if (resp != STSSerialPortConstants.RESP_OK)
		{
			return resp;
		}

		int respLen = (vx610Response[4] & 0xFF) * 65536 + (vx610Response[5] & 0xFF) * 256 + (vx610Response[6] & 0xFF);
		if (vx610Response.length < 7+respLen)
 		{
			// Response does not match required length
		 	return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		if (respLen != 2)
		{
			return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;

		}


		byte[] appSelResponse = new byte[3];
		appSelResponse[0] = (byte)(vx610Response[8]-'1');      // The selected item minus 1 because the code uses a zero base
		appSelResponse[1] = STSSerialPortConstants.RESP_OK[0];
		appSelResponse[2] = STSSerialPortConstants.RESP_OK[1];
		return appSelResponse;
	}

	// Builds the menu payload: header tag and text followed by numbered items
	private byte[] getAIDPayload(byte[] header, Vector aidList) throws IOException
	{
		// After the header tag, its two-byte length and text, each item is a two-digit ASCII
		// number counting from 01, a two-byte length and the item bytes; "ABC" as the third item
		// becomes '0','3',0,3,'A','B','C'.
		ByteArrayOutputStream payload = new ByteArrayOutputStream();

		payload.write(MENU_HEADER_TAG);
		payload.write(header.length/256);
		payload.write(header.length%256);
		payload.write(header);

		int ix = 0;
		Enumeration e = aidList.elements();
		while (e.hasMoreElements())
		{
			byte[] item = ((ByteArrayOutputStream) e.nextElement()).toByteArray();
			payload.write('0' + ((ix + 1)/10));
			payload.write('0' + ((ix + 1)%10));
			payload.write(item.length/256);
			payload.write(item.length%256);
			payload.write(item);
			ix++;
		}

		return payload.toByteArray();
	}

	// Splits the comma separated application list, a comma escaped with a backslash is part of the item
	private Vector getAIDList(byte[] command)
	{
		// The final byte of the command is never read. For "A\,B,C" at offset 19, the escaped
		// comma is skipped by moving only the search position, the item from 19 to the next comma
		// has its backslash removed to give "A,B", and the rest up to the last byte gives "C".
		Vector result = new Vector();

		int startPos = 19;  // Right after the fixed part of the command
		int searchPos = startPos;

		while (startPos < command.length-1)
		{
			int endPos = indexOf(command, searchPos, ',');

			if (endPos == -1)
			{
				endPos = command.length - 1;
			}

			if ((endPos < command.length - 1) && (endPos > 0) && (command[endPos-1]=='\\'))	// Escaped comma in string
			{
				searchPos = endPos + 1;
				continue;
			}
			else
			{
				ByteArrayOutputStream item = new ByteArrayOutputStream();

				int ix = 0;
				for (int iy = startPos;iy < endPos;iy++) // Escape character remover
				{
					if (((iy+1) < endPos) && (command[iy]=='\\') && (command[iy+1]==','))
					{
						continue;
					}
					item.write(command[iy]);
                    ix++;
				}


				result.addElement(item);

				startPos = endPos + 1;
				searchPos = startPos;
			}
		}
		return result;
	}


	/**
	 * Unlike applicationSelection the header comes from the command; a header that overruns the
	 * command is rejected through the exception that getMenuHeader throws.
	 */
	private byte[] selectFromMenu(byte[] command, int timeout)
	{
		// Get the payload
		try
		{
			if (command.length < 12)
			{
				// Command too short
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			Vector aidList = getMenuList(command);

			byte[] payload = getAIDPayload(getMenuHeader(command), aidList);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(APPL_SELECTION);
			stream.write((byte)(payload.length/65536));
			stream.write((byte)(payload.length/256));
			stream.write((byte)(payload.length%256));
			stream.write(payload);
			int appSelTimeout = ((command[6] & 0xFF) * 0x1000000) + ((command[7] & 0xFF) * 0x10000) + ((command[8] & 0xFF) * 0x100) + (command[9] & 0xFF);
			byte[] response = transportLayer(stream.toByteArray(), appSelTimeout, true);
			if (response[response.length-2]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]
			    && response[response.length-1]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])
		    {
				debugTime("[VerifoneVx610IPDriver-applicationSelection] WARNING - SERIAL_PORT_NOT_RESPONDING sendCancelIfRequired\n");
				return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
     		}
			return appSelResponseProcessing(response);
		}
		catch (IOException e)
		{
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
		catch (STSCardReaderException e)
		{
			return e.getErrorResponse();
		}
	}

	/**
	 * Byte 6 is the header length and the text starts at byte 7; at least two more bytes must
	 * follow the header.
	 */
	private byte[] getMenuHeader(byte[] command) throws STSCardReaderException
	{
		// First index is 5
		int offset = 5;
		int length = command[offset + 1];

		if (offset + 2 +length >= (command.length - 1))
		{
			throw new STSCardReaderException(STSSerialPortConstants.INVALID_INSTRUCTION);
		}

		byte[] result = new byte[length];
		System.arraycopy(command, offset + 2, result, 0, length);

		return result;
	}

	/**
	 * Items start at 8 + header length, one byte past the header text. Each is a code-table byte,
	 * a length byte and the text, so a 5-byte header puts the first item at 13. Parsing stops when
	 * fewer than four bytes remain or an item would run past the end.
	 */
	private Vector getMenuList(byte[] command)
	{
		Vector result = new Vector();

		// First index is dependant on the length of the first part of the message
		int offset = 5;
		offset += 2 + (command[offset + 1] & 0xFF) + 1;

		while (offset < (command.length - 3))
		{
			int codetable = command[offset] & 0xFF;
			int length = command[offset + 1] & 0xFF;

			if (offset + 2 + length >= command.length)
			{
				// Length went off the end of the command
				break;
			}

			ByteArrayOutputStream item = new ByteArrayOutputStream(length);
			item.write(command, offset + 2, length);

			result.addElement(item);

			offset = offset + 2 + length;
		}

		return result;
	}

	/**
	 * Stops background insertion polling so its status reads cannot consume the events being
	 * waited for. Stale swipe data and the last status are cleared first. Each poll waits for the
	 * remaining time, but never less than globalTimeout. In one reply Enter is checked first, then
	 * ESC, then a swipe, then card insertion; other keys are ignored.
	 */
	private byte[] waitForEvent(byte[] command, int timeout)
	{
  		cardInsertionStatusPolling.stop();
     	interruptWaitForEvent = false;

     	try {
			int targetEvents = command[3];

			// The reply is deliberately not checked; only the clearing matters before polling
			// starts.
			clearCardReaderTrack2Data(timeout);  // Ignore the subsequent response as we are worried about being too slow to check rather than the operation failing

			if (canCardStatusReturnKeyPress())
			{
				transportLayer(CARD_STATUS_EXTENDED, timeout);             // Clear last card status
			}
			else
			{
				transportLayer(CARD_STATUS, timeout);             // Clear last card status
			}

			long endTime = System.currentTimeMillis() + timeout;

			while (true)
			{
				long now = System.currentTimeMillis();
				if (now >= endTime)
				{
					// Immediate response due to module timeout
					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
				}

				if (interruptWaitForEvent)
				{
					// Immediate response due to customer interruption of a waiting command
					return STSSerialPortConstants.COMMAND_WAS_CANCELLED;
				}

				int nextTimeout = (int) (endTime - now);

				if (nextTimeout < globalTimeout)
				{
					nextTimeout = globalTimeout;
				}

				byte[] vx610response;

     			if (canCardStatusReturnKeyPress())
				{
					vx610response = transportLayer(CARD_STATUS_EXTENDED, nextTimeout);
				}
				else
				{
					vx610response = transportLayer(CARD_STATUS, nextTimeout);
				}

				// A reply too short to hold a status byte ends the wait with its mapped status.
				if (vx610response.length < 10)
				{
					return vx610ResponseProcessing(vx610response);
				}

				int vx610events = vx610response[7] & 0xFF;

    			int stsEvents = 0;
				if (((vx610events & ENTER_KEY_PRESSED) != 0)
				  && ((targetEvents & STS_EVENT_KEY) != 0))
				{
					return new byte[] {STS_EVENT_KEY, 0x0D, STSSerialPortConstants.RESP_OK[0], STSSerialPortConstants.RESP_OK[1]};
				}

				// For other key presses only ESC is reported, the key code is found in the "KP" data
				else if (((vx610events & OTHER_KEY_PRESSED) != 0) && ((targetEvents & STS_EVENT_KEY) != 0))
				{
					byte keyCode = 0;

					// The key code is the byte at offset 12 of a 'K','P' entry; only ESC is
					// reported.
					if (vx610response.length > 13)
					{
						if (vx610response[8] == 'K' && vx610response[9] == 'P')
						{
							keyCode = vx610response[12];
						}
					}

					if (keyCode == ESCAPE)
					{
						return new byte[] {STS_EVENT_KEY, keyCode, STSSerialPortConstants.RESP_OK[0], STSSerialPortConstants.RESP_OK[1]};
					}
				}
				if (((vx610events & CARD_HAS_TRACK2)!=0) && ((targetEvents & STS_EVENT_SWIPED) != 0))
				{
					// The swipe is returned in three-track form after the event byte and also
					// cleared on the reader so it is not reported again.
					byte[] msrData = readTrack2Data(timeout);
					msrData = build3TrackMSRResponseFromTrack2Response(msrData);

					clearCardReaderTrack2Data(timeout);

					byte[] response = new byte[msrData.length + 1];
					response[0] = STS_EVENT_SWIPED;
					System.arraycopy(msrData, 0, response, 1, msrData.length);
					return response;
				}
				if (((vx610events & CARD_IN_ICC_SLOT)!=0) && ((targetEvents & STS_EVENT_ICC) != 0))
				{
					return new byte[] {STS_EVENT_ICC, STSSerialPortConstants.RESP_OK[0], STSSerialPortConstants.RESP_OK[1]};
				}
			}
			} finally 
			{
     			// Polling restarts only when listeners exist and no card is powered, which keeps
     			// it from disturbing a card session.
     			if (eventListeners.size() > 0 && !cardOn)
     			{
     				// Resume card insertion polling
     				cardInsertionStatusPolling.start();
     			}
 		}
	}

	/**
	 * Byte 2 must be 0 and byte 3 picks the mode: 0 for one keystroke, 1 and 3 for digits, 2 and 4
	 * for currency; modes 3 and 4 also carry a default value.
	 */
	private byte[] readKeypad(byte[] command, int timeout, String defaultValue)
	{
		if (command[2] != 0x00)
		{
			return STSSerialPortConstants.INVALID_PARAMETERS;
		}

		switch (command[3])
		{
			case 0:		// Single keystroke
			{
				return readKeystroke(command, timeout);
			}
			case 1:
			case 3:
			{
				byte[] response1 = readKeypadSecure(command, timeout, false);

				return response1;
			}

			case 2:
			case 4:		// Currency entry
			{
				return readKeypadSecure(command, timeout, true);
			}
			default:
			{
				return STSSerialPortConstants.INVALID_PARAMETERS;
			}
		}
	}

	private byte[] readKeystroke(byte[] command, int timeout)
	{
		// The keypad timeout is in seconds, about timeout / 1111 with a minimum of 1. An 8-byte
		// command overrides it with bytes 5 and 6 in milliseconds, so 0x1F40 (8000) gives 8 s. The
		// transport wait is then raised to at least 8 * 1100 = 8800 ms so the socket outlasts the
		// pad.
		int timeout2 = timeout / 1111;
		if (timeout2 <= 0)
		{
			timeout2 = 1;
		}

		// PinPad timeout - if specified
		if(command.length == 8)
		{
		 	timeout2 = (( (command[5] & 0xFF)<<8) | (command[6] & 0xFF)) / 1000;
		}

		// Make sure the command timeout is longer than the keypad timeout
		if (timeout < timeout2 * 1100)
		{
			timeout = timeout2 * 1100;
		}

		return readKeystroke(timeout2, timeout);
	}

	/**
	 * The payload is a single 'T','O' field holding the seconds as ASCII decimal, so 15 gives
	 * length 6 and 'T','O',0,2,'1','5'. The first two payload characters of the reply are packed
	 * into one byte, remapped by the table below (unlisted values pass through) and followed by
	 * RESP_OK.
	 */
	private byte[] readKeystroke(int keypadTimeout, int transportTimeout)
	{
		try
		{
			ByteArrayOutputStream vx610command = new ByteArrayOutputStream();

			byte timeout2Bytes[] = STSLanguageUtilities.getSafeBytes(Integer.toString(keypadTimeout));

			vx610command.write(WAIT_FOR_KEY);
			vx610command.write((4+timeout2Bytes.length >> 16) & 0xff);
			vx610command.write((4+timeout2Bytes.length >> 8) & 0xff);
			vx610command.write((4+timeout2Bytes.length >> 0) & 0xff);
			vx610command.write(GETKEY_TIMEOUT);
			vx610command.write((timeout2Bytes.length >> 8) & 0xff);
			vx610command.write((timeout2Bytes.length >> 0) & 0xff);
			vx610command.write(timeout2Bytes);

			byte[] vx610response = transportLayer(vx610command.toByteArray(), transportTimeout);
			byte[] stsResponse = vx610ResponseProcessing(vx610response);
			if (stsResponse[0]==STSSerialPortConstants.RESP_OK[0] && stsResponse[1]==STSSerialPortConstants.RESP_OK[1])
			{
				byte[] vx610key = extractVx610Data(vx610response);
				if (vx610key == null || vx610key.length < 2)
				{
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				}

			 	stsResponse = new byte[3];
				STSPacking.toPackedByte(stsResponse, 0, STSLanguageUtilities.getByteString(vx610key), 0, 2);
				stsResponse[1] = STSSerialPortConstants.RESP_OK[0];
				stsResponse[2] = STSSerialPortConstants.RESP_OK[1];

				// Map the Verifone key codes to the STS key codes
				switch (stsResponse[0])
				{
					case (byte)0xC1: stsResponse[0] = (byte)0xFA; break;
					case (byte)0xC2: stsResponse[0] = (byte)0xFB; break;
					case (byte)0xC3: stsResponse[0] = (byte)0xFC; break;
					case (byte)0xC4: stsResponse[0] = (byte)0xFD; break;

					case 0x6E: stsResponse[0] = (byte)0xF0; break;
					case 0x6F: stsResponse[0] = (byte)0xF5; break;
					case 0x7A: stsResponse[0] = (byte)0xF1; break;
					case 0x7B: stsResponse[0] = (byte)0xF2; break;
					case 0x7C: stsResponse[0] = (byte)0xF3; break;
					case 0x7D: stsResponse[0] = (byte)0xF4; break;

					default: break;
				}
			}

			return stsResponse;
		}
		catch (IOException neverHappens)
		{
		}
		catch (STSPackingException neverHappens)
		{
		}
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	
	/**
	 * Hook returning the max-digits field appended to every key input request.
	 */
	protected byte[] getGetKeyMaxDigits()
	{
		return GETKEY_MAX_DIGITS;
	}
	
	/**
	 * Parses the command with the default value only for modes 3 and 4, then prompt lines, text
	 * lines, the echo line and an optional two-byte timeout in milliseconds. A short command index
	 * falls out of bounds and becomes INVALID_PARAMETERS. The request carries default value,
	 * currency flag, echo line, timeout in seconds, prompt and max digits as tagged fields. A
	 * reply ending in the cancel key maps to CANCELLED_BY_USER.
	 */
	private byte[] readKeypadSecure(byte[] command, int timeout, boolean currency)
	{
		ByteArrayOutputStream prompt = new ByteArrayOutputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Seconds for the pad, about timeout / 1111 with a minimum of 1, unless the command gives
		// its own timeout.
		int timeout2 = timeout / 1111;

		if (timeout2 <= 0)
		{
			timeout2 = 1;
		}

		try
		{
			int echoLine;
			String defaultValue = null;
			int index = 5;

      		try
			{
	  			//Default value - if provided - only parsed for the commands with a default value
				if ( (command[3] == 3) ||
				     (command[3] == 4) )
				{
					int length = command[index];
					index++;
					byte[] bytes = new byte[length];
					System.arraycopy(command, index, bytes, 0, length);
					defaultValue = new String(bytes);
					index += length;
	  			}
		    		//Prompt
				int promptCount = command[index];
				index++;
				// Prompt lines are joined with newline markers; the last line gets no trailing
				// marker.
				for (int i=1; i<=promptCount; i++)
				{
					int promptLength = command[index];
					index++;
					prompt.write(command, index, promptLength);
					if (i < promptCount)
					{
						prompt.write(NEWLINE);
					}
					index += promptLength;
				}
		    		//Text
				int textCount = command[index];
				index++;
				for  (int i=1; i<=textCount; i++)
				{
					int textLength = command[index];
					index++;
					text.write(command, index, textLength);
					if (i < textCount)
					{
						text.write(NEWLINE);
					}
					index += textLength;
				}
				//Line
				echoLine = command[index];

				index++;
				if (index < command.length)
				{
				    //Get key timeout - if provided - for all commands
					timeout2 = ( ( ((command[index] & 0xFF)<<8) | (command[index+1] & 0xFF) )/ 1000);
					index += 2;
	  			}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				return STSSerialPortConstants.INVALID_PARAMETERS;
			}
			//Errors?
			if (echoLine > 9)
			{
				return STSSerialPortConstants.INVALID_PARAMETERS;
			}

			// Make sure the command timeout is longer than the keypad timeout
			if (timeout < timeout2 * 1100)
			{
				timeout = timeout2 * 1100;
			}
			
			ByteArrayOutputStream vx610payload = new ByteArrayOutputStream();
			ByteArrayOutputStream vx610command = new ByteArrayOutputStream();

			if ( defaultValue != null && defaultValue.length() > 0 )
			{
				vx610payload.write(GETKEY_DEFAULT_VALUE);
				byte value[] = STSLanguageUtilities.getSafeBytes(defaultValue);
				vx610payload.write((value.length >> 8) & 0xFF);
				vx610payload.write((value.length >> 0) & 0xFF);
				vx610payload.write(value);
			}

			if (currency)
			{
				vx610payload.write(GETKEY_CURRENCY);
			}

			vx610payload.write(GETKEY_LINE_NUMBER);
			vx610payload.write(STSLanguageUtilities.getSafeBytes(Integer.toString(echoLine)));

			vx610payload.write(GETKEY_TIMEOUT);
			byte value[] = STSLanguageUtilities.getSafeBytes(Integer.toString(timeout2));
			vx610payload.write((value.length >> 8) & 0xFF);
			vx610payload.write((value.length >> 0) & 0xFF);
			vx610payload.write(value);
 			
 			vx610payload.write(GETKEY_DISPLAY_TEXT);
			
			// The prompt gets the font prefix before ESC prompt codes are rewritten into the pad's
			// prompt syntax.
			byte[] textBytes = convertSTSPromptEscapes(
						normaliseFontSize(prompt.toString())
						);

			value = textBytes;
			vx610payload.write((value.length >> 8) & 0xFF);
			vx610payload.write((value.length >> 0) & 0xFF);
			vx610payload.write(value);
				
			vx610payload.write(getGetKeyMaxDigits());

			vx610command.write(GET_KEY_INPUT);
			vx610command.write((vx610payload.size() >> 16) & 0xff);
			vx610command.write((vx610payload.size() >> 8) & 0xff);
			vx610command.write((vx610payload.size() >> 0) & 0xff);
			vx610command.write(vx610payload.toByteArray());

			byte[] vx610response = transportLayer(vx610command.toByteArray(), timeout);

			byte[] stsResponseCode = vx610ResponseProcessing(vx610response);

			if (stsResponseCode[0] == STSSerialPortConstants.RESP_OK[0] && stsResponseCode[1] == STSSerialPortConstants.RESP_OK[1])
			{
				byte[] keys = extractVx610Data(vx610response);
				// Payloads of exactly two bytes carry no digits and are treated as OK; longer
				// payloads have their last two bytes overwritten with RESP_OK.
				if (keys.length >= 2 && keys[keys.length - 2] == CANCEL_KEY[0] && keys[keys.length - 1] == CANCEL_KEY[1])
				{
				    return STSSerialPortConstants.CANCELLED_BY_USER;
				}
				else if (keys.length == 2 && (keys[0] == STSSerialPortConstants.RESP_OK[0] && keys[1] == STSSerialPortConstants.RESP_OK[1]))
				{
					return STSSerialPortConstants.RESP_OK;
				}
				else if (keys.length == 2)
				{
					return STSSerialPortConstants.RESP_OK; // No key presses
				}
				else if (keys.length == 1)
				{
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				}
				else
				{
					keys[keys.length - 2] = STSSerialPortConstants.RESP_OK[0];
					keys[keys.length - 1] = STSSerialPortConstants.RESP_OK[1];
					return keys;
				}
			}
			else
			{
				return stsResponseCode;
			}
		}
		catch (IOException neverHappens)
		{
		}

		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}
	
	


	/**
	 * Writing to a ByteArrayOutputStream does not throw IOException, so the empty catch only
	 * satisfies the signature.
	 */
	private byte[] convertSTSPromptEscapes(String input)
	{
	 	ByteArrayOutputStream converted = new ByteArrayOutputStream(input.length() + 20); // Add in space for the prompt codes
		try
		{
			writeVerifoneFormattedPrompts(converted, input);
		}
		catch (IOException e)
		{
		}
		return converted.toByteArray();
	}

	/**
	 * Copies text unchanged up to each ESC, then writes the prompt marker and the following byte
	 * as three decimal digits, so ESC 0x07 becomes the marker followed by "007". Scanning resumes
	 * two bytes past the ESC.
	 */
	private void writeVerifoneFormattedPrompts(OutputStream out, String stsText) throws IOException
	{
		debugTime("[VerifoneVx610-writeVerifoneFormattedText] Convert " + stsText + "\n");

		byte[] stsBytes = STSLanguageUtilities.getSafeBytes(stsText);

		int start = 0;
		while (start >= 0 && start < stsBytes.length)
		{

			int escape = -1;
			for (escape = start;
			           escape < stsBytes.length && stsBytes[escape] != ESCAPE;
			           escape++)
		   	{
				// Find the escape character or the end of the string
			}

			if (escape >= stsBytes.length)
			{
				// Data from start to end
				out.write(stsBytes, start, stsBytes.length - start);

				// No further escape sequences remaining
				break;
			}
			else
			{
				int prompt = stsBytes[escape + 1] & 0xFF;
				// Write out from start to escape character and then the number value
				out.write(stsBytes, start, escape - start);

				// Prompt code is \P - for prompt
				out.write(PROMPT);

				// Three digit prompt number
				out.write('0' + ((prompt / 100) % 10));
				out.write('0' + ((prompt / 10) % 10));
				out.write('0' + (prompt % 10));
			}

			// Need to skip over the escape character and the number
			start = escape + 2;
		}
	}


	/**
	 * 0 clears justification, 1 centres, 2 right justifies; any other value keeps the current
	 * setting and still returns OK.
	 */
	private byte[] doSetPrintJustification(int justification)
	{
		switch (justification)
		{
			case 0:		// Left justify
			{
				defaultPrintJustification = NONE;
				return STSSerialPortConstants.RESP_OK;
			}

			case 1:		// Centre
			{
				defaultPrintJustification = CENTRE_TEXT;
				return STSSerialPortConstants.RESP_OK;
			}

			case 2:		// Right justify
			{
				defaultPrintJustification = RIGHT_JUSTIFY;
				return STSSerialPortConstants.RESP_OK;
			}
		}

		return STSSerialPortConstants.RESP_OK;
	}

	/**
	 * 0 selects the large font, 1 to 4 huge, 5 and 6 small; any other value keeps the current font
	 * and still returns OK.
	 */
	private byte[] doSetPrintFont(int font)
	{
		switch (font)
		{
			case 0:
			{
				defaultPrintFont = LARGE_FONT;
				return STSSerialPortConstants.RESP_OK;
			}

			case 1:
			case 2:
			case 3:
			case 4:
				defaultPrintFont = HUGE_FONT;
				return STSSerialPortConstants.RESP_OK;

			case 5:
			case 6:
				defaultPrintFont = SMALL_FONT;
				return STSSerialPortConstants.RESP_OK;
		}

		return STSSerialPortConstants.RESP_OK;
	}

	/**
	 * '\n' and '\r' each become a newline marker, so "\r\n" prints two line breaks. ESC plus a
	 * code byte becomes the matching format marker, and a trailing ESC with no code is dropped.
	 */
	private void writeVerifoneFormattedPrint(OutputStream out, String stsText) throws IOException
	{
		debugTime("[VerifoneVx610-writeVerifoneFormattedPrint] Convert " + stsText + "\n");

			// Set the font and justification at the start

		out.write(defaultPrintJustification);
		out.write(defaultPrintFont);

		byte[] stsBytes = STSLanguageUtilities.getSafeBytes(stsText);

		int start = 0;
		for (int i=0; i<stsBytes.length; i++)
		{
			byte b = stsBytes[i];

			switch (b)
			{
				case '\n':
				case '\r':	out.write(NEWLINE);
					break;
				case ESCAPE:	i++;
					if (i < stsBytes.length)
					{
						out.write(printerFormatCommand(stsBytes[i] & 0xFF));
					}
					break;
				default:	out.write(b);
			}
		}
		}


	/**
	 * Unknown codes map to NONE, so they are dropped from the printed output instead of being
	 * printed as raw bytes.
	 */
	private byte[] printerFormatCommand(int command)
	{
		switch (command)
		{
			case 0xff: return LARGE_FONT;
			case 0x20:
			case 0x21: return SMALL_FONT;
			case 0x1e:
			case 0x1f:
			case 0x1d:
			case 0x1c: return HUGE_FONT;
			case 0x17: return CENTRE_TEXT;
			case 0x18: return RIGHT_JUSTIFY;
		}

		return NONE;
	}

	private synchronized byte[] doPowerOff(int timeout)
	{
		try
		{
			// The flag tells receiveMessage that a closed socket is the expected answer; finally
			// clears it even if sending fails.
			isPowerOffCommand = true;

			byte[] response = transportLayer(POWER_OFF, timeout);

			// Let the receiveResponse handle the closing of the socket
			return vx610ResponseProcessing(response);
		}
		finally
		{
			isPowerOffCommand = false;
		}
	}

	private byte[] doReadCapabilities(int timeout)
	{
		try
		{
            ByteArrayOutputStream capabilities = new ByteArrayOutputStream();

			capabilities.write(CAPABILITIES);
   			// Probes the reader again for its serial rather than using the leased value; the
   			// serial is followed by a zero terminator and RESP_OK.
   			capabilities.write(getSerialNumberForSocket(getSocket(), globalTimeout).getBytes());
   			capabilities.write(0);
			capabilities.write(STSSerialPortConstants.RESP_OK);
			return capabilities.toByteArray();
		}
		catch (IOException e)
		{
			debugError("[VerifoneVx610IPDriver-doReadCapabilities]", e);

			return STSSerialPortConstants.INVALID_PARAMETERS;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
	}




	//////////// COMMON UTILITY METHODS ///////////////////

	private int indexOf(byte[] data, int pos, char val)
	{
		// Returns the first index at or after pos holding val, or -1.
		for (int ix = pos;ix < data.length;ix++)
		{
			if (data[ix]==val)
			{
				return ix;
			}
		}
		return -1;
	}

	/**
	 * For an OK reply, returns the payload from offset 7 whose length comes from bytes 4 to 6; a
	 * 14-byte reply declaring length 5 yields bytes 7 to 11. A reply that is not OK returns its
	 * mapped status, and one shorter than its declared length a general error.
	 */
	private byte[] extractVx610Data(byte[] vx610Response)
	{
		try
		{
			byte[] resp = vx610ResponseProcessing(vx610Response);
			if (resp != STSSerialPortConstants.RESP_OK)
			{
				return resp;
			}

			int respLen = (vx610Response[4] & 0xFF) * 65536 + (vx610Response[5] & 0xFF) * 256 + (vx610Response[6] & 0xFF);
			if (vx610Response.length < 7+respLen)
	 		{
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			if (vx610Response.length==0)
			{
				return STSSerialPortConstants.RESP_OK;
			}

			resp = new byte[respLen];
			System.arraycopy(vx610Response,7,resp,0,respLen);
			debugBytes("[VerifoneVx610-extractVx610Data] Returns:", resp,true);
			return resp;
		}
		catch (Exception e)
		{
			if(isDebugOn())
			{
			   debugTime("[VerifoneVx610-extractVx610Data] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
			return (new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}


	/**
	 * A reply needs at least a 7-byte header and a 2-byte result, hence the 9-byte minimum. A
	 * result of '0','0' returns the RESP_OK object itself, which callers compare by reference.
	 * Other results map through a table chosen by the command bytes at offsets 2 and 3, using only
	 * the last byte, so a print reply ending in '2' means out of paper.
	 */
	private byte[] vx610ResponseProcessing(byte[] vx610Response)
	{
		debugBytes("[VerifoneVx610IPDriver vx610ResponseProcessing] Input :", vx610Response,true);

		if (vx610Response == null)
		{
			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		}
		if (vx610Response.length < 9)
		{
			if (vx610Response.length == 2 && vx610Response[0] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]
				&& vx610Response[1] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])
			{
				debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns :8E 00\n");

			    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			else
			{
				// Too short to be a response
				debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns : SERIAL_PORT_GENERAL_ERROR\n");

				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}
		}
		if (vx610Response[vx610Response.length-2]=='0' && vx610Response[vx610Response.length-1]=='0')
		{

			debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns RESP_OK\n");

			return STSSerialPortConstants.RESP_OK;
		}
		int cmd1 = vx610Response[2];
		int cmd2 = vx610Response[3];
		int code = vx610Response[vx610Response.length-1];

		if (cmd1 == APPL_SELECTION[2] && cmd2 == APPL_SELECTION[3])
		{
			switch (code)
			{
				case 0x31:
					return STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND;
				case 0x32:

					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns TIMEOUT_HAS_EXPIRED\n");

					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
				case 0x33:

					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns INVALID_INSTRUCTION\n");

					return STSSerialPortConstants.INVALID_INSTRUCTION;
				case 0x34:

					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns CANCELED_BY_USER\n");

					return STSSerialPortConstants.CANCELLED_BY_USER;
			}
		}
		else if (cmd1 == PRINT_MESSAGE[2] && cmd2 == PRINT_MESSAGE[3])
		{
			switch (code)
			{
				case 0x31:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns INVALID_TRANSMITTED_DATA\n");

					return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
				case 0x32:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns PRINTER_OUT_OF_PAPER\n");

					return STSSerialPortConstants.PRINTER_OUT_OF_PAPER;
			}
		}
		else if ((cmd1 == GET_KEY_INPUT[2] && cmd2 == GET_KEY_INPUT[3]) || (cmd1 == WAIT_FOR_KEY[2] && cmd2 == WAIT_FOR_KEY[3]))
		{
			switch (code)
			{
				case 0x31:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns INVALID_TRANSMITTED_DATA\n");
					return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
				case 0x32:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns TIMEOUT_HAS_EXPIRED\n");
					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
			}
		}
		else if (cmd1 == POWER_OFF[2] && cmd2 == POWER_OFF[3])
		{
			switch (code)
			{
				case 0x31:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns COMMAND_NOT_VALID_AT_THIS_POINT (attached to power)\n");
					return STSSerialPortConstants.COMMAND_NOT_VALID_AT_THIS_POINT;
			}
		}
		else
		{
			switch (code)
			{
	    		case 0x31:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns SERIAL_PORT_REJECTED_COMMAND\n");
					return STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND;
				case 0x32:
				case 0x33:
					debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns CARD_INTERFACE_GENERAL_ERROR\n");
					return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
			}
		}

		debugTime("[VerifoneVx610IPDriver vx610ResponseProcessing] Returns SERIAL_PORT_GENERAL_ERROR\n");

		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	public synchronized byte[] transportLayer(byte[] command, int timeout)
	{
		return transportLayer(command, timeout, false);
	}

	/**
	 * Synchronized, so one request and reply pair is on the wire at a time. The socket comes from
	 * getSocket, which may reconnect. After a failed customer action such as PIN entry or a menu,
	 * a cancel is sent and the reply to the original command is awaited, so the pad does not stay
	 * on the prompt. Other failures drop the socket so the next call reconnects.
	 */
	protected synchronized byte[] transportLayer(byte[] command, int timeout, boolean customerActionCommand)
	{
		debugBytes("[VerifoneVx610IPDriver-transportLayer] Command in: (" + timeout + ")", command, true); 
		
		interruptTransportLayer = false;

		Socket ipSocket = getSocket();
		if (ipSocket == null)
		{
			// Immediate response due to no socket existing
			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		}

		try
		{
			byte[] response = sendReceiveMessage(ipSocket, command, timeout);
			debugBytes("[VerifoneVx610IPDriver-transportLayer] Return :", response, true);
			return response;
		}
		catch (Exception e)
		{
			if (customerActionCommand)
			{
				debugTime("[VerifoneVx610IPDriver-transportLayer] CustomerActionCommand received IOException (probably a timeout), cancelling their command\n");

				// If we experience a timeout on a customer action command like get pin or select application
				// then we need to send a cancel command to stop the Vx610 UI
				try
				{
					sendMessage(ipSocket, CANCEL_COMMAND, globalTimeout);
					// The original command is passed so receiveMessage matches the reader's answer
					// to it and discards the cancel's own reply.
					return receiveMessage(ipSocket, command, globalTimeout);
				}
				catch (Exception ex)
				{
					debugError("[VerifoneVx610IPDriver-transportLayer] Cancel command couldn't be sent, returning SERIAL_PORT_NOT_RESPONDING", ex);

					setSocket(null);

					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}
			}
			else
			{
				debugError("[VerifoneVx610IPDriver-transportLayer] Exception while sending or receiving command, returning SERIAL_PORT_NOT_RESPONDING", e);

				setSocket(null);

				if (e instanceof IOException)
				{
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}
				else
				{
					return (new STSCardReaderException(e.toString()).getErrorResponse());
				}
			}
		}
	}

		// Note that IOExceptions are thrown - it is up to the caller to decide what to do


	protected void sendMessage(Socket ipSocket, byte[] command, int timeout) throws IOException
	{
		// The timeout is not used when writing; flush pushes the command through any buffering
		// stream, such as an SSL socket's.
		OutputStream out = ipSocket.getOutputStream();
		if (out == null)
		{
			throw new IOException("No output stream while trying to sendMessage");
		}

		out.write(command);
		out.flush();
	}

	// All errors throw IOExceptions as it is simplest, this is the lowest level routine
	protected void receiveBytes(InputStream in, byte[] buffer, int offset) throws IOException
	{
	    debugTime("[VerifoneVx610IPDriver-receiveBytes] Reading up to " + buffer.length + " bytes starting at offset=" + offset + "\n");

		// Loops over partial reads until the buffer is full from offset to its end; end of stream
		// becomes an IOException, and a socket read timeout surfaces as an IOException as well.
		while (offset < buffer.length)
		{
			int remainingBytes = buffer.length - offset;

			debugTime("[VerifoneVx610IPDriver-receiveBytes] Waiting for " + remainingBytes + " bytes\n");

			int readThisTime = in.read(buffer, offset, remainingBytes);

			debugBytes("[VerifoneVx610IPDriver-receiveBytes] Read " + readThisTime + " bytes: ", buffer, true);
			
			if (readThisTime < 0)
			{
				throw new IOException("Socket disconnected while expecting " + remainingBytes + " more bytes");
			}
			
			offset += readThisTime;
		}

		debugBytes("[VerifoneVx610IPDriver-receiveBytes] Finished with " + offset + " bytes read:", buffer, true);
	}

	protected byte[] receiveMessage(Socket ipSocket, byte[] command, int timeout) throws IOException
	{
		InputStream in = ipSocket.getInputStream();
		if (ipSocket == null || in == null)
		{
			throw new IOException("No socket or no input stream while trying to receiveMessage");
		}

	 	try
		{
			// The socket timeout limits each read; the deadline below limits how long mismatched
			// messages keep being skipped. A timeout of 0 makes both unlimited.
			ipSocket.setSoTimeout(timeout);
			
			// On some VX610 there is a bug where it can reply to a received command after that command has timed-out.  The solution
			// is to read and discard correctly formatted replies until one arrives with the correct message marker
		
			byte[] header = new byte[7];

			long timeoutTime;
			if (timeout > 0)
			{
				timeoutTime = System.currentTimeMillis() + timeout;
			}
			else
			{
				// No real timeout
				timeoutTime = -1;
			}

			while (timeoutTime < 0 || timeoutTime > System.currentTimeMillis())
			{
				// Read the first 7 bytes of the command
				debugTime("[VerifoneVx610IPDriver-receiveResponse] Waiting for 7 byte header\n");
				receiveBytes(in, header, 0);

				// Extract the length of the response
				int expectedPayloadLength = ((header[4] & 0xff) << 16) | ((header[5] & 0xff) << 8) | (header[6] & 0xff);

				if (header[0] == EVENT_HEADER[0] && header[1] == EVENT_HEADER[1])
				{
					// An event - throw it away
					debugTime("[VerifoneVx610IPDriver-receiveResponse] Event header complete: expecting " + expectedPayloadLength + " bytes of data\n");
					
					byte[] eventPayload = new byte[expectedPayloadLength];
					receiveBytes(in, eventPayload, 0);
				}
				else if (header[0] == RESPONSE_HEADER[0] && header[1] == RESPONSE_HEADER[1])
				{
					int responseLength = header.length + expectedPayloadLength + 2;  // The two is for the response code at the end, which is additional to the length code specified
						
					debugTime("[VerifoneVx610IPDriver-receiveResponse] Response header complete: expecting " + expectedPayloadLength + " bytes of data (total length " + responseLength + ")\n");
				
					// Allocate the correct size for the data
					byte[] response = new byte[responseLength];
	
					// Fill the response buffer with the bytes we have read
					System.arraycopy(header, 0, response, 0, header.length);
	
					receiveBytes(in, response, header.length);
					
					// A null or short command accepts any response; otherwise a response for a
					// different command code is dropped and the loop waits for the next.
					if (command == null || command.length < 4 || (header[2] == command[2] && header[3] == command[3]))
					{
						debugTime("[VerifoneVx610IPDriver-receiveResponse] Message complete\n");
		
						return response;
					}
					else
					{
						debugTime("[VerifoneVx610IPDriver-receiveResponse] Message complete but header does not match command\n");
					}
				}
				else
				{
					debugBytes("[VerifoneVx610IPDriver-receiveMessage] Not a valid header", header);

					throw new IOException("Not an event or a response message from card reader");
				}
			}
		}
		catch (IOException e)
		{
			// After a power off command a closed socket means success
			if(isPowerOffCommand)
			{
				debugTime("[VerifoneVx610IPDriver-receiveMessage] Exception " + e.getMessage() + " and isPowerOffCommand=true: successful closure\n");
				// During power off a dropped connection is the expected result, so a success reply
				// is returned instead of the exception.
				return POWER_OFF_OK;
			}
			else
			{
				debugError("[VerifoneVx610IPDriver-receiveMessage] Exception and isPowerOffCommand=false: failure", e);

				throw e;
			}
		}

		debugTime("[VerifoneVx610IPDriver-receiveMessage] Timeout expired while waiting for response\n");

		throw new IOException("No valid response arrived");
	}

	protected byte[] sendReceiveMessage(Socket ipSocket, byte[] command, int timeout) throws IOException
	{
		debugBytes("[VerifoneVx610IPDriver-sendReceiveMessage] Entered with " + ipSocket + " (Timeout:" + timeout + ") Command:", command, true);

		sendMessage(ipSocket, command, timeout);
		return receiveMessage(ipSocket, command, timeout);
	}

	/**
	 * Does not read the reply; whatever receiveMessage runs next drops it because its command code
	 * does not match. getSocket may block here while it looks for a new connection.
	 */
	protected void sendCancelCommand()
	{
		// We use zero timeout as we never have to block waiting for a response
		try
		{
			debugTime("[sendCancelIfRequired] Sending CANCEL COMMAND" + "\n");

			sendMessage(getSocket(), CANCEL_COMMAND, 0);

			debugTime("[sendCancelIfRequired] Returning" + "\n");
		}
		catch (Exception e)
		{
			if(isDebugOn()) {
			   debugTime("[Verifone-sendCancelIfRequired] ERROR :" + e.getMessage() + "\n");
			   e.printStackTrace();
			}
		}
	}


	protected boolean isSized(String input)
	{
		// True when the text starts with any of the three font markers.
		return input.startsWith(SMALL_FONT_STRING) || input.startsWith(LARGE_FONT_STRING) || input.startsWith(HUGE_FONT_STRING);
	}

	protected boolean isSmall(String input)
	{
		// Text with no font marker counts as small.
		return input.startsWith(SMALL_FONT_STRING) || !(input.startsWith(LARGE_FONT_STRING) || input.startsWith(HUGE_FONT_STRING));
	}

	protected String normaliseFontSize(String input)
	{
		return prefixForDisplayedText(input) + input;
	}

	/**
	 * Small text without a marker gets the small font marker and a newline, so "Hello" becomes
	 * that prefix plus "Hello". Text starting with the small marker gets only a newline, and large
	 * or huge text gets no prefix.
	 */
	protected String prefixForDisplayedText(String input)
	{
		if (isSmall(input))
		{
			if (isSized(input))
			{
				return NEWLINE_STRING;
			}
			else
			{
				return SMALL_FONT_STRING + NEWLINE_STRING;
			}
		}
		else
		{
			return "";
		}
	}




	private boolean isMatchingSerialNumber(String readerSerialNumber) throws IOException
	{
		// Logic for finding match for sockets
		// *    * There is a serial number
		// *    * If it is different to our serial number then no match
		// *    * If it is the same as our serial number then a match

		debugTime("[VerifoneVx610Driver-isMatchingSerialNumber] Checking " + readerSerialNumber + "\n");

		// An empty or missing serial is thrown as an error, not treated as a mismatch.
		if (readerSerialNumber == null || "".equals(readerSerialNumber))
		{
			debugTime("[VerifoneVx610Driver-isMatchingSocket] No match: serial number was null" + "\n");

			throw new IOException("Socket returned no serial number for Verifone Vx610 IP Driver");
		}
		else if (getSerialNumberInternal() != null)
		{
			// If we possess the socket and it has an actual serial number then they must match
			if (getSerialNumberInternal().equals(readerSerialNumber))
			{
				debugTime("[VerifoneVx610Driver-isMatchingSocket] Match: serial number " + getSerialNumberInternal() + " matches" + "\n");

				return true;
			}
			else
			{
				debugTime("[VerifoneVx610Driver-isMatchingSocket] No match: driver serial number " + getSerialNumberInternal() + " does not match reader " + readerSerialNumber + "\n");

				return false;
			}
		}
		else
		{
			// We have no serial number but we match if no other driver controls a readers with that
			// serial number
			if (isSerialNumberInUse(readerSerialNumber))
			{
				debugTime("[VerifoneVx610Driver-isMatchingSocket] No match: another driver has already claimed serial number " + readerSerialNumber + "\n");

				return false;
			}
			else
			{
				debugTime("[VerifoneVx610Driver-isMatchingSocket] Match: serial number " + readerSerialNumber + " is unclaimed" + "\n");

				return true;
			}
		}
	}
	
	
	// This is called by the server manager to figure out if this driver could possess the socket
	public boolean isMatchingSocket(Socket socket) throws IOException
	{
		// Probes the raw socket on every call, unlike the managed-socket variant, which caches the
		// serial.
		debugTime("[VerifoneVx610Driver-isMatchingSocket] Checking " + socket + "\n");
		
		String readerSerialNumber = getSerialNumberForSocket(socket, globalTimeout);
		return isMatchingSerialNumber(readerSerialNumber);
	}

	
	/**
	 * Returns the serial cached on the managed socket, probing through the SSL wrapper when SSL is
	 * on. A null result is not cached, so the next check probes again. An IOException from
	 * wrapping gives null, which isMatchingSerialNumber rejects.
	 */
	private String getSerialNumberForManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException
	{
		try
		{
			debugTime("[VerifoneVx610Driver-getSerialNumberForManagedSocket] Checking " + managedSocket + "\n");
		
			String readerSerialNumber = (String) managedSocket.getInfo(SERIAL_NUMBER_INFO);
			if (readerSerialNumber == null)
			{
				readerSerialNumber = getSerialNumberForSocket(getSocketFromManagedSocket(managedSocket), globalTimeout);
				if (readerSerialNumber != null)
				{
					managedSocket.setInfo(SERIAL_NUMBER_INFO, readerSerialNumber);
				}
				
				debugTime("[VerifoneVx610Driver-getSerialNumberForManagedSocket] Serial number is: " + readerSerialNumber + "\n");
			}
			else
			{
				debugTime("[VerifoneVx610Driver-getSerialNumberForManagedSocket] Previous instance got serial number: " + readerSerialNumber + "\n");
			}
			
			return readerSerialNumber;
		}
		catch (IOException e)
		{
			debugError("[VerifoneVx610Driver-getSerialNumberForManagedSocket]", e);
			return null;
		}
	}
	


	// This is called by the server manager to figure out if this driver could possess the socket
	public boolean isMatchingManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException
	{
		// Lets the server manager ask whether this instance may own the managed socket, using the
		// cached or freshly probed serial.
		debugTime("[VerifoneVx610Driver-isMatchingManagedSocket] Checking " + managedSocket + "\n");
		
		String readerSerialNumber = getSerialNumberForManagedSocket(managedSocket);
		return isMatchingSerialNumber(readerSerialNumber);
	}
	
	
	
	/*
	 * Called by the STSIPServerManager if a new socket has actually connected with this card reader
	 */ 
	public void socketConnected(STSIPServerManager.SocketConnectedEvent event)
	{
		// When a new connection reports this driver's own serial, the old socket is dropped so the
		// next getSocket picks up the new one; if the socket lock is busy, setSocket leaves it in
		// place.
		if (isDebugOn())
		{
			debugTime("[VerifoneVx610IPDriver-socketConnected] " + event.getManagedSocket());
		}
		
		try
		{
			String readerSerialNumber = getSerialNumberForManagedSocket(event.getManagedSocket());
			if (readerSerialNumber != null && readerSerialNumber.equals(getSerialNumberInternal()))
			{
				debugTime("[VerifoneVx610IPDriver-socketConnected] Serial number matches current");
				STSAppLog.getLogger(VerifoneVx610IPDriver.class).debug("socketConnected", "A socket connected with the same Serial Number as the current driver - attempting to close the current socket");
				setSocket(null);
			}
		}
		catch (IOException e)
		{
			debugError("[VerifoneVx610IPDriver-socketConnected] Exception while reading serial number", e);
		}
	}

	/**
	 * Start offset and length of one track's data within the array passed to findTrack.
	 */
	private class ByteSubsequence
	{
		public int start;
		public int length;

		public ByteSubsequence(int s, int l)
		{
			start = s;
			length = l;
		}
	}
}
