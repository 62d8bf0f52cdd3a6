/*
 * Drives a hybrid PIN pad and smart card reader over a serial port. protocolLayer turns each
 * incoming APDU into a numeric code through the translator and dispatches it to a handler. Each
 * handler builds a reader command, frames it with addNAD and sends it through transportLayer and
 * sendMessage. sendMessage splits the received byte stream into frames with checkResponse, joins
 * chained frames and hands unsolicited frames to processUnsolicitedResponse, which updates the
 * shared state (card presence, ATR, track 2, last key press) that getInsertionStatus,
 * getAnswerToReset, readBackgroundTracks and readKeyPad later read back. Power goes on and off
 * through native calls in turnOnBOM and turnOffBOM, which close the serial port first; only
 * turnOnBOM reopens it.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.common.STS7816BerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPort;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * Driver for the Dione BOM hybrid PIN pad smart card reader.
 * Messages are exchanged over a serial port in frames of
 * NAD, PCB, LEN, data and LRC. The reader is switched on and off
 * through native BOM code, which needs the serial port to be free.
 */
public class DioneBOMDriver extends STSSerialSmartHybridPinPadReader
	implements STSSerialPortConstants
{

	/**
	 * Text handed back by getVersion.
	 */
	private static final String version = "Dione BOM Serial Port Hybrid Pin Pad Smart Card Reader 1.40 27/06/2008";

	//added for translating APDU
	private STSAPDUTranslator translator 		= new STSAPDUTranslator();
	/**
	 * Timeout for follow-up commands such as the key press enable, the cancel messages and the
	 * DF68 and TVR reads. It stays 0 until turnOnBOM copies the caller's timeout into it.
	 */
	private int generalTimeout 					= 0;

	/**
	 * Returned unchanged as the reply to translator code 2; its last two bytes are the 90 00
	 * status that callers check for success.
	 */
	private byte[] capabilities = {
		(byte)0x01,
		(byte)0x6B,
		(byte)0x00,
		(byte)0x00,
		(byte)0x00,
		(byte)0x01,
		(byte)0x0D,
		(byte)0x00,
		(byte)0x16,
		(byte)0x08,
		(byte)0x00,
		(byte)0x00,
		(byte)0x08,
		(byte)0x0D,
		(byte)0x1B,
		(byte)0x30, // 0
		(byte)0x31, // 1
		(byte)0x32, // 2
		(byte)0x33, // 3
		(byte)0x34, // 4
		(byte)0x35, // 5
		(byte)0x36, // 6
		(byte)0x37, // 7
		(byte)0x38, // 8
		(byte)0x39, // 9
		(byte)0xC3,
		(byte)0xC4,
		(byte)0xF1,
		(byte)0xF2,
		(byte)0xF3,
		(byte)0xF4,
		(byte)0xF5,
		(byte)0xF6,
		(byte)0x00,
		(byte)0x00,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x30,
		(byte)0x00,
		(byte)0x90,
		(byte)0x00};

	/**
	 * Command headers for the pin pad; addNAD wraps each one in a frame with NAD 01 before
	 * sending. DISPLAY is followed by a length byte and the text built in displayTextLine.
	 */
	private static final byte[] RESET_DEVICE 	= {(byte)0xD0, (byte)0x00, (byte)0x00, (byte)0x00};
	private static final byte[] DISPLAY 		= {(byte)0xD2, (byte)0x01, (byte)0x00, (byte)0x01};
	private static final byte[] CARD_STATUS 	= {(byte)0xD0, (byte)0x60, (byte)0x0b, (byte)0x00};
	private static final byte[] BACKLIGHT_ON 	= {(byte)0xdf, (byte)0xa2, (byte)0x0f, (byte)0x01, (byte)0x01};
	/**
	 * Prefixes used by getOptionData: the ID tag already ends with its own length byte 01 and is
	 * followed by the option number, while the text tag gets a length byte and the text appended.
	 */
	private static final byte[] OPTION_ID_TAG 	= {(byte)0xdf, (byte)0xa2, (byte)0x02, (byte)0x01};
	private static final byte[] OPTION_TEXT_TAG = {(byte)0xdf, (byte)0xa2, (byte)0x03};
	/**
	 * Sent after an application selection request gets no answer, so that the pending choice on
	 * the pad is cancelled.
	 */
	private static final byte[] CANCEL_REQUST_CHOICE =	{(byte)0xd2, (byte)0x03, (byte)0x01, (byte)0x00};
	/**
	 * Sent by readKeyPad before it polls for a key press event.
	 */
	private static final byte[] READ_KEYPRESS_ENABLE= {(byte)0xd0, (byte)0x61, (byte)0x01, (byte)0x00};

	/**
	 * First byte of every frame; it selects the pin pad or the direct card path, and checkResponse
	 * accepts only these two values.
	 */
	private static final byte NAD_PINPAD 	= (byte)0x01;
	private static final byte NAD_CARD_DIRECT = (byte)0x11;

	/**
	 * Second byte of every frame. checkResponse and isNotify accept only these three values;
	 * UNSOLICITED_PCB marks events the reader sends on its own.
	 */
	private static final byte UNSOLICITED_PCB 	= (byte)0x40;
	private static final byte SOLICITED_CHAINED_PCB= (byte)0x01;
	private static final byte SOLICITED_PCB = (byte)0x00;

	/**
	 * An unsolicited payload is parsed as TLV only when its first byte equals TEMPLATE_E0.
	 */
	private static final byte TEMPLATE_E0 	= (byte)0xE0;
	private static final byte TEMPLATE_E6	= (byte)0xE6;

	/**
	 * sendMessage drops a nine-byte solicited reply that starts with these letters and keeps
	 * reading for the real reply.
	 */
	private static final byte[] ABORTED = {'A','B','O','R','T','E','D',
											(byte)0x90,(byte)0x00};
	/**
	 * Port settings applied in turnOnBOM each time the port is reopened.
	 */
	private static final int PORT_DATABITS 	= 8;
	private static final int PORT_STOPBITS 	= 1;
	private final String PORT_PARITY 		= "None";
	//Used by the pin pad's display function. Enables users to display individual lines
	private String[] displayedText 	= new String[4];
	/**
	 * Carriage return written between the four display lines.
	 */
	private static final byte NEWLINE 		= 0x0D;

	private boolean haveSestUpUnsolicitedReporting 	= false;
	/**
	 * Set and cleared by tag 48 events in processUnsolTag; getInsertionStatus and getAnswerToReset
	 * answer from it without asking the reader.
	 */
	private boolean dioneCardIsIn 	= false;
	/**
	 * Holds the ATR from the last tag 63 event with 90 00 appended. It is reset to this error when
	 * the card is removed.
	 */
	private byte[] dioneAtr 		= POWER_COULD_NOT_BE_APPLIED_TO_CARD;
	/**
	 * Two-byte status returned when no swipe is buffered; clearMagStripeBuffer puts dioneTrack2
	 * back to it.
	 */
	private byte[] noTrack2Available = {(byte)0x8e, (byte)0x0d};
	private byte[] dioneTrack2 = noTrack2Available;

	/**
	 * Replies of getInsertionStatus: a presence byte followed by 90 00.
	 */
	private byte[] CARD_IN  = {(byte)0xFF,(byte)0x90,(byte)0x00};
	private byte[] CARD_OUT = {(byte)0x00,(byte)0x90,(byte)0x00};

	/**
	 * Header of the application choice request; applicationSelection appends a length byte and the
	 * option entries.
	 */
	private static final byte[] REQUEST_CHOICE = {(byte)0xd2, (byte)0x03, (byte)0x00, (byte)0x01} ;

	/**
	 * While true, the next getInsertionStatus sends CARD_STATUS to arm unsolicited card events,
	 * and sendMessage returns as soon as it has processed one unsolicited frame. It is set again
	 * by turnOffBOM, by the reader's power-on event and every sendAfterPolls polls.
	 */
	boolean isSettingUpCardStatus = true;
	/**
	 * Normal re-arm interval in polls. sendAfterPolls drops to 0 after the reader stops
	 * responding, so that every poll re-arms until CARD_STATUS is answered.
	 */
	private static final int POLL_AFTER = 20;
	private int sendAfterPolls = 20;

	/**
	 * Last usable background read of track 2, filled by getBackgroundTracks. getTrack clears it on
	 * every call.
	 */
	private byte[] msr;
	/**
	 * Number of failed background reads tolerated before msr is dropped; msrCount counts down from
	 * this value.
	 */
	private static int MAXMSRCOUNT = 140;
	private int msrCount;
	/**
	 * Background stripe commands sent through exchangeAPDU rather than framed directly;
	 * getBackgroundTracks sends the enable command only when the read reports the mode as off.
	 */
	private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xff,(byte)0x03, (byte)0x02, (byte)0x01, (byte)0x00};
	private final byte[] READ_BACKGROUND_MSR = {(byte)0xff,(byte)0x03, (byte)0x02, (byte)0x02, (byte)0x00};
	/**
	 * Stored as the track 2 reply when a track event is too short or arrives while a card is
	 * inserted.
	 */
	private byte[] track2DataEmpty ={(byte)0x3b, (byte)0x3f, (byte)0x34, (byte)0x90, (byte)0x00};
	/**
	 * Set by code 25 and cleared by code 27; code 26 refuses to read while it is false.
	 */
	private boolean backgroundMagEnabled = false;

//Tag for PIN
private static final byte[] PLAINTEXT_PIN= {(byte)0xDE, (byte)0xD5, (byte)0x01, (byte)0x00};
/**
 * checkPin starts its request with this header when an enciphered PIN is asked for and with
 * PLAINTEXT_PIN otherwise.
 */
private static final byte[] ENCIPHERED_PIN= {(byte)0xDE, (byte)0xD5, (byte)0x04, (byte)0x00};
private static final byte[] PUT_TAG_5F2A_CURRENCY_CODE 	= {(byte)0x00, (byte)0xDA, (byte)0x5F, (byte)0x2A};
/**
 * The bytes 01 00 01 encode 65537, which is 2^16 + 1; checkPin uses them when the exponent byte of
 * the command is FF.
 */
private static final byte[] TWO_SIXTEEN_PLUS_ONE_EXP 	= {(byte)0x01, (byte)0x00, (byte)0x01};

/**
 * Tag bytes that checkPin joins with values through concatTLV to build the PIN request.
 */
private static final byte[] TAG_9F2E_EXPONENT = {(byte)0x9f, (byte)0x2E};
private static final byte[] TAG_DF0E_MODULUS = {(byte)0xDF, (byte)0x0E};
private static final byte[] TAG_9F02_AMOUNT =  {(byte)0x9f, (byte)0x02};
private static final byte[] TAG_50_APPLICATION_LABEL = {(byte)0x50};
private static final byte[] TAG_9F17_PIN_TRY_COUNT = {(byte)0x9f, (byte)0x17};
private static final byte[] TAG_5F2A_CURRENCY = {(byte)0x5F, (byte)0x2A};
private static final byte[] TAG_9C_TRANSACTION_TYPE = {(byte)0x9C};

/**
 * Sent when the PIN request gets no usable reply, so that entry on the pad is stopped.
 */
private static final byte[] CANCEL_PIN = {(byte)0xDE, (byte)0xD5, (byte)0x00, (byte)0x00};
private static final byte[] TAG_95_TVR = {(byte)0x95};
/**
 * Data reads issued after every PIN exchange: the error tag DF68 is only logged, while the TVR
 * reply decides between try limit and pad failure.
 */
private static final byte[] GET_TAG_DF68_ERR = {(byte)0x00, (byte)0xca, (byte)0xdf, (byte)0x68};
private static final byte[] GET_TAG_95_TVR = {(byte)0x00, (byte)0xca, (byte)0x00, (byte)0x95};
/**
 * Request for the PIN module version, used by translator code 29.
 */
private static final byte[] EMV_PIN_VERSION = {(byte)0xde, (byte)0x01, (byte)0x00, (byte)0x00};

	//set while PIN entry or application selection is in progress, so no resend is done
	private boolean doingPin = false;
	/**
	 * transportLayer resends only when doingPin and doingApplicationSel are both false. Each flag
	 * is set just before its exchange and cleared afterwards, including in the catch block.
	 */
	private boolean doingApplicationSel = false;

	/**
	 * Number of getInsertionStatus calls since card status was last re-armed; compared against
	 * sendAfterPolls.
	 */
	private int lastSetUpCardStatusMsgCounter=0;
	/**
	 * Volatile because interruptTransportLayer is not synchronized and may set it while another
	 * thread is inside sendMessage. transportLayer clears it at the start of each call, so an old
	 * interrupt does not end a new exchange.
	 */
	private volatile boolean interruptTransportLayer=false;

	/**
	 * Replaced by the reset reply once turnOnBOM succeeds; returned for translator code 1.
	 */
	private byte[] firmwareVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;

	/**
	 * Returned for translator code 29. It is updated only when the version request returns a valid
	 * reply, so a failure returns the previous value.
	 */
	private byte[] pinEMVVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
	/**
	 * Key code from the last DFA205 event. readKeyPad resets it to 0 and treats any non-zero value
	 * as a key press.
	 */
	private byte lastKeyPress = 0;

	/**
	 * Set by code 0 when its power-on succeeds, so that falling through into code 31 does not
	 * switch the reader on a second time.
	 */
	private boolean resetPoweredOn = false;

	/**
	 * Native calls that switch the reader on and off. They need the serial port closed, which is
	 * why turnOnBOM and turnOffBOM release it first.
	 */
	private DioneBOMNative bomNativeInterface = new DioneBOMNative();

	/**
	 * Returns the version reference for this driver, this string is found and
	 * displayed with a register message. Returns: String
	 */
	public String getVersion()
	{
		return DioneBOMDriver.version;
	}

	/**
	 * Empties all four stored display lines before the base class opens the reader.
	 * displayTextLine reads the length of every line, so none of them may be null.
	 */
	public void open() throws STSCardReaderException{
		displayedText[0] ="";
		displayedText[1] ="";
		displayedText[2] ="";
		displayedText[3] ="";
		super.open();
	}

	/**
	 * Closes the Smart Card Reader switching the power off,
	 * closing connected streams and removing connected references.
	 */
	public void close()
	{
		debugTime("[DioneBOMDriver-close] Start of close\n");
		// Power is removed only if the reader is in the on state. turnOffBOM already closes the
		// port and sets it to null, so the port check below then finds nothing left to close.
		if(this.state==true){
			turnOffBOM();
		}
		messageHandler = null;
		if(port!=null){
			port.close();
			port = null;
		}
		this.connection = null;
		this.onLine = false;
		this.state = false;
		debugTime("[DioneBOMDriver-close] End of close\n");
	}

	/**
	 * Translates the APDU command and handles it for this reader.
	 * Catches any exceptions and prints a stack trace in debug mode.
	 * protocolLayer is synchronized to ensure no other command is sent to the
	 * port until the current transaction is complete.
	 * @param command - the APDU message.
	 * @param  timeout - the number of milliseconds that the reader is expected
	 * 			to reply within.
	 * @return Returns the response data, including the SW1 and SW2 codes or an error.
	 */
	protected synchronized byte[] protocolLayer(byte[] command,int timeout)
	{
		// Every path returns a byte array ending in a status; any unexpected exception is turned
		// into the error response of an STSCardReaderException at the bottom.
		try{
			// With the reader off, no command is translated or sent.
			if(state==false)
				return SERIAL_PORT_GENERAL_ERROR;

			int APDUCode;
			try{
				// The translator maps the raw APDU to one of the numeric codes handled below; a
				// command it rejects returns the exception's own error response.
				APDUCode = translator.translateAPDU(command);
			}catch(STSCardReaderException e){
				return e.getErrorResponse();
			}

			switch (APDUCode) {
                // Code 0 resets the reader by switching it on through the native call and then
                // falls into code 31. If the registry asks for a full reset on every reset
                // request, the method returns RESP_OK at this point whatever turnOnBOM returned.
                case 0:{
                    // reset: switch the reader on, then carry on as for power on
                    byte[] resp = turnOnBOM(timeout);
                    // Only an exact two-byte 90 00 reply from turnOnBOM counts as a successful
                    // power-on.
                    if(resp!=null&&resp.length==2&&resp[0]==(byte)0x90&&resp[1]==(byte)0x00)
                        resetPoweredOn=true;
                    else
                        resetPoweredOn =false;
                    //If we want to fully reset the device on reset card device requests
                    if(terminal.registry.isSmartCardReaderAlwaysReset())
                        return RESP_OK;
                }
                // falls through
                case 31:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] RESET_READER or POWER_ON",command);
                    // Example: code 0 succeeds with the registry option off, so the flag is true
                    // on fall-through; it is cleared here and RESP_OK is returned without calling
                    // turnOnBOM again. A separate code 31 finds the flag false and powers on.
                    if(resetPoweredOn==true){
                        resetPoweredOn =false;
                        return RESP_OK;
                    }
                    return turnOnBOM(timeout);
                }

                case 30:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] POWER OFF",command);
                    // turnOffBOM reports no result, so power off always answers RESP_OK.
                    turnOffBOM();
                    return RESP_OK;
                }

                case 6:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] CARD_INSERTION",command);
                    // Insertion status comes from event-driven state rather than from a direct
                    // query; see getInsertionStatus.
                    return getInsertionStatus(timeout);
                }

                case 10:
                case 11:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] WARM RESET/POWER UP",command);
                    // No exchange with the card takes place; the ATR cached from the insertion
                    // event is returned, or an error if no card is in.
                    return getAnswerToReset();
                }//relies on the card insertion event having been received

                case 20:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] ISO APDU",command);
                    // The APDU goes to the card unchanged inside a frame with the card-direct NAD,
                    // and the card's reply comes back as received.
                    return transportLayer(addNAD(NAD_CARD_DIRECT,SOLICITED_PCB,command),timeout);
                }

                case 9:
                case 13:
                case 18:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] BEEP or POWERDOWN "+
                    "or SET TRANSPORT PROT",command);
                    // Beep, power down and protocol selection are answered with RESP_OK without
                    // contacting the reader.
                    return RESP_OK;
                }

                case 1:{
                    return firmwareVersion;
                }

                case 2:{
                    return capabilities;
                }

                case 15:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] DISPLAY_STRING",command);
                    // Byte 5 of the command is a 1-based column that becomes leading spaces and
                    // byte 6 is the line number. The text runs from byte 7 to the byte before the
                    // last. Example: column 3 gives two spaces; a 12-byte command carries 12 - 8 =
                    // 4 characters.
                    StringBuffer text = new StringBuffer();
                    for (int i = 1; i < command[5]; i++) {
                        text.append(" ");
                    }
                    text.append(new String(command,7,command.length-8));
                    return displayTextLine(command[6],text.toString(), timeout);
                }

                case 104:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] CMD_DISPLAY_CLEAR_HOME",command);
                    return clearDisplay(timeout);
                }

                case 17:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] READ KEYPAD",command);
                    // A five-byte command uses the caller's timeout. Longer commands carry a
                    // big-endian timeout in bytes 5 and 6; for example, 0x01 0xF4 gives 1 * 256 +
                    // 244 = 500 ms. A short command falls into the catch block and keeps the
                    // caller's timeout.
                    if(command.length!=5){
                        try{
                            timeout=(command[5]&0xff)*0x100+(command[6]&0xff);
                        }catch(Exception e){
                            debugTime("\n[DioneBOMDriver-protocolLayer] READ KEYPAD"+
                            " - error setting timeout"+e.getMessage()+"\n");
                        }
                    }
                    return readKeyPad(timeout);
                }

                case 25:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] BACKGROUND_READ_MAG_ENABLE"
                    ,command);
                    // Clearing the buffer on enable means that only swipes arriving after this
                    // command are reported.
                    backgroundMagEnabled=true;
                    clearMagStripeBuffer();
                    return RESP_OK;
                }

                case 26:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] BACKGROUND_READ_MAG_STRIPE"
                    ,command);
                    if(!backgroundMagEnabled)
                        return SET_BACKGROUND_MSR_ERROR;
                    // Returns the swipe buffered from a track 2 event and empties the buffer, so
                    // each swipe is reported once.
                    return readBackgroundTracks();
                }

                case 27:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] BACKGROUND_READ_MAG_DISABLE",command);
                    clearMagStripeBuffer();
                    backgroundMagEnabled = false;
                    return RESP_OK;
                }

                case 29:{
                    //call the pin pad with the version tag
                    debugBytes("\n[DioneBOMDriver-protocolLayer] Getting EMV_MODULE_VERSION"
                    ,command);
                    // Asks the pin pad for its version. A valid reply is more than nine bytes long
                    // and ends in 90 00.
                    byte[] versionHash= transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, EMV_PIN_VERSION),timeout);
                    debugBytes("[DioneBOMDriver-protocolLayer] Response to EMV_MODULE_VERSION",versionHash);

                    if(versionHash.length>9&&
                       versionHash[versionHash.length-2]==(byte)0x90 &&
                       versionHash[versionHash.length-1]==(byte)0x00 ){

                        // The four bytes starting at offset 4 are converted to text by STSPacking;
                        // that text plus 90 00 becomes the cached version.
                        String pinEmvVersionAscii = STSPacking.fromPackedByte(versionHash, 4,4);
                        debugTime("[DioneBOMDriver-protocolLayer] PIN MODULE VERSION:"+pinEmvVersionAscii+"\n");
                        // store the version as its ASCII text followed by 90 00
                        pinEMVVersion = new byte[pinEmvVersionAscii.length()+2];
                        System.arraycopy(pinEmvVersionAscii.getBytes(),0,pinEMVVersion,0,pinEmvVersionAscii.getBytes().length);
                        pinEMVVersion[pinEMVVersion.length-2]=(byte)0x90;
                        pinEMVVersion[pinEMVVersion.length-1]=(byte)0x00;
                    }

                    return pinEMVVersion;
                }

                case 301:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] PLAIN TEXT PIN",command);
                    // The last argument selects the plain text or enciphered PIN request built in
                    // checkPin.
                    return checkPin(command, timeout, false);
                }
                case 302:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] ENCIPHERED TEXT PIN",command);
                    return checkPin(command,timeout, true);
                }
                case 305:{
                    debugBytes("\n[DioneBOMDriver-protocolLayer] APPLICATION SELECTION",command);
                    return applicationSelection(command,timeout);
                }

                default:
                    // Any code without a handler here is reported as unsupported.
                    return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }
        }catch(Exception e){
            debugTime("[DioneBOMDriver-protocolLayer] Exception:"+e.getMessage());
            if (isDebugOn()) {
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

/**
 * Waits for one key press. It first reads and handles any pending frames, then clears lastKeyPress
 * and sends the key press enable command. It then polls the port about every 200 ms until a DFA205
 * event sets lastKeyPress or the timeout runs out, which gives SERIAL_PORT_NOT_RESPONDING. The key
 * is returned followed by 90 00.
 */
private byte[] readKeyPad(int timeout){
	try{
		debugTime("[DioneBOMDriver-readKeyPad] Entered with timeout:"+timeout+"\n");
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.write(READ_KEYPRESS_ENABLE);

		//messages received so far must be read
		 sendMessage(NO_DATA, timeout, true);
		 lastKeyPress = 0;

		//now send read keypress command
		transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, command.toByteArray()), generalTimeout);

		//now wait for a key press or timeout
		long timeNow = System.currentTimeMillis();
		// The deadline is counted from after the enable command, so the total wait can exceed the
		// given timeout by the time that command took.
		long timeUp = timeNow+timeout;
		while(System.currentTimeMillis()<timeUp){
			// With onlyRead set, sendMessage makes a single read pass of about 400 ms. The very
			// large timeout only makes sure its loop is entered; any key event found is stored in
			// lastKeyPress by processUnsolTag.
			sendMessage(NO_DATA, Integer.MAX_VALUE, true);
			if(lastKeyPress!=0){
				byte[] resp = new byte[3];
				resp[0] = lastKeyPress;
				resp[1] = (byte)0x90;
				resp[2] = (byte)0x00;
				debugBytes("[DioneBOMDriver-readKeyPad] Return :",resp,false);
				return resp;
			}
			try{
				Thread.sleep(200);
			}catch(Exception e){
				//ignore
			}
		}

		debugTime("[DioneBOMDriver-readKeyPad] Return Serial port not responding\n");
			return SERIAL_PORT_NOT_RESPONDING;

	}catch(Exception e){
		debugTime("[DioneBOMDriver-readKeyPad] Exception:"+e.getMessage()+"\n");
		if(this.isDebugOn())
			e.printStackTrace();
		return new STSCardReaderException(e.toString()).getErrorResponse();
	}
}
	/**
	 * Reports card presence from event state. Every call counts a poll; once the count reaches
	 * sendAfterPolls, the CARD_STATUS set-up is repeated. Example with the default 20: the counter
	 * reaches 20 after 20 calls, so the 21st call re-arms and restarts the count at 1. Otherwise
	 * the call only drains the port for events that change dioneCardIsIn.
	 */
	private synchronized byte[] getInsertionStatus(int timeout)
	{
		try{
			debugTime("[DioneBOMDriver-getInsertionStatus] "+
				"Entered lastSetUpCardStatusMsgCounter:"+
				lastSetUpCardStatusMsgCounter+" sendAfterPolls:"+sendAfterPolls+" \n");
			if(lastSetUpCardStatusMsgCounter>=sendAfterPolls){
				// set up card status again on the next poll, just to be careful
				debugTime("[DioneBOMDriver=getInsertionStatus] "+
								"Have not set up solicited insertion events for "+
								sendAfterPolls+" polls - do it next time just to be careful\n");
				isSettingUpCardStatus=true;
				lastSetUpCardStatusMsgCounter=0;
			}

			lastSetUpCardStatusMsgCounter++;

			if(isSettingUpCardStatus){
				debugTime("[DioneBOMDriver-getInsertinStatus] Sending CARD_STATUS"+
					" to set up unsolicited events\n");
				// CARD_STATUS is sent with the unsolicited PCB so that the reader reports
				// insertion changes by itself. sendMessage returns as soon as it has handled an
				// unsolicited frame during set-up, and by then processUnsolTag has already updated
				// dioneCardIsIn.
				byte[] insertResp = transportLayer(
						addNAD(NAD_PINPAD, UNSOLICITED_PCB, CARD_STATUS),timeout);
				debugBytes("[DioneBOMDriver-getInsertionStatus] Genuine transport Layer Response:",insertResp,true);
				// Only the not-responding code is treated as failure here; any other reply counts
				// as a successful set-up.
				if(insertResp!=null&&insertResp.length==2&&
				   insertResp[0]==SERIAL_PORT_NOT_RESPONDING[0]&&
				   insertResp[1]==SERIAL_PORT_NOT_RESPONDING[1]){
					debugTime("[DioneBOMDriver-getInsertionStatus] NOT RESPONDING \n");
					//set up card status again on every poll
					sendAfterPolls=0;
					return SERIAL_PORT_NOT_RESPONDING;
				}
				// reset back to default polls
				sendAfterPolls = POLL_AFTER;
				isSettingUpCardStatus=false;
			}else{
				//check the buffer for anything left over
				debugTime("[DioneBOMDriver-getInsertinStatus] Checking Serial buffer for unsolicited events\n");
				// Makes one short read pass so that insertion or removal events already waiting in
				// the port are applied before the flag is read.
				sendMessage(NO_DATA, timeout, true);
			}

			if(dioneCardIsIn==true){
				debugTime("[DioneBOMDriver-getInsertinStatus] return CARD_IN\n");
				return CARD_IN;
			}else{
				debugTime("[DioneBOMDriver-getInsertinStatus] return CARD_OUT\n");
				return CARD_OUT;
			}
		}catch(Exception e){
			debugTime("[DioneBOMDriver-getInsertionStatus] Exception:"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Answers a reset request from the ATR cached from the last tag 63 event, and returns an error
	 * while no card is in.
	 */
	private synchronized byte[] getAnswerToReset()
	{
		debugTime("[DioneBOMDriver getAnswerToReset] Entered function\n");
		if(dioneCardIsIn==false){
			debugTime("[DioneBOMDriver getAnswerToReset] return CARD_NOT_FULLY_INSERTED_IN_READER\n");
			return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		}
		return dioneAtr;
	}

	//The display has 4 lines; all of them are sent each time, separated by CR.
	private byte[] displayTextLine(int line, String str, int timeout){
		debugTime("[DioneBOMDriver-displayTextLine] line:"+line+" String:"+str+" timeout:"+ timeout +"\n");
		try{
			// Lines are numbered 1 to 4; any larger value or 0 is rejected before the stored lines
			// change.
			if(line>4)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			if(line==0){
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}

			//lines received start from 1
			displayedText[line-1] = str;
			// The length byte counts all four texts plus the three CR separators. Example: lines
			// "AB", "C", "" and "" give 3 + 3 = 6. It is written as a single byte.
			int commandLength = displayedText[0].length()+displayedText[1].length()+
				displayedText[2].length()+displayedText[3].length()+3;
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(DISPLAY);
			command.write((byte)commandLength);
			command.write(displayedText[0].getBytes());
			command.write(NEWLINE);
			command.write(displayedText[1].getBytes());
			command.write(NEWLINE);
			command.write(displayedText[2].getBytes());
			command.write(NEWLINE);
			command.write(displayedText[3].getBytes());
			byte[] response = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, command.toByteArray()),timeout);
			// A 90 00 ending is reduced to RESP_OK; any other reply is passed back unchanged.
			if(response[response.length-2]==(byte)0x90&&
			   response[response.length-1]==(byte)0x00){
				return RESP_OK;
			}else{
				return response;
			}

		}catch(Exception e){
			debugTime("[DioneBOMDriver displayTextLine] Exception:"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private byte[] clearDisplay(int timeout){
		debugTime("[DioneBOMDriver clearDisplay] Clearing Display\n");
		displayedText[0]=" ";
		displayedText[1]="";
		displayedText[2]="";
		displayedText[3]="";
		return displayTextLine(1,"",timeout);
	}

	/**
	* Gets a mode supported enumerated int for this serial smart card reader.
	* This defines how the API application will communicate with this reader.
	* Returns: int read mode.
	*/
	public int getReadMode(){
		// Background mode 1 is the only mode getBackgroundTracks accepts.
		return 1;
	}

	/**
	 * Returns buffered track 2 data once. Other track numbers are unsupported. If insertion
	 * polling is off, a background read is made first so that msr can be filled.
	 */
	public synchronized byte[] getTrack(int trackNo)
	{
		try{
			debugTime("[DioneBOMDriver getTrack] Entered function with:"+trackNo+"\n");

			if(this.state == false)
				return SERIAL_PORT_GENERAL_ERROR;
			if(trackNo!=2){
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}

			debugTime("[DioneBOMDriver getTrack]:while true;\n");
			if (!this.cardInsertionStatusPolling.isEnabled()){
				debugTime("[VerifoneSC500Driver getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
				getBackgroundTracks(true);
			}

			// response is a shared field. RESP_OK is the answer when nothing usable is buffered.
			response=RESP_OK;
			// only return cached track 2 data of a reasonable length
			if(msr!=null&&msr.length>=11&&
			   msr[msr.length-2]==(byte)0x90&&
			   msr[msr.length-1]==(byte)0x00){
				response = new byte[msr.length];
				System.arraycopy(msr,0,response,0,response.length);
			}
			msr=null;
			debugTime("[DioneBOMDriver getTrack] returns "+response.length+" bytes\n");
			return response;
		}catch(Exception e){
			debugTime("[DioneBOMDriver getTrack] Exception:"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}

			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/*
	* Returns SERIAL_PORT_GENERAL_ERROR if the smart card reader is OFF and
	* INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER if the card reader does not
	* support background reads.
	*
	* Returns: byte[] the response to the background MSR read,
	* otherwise an error code indicating an exception.
	*/
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer)
	{
		debugTime("[DioneBOMDriver getBackgroundTracks] entered function with "+clearBuffer+"\n");
		try{
			if(clearBuffer==true) msr = null;

			if(this.state == false)
				return SERIAL_PORT_GENERAL_ERROR;

			if(getReadMode()!=1)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			debugTime("[DioneBOMDriver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
			debugTime("[DioneBOMDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"
			+STSPacking.fromPackedByteSpaced(response,0,response.length)+"\n");
			// The read ends with the status 8E 0C when background reading is not enabled; the
			// reader is enabled once and the read is repeated. The second result is used whatever
			// it is.
			if(response.length>1&&response[response.length-2]==(byte)0x8e&&response[response.length-1]==(byte)0x0c){
				//background MSR is not enabled, so enable it and read again
				exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
				debugTime("[DioneBOMDriver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
				response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
				debugTime("[DioneBOMDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"+
					STSPacking.fromPackedByteSpaced(response,0,response.length)+"\n");
			}

			if(response.length>1&&response[response.length-2]==(byte)0x90&&response[response.length-1]==(byte)0x00){
				// Each good read restarts the failure countdown at 140. Only replies longer than
				// 11 bytes are kept as track data.
				msrCount=MAXMSRCOUNT;
		    	if (response.length > 11){
		    		debugTime(
		    				"[DioneBOMDriver getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
		    		msr = response;
		    	}
	    		else{
		    		debugTime(
		    				"[DioneBOMDriver getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
		    		msr=null;
		    	}
			}
			else {
				// not picking up MSR data often enough is treated as removal, so clear it
				debugTime("[DioneBOMDriver getBackgroundTrakcs] decrementing msrcount :"+msrCount+
					" until 0 before clearing mag buffer\n");
				// Example: starting from 140, the 141st failed read in a row takes the count to
				// -1, which clears msr and restarts the count at 140.
				msrCount--;
				if (msrCount< 0){
					msrCount=MAXMSRCOUNT;
					debugTime(
						"[DioneBOMDriver getBackgroundTrakcs] Reached maximum count storing NULL\n");

					msr = null;
				}
			}
			return response;

		}catch(Exception e){
			debugTime("[DioneBOMDriver getBackgroundTracks] Exception:"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Returns a copy of the track 2 buffer filled by events and then resets the buffer to the
	 * no-data status. Without a swipe the caller gets the two-byte noTrack2Available reply.
	 */
	private byte[] readBackgroundTracks(){
		try{
			byte[] temp = new byte[dioneTrack2.length];
			System.arraycopy(dioneTrack2,0,temp,0,temp.length);
			clearMagStripeBuffer();
			debugTime("[DioneBOMDriver readBackgroundTracks returns:"+STSPacking.fromPackedByteSpaced(temp,0,temp.length)+"\n");
			return temp;
		}catch(Exception e){
			debugTime("[DioneBOMDriver readBackgroundTracks] Exception:"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Called when a card is inserted and when background reading is enabled or disabled, so that
	 * an earlier swipe is not reported later.
	 */
	private void clearMagStripeBuffer(){
		dioneTrack2 = noTrack2Available;
	}

	/**
	 * Builds one PIN request, sends it and maps the pad's answer to a verification result. Amount,
	 * currency, application name and transaction type come from the terminal data. The enciphered
	 * form also carries the exponent and modulus taken from the command. After the exchange, DF68
	 * and the TVR are read. A missing reply cancels the PIN entry and lets the terminal setting
	 * pick the outcome. Any exception ends in PIN_PAD_FAILURE.
	 */
	private byte[] checkPin(byte[] command,int timeout,boolean enciphered){

		debugTime("[DioneBOMDriver-checkPin] with timeout:"+timeout+" enciphered:"+enciphered+"\n");
		try{

			STSEMVTerminal et =		(STSEMVTerminal)terminal;
			byte[] amount = 		STSEMVRegistry.getBerTlv(
									et.getTerminalData(),"9F02").getValue();
			byte[] currency= 		STSEMVRegistry.getBerTlv(
									et.getTerminalData(),"5F2A").getValue();
			byte[] appName = 		STSEMVRegistry.getBerTlv(
									et.getTerminalData(), "DF27").getValue();
			byte[] tranType = 		STSEMVRegistry.getBerTlv(
									et.getTerminalData(),"9C").getValue();
			// The TVR is always sent as five zero bytes; the pad's own TVR is read back after
			// entry.
			byte[] tvr={0x00,0x00,0x00,0x00,0x00 };
			byte[] tvrResp=null;
			// A missing or empty application name is replaced by 16 spaces.
			if(appName==null||appName.length==0){
				//dummy name of spaces
				appName = new byte[16];
				for(int i=0;i<16;i++){
				appName[i] = (byte)0x20;
			    }
			}

		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    bos.write(enciphered?ENCIPHERED_PIN:PLAINTEXT_PIN);
		    int dataLength=0;

		    byte[] tag50ApplicationLabelTLV =
					concatTLV(TAG_50_APPLICATION_LABEL,appName);
		    byte[] tag5F2ACurrencyTLV =
					concatTLV(TAG_5F2A_CURRENCY,currency);
		    byte[] tag9F02AmountTLV =
					concatTLV(TAG_9F02_AMOUNT,amount);
			byte[] tag9CTransactionTypeTLV =
					concatTLV(TAG_9C_TRANSACTION_TYPE,tranType);
			byte[] tag95TVRTLV =
					concatTLV(TAG_95_TVR,tvr);

			// dataLength is the size of the E0 template contents and grows by the key TLVs below
			// when the PIN is enciphered.
			dataLength =
					tag50ApplicationLabelTLV.length+
					tag5F2ACurrencyTLV.length+
					tag9F02AmountTLV.length+
					tag9CTransactionTypeTLV.length+
					tag95TVRTLV.length;

			byte[] exponentTLV=null;
			byte[] modulusTLV=null;

			if(enciphered){
				debugTime("[DioneBOMDriver-checkPin] ENCIPHERED\n");
				byte[] pepke = null;
				// Command byte 7 holds the exponent: FF selects 65537, and any other value is used
				// as a one-byte exponent.
				if(command[7]==(byte)0xff){
					pepke =TWO_SIXTEEN_PLUS_ONE_EXP;
					debugTime("[DioneBOMDriver-checkPin] EXPONENT is 2^16+1\n");
				}else{
					pepke =new byte[1];
					pepke[0] = command[7];
					debugTime("[DioneBOMDriver-checkPin] Exponent is NOT 2^16+1 is :"+
						pepke[0]+"\n");
				}

				// The modulus runs from byte 8 to the byte before the last. Example: a 137-byte
				// command gives 128 modulus bytes, which concatTLV encodes with the length form 81
				// 80.
				byte[] modulus = new byte[command.length-9];
				System.arraycopy(command,8,modulus,0,modulus.length);
				debugBytes("[DioneBOMDriver-CheckPIN]MODULUS:DF0E tag->",modulus);
				debugBytes("[DioneBOMDriver-EXPONENT:9F2E pepke tag->",pepke);


			    modulusTLV =concatTLV(TAG_DF0E_MODULUS,modulus);
			    exponentTLV =concatTLV(TAG_9F2E_EXPONENT,pepke);
			    dataLength+=exponentTLV.length+modulusTLV.length;
			}else{
				debugTime("[DioneBOMDriver-checkPin] NOT ENCIPHERED\n");
			}
			//adds two or three to leader depending if over 0x7f
			if(dataLength>127){
			    bos.write((byte)(dataLength+3));
			    bos.write((byte)0xe0);
			    bos.write((byte)0x81);
			}
			else{
			    bos.write((byte)(dataLength+2));
			    bos.write((byte)0xe0);
			}
		    bos.write((byte)dataLength);


		    // The key TLVs are written ahead of the others. The order does not change dataLength,
		    // which already includes them.
		    if(enciphered){
		    	bos.write(exponentTLV);
		    	bos.write(modulusTLV);
		    }

		    bos.write(tag50ApplicationLabelTLV);
		    bos.write(tag5F2ACurrencyTLV);
		    bos.write(tag9F02AmountTLV);
			bos.write(tag9CTransactionTypeTLV);
			bos.write(tag95TVRTLV);
			// The flag stops transportLayer from resending the request while the cardholder is
			// still typing.
			doingPin = true;
		    byte[] pinResponse = transportLayer(
		    		addNAD(NAD_PINPAD, SOLICITED_PCB, bos.toByteArray()),timeout);

	    	doingPin=false;

	    	//get any error tag DF68
			debugTime("[DioneBOMDriver-checkPin] Getting any error tag DF68  from reader\n");
			// The DF68 reply is only logged; the TVR reply is kept for a failure code 01.
			byte[] errorResp = transportLayer(
    				addNAD(NAD_PINPAD, SOLICITED_PCB, GET_TAG_DF68_ERR),generalTimeout);
			debugBytes("[DioneBOMDriver-checkPIN] DF68 Response:",errorResp,true);

			//GET TVR status (95) response
			debugTime("[DioneBOMDriver-checkPin] Getting TVR response from reader\n");
			tvrResp = transportLayer(
			addNAD(NAD_PINPAD, SOLICITED_PCB, GET_TAG_95_TVR),generalTimeout);
			debugBytes("[DioneBOMDriver-checkPIN] TVR Response:",tvrResp);


			debugBytes("[DioneBOMDriver-checkPin] PIN RESPONSE:",pinResponse);

			// if not responding, send a cancel pin and work out the result
		    if (pinResponse==SERIAL_PORT_NOT_RESPONDING||
		    	pinResponse==SERIAL_PORT_GENERAL_ERROR){

	    		debugTime("[DioneBOMDriver-checkPin] SERIAL_PORT_NOT_RESPONDING -"+
	    			"  sending cancel command\n");
				byte[] pinCancelResponse = transportLayer(
												addNAD(
												NAD_PINPAD,
												SOLICITED_PCB,
												CANCEL_PIN),generalTimeout);

				debugTime("[DioneBOMDriver-CheckPin] **** SPECIAL PROCESSING FOR PIN CANCEL ****\n");
				// Listens once more for up to generalTimeout, so that a late reply to the
				// cancelled request is consumed here and not taken as the answer to the next
				// command.
				sendMessage(NO_DATA,generalTimeout,false);
				debugTime("[DioneBOMDriver-CheckPin] **** END SPECIAL PROCESSING FOR PIN CANCEL ****\n");

				if(pinCancelResponse==SERIAL_PORT_NOT_RESPONDING){
					debugTime("[DioneBOMDriver-checkPin] Serial port is not responding to cancel command - pin pad failutre\n");
					return STSPinVerification.PIN_PAD_FAILURE;
				}
				// When the cancel was answered, the terminal setting decides the result: 1 gives
				// cancelled, 2 gives skipped, and anything else gives timeout.
				int ix=this.terminal.pinVerification.getPinCancelControl();
				debugTime("[DioneBOMDriver checkPIN] PinCancelControl:"+ix+"\n");
				if (ix==1){
					debugTime("[DioneBOMDriver checkPIN] return PIN TRANSACTION CANCELLED\n");
					return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				}else if(ix==2){
					debugTime("[DioneBOMDriver checkPIN] return PIN SKIPPED\n");
					return STSPinVerification.PIN_SKIPPED;
				}else{
					debugTime("[DioneBOMDriver checkPIN] return PIN TIMEOUT\n");
					return STSPinVerification.PIN_TIME_OUT;
				}
			}

		    // A valid answer is exactly three bytes: a result code followed by 90 00.
		    if(pinResponse.length==3&&pinResponse[pinResponse.length-2]==(byte)0x90&& pinResponse[pinResponse.length-1]==(byte)0x00){
				switch(pinResponse[0]){
    				case 0x02://OK
    					debugTime("[DioneBOMDriver-checkPin] PIN OK \n");
      					return STSPinVerification.PIN_OK;
    				case 0x08://CANCELLED
    					debugTime("[DioneBOMDriver-checkPin] USER Cancelled \n");
    					return STSPinVerification.PIN_TRANSACTION_CANCELLED;
    				case 0x01://pin pad failure
    					//check the TVR response
    					if(tvrResp!=null&&tvrResp.length==7&&tvrResp[5]==(byte)0x90&&tvrResp[6]==(byte)0x00){
    						debugTime("[DioneBOMDriver-checkPin] Checking TVR for PIN_TRY_LIMIT_EXCEEDED or PIN PAD FAILURE\n");
    						if((tvrResp[2]&0x20)==0x20){
    							debugTime("[DioneBOMDriver-checkPin] PIN_TRY_LIMIT_EXCEEDED \n");
    							return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
    						}else{
    							debugTime("[DioneBOMDriver-checkPin] PIN_PAD_FAILURE \n");
    							return STSPinVerification.PIN_PAD_FAILURE;
    						}
    					}else{
    						//unable to tell nature of error. Return PIN PAD error
    						debugTime("[DioneBOMDriver-checkPIN] Invalid TVR Response - Pin pad failure\n");
    						return STSPinVerification.PIN_PAD_FAILURE;
    					}
    				case 0x05://non EMV card
    					debugTime("[DioneBOMDriver-checkPin] NON EMV card -return 6A81\n");
      					// A non-EMV card is reported with the status word 6A 81 rather than a
      					// verification constant.
      					byte[] temp = new byte[2];
      					temp[0] = (byte)0x6a;
      					temp[1] = (byte)0X81;
      					return temp;
    				default:
    					debugTime("[DioneBOMDriver-checkPin] Error - Dione returned :"+
    						(pinResponse[0]&0xff)+"\n");
    					return STSPinVerification.PIN_PAD_FAILURE;
      			}
    		}else{
				debugTime("[DioneBOMDriver-checkPin] Unknown PIN Response - return PIN_PAD_FAILURE\n");
				return STSPinVerification.PIN_PAD_FAILURE;
    		}
		}catch(Exception e){
			doingPin = false;
			debugTime("[DioneBOMDriver-checkPin] Exception :"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return STSPinVerification.PIN_PAD_FAILURE;
		}
	}

	// lengths over 127 are written as 0x81 followed by the length
	private byte[] concatTLV(byte[] tag, byte[] value){


		// Builds tag, length and value. Example: tag 50 with a 16-byte name gives 50 10 followed
		// by the 16 bytes, 18 bytes in all. The one-byte length after 81 covers values of up to
		// 255 bytes.
		byte[] tagLength;
		if(value.length>127){
			tagLength = new byte[2];
			tagLength[0] = (byte)0x81;
			tagLength[1] = (byte)value.length;
		}
		else{
			tagLength = new byte[1];
			tagLength[0] = (byte)value.length;
		}
		int conCatLength = tag.length+value.length+tagLength.length;
		byte[] conCat = new byte [conCatLength];
		System.arraycopy(tag,0,conCat,0,tag.length);
    	System.arraycopy(tagLength,0,conCat,tag.length,tagLength.length);
    	System.arraycopy(value,0,conCat,tag.length+tagLength.length,value.length);

		return conCat;
	}

	/**
	 * Shows up to eight application names on the pad for the cardholder to choose from and returns
	 * the choice. The names are parsed from the command by getAIDList, encoded by getOptionData
	 * and sent after REQUEST_CHOICE with a one-byte length. appSelResponseProcessing interprets
	 * the answer.
	 */
	private byte[] applicationSelection(byte[] command,int timeout){
		try{
			debugTime("[DioneBOMDriver-applicationSelection] Entered with timeout:"
				+timeout+"\n");
			// The list of names starts at offset 19, so shorter commands carry no list.
			if(command.length<19){
				return INVALID_INSTRUCTION;
			}

			Vector aidList = getAIDList(command);
			// More than eight names are refused.
			if(aidList.size()>8){
				return INVALID_INSTRUCTION;
			}

			ByteArrayOutputStream request = new ByteArrayOutputStream();

			byte[] optionData = getOptionData(aidList);
			request.write(REQUEST_CHOICE);
			request.write(optionData.length);
			request.write(optionData);

			// The flag stops transportLayer from resending while the cardholder is choosing.
			doingApplicationSel = true;
			byte[] selectionResponse = transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,
											request.toByteArray()), timeout);
			doingApplicationSel = false;

			return appSelResponseProcessing(selectionResponse);

		}catch(Exception e)		{
			doingApplicationSel = false;
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	// splits the comma separated list from position 19 on; "\," is an escaped comma
	private Vector getAIDList(byte[] command){
		// Parses the name list, which starts at offset 19. Example: the bytes A1,B\,2 give the
		// items "A1" and "B,2". A comma preceded by a backslash does not end an item, and that
		// backslash is dropped. A trailing comma adds no empty item. Each item is a
		// ByteArrayOutputStream; an exception gives null.
		try{
			debugBytes("[DioneBOMDriver-getAIDList] Entered with ",command);
			Vector result = new Vector();
			int startPos = 19;
			int searchPos = startPos;
			int endPos;
			while(startPos<command.length){
				// When no further comma exists, the item runs to the end of the command.
				endPos = indexOf(command,searchPos,',');
				if(endPos==-1)
					endPos = command.length;
				if(endPos>0&&endPos<command.length){
					// For an escaped comma, the search restarts just past it while startPos stays
					// put, so the item keeps growing until an unescaped comma is found.
					if (command[endPos-1]=='\\'){
						searchPos=endPos+1;
						continue;
					}
				}
				ByteArrayOutputStream item = new ByteArrayOutputStream();
				int ix=0;
				for(int iy=startPos;iy<endPos;iy++){
					// A backslash is skipped only when the next byte is a comma; any other
					// backslash is copied.
					if((iy+1)<endPos&&command[iy]=='\\'&&command[iy+1]==','){
						continue;
					}

					item.write(command[iy]);
					ix++;
				}
				result.addElement(item);
				startPos=endPos+1;
				searchPos=startPos;
			}
			return result;

		}catch(Exception e){
			debugTime("DioneBOMDriver-getAidList] Exception:"+e.getMessage()+"\n");
			if (isDebugOn()) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Linear search from pos for a byte equal to val. Returns its index, or -1 when it is not
	 * found or pos is at or past the end.
	 */
	private int indexOf(byte[] data, int pos, char val){
		try{
			for(int ix=pos;ix<data.length;ix++){
				if(data[ix]==val){
					return ix;
				}
			}
			return -1;
		}catch(Exception e){
				if (isDebugOn()) {
					e.printStackTrace();
				}
				return -1;
		}
	}

	/**
	 * Encodes each name as OPTION_ID_TAG, an option number starting at 1, OPTION_TEXT_TAG, a
	 * length byte and the text. Example: "VISA" then "MC" give DF A2 02 01 01 DF A2 03 04 VISA
	 * followed by DF A2 02 01 02 DF A2 03 02 MC.
	 */
	private byte[] getOptionData(Vector aidList) throws IOException {
		try{
			ByteArrayOutputStream request = new ByteArrayOutputStream();

			byte[] itemText;
			int itemIndex=1;
		  	for (Enumeration e = aidList.elements(); e.hasMoreElements();) {
		  		ByteArrayOutputStream preItem = (ByteArrayOutputStream)e.nextElement();

		  		itemText = preItem.toByteArray();
				request.write(OPTION_ID_TAG);
				request.write(itemIndex++);
				request.write(OPTION_TEXT_TAG);
				request.write(itemText.length);
				request.write(itemText);
			}
			return request.toByteArray();
		}catch(Exception e){
			if (isDebugOn()) {
				e.printStackTrace();
			}
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Maps the pad's reply to the selection result. No reply sends a cancel and gives
	 * TIMEOUT_HAS_EXPIRED. A bare 90 00 means the cardholder cancelled. Another two-byte reply is
	 * passed through. A seven-byte DF A2 reply carries the chosen option. Anything else is a
	 * general interface error.
	 */
	private byte[] appSelResponseProcessing(byte[] response){
		try{
			debugBytes("[DioneBOMDriver-appSelResponseProcessing] Entered with ",response);
			//As a result of a timeout you will get SERIAL_PORT_NOT_RESPONDING so send cancel command
			if(response==SERIAL_PORT_NOT_RESPONDING){
				debugTime("[DioneBOMDriver-appSelResponseProcessing]"+
					" Timeout - so send CANCEL_REQUEST_CHOICE\n");
				transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,CANCEL_REQUST_CHOICE),generalTimeout);
				debugBytes("[DioneBOMDriver-appSelResponseProcessing]"+
					" CANCEL_REQUEST_CHOICE sent - return TIMEOUT",TIMEOUT_HAS_EXPIRED);
				return TIMEOUT_HAS_EXPIRED;
			}else if(response.length<2){
				debugTime("[DioneBOMDriver-appSelResponseProcessing]"+
					" length<2 - return CARD_INTERFACE_GENERAL_ERROR\n");
				return CARD_INTERFACE_GENERAL_ERROR;
			}else if(response.length==2){
				if(response[0]==(byte)0x90&&
				   response[1]==(byte)0x00){
					debugTime("[DioneBOMDriver-appSelResponsePRocessing] Response =90 00, ->Command"+
						" was Cancelled\n");
					return COMMAND_WAS_CANCELLED;
				}else{
					debugBytes("[DioneBOMDriver-appSelResponseProcessing] Returning ",response);
					return response;
				}
			}
			else if(response.length==7&&
					response[0]==(byte)0xdf&&
					response[1]==(byte)0xa2){
				byte[] result = new byte[3];
				//the reader's option ids start from 1, the result is indexed from zero
				result[0] = (byte)(response[4]-0x01);
				result[1] = (byte)0x90;
				result[2] = (byte)0x00;
				debugBytes("[DioneBOMDriver-appselResponseProcessing] Got result return:",result);
				return result;
			}else{
				debugTime("[DioneBOMDriver-appSelResponseProcessing]"+
					" return CARD_INTERFACE_GENERAL_ERROR\n");
				return CARD_INTERFACE_GENERAL_ERROR;
			}
		}catch(Exception e){
			debugTime("[DioneBOMDriver-appSelResponseProcessing] Exception occured:"+e.getMessage()+"\n");
			if(isDebugOn()) e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}


//*****************************************************************************
/****                    DIONE ISO 7816/12 SPECIFIC METHODS                ****/
//*****************************************************************************
	// positions in a frame
	private static final int NAD = 0;
	/**
	 * Byte offsets in a frame. NAD + PCB + LEN = 0 + 1 + 2 = 3 is also the header size, and
	 * checkResponse uses that sum as such.
	 */
	private static final int PCB = 1;
	private static final int LEN = 2;
	private static final int DAT = 3;

	// different responses we get from physical layer
	private int NOT_ENOUGH_DATA= 1;
	/**
	 * Values of ProcessedResponse.status. sendMessage keeps the bytes for the next pass on
	 * NOT_ENOUGH_DATA and ends its read loop on NEED_RESEND_REQUEST.
	 */
	private int NEED_RESEND_REQUEST = 2;
	private int RESPONSE_OK = 3;

	/**
	 * Empty request: sendMessage only reads when given it, and transportLayer refuses it.
	 */
	private static final byte[] NO_DATA = new byte[0]; //nothing to send

    /**
     * Result of parsing the first frame in a buffer: its payload, its flags and the bytes that
     * follow it. Status stays 0 until checkResponse sets one of the three codes.
     */
    class ProcessedResponse{
    	boolean isChained = false;
    	boolean isUnsolicited = false;
    	byte nad=(byte)0x00;
    	byte[] data;
    	byte[] remainingDataInBuffer;
    	int status=0;
    }

    /**
     * Writes the parsed frame to the debug log only; it changes nothing.
     */
    private void debugProcessedResponse(ProcessedResponse processedResponse){
    	try{

	    	if(isDebugOn()){
	    		String status;
	    		if(processedResponse.status==NOT_ENOUGH_DATA){
	    			status="NOT_ENOUGH_DATA";
	    		}else if(processedResponse.status==NEED_RESEND_REQUEST){
	    			status="NEED_RESEND_REQUEST";
	    		}else if(processedResponse.status==RESPONSE_OK){
	    			status="RESPONSE_OK";
	    		}else{
	    			status="UNKOWN STATUS !";
	    		}

	    		String data;
	    		if(processedResponse.data==null||processedResponse.data.length==0){
	    			data="[DATA is null / 0 length]";
	    		}else{
	    			data = "[Data is :"+debugBytesString(processedResponse.data,false)+"]";
	    		}

	    		String remainingData;
	    		if(processedResponse.remainingDataInBuffer==null||processedResponse.remainingDataInBuffer.length==0){
	    			remainingData="[REMAINING DATA IN BUFFER is null / 0 length]";
	    		}else{
	    			remainingData = "[REAMAINING DATA IN BUFFER is :"+debugBytesString(processedResponse.remainingDataInBuffer,false)+"]";
	    		}

	    		debugTime("[DioneBOMDriver-debugProcessedResponse] "+
	    				  "[isUnsolicited:"+processedResponse.isUnsolicited+"]"+
	    				  "[nad:"+(processedResponse.nad&0xff)+"]"+
	    				  " [Status:"+status+"]"+
	    				  data+
	    				  remainingData+"\n");

	    	}
    	}catch(Exception e){
    		debugTime("[DioneBOMDriver-debugProcessedResponse] Exception :"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
    	}

    }

    /**
     * Parses the first frame in a buffer. Example: 01 00 02 90 00 93 plus two more bytes gives NAD
     * 01, solicited, data 90 00 (the LRC 01^00^02^90^00 = 93 matches), and the two extra bytes as
     * remaining data. Returns null only if an exception occurs.
     */
    private ProcessedResponse checkResponse(byte[] response){


		debugBytes("[DioneBOMDriver-checkResponse] Entered with:",response);
		try{
			ProcessedResponse processedResponse = new ProcessedResponse();

			// Four bytes are the smallest possible frame: header plus LRC with no data.
			if(response==null||response.length<4){
				processedResponse.status = NOT_ENOUGH_DATA;
				return processedResponse;
			}

			// Check First byte is PIN_PAD(01) or CARD_INTERFACE(11)

			if(response[NAD] != NAD_PINPAD  &&
			   response[NAD]	!= NAD_CARD_DIRECT){
				debugTime("[DioneBOMDriver-checkResponse] "+
					"Byte 0 should be NAD_PINPAD(01) or NAD_CARDDIRECT(11) - return NEED_RESEND_REQUEST\n");
				processedResponse.status = NEED_RESEND_REQUEST;
				return processedResponse;
			}else{
				processedResponse.nad = response[NAD];
			}

			if(response[PCB]==0x00){
				processedResponse.isUnsolicited=false;
			}else if(response[PCB]==0x01){
				debugTime("[DioneBOMDriver-checkResponse] Chained PCB....\n");
				processedResponse.isUnsolicited=false;
				processedResponse.isChained=true;
			}else if(response[PCB]==UNSOLICITED_PCB){
				processedResponse.isUnsolicited=true;
			}else{
				debugTime("[DioneBOMDriver-checkResponse] "+
					"Byte 1 should be PCB - return NEED_RESEND_REQUEST\n");
				processedResponse.status = NEED_RESEND_REQUEST;
				return processedResponse;
			}

			int expectedDataLength = response[LEN]&0xff;


			// A frame needs 3 header bytes, LEN data bytes and 1 LRC byte; fewer means the rest
			// has not arrived yet.
			if(response.length<NAD+PCB+LEN+expectedDataLength+1){
				debugTime("[DioneBOMDriver-checkResponse] "+
				"Received Data Length:"+response.length+"< "+
				"(NAD_PCB_LEN+<Expected Data>+LRC:"+(NAD+PCB+LEN+expectedDataLength+1)+"\n");
				processedResponse.status = NOT_ENOUGH_DATA;
				return processedResponse;
			}
			// Check LRC
			int receivedLRC = response[DAT+expectedDataLength];

			int responseLength = NAD+PCB+LEN+expectedDataLength+1;
			byte lrc=0x00;
			// The LRC is the XOR of every byte before it, header included.
			for(int i=0;i<responseLength-1;i++){
				lrc^=response[i];
			}

			if(lrc!=receivedLRC){
				debugTime("DioneBOMDriver-checkResponse] LRC Mismatch - "+
				"Calculated:"+ (lrc&0xff) +" Recieved:"+(receivedLRC&0xff)+"\n");
				processedResponse.status = NEED_RESEND_REQUEST;
				return processedResponse;
			}

			processedResponse.status = RESPONSE_OK;


			processedResponse.data = new byte[expectedDataLength];
			System.arraycopy(response,DAT,processedResponse.data,0,processedResponse.data.length);

			// response may contain more responses, copy whats remaining in buffer
			// into the remainingDataInBuffer
			int lengthRemainingData= (response.length-(NAD+PCB+LEN+expectedDataLength+1));
			if(lengthRemainingData>0){
				processedResponse.remainingDataInBuffer = new byte[lengthRemainingData];
				System.arraycopy(response,NAD+PCB+LEN+expectedDataLength+1,processedResponse.remainingDataInBuffer,
								0,processedResponse.remainingDataInBuffer.length);
			}

			return processedResponse;

		}catch(Exception e){
			debugTime("[DioneBOMDriver-checkResponse] Exception :"+e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Wraps a command in a frame: NAD, PCB, length, data and an XOR LRC over all of them. Example:
	 * RESET_DEVICE gives 01 00 04 D0 00 00 00 D5, since 01^04^D0 = D5. The length is stored in one
	 * byte. Returns null on failure, which transportLayer rejects.
	 */
	private byte[] addNAD(byte nad, byte solicited, byte[] command){
		try{
			debugBytes(
			"[DioneBOMDriver-addNAD] Entered with nad:"+nad+" Command:",command);
			byte lrc=0x00;
			byte[] fullCommand = new byte[command.length+4];//nad, pcb, len, command and checksum
			fullCommand[NAD] = nad;
			fullCommand[PCB] = solicited;
			fullCommand[LEN] = (byte)command.length;
			for(int i=0;i<fullCommand.length-1;i++){//lrc
				// Positions after LEN take the command bytes; position i holds command[i - 3].
				if(i>LEN){
					fullCommand[i] = command[i-LEN-1];
				}
				lrc^=fullCommand[i];
			}
			fullCommand[fullCommand.length-1] = lrc;
			debugBytes("[DioneBOMDriver-addNAD] Returned :",fullCommand);
			return fullCommand;
		}catch(Exception e){
			debugTime("[DioneBOMDriver-addNAD] Exception occured:"+e.getMessage()+
			" return null");
			if(isDebugOn()) e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends one framed request through sendMessage and returns the first reply of at least two
	 * bytes that is neither the not-responding nor the general error code. maxSendAttempt is 1, so
	 * a failed send is not repeated, and the last reply (or the general error) is returned.
	 */
	public synchronized byte[] transportLayer(byte[] requestData, int timeout){

			debugBytes("[DioneBOMDriver-transportLayer] Entered transportLayer "+
							  "(timeout:"+timeout+" with :",requestData);

			interruptTransportLayer=false;
			int sendAttempt=1;
			int maxSendAttempt=1;


			byte[] response=null;

			try{
				// A null or empty request is never sent and gives INVALID_INSTRUCTION.
				while(requestData!=null&&requestData.length!=0){

						debugTime("[DioneBOMDriver-transportLayer] "+
								  "Sending attempt :"+sendAttempt+" of "+maxSendAttempt+"\n");
						response = sendMessage(requestData,timeout,false);

						// Errors are recognised by their first two bytes, so a longer reply that
						// starts with either error code is also treated as a failure.
						if(response!=null&&response.length>=2&&
						   (response[0]!=SERIAL_PORT_NOT_RESPONDING[0]||
						   response[1]!=SERIAL_PORT_NOT_RESPONDING[1])&&
						   (response[0]!=SERIAL_PORT_GENERAL_ERROR[0]||
						   response[1]!=SERIAL_PORT_GENERAL_ERROR[1])
						){
							debugBytes("[DioneBOMDriver-transportLayer] Return",response,true);
							return response;
						}else{
							debugBytes(
							"[DioneBOMDriver-transportLayer] SERIAL_PORT_NOT_RESONDING / GENERAL ERROR - resend"
							,response);
						}

						sendAttempt++;
						if(sendAttempt<=maxSendAttempt&&!doingPin&&!doingApplicationSel){
							continue;
						}
						else{
							// return the last response that may have come back
							if(response!=null&&response.length>=2){
								return response;
							}
							else{
								return SERIAL_PORT_GENERAL_ERROR;
							}
						}
				}

				debugTime("[DioneBOMDriver-transportLayer] Request data is null / 0 length"+
					" - return INVALID_INSTRUCTION\n");
				return INVALID_INSTRUCTION;
			}
			catch(Exception e){
				debugTime("[DioneBOMDriver-transportLayer] Exception :"+e.getMessage()+"\n");

				if(isDebugOn()) e.printStackTrace();
				return new STSCardReaderException(e.toString()).getErrorResponse();
			}
	}

	/**
	 * Sends requestData once and then reads until a complete solicited reply arrives, the time
	 * runs out or an interrupt is seen. Chained frames are joined, unsolicited frames are passed
	 * to processUnsolicitedResponse, and a partial frame is kept and put in front of the next
	 * read. When time runs out it returns RESP_OK for a read-only scan, the general error if bytes
	 * came but formed no reply, and not responding otherwise.
	 */
	public synchronized byte[] sendMessage(byte[] requestData, int timeout, boolean onlyRead){
		if (port==null){
			debugTime(
				"[DioneBOMDriver-sendMessage] Cannot send message as port is null. Returning"+
				" SERIAL_PORT_NOT_RESPONDING="+
					"["+STSPacking.fromPackedByteSpaced(SERIAL_PORT_NOT_RESPONDING,0,SERIAL_PORT_NOT_RESPONDING.length)+"]"+
					"\n");
			return SERIAL_PORT_NOT_RESPONDING;
		}

		// The loop runs only while more than 500 ms remain, so a call with a timeout of 500 ms or
		// less returns without reading.
		final int PROCESS_TIME=500;

		ByteArrayOutputStream solicitedData = new ByteArrayOutputStream();
		byte[] response = null;
		byte[] responseToSolicited = null;
		byte[] additionalData = null;
		byte[] totalResponse = null;

		try{
			long stopReceiveMessageTime=System.currentTimeMillis()+timeout;

			int timeReceiveRemaining=0;

			boolean moreResponseToProcess;

			receiveLoop:
			while( (timeReceiveRemaining=(int)(stopReceiveMessageTime-System.currentTimeMillis()))>PROCESS_TIME ){
				moreResponseToProcess=true;

				// A read-only scan clears the deadline, so the loop makes exactly one pass with a
				// 400 ms read.
				if(onlyRead){//if only scanning the buffer, go round once
					requestData=NO_DATA;
					timeout=400;
					stopReceiveMessageTime=0;
				}

				debugBytes("[DioneBomDriver-sendMessage] requestData :",requestData);
				response = port.physicalLayerAdvanced(requestData,timeout,onlyRead,false);

				totalResponse = response;

				// requestData is sent on the first pass only; later passes just read.
				requestData = NO_DATA;//clear

				// Bytes from an incomplete frame in the previous pass go in front of the new
				// bytes, so a frame split across reads is parsed whole.
				if(additionalData!=null && additionalData.length>0){
					debugBytes("[DioneBOMDriver-sendMessage] Adding additional data to response:",additionalData);
					totalResponse = new byte[response.length+additionalData.length];
					System.arraycopy(additionalData,0,totalResponse,0,additionalData.length);
					System.arraycopy(response,0,totalResponse,additionalData.length,response.length);
					additionalData = null;
					debugBytes("[DioneBOMDriver-sendMessage] response:",response);
				}

				while(moreResponseToProcess){
					// Checked before each frame, so interruptTransportLayer stops the wait between
					// frames.
					if(interruptTransportLayer==true){
						return SERIAL_PORT_NOT_RESPONDING;
					}

					moreResponseToProcess=false;

					if((totalResponse==null||totalResponse.length==0)&&onlyRead){
						//nothing in buffer so return
						return RESP_OK;
					}

					// checkResponse processes one message and returns any data left after it
					ProcessedResponse processedResponse = checkResponse(totalResponse);

					debugProcessedResponse(processedResponse);

					if(processedResponse.status == RESPONSE_OK ){
						debugTime("[DioneBOMDriver-sendMessage] RESPONSE OK !\n");

						if(processedResponse.remainingDataInBuffer!=null&&processedResponse.remainingDataInBuffer.length>0){
							totalResponse = new byte[processedResponse.remainingDataInBuffer.length];
							System.arraycopy(processedResponse.remainingDataInBuffer,0,totalResponse,0,totalResponse.length);
							debugTime("[DioneBOMDriver-sendMessage] There is more response to process ...\n");
							moreResponseToProcess=true;
						}

						// During card status set-up, the first unsolicited frame ends the call
						// with RESP_OK; otherwise the inner loop moves on to any remaining frames.
						if(processedResponse.isUnsolicited){
							debugTime("[DioneBOMDriver-sendMessage] Going to process unsolicited message...\n");
							processUnsolicitedResponse(processedResponse);
							if(isSettingUpCardStatus==true){

								debugTime("[DioneBOMDriver-sendMessage] Result from setting up card status - "+
									"return RESP_OK\n");
								return RESP_OK;
							}else{
								continue;
							}
						}else{
							debugTime("[DioneBOMDriver-sendMessage] Going to process solicited message...\n");
							// A chained frame's payload is collected. When nothing follows it in
							// the buffer, the deadline is pushed back by a full timeout and
							// reading continues for the next link.
							if(processedResponse.isChained){
								debugBytes("[DioneBOMDriver-sendMessage] "+
								"Data forms part of a chain, so storing it :"
								,processedResponse.data);
								solicitedData.write(processedResponse.data);
								if(processedResponse.remainingDataInBuffer==null){
									debugTime("[DioneBOMDriver-sendMessage] No data remaining in buffer, keep listening\n");
									requestData=NO_DATA;
									stopReceiveMessageTime=System.currentTimeMillis() + timeout;
									continue receiveLoop;
								}
								debugBytes("[DioneBOMDriver-sendMessage] Data remaining in buffer process again:",
									processedResponse.remainingDataInBuffer);
							}else{
								// The last frame's payload is added to any collected chain.
								// Example: chained payloads of 10 and 20 bytes plus a final 5-byte
								// frame give a 35-byte reply.
								solicitedData.write(processSolicitedResponse(processedResponse));
								responseToSolicited = solicitedData.toByteArray();
								// an ABORTED response is not returned, keep looking for the next response
								if(responseToSolicited.length==9&&
												responseToSolicited[0]=='A'&&
												responseToSolicited[1]=='B'&&
												responseToSolicited[2]=='O'&&
												responseToSolicited[3]=='R'&&
												responseToSolicited[4]=='T'){
									debugTime("[DioneBOMDriver-sendMessage] Picked up an "+
										"ABORTED response, moreResponseToProcess:"+moreResponseToProcess+
										", so keep looking for next response\n");
									responseToSolicited = null;
									solicitedData.reset();
								}
							}
						}
					}else if( processedResponse.status == NOT_ENOUGH_DATA ){
						// The unparsed bytes are kept whole and joined with the next read.
						debugBytes("[DioneBOMDriver-sendMessage] Not enough data....Saving old data:",totalResponse);
						additionalData = totalResponse;
					}else{
						debugTime("[DioneBOMDriver-sendMessage] Some error occured...");
						// A bad NAD, PCB or LRC ends reading. Since those bytes are in
						// totalResponse, the caller gets the general error rather than not
						// responding.
						break receiveLoop;
					}
				}

				if(responseToSolicited!=null&&responseToSolicited.length>0){
					debugBytes("[DioneBOMDriver-sendMessage]"+
						" Returning response to solicited request:",responseToSolicited);
					return responseToSolicited;
				}else{
					debugTime("[DioneBOMDriver-sendMessage] Repeat while loop!\n");
				}

			}

			debugTime("[DioneBOMDriver-sendMessage] Time is up!\n");

			if(onlyRead){
				debugTime("[DioneBOMDriver-sendMessage] Finished checking buffer, return RESP_OK\n");
				return RESP_OK;
			}else if(totalResponse!=null&&totalResponse.length!=0){
				//there was data in the buffer but garbage
				debugTime("[DioneBOMDriver-sendMessage] response - but garbage\n");
				return SERIAL_PORT_GENERAL_ERROR;
			}else{
				debugTime("[DioneBOMDriver-sendMessage] No response - "+
					"return SERIAL_PORT_NOT_RESPONDING\n");
				return SERIAL_PORT_NOT_RESPONDING;
			}
		}
		catch(Exception e){
			if(this.isDebugOn()) e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Rejects payloads shorter than a two-byte status with the general error; otherwise the
	 * payload itself is the reply.
	 */
	private byte[] processSolicitedResponse(ProcessedResponse response){
		try{
			debugBytes("[DioneBOMDriver-processSolicitedResponse] Entered with data:",response.data);

			if(response.data==null||response.data.length<2){
				return SERIAL_PORT_GENERAL_ERROR;
			}else{
				return response.data;
			}

		}catch(Exception e){
			if (isDebugOn()) {
				e.printStackTrace();
			}
			debugTime("[DioneBOMDriver-processSolicitedResponse] Exception:"+e.getMessage());
			return null;
		}
	}

	/**
	 * Handles an event payload. It must end in 90 00. A fixed byte pattern starting with E6 marks
	 * the reader powering up, which sets firstEvent and requests a new card status set-up. Only E0
	 * templates are then parsed: every TLV inside, excluding the trailing status, goes to
	 * processUnsolTag.
	 */
	private void processUnsolicitedResponse(ProcessedResponse response){
		try{
			debugBytes("[DioneBOMDriver-processUnsolicitedResponse] Entered with data:",response.data,true);

			if(response.data==null||response.data.length<2){
				debugTime("[DioneBOMDriver-processUnsolicitedResponse] "+
					"Unsolicited data is null or <2 in length - return \n");
				return;
			}else if(response.data[response.data.length-2]!=(byte)0x90||
					 response.data[response.data.length-1]!=(byte)0x00){
				debugTime("[DioneBOMDriver-processUnsolicitedResponse] "+
					"Unsolicited data is not 9000 - return\n");
				return;
			}else if(response.data[0]==(byte)0xe6&&
					response.data[2]==(byte)0xc3&&
					response.data[3]==(byte)0x01&&
					response.data[4]==(byte)0x01&&
					response.data[5]==(byte)0xc4&&
					response.data[6]==(byte)0x11&&
					response.data[7]==(byte)0x44&&
					response.data[8]==(byte)0x65&&
					response.data[9]==(byte)0x76){
				// reader has powered on, so card status has to be set up again
				debugTime("[DioneBOMDriver-processUnsolicitedResponse] "+
					"Unsolicited data - READER POWER ON\n");

				firstEvent=true;
				isSettingUpCardStatus=true;
			}

			if(response.data[0]!=TEMPLATE_E0){
				debugTime("[DioneBOMDriver-processUnsolicitedResponse] "+
					"Unsolicited data not of TEMPLATE E0 - return \n");
				return;
			}

			// The TLV covers the payload without its last two bytes, so 90 00 is not parsed as a
			// tag.
			STS7816BerTlv tag = new STS7816BerTlv(response.data, 0, response.data.length-2);
			STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();
			processUnsolTag(tagInternal);
			while ( (tagInternal=tag.getNextSTSBerTLV())!=null ){
				processUnsolTag(tagInternal);
			}

		}catch(Exception e){
				if (isDebugOn()) {
					e.printStackTrace();
				}
				debugTime("[DioneBOMDriver-processUnsolicitedResponse] Exception:"+
					e.getMessage());
		}
	}

	/**
	 * Updates shared state from one event tag, compared as upper-case hex text. Tag 48 with bit 01
	 * set marks the card as in and empties the stripe buffer; without that bit the card is out and
	 * the ATR is reset. Tag 63 stores the ATR and adds 90 00 if missing. Tag 5F22 keeps track 2
	 * only if it is longer than 11 bytes and no card is in. Tag DFA205 stores the key code.
	 */
	private void processUnsolTag(STS7816BerTlv tag){

		final String TAG_48_CARD_INSERTION = "48";
		final String TAG_63_ATR = "63";
		final String TAG_5F22_TRACK2 = "5F22";
		final String TAG_DFA205_READ_KEYPRESS = "DFA205";
		final byte TAG_48_VALUE_CARD_IN = (byte) 0x01;

		if(tag.getTag().toUpperCase().compareTo(TAG_48_CARD_INSERTION)==0){
			if((tag.getValue()[0]&TAG_48_VALUE_CARD_IN)==TAG_48_VALUE_CARD_IN){
				dioneCardIsIn=true;
				clearMagStripeBuffer();
				debugTime("[DioneBOMDriver-processUnsolTag] Card is IN \n");
			}else{
				dioneCardIsIn=false;
				debugTime("[DioneBOMDriver-processUnsolTag] Card is OUT \n");

				// no card, so no ATR
				dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
			}
			return;
		}if(tag.getTag().toUpperCase().compareTo(TAG_63_ATR)==0){
			debugBytes("[DioneBOMDriver-processUnsolTag] ATR :",tag.getValue());
			byte[] atrValue = tag.getValue();
			if(atrValue[atrValue.length-2]==(byte)0x90&&
			   atrValue[atrValue.length-1]==(byte)0x00){
				dioneAtr = new byte[atrValue.length];
				System.arraycopy(atrValue,0,dioneAtr,0,atrValue.length);
			}else{
				dioneAtr = new byte[atrValue.length+2];
				System.arraycopy(atrValue,0,dioneAtr,0,atrValue.length);
				dioneAtr[dioneAtr.length-2]=(byte)0x90;
				dioneAtr[dioneAtr.length-1]=(byte)0x00;
			}
		}if(tag.getTag().toUpperCase().compareTo(TAG_5F22_TRACK2)==0){
			if(tag.getValue().length>11 && dioneCardIsIn == false){
				dioneTrack2 = new byte[tag.getValue().length+2];
				System.arraycopy(tag.getValue(),0,dioneTrack2,0,tag.getValue().length);
				dioneTrack2[dioneTrack2.length-2]=(byte)0x90;
				dioneTrack2[dioneTrack2.length-1]=(byte)0x00;
				debugBytes("[DioneBOMDriver-processUnsolTag] Track2 :",dioneTrack2);
			}else{
				dioneTrack2 = track2DataEmpty;
				debugBytes("[DioneBOMDriver-processUnsolTag] Track2 : NO DATA",dioneTrack2);
			}return;
		}if(tag.getTag().toUpperCase().compareTo(TAG_DFA205_READ_KEYPRESS)==0){
			debugBytes("[DioneBOMDriver-processUnsolTag] Read keypress:",tag.getValue());
			lastKeyPress = tag.getValue()[0];
		}return;
	}


	/**
	 * Returns false while the bytes look like the start of a frame with a known PCB that has not
	 * fully arrived, and true otherwise. A full frame is LEN + 4 bytes. Example: LEN 04 with 5
	 * bytes gives 1 < 4, so false; with 8 bytes, 4 < 4 fails, so true. An empty buffer gives true,
	 * and any exception also gives true.
	 */
	public boolean isNotify(byte[] data, int length){
		try{

			switch(length){
			case 0:
				return true;
			case 2:
			case 3:
				// solicited (00), chained (01) or unsolicited (40)
				if(data[PCB]==UNSOLICITED_PCB||data[PCB]==SOLICITED_PCB||data[PCB]==SOLICITED_CHAINED_PCB)
					return false;
				return true;
			default:
				// a frame that has not fully arrived yet is not a notification
				if(data[PCB]==UNSOLICITED_PCB||data[PCB]==SOLICITED_PCB||data[PCB]==SOLICITED_CHAINED_PCB)
					if(length-4<(0xff&data[LEN]))
						return false;
				return true;
			}
		}
		catch(Exception e){
			debugTime("[DioneBOMDriver-isNotify] Exception :"+e.getMessage());
			if (isDebugOn()){
				e.printStackTrace();
			}
			debugBytes(
			"[DioneBOMDriver-isNotify] (length:"+length+") Exception data:",data);
			return true;
		}
	}

	/**
	 * Sets the flag that sendMessage checks between frames and interrupts the port's current read.
	 * With no port open it only logs.
	 */
	public void interruptTransportLayer(){
		if(port !=null){
			debugTime("[DioneBOMDriver interruptTransportLayer]"+
					  " Interrupting transport layer\n");
			interruptTransportLayer=true;
			port.interruptPhysicalLayer();
		}else{
			debugTime("[DioneBOMDriver interruptTransportLayer]"+
					  " Cannot interupt transport layer as port is null.\n");
		}
	}


	/**
	 * Tells the smart card reader to switch off if it supports power control. This
	 * method does not close the reader, just removes power from it.
	 */
	public byte[] powerOff(){
		// Clears the card flag and the reset marker before sending the generic power-off APDU
		// through exchangeAPDU.
		debugTime("[DioneBOMDriver-powerOff] Switching card reader off\n");
		dioneCardIsIn = false;
		resetPoweredOn = false;
		return exchangeAPDU(STSSerialSmartCardReader.POWER_OFF,globalTimeout);
	}

	/**
	 * Tells the smart card reader to switch on if it supports power control.
	 */
	public byte[] powerOn(){
		debugTime("[DioneBOMDriver-powerOn] Switching card reader on\n");
		// firstEvent is set before the power-on request is sent.
		firstEvent = true;
		return exchangeAPDU(STSSerialSmartCardReader.POWER_ON,globalTimeout);
	}


	/*****************************************************************************/
	/* BOM TURN ON AND OFF*/
	/****************************************************************************/
	private synchronized byte[] turnOnBOM(int timeout){
		// Switches the reader on and resets it. The port is closed so the native call can use it,
		// then reopened with the saved connection and 8N1 settings. After a 5-second wait,
		// RESET_DEVICE is tried up to three times. The first reply longer than two bytes that ends
		// in 90 00 becomes firmwareVersion and gives RESP_OK. Otherwise the last reply is
		// returned; failing to reopen or configure the port returns an error at once.
		debugTime("[DioneBOMDriver-turnOnBOM] Switching reader on.\n");
		debugTime("[DioneBOMDriver-turnOnBOM] First free the port for BOM native code.\n");
		if (port != null){
			port.close();
			port = null;
		}else{
			debugTime("[DioneBOMDriver-turnOnBOM] Port is already null, so no need to close.\n");
		}

		debugTime("[DioneBOMDriver-turnOnBOM] Call BOM native code.\n");
		try{
			// Failures of the native call are only logged and power-on carries on. Error is caught
			// separately because errors from native linking, such as UnsatisfiedLinkError, are not
			// Exceptions.
			bomNativeInterface.PinpadOn();
		} catch(Exception e){
			debugTime("[DioneBOMDriver-turnOnBOM] Exception :"+e.getMessage()+
			" occured during bomNativeInterface.PinpadOn() call.\n");
		} catch(Error err){
			debugTime("[DioneBOMDriver-turnOnBOM] Error :"+err.getMessage()+
			" occured during bomNativeInterface.PinpadOn() call.\n");
		}

		debugTime("[DioneBOMDriver-turnOnBOM] Reclaim the port for STS code.\n");
		if(port==null){
			try{
				// A new port object is opened with this driver as its owner, using the connection
				// settings kept from before.
				port = new STSSerialPort();
				port.setConnection (connection);
                port.open(this);
			}catch(Exception e){
				debugTime("[DioneBOMDriver-turnOnBOM] Exception occured. "+
						  "Unable to open port: ["+e.getMessage()+"]. Close port and set "+
						  "to null instead. Returning SERIAL_PORT_NOT_RESPONDING="+
						  "["+STSPacking.fromPackedByteSpaced(SERIAL_PORT_NOT_RESPONDING,0,SERIAL_PORT_NOT_RESPONDING.length)+"]"+
						  "\n");
				port.close();
				port = null;
				return SERIAL_PORT_NOT_RESPONDING;
			}catch(Error err){
				debugTime("[DioneBOMDriver-turnOnBOM] Exception occured. "+
						  "Unable to open port: ["+err.getMessage()+"]. Close port and set "+
						  "to null instead. Returning SERIAL_PORT_NOT_RESPONDING="+
						  "["+STSPacking.fromPackedByteSpaced(SERIAL_PORT_NOT_RESPONDING,0,SERIAL_PORT_NOT_RESPONDING.length)+"]"+
						  "\n");
				port.close();
				port = null;
				return SERIAL_PORT_NOT_RESPONDING;
			}
		}else{
			debugTime("[DioneBOMDriver-turnOnBOM] Port is not null and should already be open.\n");
		}


		debugTime("[DioneBOMDriver-turnOnBOM] Device should now be on.\n");
		debugTime("[DioneBOMDriver-turnOnBOM] Set parity, data and stop bits.\n");
		port.connection.setDatabits(PORT_DATABITS);
		port.connection.setStopbits(PORT_STOPBITS);
		port.connection.setParity(PORT_PARITY);
		try{
			debugTime("[DioneBOMDriver-turnOnBOM] Update serial port parameters.\n");
			port.updateSerialPortParameters(port.connection);
		} catch(STSSerialPortException se){
			debugTime("[DioneBOMDriver-turnOnBOM] STSSerialPortExecption occured,"+
				" returning ["+
				STSPacking.fromPackedByte(SERIAL_PORT_COMMUNICATIONS_ERROR,0,SERIAL_PORT_COMMUNICATIONS_ERROR.length)+
				"]\n");
			return SERIAL_PORT_COMMUNICATIONS_ERROR;
		}

		// give the device time to power up before sending the reset
		debugTime("[DioneBOMDriver-turnOnBOM] Sleep for 5 seconds before progressing.\n");
		try{
			// Waits 5 seconds for the device to power up before the reset.
			Thread.sleep(5*1000);
		}catch(Exception e){}

		debugTime("[DioneBOMDriver-turnOnBOM] Reset device\n");
		// The caller's timeout is kept for follow-up commands; the reset exchanges themselves use
		// the registry's reset timeout.
		generalTimeout = timeout;

		byte[] resetResp= SERIAL_PORT_NOT_RESPONDING;

		// try the reset up to 3 times
		for(int x=0;x<3;x++){
			resetResp = transportLayer( addNAD(
										NAD_PINPAD,
										SOLICITED_PCB,
										RESET_DEVICE),
										this.terminal.registry.getSmartCardReaderResetTimeout());

			if(resetResp.length>2&&
			   resetResp[resetResp.length-2]==(byte)0x90&&
			   resetResp[resetResp.length-1]==(byte)0x00){
			   // the reset response is kept as the firmware version
			   firmwareVersion = resetResp;
				debugTime("[DioneBOMDriver-turnOnBOM] "+
						  "Returning ["+
						  STSPacking.fromPackedByte(RESP_OK,0,RESP_OK.length)+
						  "]"+
						  "\n");
				return RESP_OK;
			}else{
				debugTime("[DioneBOMDriver-turnOnBOM] "+
						  "Returning ["+
						  STSPacking.fromPackedByte(resetResp,0,resetResp.length)+
						  "]"+
						  "\n");
			}
		}

		return resetResp;

	}

	private synchronized void turnOffBOM(){
		// Closes the port for the native power-off call and leaves it closed, so sendMessage
		// answers SERIAL_PORT_NOT_RESPONDING until turnOnBOM reopens it.
		debugTime("[DioneBOMDriver-turnOffBOM] Switching device off.\n");
		debugTime("[DioneBOMDriver-turnOffBOM] First free the port for BOM native code.\n");
		if (port != null){
			port.close();
			port = null;
		}else{
			debugTime("[DioneBOMDriver-turnOffBOM] Port is already null, so no need to close.\n");
		}

		debugTime("[DioneBOMDriver-turnOffBOM] Call BOM native code.\n");
		try{
			// As in turnOnBOM, native failures are logged and ignored.
			bomNativeInterface.AllOff();
		} catch(Exception e){
			debugTime("[DioneBOMDriver-turnOffBOM] Exception :"+e.getMessage()+
			" occured during bomNativeInterface.AllOff() call.\n");
		} catch(Error err){
			debugTime("[DioneBOMDriver-turnOffBOM] Error :"+err.getMessage()+
			" occured during bomNativeInterface.AllOff() call.\n");
		}

		debugTime("[DioneBOMDriver-turnOffBOM] Device should be off.\n");

		//card status has to be set up again after the next power on
		isSettingUpCardStatus=true;

	}


}
