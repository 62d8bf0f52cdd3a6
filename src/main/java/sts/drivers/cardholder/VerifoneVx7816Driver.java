package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.common.ByteArrayUtils;
import sts.common.ImmutableByteArray;
import sts.common.STS7816BerTlv;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.common.stsapdu.STSAPDUPrintTextCommand;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;
import sts.logging.application.STSAppLog;

public class VerifoneVx7816Driver extends STSSerialSmartHybridPinPadReader
		implements STSSerialPortConstants {

	private static final String version = "VerifoneVx7816Driver 1.70 29/09/2009";

	private STSAPDUTranslator translator = new STSAPDUTranslator();

	private int generalTimeout = 0;

	private final byte[] CAPABILITIES_SEPERATOR = { (byte) '\u0000' };

	private byte[] capabilitiesGeneral = { (byte) '\u0001', (byte) '\u006b' };

	private byte[] capabilitiesCardProfiles = { (byte) '\u0000', (byte) '\u0000',
			(byte) '\u0000', (byte) '\u0001' };

	private byte[] capabilitiesMagStripe = { (byte) '\r' };

	/* 00 .. Date time function not present */
	private byte[] capabilitiesDateTime = { (byte) '\u0000' };

	private byte[] capabilitiesDisplays = { (byte) '\u0016', (byte) '\b',
			(byte) '\u0000' };

	/* 00 .. Printer not attached */
	private byte[] capabilitiesPrinters = { (byte) '\u0000' };

	private byte[] capabiliteisKeypads = { (byte) '\b', (byte) '\r',
			(byte) '\u001b', (byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9',
			(byte) '\u00c3', (byte) '\u00c4', (byte) '\u00f1',
			(byte) '\u00f2', (byte) '\u00f3', (byte) '\u00f4',
			(byte) '\u00f5', (byte) '\u00f6', (byte) '\u0000' };

	private byte[] capabilitiesLeds = { (byte) '\u0000' };

	private static final byte[] RESET_DEVICE = { (byte) '\u00d0', (byte) '\u0000',
			(byte) '\u0000', (byte) '\u0001' };

	private static final byte[] DISPLAY = { (byte) '\u00d2', (byte) '\u0001',
			(byte) '\u0000', (byte) '\u0001' };

	private static final byte[] CARD_STATUS = { (byte) '\u00d0', (byte) '\u0060',
			(byte) '\u000b', (byte) '\u0000' };

	private static final byte[] BACKLIGHT_ON = { (byte) '\u00df', (byte) '\u00a2',
			(byte) '\u000f', (byte) '\u0001', (byte) '\u0001' };

	private static final byte[] OPTION_ID_TAG = { (byte) '\u00df', (byte) '\u00a2',
			(byte) '\u0002', (byte) '\u0001' };

	private static final byte[] OPTION_TEXT_TAG = { (byte) '\u00df', (byte) '\u00a2',
			(byte) '\u0003' };

	private static final byte[] CANCEL_REQUST_CHOICE = { (byte) '\u00d2',
			(byte) '\u0003', (byte) '\u0001', (byte) '\u0000' };

	private static final byte[] READ_KEYPRESS_ENABLE = { (byte) '\u00d0', (byte) '\u0061',
			(byte) '\u0001', (byte) '\u0000' };

	private static final byte[] PUT_DATA = { (byte) '\u0000', (byte) '\u00da' };

	private static final byte NAD_PINPAD = (byte) '\u0001';

	private static final byte NAD_SWIPEPARK = (byte) '\u0000';

	private static final byte NAD_CARD_PINPAD = (byte) '\u0011';

	private static final byte NAD_CARD_SWIPEPARK = (byte) '\u0010';

	private static final byte UNSOLICITED_PCB = (byte) '\u0040';

	private static final byte SOLICITED_CHAINED_PCB = (byte) '\u0001';

	private static final byte SOLICITED_PCB = (byte) '\u0000';

	private static final byte TEMPLATE_E0 = (byte) '\u00e0';

	private static final byte TEMPLATE_E6 = (byte) '\u00e6';

	private static final byte[] ABORTED = { (byte) 'A', (byte) 'B', (byte) 'O',
			(byte) 'R', (byte) 'T', (byte) 'E', (byte) 'D', (byte) '\u0090',
			(byte) '\u0000' };

	private int NOT_ENOUGH_DATA = 1;

	private int NEED_RESEND_REQUEST = 2;

	private int RESPONSE_OK = 3;

    private static final int PORT_DATABITS = 8;
    
    private static final int PORT_STOPBITS = 1;
    
    private final String PORT_PARITY = "None";
    
    private static final boolean PORT_ON_DTR = false;
    
    private static final boolean PORT_ON_RTS = true;
    
    private static final boolean PORT_OFF_DTR = true;
    
    private static final boolean PORT_OFF_RTS = true;

	private String[] displayedText = new String[4];
	
	private static final byte NEWLINE = '\r';

	private VerifoneVx7816InternalPrinterDriver printer;

	private boolean haveSestUpUnsolicitedReporting = false;

	private boolean pinpadCardIsIn = false;  //pin pad

	private boolean swipeparkCardIsIn = false;  //swipepark

	private byte[] dioneAtr = STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD;

	private byte[] noTrack2Available = {(byte)0x8E,(byte)0x0D};

	private byte[] dioneTrack2 = noTrack2Available;

	private byte[] CARD_IN =  {(byte)0xFF,(byte)0x90,(byte)0};

	private byte[] CARD_OUT =  {(byte)0x00,(byte)0x90,(byte)0};

	private byte[] CARD_JAMMED =  {(byte)0xAA,(byte)0x90,(byte)0};

	private static final byte[] REQUEST_CHOICE =  {(byte)0xD2,(byte)0x03,(byte)0x00,(byte)0x01};

	boolean isSettingUpCardStatus = true;

	private static final int POLL_AFTER = 20;  // send a setup card notification every 20 polls
	
	private int sendAfterPolls = POLL_AFTER;

	// background mag stripe variables

	private byte[] msr;

	// number of background reads without track 2 data before the stored track is cleared
	private static int MAXMSRCOUNT = 140;

	private int msrCount;

	private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF,(byte)0x03,(byte)0x02,(byte)0x01,(byte)0x00};

	private final byte[] READ_BACKGROUND_MSR=  {(byte)0xFF,(byte)0x03,(byte)0x02,(byte)0x02,(byte)0x00};

	private static final byte[] NO_DATA = new byte[0];

	private byte[] track2DataEmpty = {(byte)0x3B,(byte)0x3F,(byte)0x34,(byte)0x90,(byte)0};

	private boolean backgroundMagEnabled = false;

	private boolean suppressNextCardStatusMagstripe = false;

	// pin entry

	private static final byte[] PLAINTEXT_PIN  = {(byte)0xde,(byte)0xd7,(byte)0x01,(byte)0};

	private static final byte[] ENCIPHERED_PIN = {(byte)0xde,(byte)0xd7,(byte)0x04,(byte)0};

	private static final byte[] PUT_TAG_5F2A_CURRENCY_CODE = {(byte)0,(byte)0xda,(byte)0x5f,(byte)0x2a};

	private static final byte[] TWO_SIXTEEN_PLUS_ONE_EXP = {(byte)1,(byte)0,(byte)1};

	private static final byte[] TAG_9F2E_EXPONENT = {(byte)0x9F,(byte)0x2E};

	private static final byte[] TAG_9F47_EXPONENT = {(byte)0x9F,(byte)0x47};

	private static final byte[] TAG_DF0E_MODULUS = {(byte)0xDF,(byte)0x0E};

	private static final byte[] TAG_5F36_TCURR = {(byte)0x5F,(byte)0x36};

	private static final byte[] TAG_9F02_AMOUNT = {(byte)0x9F,(byte)(byte)2};

	private static final byte[] TAG_50_APPLICATION_LABEL = {(byte)0x50};

	private static final byte[] TAG_9F17_PIN_TRY_COUNT = {(byte)0x9F,(byte)0x17};

	private static final byte[] TAG_5F2A_CURRENCY = {(byte)0x5F,(byte)0x2A};

	private static final byte[] TAG_9C_TRANSACTION_TYPE = {(byte)0x9C};

	private static final byte[] CANCEL_PIN =  {(byte)0xde,(byte)0xd5,(byte)0,(byte)0};

	private static final byte[] TAG_95_TVR = {(byte)0x95};

	private static final byte[] TAG_9F17 = {(byte)0x9F, (byte)0x17};

	private static final byte[] GET_TAG_DF68_ERR = {(byte)0,(byte)0xca,(byte)0xdf,(byte)0x68};

	private static final byte[] GET_TAG_95_TVR = {(byte)0,(byte)0xca,(byte)0,(byte)0x95};

	private static final byte[] EMV_PIN_VERSION = {(byte)0xde,(byte)0x01,(byte)0,(byte)0};

	private boolean doingPin = false;

	private boolean doingApplicationSel = false;

	private int lastSetUpCardStatusMsgCounter = 0;

	private int lastOnLineStatusCounter = 0;

	private boolean interruptTransportLayer = false;

	private byte[] firmwareVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
	  
    private byte[] serialNumber = new byte[0];

	private byte[] pinEMVVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;

	private byte lastKeyPress = 0;

	private byte[] previousDioneTrack2 = null;

	private long previousDioneTrack2ExpiryTime = 0;

	private long dioneTrack2CacheTime;

	private STSAppLog log = STSAppLog.getLogger(VerifoneVx7816Driver.class);

    private byte[] nextResponseBuffer;

    private static final int NAD = 0; // Network Address Byte Offset

    private static final int PCB = 1; // Packet Control Byte Offset

    private static final int LEN = 2; // Data Packet length

    private static final int DAT = 3; // Data Offset

	public String getVersion() {
		return version;
	}

	public void open() throws STSCardReaderException {
		displayedText[0] = "";
		displayedText[1] = "";
		displayedText[2] = "";
		displayedText[3] = "";
		super.open();

		setDTRRTSOn();
		try {
			allowMsrWhileCardIn = terminal.registry.getAllowMsrWhileCardIn();
		} catch (STSRegistryException e){
			allowMsrWhileCardIn = false;
		}
		dioneTrack2CacheTime = terminal.registry.getMagStripeReaderDuplicateEventTime();
		printer = new VerifoneVx7816InternalPrinterDriver(this);
	}

	public void close() {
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

	protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
		try {
			if (!state)
				return SERIAL_PORT_GENERAL_ERROR;
			int APDUCode;
			try {
				APDUCode = translator.translateAPDU(command);
			} catch (STSCardReaderException e) {
				return e.getErrorResponse();
			}
			switch (APDUCode) {
			case 0:  // RESET_READER
			case 31: // POWER_ON
				debugBytes("\n[" + getVersion() + "-protocolLayer] RESET_READER or POWER_ON", command);
                debugTime("[" + getVersion() + "-protocolLayer] Reader Reset\n");

                // set the port comms parameters, irrespective of these parameters being read from the registry
                port.connection.setDatabits(PORT_DATABITS);
                port.connection.setStopbits(PORT_STOPBITS);
                port.connection.setParity(PORT_PARITY);
                try {
                    port.updateSerialPortParameters(port.connection);
                } catch (STSSerialPortException e) {
                    return SERIAL_PORT_COMMUNICATIONS_ERROR;
                }

			    setDTRRTSOn();

				try{Thread.sleep(6000);}catch(Exception e){}  

				generalTimeout = timeout;
		        log.debug("STS-APDU Command", "RESET_READER or POWER_ON");
				byte[] resetResp = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, RESET_DEVICE), timeout);
				log.debug("protocolLayer",
						"Response from reset: " + ImmutableByteArray.getInstance(resetResp).toString());

				if (resetResp != null && resetResp.length > 2  &&  ByteArrayUtils.check(resetResp, STSSerialPortConstants.RESP_OK) ) {
                     // manufacturer serial number is returned with reset command
                     // get the serial number and store it for later use
					 STS7816BerTlv tlvs = new STS7816BerTlv("FF00", resetResp.length, resetResp);
					 try{	
						 STS7816BerTlv tlv = tlvs.getFirstSTSBerTLV();
						 while (tlv != null) {							 							 
							 if (tlv.getTag().equalsIgnoreCase("9F1E")) {
	                               //store the serial number
								  serialNumber = tlv.getValue();
								  log.debug("protocolLayer", "Stored serial number from reset response ",serialNumber);
							 }
							tlv = tlvs.getNextSTSBerTLV();
						 }
				     } catch(STSBerTlvException ex){
					   log.debug("protocolLayer", "BerTlv Exception when parsing reset response ",ex);
				     }

					 firmwareVersion = resetResp;
					 log.debug("protocolLayer", "Stored firmware version from reset response ",firmwareVersion);

					 return STSSerialPortConstants.RESP_OK;
				}
				else
					return resetResp;

			case 9:  // BEEP
			case 13: // POWERDOWN
			case 18: // SET_TRANSPORT_PROTOCOL
				debugBytes("\n[" + getVersion() + "-protocolLayer] BEEP or POWERDOWN or SET TRANSPORT PROT", command);
				return STSSerialPortConstants.RESP_OK;

			case 1: // firmware version
				return firmwareVersion;

			case 2: // GET_CAPABILITIES
			    ByteArrayOutputStream capabilities = new ByteArrayOutputStream();
				capabilities.write(capabilitiesGeneral);
				capabilities.write(capabilitiesCardProfiles);
				capabilities.write(capabilitiesMagStripe);
				capabilities.write(capabilitiesDateTime);
				capabilities.write(capabilitiesDisplays);
				capabilities.write(capabilitiesPrinters);
				capabilities.write(capabiliteisKeypads);
				capabilities.write(capabilitiesLeds);
               // append the manufacturer serial number to the get capabilities response
				capabilities.write(serialNumber);
				capabilities.write(CAPABILITIES_SEPERATOR);
				capabilities.write(RESP_OK);
				return capabilities.toByteArray();

			case 10: // WARM RESET
			case 11: // POWER UP
				debugBytes("\n[" + getVersion() + "-protocolLayer] WARM RESET/POWER UP", command);
				return getAnswerToReset();

			case 6: // CARD_INSERTION
				debugBytes("\n[" + getVersion() + "-protocolLayer] CARD_INSERTION", command);
				return getInsertionStatus(timeout);

			case 29: // EMV_MODULE_VERSION
				debugBytes("\n[" + getVersion() + "-protocolLayer] Getting EMV_MODULE_VERSION", command);
                if(firmwareVersion==null)
                    return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
				try{
					// wrap the firmware version in a dummy template so it can be parsed as BER-TLV
					Vector dummyTemplateVector = new Vector();
					dummyTemplateVector.addElement(new Byte(new Integer( 0x20 ).byteValue()));
					int dummyLengthInt = firmwareVersion.length;
					Vector dummyLengthVector = new Vector();
					while( dummyLengthInt > 0 )
					{
						dummyLengthVector.addElement( new Byte(new Integer(dummyLengthInt & 0xFF).byteValue()));
						dummyLengthInt = dummyLengthInt >> 8;
					}
					if( dummyLengthVector.size() == 0 )
						dummyTemplateVector.addElement( new Byte(new Integer(dummyLengthInt).byteValue()));
					else if(dummyLengthVector.size() <= 127)
					{
						dummyTemplateVector.addElement( new Byte(new Integer( 0x80 | dummyLengthVector.size()).byteValue()));
						for( int j=dummyLengthVector.size()-1; j>=0; j-- )
							dummyTemplateVector.addElement( dummyLengthVector.elementAt(j) );
					}
					int m = dummyTemplateVector.size();
					int n = firmwareVersion.length;
					byte[] dummyTemplateByteArray = new byte[m+n];
					for( int k=0; k<m; k++)
						dummyTemplateByteArray[k] = ((Byte)dummyTemplateVector.elementAt(k)).byteValue();
					for( int p=0; p<n; p++)
						dummyTemplateByteArray[m+p] = firmwareVersion[p];
					STS7816BerTlv berTlvs = new STS7816BerTlv(dummyTemplateByteArray);		
					Vector versionVector = getTlvFromSTS7816BerTlv("DF8106", "pinverify", berTlvs);
					STS7816BerTlv versionName = (STS7816BerTlv)versionVector.elementAt(0);
					STS7816BerTlv versionNumber = (STS7816BerTlv)versionVector.elementAt(1);
					if( versionName != null && versionNumber != null )
					{
						byte[] versionNameBytes = versionName.getValue();
						byte[] versionNumberBytes = versionNumber.getValue();
						byte[] versionByteArray = new byte[versionNameBytes.length+versionNumberBytes.length+3];
						int q=0;
						for( ; q<versionNameBytes.length; q++ )
							versionByteArray[q] = versionNameBytes[q];
						versionByteArray[q++] = (byte)0x20;
						int r=0;
						for( ; r<versionNumberBytes.length; r++ )
							versionByteArray[q+r] = versionNumberBytes[r];
						versionByteArray[q+r] = (byte)0x90;
						versionByteArray[q+r+1] = (byte)0x00;				
				        return versionByteArray;					
					}
					else throw new Exception();
				}catch(Exception e){
					return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
				}

            case 30: // POWER OFF
                debugBytes("\n[" + getVersion() + "-protocolLayer] POWER OFF", command);
                setDTRRTSOff();
                return RESP_OK;

			case 15: // DISPLAY_STRING
				debugBytes("\n[" + getVersion() + "-protocolLayer] DISPLAY_STRING", command);
				StringBuffer text = new StringBuffer();
				for (int i = 1; i < command[5]; i++)
					text.append(" ");
				text.append(new String(command, 7, command.length - 8));
				return displayTextLine(command[6], text.toString(), timeout);

			case 104: // CMD_DISPLAY_CLEAR_HOME
				debugBytes("\n[" + getVersion() + "-protocolLayer] CMD_DISPLAY_CLEAR_HOME", command);
				return clearDisplay(timeout);

			case 25: // BACKGROUND_READ_MAG_ENABLE
				debugBytes("\n[" + getVersion() + "-protocolLayer] BACKGROUND_READ_MAG_ENABLE", command);
				backgroundMagEnabled = true;
				clearMagStripeBuffer();
				return RESP_OK;

			case 27: // BACKGROUND_READ_MAG_DISABLE
				debugBytes("\n[" + getVersion() + "-protocolLayer] BACKGROUND_READ_MAG_DISABLE", command);
				clearMagStripeBuffer();
				backgroundMagEnabled = false;
				return RESP_OK;

			case 26: // BACKGROUND_READ_MAG_STRIPE
				debugBytes("\n[" + getVersion() + "-protocolLayer] BACKGROUND_READ_MAG_STRIPE", command);
				if ( ! backgroundMagEnabled)
					return SET_BACKGROUND_MSR_ERROR;
				return readBackgroundTracks();

			case 17: // READ_KEYPAD
				debugBytes("\n[" + getVersion() + "-protocolLayer] READ KEYPAD", command);
				if (command.length != 5){
					try{
						timeout = ((command[5] & 0xFF) * 256 + ((command[6]) & 0xFF) );
					}catch(Exception e){
						debugTime("\n[" + getVersion() + "-protocolLayer] READ KEYPAD - error setting timeout" + e.getMessage() + "\n");
					}
				}
				return readKeyPad(timeout);

			case 20: // ISO_APDU
				debugBytes("\n[" + getVersion() + "-protocolLayer] ISO APDU", command);
			    if (pinpadCardIsIn && swipeparkCardIsIn)
			    	return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;

			    if (pinpadCardIsIn){
			    	log.debug("STS-APDU Command", "ISO APDU");
			    	return (transportLayer(addNAD(NAD_CARD_PINPAD, SOLICITED_PCB, command), timeout));
			    }
				log.debug("STS-APDU Command", "ISO APDU");
			    return (transportLayer(addNAD(NAD_CARD_SWIPEPARK, SOLICITED_PCB, command), timeout));
                
			case 301: // PLAIN_TEXT_PIN
				debugBytes("\n[" + getVersion() + "-protocolLayer] PLAIN TEXT PIN", command);
				return checkPin(command, timeout, false);

			case 302: // ENCIPHERED_PIN
				debugBytes("\n[" + getVersion() + "-protocolLayer] ENCIPHERED TEXT PIN", command);
				return checkPin(command, timeout, true);

			case 305: // APPLICATION_SELECTION
				debugBytes("\n[" + getVersion() + "-protocolLayer] APPLICATION SELECTION", command);
				return applicationSelection(command, timeout);

			case 14:
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    			
			case 220: // PRINTER
				debugBytes("\n[" + getVersion() + "-protocolLayer] PRINTER", command);
				if(command.length < 5)
					return INVALID_OVERALL_COMMAND_LENGTH;
				// unmatched sub-commands are not supported
				switch (command[2]) {
					case (byte) 0x00 :
						return printer.getStatus().getArray();
					case (byte) 0x01 :
						switch (command[3]) {
							case (byte) 0x00 :
								return printer.setDefaultJustificationLeft().getArray();
							case (byte) 0x01 :
								return printer.setDefaultJustificationRight().getArray();
							case (byte) 0x02 :
								return printer.setDefaultJustificationCentre().getArray();
						}
						break;
					case (byte) 0x02 :
						switch (command[3]) {
							case (byte) 0x00 :
								return printer.setDefaultFontStandard().getArray();
							case (byte) 0x01 :
								return printer.setDefaultFontDoubleWidth().getArray();
							case (byte) 0x02 :
								return printer.setDefaultFontDoubleHeight().getArray();
							case (byte) 0x03 :
								return printer.setDefaultFontDoubleSize().getArray();
							case (byte) 0x04 :
								return printer.setDefaultFontQuadrupleSize().getArray();
							case (byte) 0x05 :
								return printer.setDefaultFont48Column().getArray();
							case (byte) 0x06 :
								return printer.setDefaultFont42Column().getArray();
						}
						break;
					case (byte) 0x03 :
						switch (command[3]) {
							case (byte) 0x00 :
								return printer.setDefaultFormatNormal().getArray();
							case (byte) 0x01 :
								return printer.setDefaultFormatBold().getArray();
						}
						break;
					case (byte) 0x10 :
						STSAPDUPrintTextCommand stsApdu = new STSAPDUPrintTextCommand(command);
						return printer.printText(stsApdu.getPrintTextModel()).getArray();
					case (byte) 0x20 :
						switch(command[3]){
							case (byte)0xFF:
								return printer.ejectPaper().getArray();
							default:
								return printer.feedPaper(command[3]).getArray();
						}
				}
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}
			
			return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		} catch (Exception e) {
			debugTime("[" + getVersion() + "-protocolLayer] Exception:" + e.getMessage());
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private byte[] readKeyPad(int timeout){
		try {
			debugTime("[" + getVersion() + "-readKeyPad] Entered with timeout:" + timeout + "\n");
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(READ_KEYPRESS_ENABLE);
			sendMessage(NO_DATA, timeout, true);
			lastKeyPress = 0;
			log.debug("Verifone Command", "READ KEY PAD");
			transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, command
					.toByteArray()), generalTimeout);

			long timeNow = System.currentTimeMillis();
			long timeUp = timeNow + timeout;
			while (System.currentTimeMillis() < timeUp && ! interruptTransportLayer) {
				sendMessage(NO_DATA, timeout, true);
				if (lastKeyPress != (byte) 0) {
					byte[] resp = new byte[3];
					resp[0] = lastKeyPress;
					resp[1] = (byte) '\u0090';
					resp[2] = (byte) '\u0000';
					debugBytes("[" + getVersion() + "-readKeyPad] Return :", resp, false);
					return resp;
				}
				try{Thread.sleep(200); }catch(Exception e){}
			} // end while

			if (interruptTransportLayer) {
				debugTime("[" + getVersion() + "-readKeyPad] Return Command Cancelled\n");
				return COMMAND_WAS_CANCELLED;
			}

			debugTime("[" + getVersion() + "-readKeyPad] Return Serial port not responding\n");
			return SERIAL_PORT_NOT_RESPONDING;
		} catch (Exception e) {
			debugTime("[" + getVersion() + "-readKeyPad] Exception:" + e.getMessage() + "\n");
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private synchronized byte[] getInsertionStatus(int timeout) {
		try {
			debugTime("[" + getVersion() + "-getInsertionStatus] Entered lastSetUpCardStatusMsgCounter:" + lastSetUpCardStatusMsgCounter + " lastOnLineStatusCounter :" + lastOnLineStatusCounter  + " sendAfterPolls:" + sendAfterPolls + " \n");
			if (lastSetUpCardStatusMsgCounter >= sendAfterPolls) {
				debugTime("[" + getVersion() + "=getInsertionStatus] Have not set up solicited insertion events for " + sendAfterPolls + " polls - do it next time just to be careful\n");
				if ((! allowMsrWhileCardIn) || (! cardPoweredOn)) {
					isSettingUpCardStatus = true;
				}
				lastSetUpCardStatusMsgCounter = 0;
			}

			if ( ! pinpadCardIsIn && ! swipeparkCardIsIn)  // counter only increases when neither card is in
				lastSetUpCardStatusMsgCounter++;

			else {
				lastOnLineStatusCounter++;  // increases whenever any card is inserted
				if (allowMsrWhileCardIn && cardPoweredOn) {
					lastOnLineStatusCounter = 0;
				}
			}

			if (lastOnLineStatusCounter >= sendAfterPolls) {
				lastOnLineStatusCounter = 0;	
				debugTime("[" + getVersion() + "-getInsertionStatus] Sending GetTAGTVR just to check reader is online\n");
				log.debug("Verifone Command", "GET_TAG_95_TVR");
				byte[] resp = transportLayer (addNAD((byte)1, (byte)0,GET_TAG_95_TVR),timeout);
				debugBytes("[" + getVersion() + "-getInsertionStatus] result of online check",resp,true);
				if (resp != null && resp.length == 2) {
					if (resp[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
							resp[1] == SERIAL_PORT_NOT_RESPONDING[1]) {
						sendAfterPolls = 0;
						return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					}
				}
			}



			if (isSettingUpCardStatus) {
				debugTime("[" + getVersion() + "-getInsertionStatus] Sending CARD_STATUS to set up unsolicited events\n");
				log.debug("Verifone Command", "CARD_STATUS");
				suppressNextCardStatusMagstripe = true;
				byte[] insertResp = transportLayer(addNAD(NAD_PINPAD,
						SOLICITED_PCB, CARD_STATUS), timeout);
				debugBytes("[" + getVersion() + "-getInsertionStatus] Genuine transport Layer Response:", insertResp, true);
				if (insertResp != null && insertResp.length == 2) {
					if (insertResp[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
							insertResp[1] == SERIAL_PORT_NOT_RESPONDING[1]) {
						debugTime("[" + getVersion() + "-getInsertionStatus] NOT RESPONDING \n");
						sendAfterPolls = 0;
						return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					}
				}

				sendAfterPolls = POLL_AFTER;
				isSettingUpCardStatus = false;
			}
			else {
				debugTime("[" + getVersion() + "-getInsertionStatus] Checking Serial buffer for unsolicited events\n");
				sendMessage(NO_DATA, timeout, true);
			}

			if (pinpadCardIsIn && swipeparkCardIsIn) {
				debugTime("[" + getVersion() + "-getInsertionStatus] card in both pinpad and swipepard -  return JAMMED\n");
				clearMagStripeBuffer();
				return CARD_JAMMED;
			}

			if (pinpadCardIsIn || swipeparkCardIsIn) {
				debugTime("[" + getVersion() + "-getInsertionStatus] return CARD_IN pin pad or swipepark\n");
				return CARD_IN;
			}
			else  {
				debugTime("[" + getVersion() + "-getInsertionStatus] return CARD_OUT pin pad or swipepark\n");
				return CARD_OUT;
			}
		}
		catch(Exception e){
			debugTime("[" + getVersion() + "-getInsertionStatus] Exception:" + e.getMessage());
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
		finally {
			suppressNextCardStatusMagstripe = false;
		}
	}

	private synchronized byte[] getAnswerToReset() {
	     debugTime("[" + getVersion() + " getAnswerToReset] Entered function\n");
         if (pinpadCardIsIn && swipeparkCardIsIn){
        	 debugTime("[" + getVersion() + " getAnswerToReset] card is both swipepark and pin pad -return CARD_NOT_FULLY_INSERTED_IN_READER\n");
        	 return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
         }
         if (pinpadCardIsIn || swipeparkCardIsIn ){
        	  return dioneAtr;
         }
         debugTime("[" + getVersion() + " getAnswerToReset] Card not in either pinpad or swipepark\n");
         return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
	}



	private byte[] displayTextLine(int line, String str, int timeout) {
		debugTime("[" + getVersion() + "-displayTextLine] line:" + line +  " String:" + str + " timeout:" + timeout +"\n");
		byte[] response;
		try {
			if (line > 4)           // only lines 1 to 4 are supported
                 return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
             if (line == 0)
            	 return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			displayedText[line - 1] = str;
			int commandLength = displayedText[0].length() + displayedText[1].length() + displayedText[2].length() + displayedText[3].length() + 3;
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
			log.debug("Verifone Command", "DISPLAY TEXT");
			response = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
					command.toByteArray()), timeout);


			if (response[response.length - 2] != (byte) 0x90
					|| response[response.length - 1] != 0) {
					return response;
			}
		} catch (Exception e) {
			debugTime("[" + getVersion() + " displayTextLine] Exception:" + e.getMessage());
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
		return RESP_OK;
	}

	private byte[] clearDisplay(int timeout) {
		debugTime("[" + getVersion() + " clearDisplay] Clearing Display\n");
		displayedText[0] = " ";
		displayedText[1] = "";
		displayedText[2] = "";
		displayedText[3] = "";
		return displayTextLine(1, "", timeout);
	}



	public int getReadMode() {
		return 1;
	}

	public synchronized byte[] getTrack(int trackNo) {
		try {
			debugTime("[" + getVersion() + " getTrack] Entered function with:" + trackNo + "\n");

			if (! state)
				return SERIAL_PORT_GENERAL_ERROR;
			if (trackNo != 2)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			debugTime("[" + getVersion() + " getTrack]:while true;\n");
			if (!cardInsertionStatusPolling.isEnabled()) {
				debugTime("[" + getVersion() + " getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
				getBackgroundTracks(true);
			}
			response = RESP_OK;
			if(msr != null){
				if (msr.length >= 11 && msr[msr.length - 2] == (byte)0x90 && msr[msr.length - 1] == 0) {
					response = new byte[msr.length];
					System.arraycopy(msr, 0, response, 0, response.length);
				}
			}
			msr = null;
			debugTime("[" + getVersion() + " getTrack] returns:" + STSPacking
			.fromPackedByte(response, 0, response.length) + "\n");
			return response;
		} catch (Exception e) {
			debugTime("[" + getVersion() + " getTrack] Exception:" + e.getMessage());
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
		debugTime("[" + getVersion() + " getBackgroundTracks] entered function with " + clearBuffer + "\n");
		try {
			if (clearBuffer) {
				msr = null;
			}

			if (! state)
				return SERIAL_PORT_GENERAL_ERROR;

			if (getReadMode() != 1)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			// do an initial read, and enable background magstripe if we need to

		    debugTime("[" + getVersion() + " getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
		    response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
		    
		    
		    debugTime("[" + getVersion() + " getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" + STSPacking.fromPackedByteSpaced(response,0,response.length) + "\n");

		    if (response.length > 1 &&
		        response[response.length - 2] == (byte)0x8E &&
		        response[response.length - 1] == (byte)0x0C) {
		    	exchangeAPDU(ENABLE_BACKGROUND_MSR,globalTimeout);
		        debugTime("[" + getVersion() + " getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
		        response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
		        debugTime("[" + getVersion() + " getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" + STSPacking.fromPackedByteSpaced(response,0,response.length) + "\n");
		    }

		    if (response.length > 1 &&
		        response[response.length - 2] == (byte)0x90 &&
		        response[response.length - 1] == (byte)0x00) {
		          msrCount = MAXMSRCOUNT;
		          if (response.length > 11)  {
		              debugTime("[" + getVersion() + " getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
		              msr = response;
		          } else { // i.e. if track2 data is null
		              debugTime("[" + getVersion() + " getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
		        	  msr = null;
		          }
		    } else {
		    	debugTime("[" + getVersion() + " getBackgroundTracks] decrementing msrcount :"+ msrCount +" until 0 before clearing mag buffer\n");
		    	msrCount--;
		    	if (msrCount < 0){
		    		msrCount = MAXMSRCOUNT;
		    		debugTime("[" + getVersion() + " getBackgroundTracks] Reached maximum count storing NULL\n");
                     msr = null;
                     }
		    }
		}catch (Exception e) {
			debugTime("[" + getVersion() + " getBackgroundTracks] Exception:" + e.getMessage());
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}

		return response;
	}

	private byte[] readBackgroundTracks(){
		try {
			byte[] temp = new byte[dioneTrack2.length];
			System.arraycopy(dioneTrack2, 0, temp, 0, temp.length);
			clearMagStripeBuffer();
			debugTime("[" + getVersion() + " readBackgroundTracks returns:" + STSPacking.fromPackedByteSpaced(temp,0,temp.length) + "\n");
			return temp;
		} catch (Exception e) {
			debugTime("[" + getVersion() + " readBackgroundTracks] Exception:" + e.getMessage());
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private void clearMagStripeBuffer() {
		dioneTrack2 = noTrack2Available;
	}


	private byte[] checkPin(byte[] command, int timeout, boolean enciphered) {
		int pinTriesLeft = 3;  // default if we cant get the pin tries from the EMV data object store
		debugTime("[" + getVersion() + "-checkPin] with timeout:" + timeout + " enciphered:" + enciphered + "\n");
		try{
			byte sentToDevice;
			if (swipeparkCardIsIn)
				sentToDevice = NAD_SWIPEPARK;
			else
				 sentToDevice = NAD_PINPAD;

			STSEMVTerminal et = (STSEMVTerminal) terminal;
			byte[] amount = STSEMVRegistry.getBerTlv(et.terminalData, "9F02").getValue();
			byte[] currency = STSEMVRegistry.getBerTlv(et.terminalData, "5F2A").getValue();
			byte[] appName = STSEMVRegistry.getBerTlv(et.terminalData, "DF27").getValue();
			byte[] tranType = STSEMVRegistry.getBerTlv(et.terminalData,"9C").getValue();
			byte[] currencyExp = null;

			try {
				currencyExp = STSEMVRegistry.getBerTlv(et.terminalData,"5F36").getValue();
			} catch (Exception e) {
				currencyExp = new byte[1];
				currencyExp[0] = (byte) 0x02;
			}

            try {   // we need to get the PIN tries remaining
	           STSBerTlv pinTriesLeftTag = (STSBerTlv) et.getTerminalData().get("DF30");
               if (pinTriesLeftTag != null) {
                   byte[] resPinTries = pinTriesLeftTag.getValue();
	               if (resPinTries.length == 1) {
		              pinTriesLeft =(int) (0xFF & resPinTries[0]);
		              debugTime("[" + getVersion() + "-checkPin] Pin tries remaining:" + pinTriesLeft + "\n");
                      if (pinTriesLeft == 0) {
                          debugTime("[" + getVersion() + "-checkPin] Return PIN_TRY_LIMIT_EXCEEDED\n");
		                  return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
	                  }
	               }
               }
          } catch (Exception e) {
	          debugTime("[" + getVersion() + "-checkPin] Exception getting PIN Tries:" +  e.getMessage() +"\n");
	      }

            // convert pin tries remaining into a byte array

             byte[] ptc = {(byte) pinTriesLeft};

             if (appName == null || appName.length == 0) {
                // application label not set in the terminal, send a blank one to the device
                appName = new byte[16];
                for (int i = 0; i < 16; i++)
                	appName[i] = ' ';
                }

                int dataLength = 0;
                int PEPKE_LENGTH = 1;

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(enciphered?ENCIPHERED_PIN:PLAINTEXT_PIN);

                // set up the template data

                byte[] tag50ApplicationLabel = concatTLV(TAG_50_APPLICATION_LABEL,appName);
                byte[] tag5F2ACurrency = concatTLV(TAG_5F2A_CURRENCY,currency);
                byte[] tag9F02Amount = concatTLV(TAG_9F02_AMOUNT,amount);
                byte[] tag9CTransactionType = concatTLV(TAG_9C_TRANSACTION_TYPE,tranType);
                byte[] tag9F17PINTRYCNT = concatTLV(TAG_9F17,ptc);
                byte[] tag5F36TCURR = concatTLV(TAG_5F36_TCURR,currencyExp);

                dataLength =
                tag50ApplicationLabel.length+
                tag5F2ACurrency.length+
                tag9F02Amount.length +
                tag9CTransactionType.length +
                tag9F17PINTRYCNT.length +
                tag5F36TCURR.length;

                byte[] exponentTLV = null;
                byte[] modulusTLV = null;

                if (enciphered) {
	               debugTime("[" + getVersion() + "-checkPin] ENCIPHERED\n");
                   byte [] pepke = null;
                   if (command[7] == -1 ) {  //if the exponent is 2^16+1
	                  pepke = TWO_SIXTEEN_PLUS_ONE_EXP;
	                  debugTime("[" + getVersion() + "-checkPin] EXPONENT is 2^16+1\n");
                   } else {
	                  pepke = new byte[1];
	                  pepke[0] = command[7];
	                  debugTime("[" + getVersion() + "-checkPin] Exponent is NOT 2^16+1 is :" + pepke[0]  + "\n") ;
                   }
                   // get the modulus
                   byte[] modulus = new byte[command.length-9];
                   System.arraycopy(command, 8, modulus, 0, modulus.length);

                    debugBytes("[" + getVersion() + "-CheckPIN]MODULUS:DF0E tag->", modulus);
                    debugBytes("[" + getVersion() + "-EXPONENT:9F2E pepke tag->", pepke);
                   // load the key: modulus as tag DF0E, exponent as tags 9F2E and 9F47
                   if (!ByteArrayUtils.check(putData(TAG_DF0E_MODULUS,modulus), RESP_OK)
                       || !ByteArrayUtils.check(putData(TAG_9F2E_EXPONENT,pepke), RESP_OK)
                       || !ByteArrayUtils.check(putData(TAG_9F47_EXPONENT,pepke), RESP_OK)) {
                       debugTime("[" + getVersion() + "-checkPin] Key load failed - return PIN_PAD_FAILURE\n");
                       return STSPinVerification.PIN_PAD_FAILURE;
                   }

                } else {
	               debugTime("[" + getVersion() + "-checkPin] NOT ENCIPHERED\n");
                }

                if (dataLength > 127) {
	                bos.write ((byte) (dataLength+3));
	                bos.write(TEMPLATE_E0);
	                bos.write ((byte)0x81);
                }
                else {
	                bos.write ((byte) (dataLength+2));
	                bos.write(TEMPLATE_E0);
                }
                bos.write((byte) dataLength);
                bos.write(tag50ApplicationLabel);
                bos.write(tag5F2ACurrency);
                bos.write(tag9F02Amount);
                bos.write(tag9CTransactionType);
                bos.write(tag9F17PINTRYCNT);
                bos.write(tag5F36TCURR);

                doingPin = true;
                log.debug("Verifone Command", "PIN VERIFICATION");
            	byte[] pinResponse = transportLayer(addNAD(sentToDevice, SOLICITED_PCB,
					bos.toByteArray()), timeout);
                doingPin = false;
                boolean wasPinEntryInterrupted = false;
                if (pinResponse == SERIAL_PORT_NOT_RESPONDING || pinResponse == SERIAL_PORT_GENERAL_ERROR){
                	if (interruptTransportLayer)
                		wasPinEntryInterrupted = true;
			        debugTime("[" + getVersion() + "-checkPin] SERIAL_PORT_NOT_RESPONDING -  sending cancel command\n");
        			log.debug("Verifone Command", "CANCEL_PIN");
            		byte[] pinCancelResponse = transportLayer(addNAD(sentToDevice, SOLICITED_PCB, CANCEL_PIN), generalTimeout);
            		debugTime("[" + getVersion() + "-CheckPin] **** SPECIAL PROCESSING FOR PIN CANCEL ****\n");
            		sendMessage(NO_DATA, generalTimeout, false);
             		debugTime("[" + getVersion() + "-CheckPin] **** END SPECIAL PROCESSING FOR PIN CANCEL ****\n");
                	if (pinCancelResponse == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
                		debugTime("[" + getVersion() + "-checkPin] Serial port is not responding to cancel command - pin pad failutre\n");
                    	return STSPinVerification.PIN_PAD_FAILURE;
                	}
                	int ix = terminal.pinVerification.getPinCancelControl();
                	debugTime("[" + getVersion() + " checkPIN] PinCancelControl:" + ix + "\n");
        			if (ix == 1) { //CancelAvailable
        				debugTime("[" + getVersion() + " checkPIN] return PIN TRANSACTION CANCELLED\n");
        				return STSPinVerification.PIN_TRANSACTION_CANCELLED;
        			}
        			if (ix == 2) { //SkipAvailable
        				debugTime("[" + getVersion() + " checkPIN] return PIN SKIPPED\n");
        				return STSPinVerification.PIN_SKIPPED;
        			}
                    if (wasPinEntryInterrupted)
                        return STSSerialPortConstants.COMMAND_WAS_CANCELLED;
                    else {
                    	debugTime("[" + getVersion() + " checkPIN] return PIN TIMEOUT\n");
                        return STSPinVerification.PIN_TIME_OUT;
                    }
                }

                debugBytes("[" + getVersion() + "-checkPin] PIN RESPONSE:", pinResponse);
                if (pinResponse.length >= 3 && pinResponse[pinResponse.length - 2] == (byte)0x90
				&& pinResponse[pinResponse.length - 1] == (byte) 0x00) {
			        switch (pinResponse[0]) {
				        case 0x01:
					        debugTime("[" + getVersion() + "-checkPin] PIN_TRY_LIMIT_EXCEEDED \n");
					        return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
				        case 0x02:
					           debugTime("[" + getVersion() + "-checkPin] PIN OK \n");
					        return STSPinVerification.PIN_OK;
				        case 0x03:
					           debugTime("[" + getVersion() + "-checkPin] GET CHALLENGE ERROR\n");
					        return STSPinVerification.PIN_PAD_FAILURE;
				        case 0x04:
					        debugTime("[" + getVersion() + "-checkPin] BYPASSED\n");
					        return STSPinVerification.PIN_SKIPPED;
				        case 0x05:{
					        debugTime("[" + getVersion() + "-checkPin] INVALID CARD\n");
					        byte[] lastTwoBytes05 = new byte[2];
					        lastTwoBytes05[0] = pinResponse[1];
					        lastTwoBytes05[1] = pinResponse[2];
					        debugBytes("[" + getVersion() + "-checkPIN] INVALID CARD:", lastTwoBytes05);
					        return lastTwoBytes05;
				        }
				        case 0x06:{
					        debugTime("[" + getVersion() + "-checkPin] Incorrect PIN entered\n");
				            /* Pass through the bytes from the EMV PIN verification to the DAL */
					        byte[] lastTwoBytes = new byte[2];
					        lastTwoBytes[0] = pinResponse[1];
					        lastTwoBytes[1] = pinResponse[2];
					        debugBytes("[" + getVersion() + "-checkPIN] Incorrect PIN returning:", lastTwoBytes);
					        return lastTwoBytes;
				        }
				        case 0x07:
					        debugTime("[" + getVersion() + "-checkPin] USER Cancelled \n");
				            return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				        case 0x08:
					        debugTime("[" + getVersion() + "-checkPin] USER Cancelled \n");
				            return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				        default:
					        debugTime("[" + getVersion() + "-checkPin] Error - Dione returned :" + (pinResponse[0] & 0xFF) + "\n");
				             return STSPinVerification.PIN_PAD_FAILURE;
			        }
		         }
		         debugTime("[" + getVersion() + "-checkPin] Unknown PIN Response - return PIN_PAD_FAILURE\n");
		         return STSPinVerification.PIN_PAD_FAILURE;
           }catch (Exception e){
		        doingPin = false;
                debugTime("[" + getVersion() + "-checkPin] Exception :" + e.getMessage());
                if (isDebugOn())
	                e.printStackTrace();
                return STSPinVerification.PIN_PAD_FAILURE;
          }
    }



    private byte[] putData(byte[] tag, byte[] value){
        try{
		  	ByteArrayOutputStream command = new ByteArrayOutputStream();
		  	command.write(PUT_DATA);
			command.write( concatTLV(tag,value));
			debugBytes("[" + getVersion() + "-putData] Command:",command.toByteArray(),false);
	        byte[] response = transportLayer(addNAD(NAD_PINPAD,
					SOLICITED_PCB, command.toByteArray()), globalTimeout);
	        debugBytes("[" + getVersion() + "-putData] response:",response,false);
	        return response;
  	    } catch(Exception e) {
  	    	debugTime("[" + getVersion() + "-putValue] Exception :" + e.getMessage());
  	    	if (isDebugOn())
  	    		e.printStackTrace();
	    	  return new STSCardReaderException(e.toString()).getErrorResponse();
  	    }
      }

      private static byte[] concatTLV(byte[] tag, byte[] value) {
		  byte[] tagLength = new byte[1];

		  tagLength[0] = (byte) value.length;

		  int conCatLength = tag.length + value.length + tagLength.length;
		  byte[] conCat = new byte[conCatLength];
		  System.arraycopy(tag, 0, conCat, 0, tag.length);
		  System.arraycopy(tagLength, 0, conCat, tag.length, tagLength.length);
		  System.arraycopy(value, 0, conCat, tag.length + tagLength.length, value.length);
		  return conCat;
	  }




	private byte[] applicationSelection(byte[] command, int timeout) {
		try {
			debugTime("[" + getVersion() + "-applicationSelection] Entered with timeout:" + timeout + "\n");
			if (command.length < 19)
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			Vector aidList = getAIDList(command);
			if (aidList.size() > 8)
				return INVALID_INSTRUCTION;
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] optionData = getOptionData(aidList);
			request.write(REQUEST_CHOICE);
			request.write(optionData.length);
			request.write(optionData);
			byte[] selectionResponse;
			doingApplicationSel = true;
            log.debug("Verifone Command", "APPLICATION SELECTION");
			selectionResponse = transportLayer(addNAD(NAD_PINPAD,
					SOLICITED_PCB, request.toByteArray()), timeout);
			doingApplicationSel = false;
			return appSelResponseProcessing(selectionResponse);
		} catch (Exception e) {
			doingApplicationSel = false;

			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private Vector getAIDList(byte[] command) {
		try {
			debugBytes("[" + getVersion() + "-getAIDList] Entered with ", command);
			Vector result = new Vector();
			int startPos = 19;
			int searchPos = startPos;
			while (startPos < command.length) {
				int endPos = indexOf(command, searchPos, ',');
				if (endPos == -1)
					endPos = command.length;
				if (endPos < command.length && endPos > 0 && command[endPos - 1] == '\\') {
					searchPos = endPos + 1;
					continue;
				}
				ByteArrayOutputStream item = new ByteArrayOutputStream();
				int ix = 0;
				for (int iy = startPos; iy < endPos; iy++)
					if (iy + 1 >= endPos || command[iy] != '\\' || command[iy + 1] != ',') {
						item.write(command[iy]);
						ix++;
					}
				result.addElement(item);
				startPos = endPos + 1;
				searchPos = startPos;
			}
			return result;
		} catch (Exception e) {
			debugTime("" + getVersion() + "-getAidList] Exception:" + e.getMessage() + "\n");
			if (isDebugOn())
				e.printStackTrace();
			return null;
		}
	}

	private int indexOf(byte[] data, int pos, char val) {
		try {

			for (int ix = pos; ix < data.length; ix++) {
				if (data[ix] == val)
					return ix;
			}
			return -1;
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();
			return -1;
		}
	}

	private byte[] getOptionData(Vector aidList) throws IOException {
		/*
		 * DF A2 02 (tag,len,value) Identifier 1 to 8
		 * DF A2 03 (tag,len,value) Text for above selection
		 */
		try {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int itemIndex = 1;
			for (Enumeration e = aidList.elements(); e.hasMoreElements();) {
				byte[] itemText = ((ByteArrayOutputStream) e.nextElement())
						.toByteArray();
				request.write(OPTION_ID_TAG);
				request.write(itemIndex++);
				request.write(OPTION_TEXT_TAG);
				request.write(itemText.length);
				request.write(itemText);
			}
			return request.toByteArray();
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private byte[] appSelResponseProcessing(byte[] response) {
		try {
			debugBytes("[" + getVersion() + "-appSelResponseProcessing] Entered with ", response);
			if(response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
				debugTime("[" + getVersion() + "-appSelResponseProcessing] Timeout - so send CANCEL_REQUEST_CHOICE\n");  //app section timeout
				log.debug("Verifone Command", "CANCEL_REQUST_CHOICE");
				transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB,
					CANCEL_REQUST_CHOICE), generalTimeout);
				debugBytes("[" + getVersion() + "-appSelResponseProcessing] CANCEL_REQUEST_CHOICE sent - return TIMEOUT", TIMEOUT_HAS_EXPIRED);
					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
			}

			if (response.length < 2) {

				debugTime("[" + getVersion() + "-appSelResponseProcessing] length<2 - return CARD_INTERFACE_GENERAL_ERROR\n");
				return CARD_INTERFACE_GENERAL_ERROR;
			}

			if (response.length == 2) {
				if (response[0] == (byte)0x90 && response[1] == (byte)0x00) {
					debugTime("[" + getVersion() + "-appSelResponsePRocessing] Response =90 00, ->Command was Cancelled\n");
					return COMMAND_WAS_CANCELLED;
				} else {
					debugBytes("[" + getVersion() + "-appSelResponseProcessing] Returning ", response);
					return response;
				}
			}

			if (response.length == 7 && response[0] == (byte)0xDF && response[1] == ((byte)-94) ) {
				byte[] result = new byte[3];
				result[0] = (byte) (response[4] - 1);
				result[1] = (byte)-112;
				result[2] = (byte) 0;
				debugBytes("[" + getVersion() + "-appselResponseProcessing] Got result return:", result);
				return result;
			}
			debugTime("[" + getVersion() + "-appSelResponseProcessing] return CARD_INTERFACE_GENERAL_ERROR\n");
			return CARD_INTERFACE_GENERAL_ERROR;
		} catch (Exception e) {
			debugTime("[" + getVersion() + "-appSelResponseProcessing] Exception occured:" + e.getMessage() + "\n");
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	protected byte[] addNAD(byte nad, byte solicited, byte[] command) {
		// returns the byte array with NAD added to it.
		// nad - network address byte
        byte[] fullCommand;
        try {
    		debugBytes("[" + getVersion() + "-addNAD] Entered with nad:" + nad + " Command:", command);
            byte lrc = 0;

    		fullCommand = new byte[command.length +4];

    		fullCommand[0] = nad;
	        fullCommand[1] = solicited;
    		fullCommand[2] =  (byte) command.length;
        		for (int i =0; i<(fullCommand.length-1); i++){
			        if (i > 2) {
	                    fullCommand[i] = command[i-3];
		            }
		        lrc ^= fullCommand[i];
            	}
        	fullCommand[fullCommand.length-1] =  (byte) lrc;
        	debugBytes("[" + getVersion() + "-addNAD] Returned :",fullCommand);
        } catch (Exception e) {
        	debugTime("[" + getVersion() + "-addNAD] Exception occured:" + e.getMessage() + " return null");
    		if (isDebugOn())
    			e.printStackTrace();
    		return null;
    	}
        return fullCommand;
	}



    public synchronized byte[] transportLayer(byte[] requestData, int timeout) {
        debugBytes("[" + getVersion() + "-transportLayer] Entered transportLayer (timeout:" + timeout + " with :",requestData);
        interruptTransportLayer = false;
        int sendAttempt = 1;

        int maxSendAttempt = 3;
        if (terminal.registry.getSmartCardReaderTransportLayerMaxSendAttemps() > 0)
        	maxSendAttempt = terminal.registry.getSmartCardReaderTransportLayerMaxSendAttemps();

        byte[] response = null;
        try {
            while (requestData != null && requestData.length != 0) {
                debugTime("[" + getVersion() + "-transportLayer] Sending attempt :"  + sendAttempt +   " of " + maxSendAttempt +    "\n");
                response = sendMessage(requestData,timeout, false);
                if (response != null &&  response.length >= 2  && (response[0] != SERIAL_PORT_NOT_RESPONDING[0] || response[1] != SERIAL_PORT_NOT_RESPONDING[1]) &&
                		 (response[0] != SERIAL_PORT_GENERAL_ERROR[0] || response[1] != SERIAL_PORT_GENERAL_ERROR[1])){
                    	debugBytes("[" + getVersion() + "-transportLayer] Return", response, true);
                    	return response;
                  } else {
 	                   debugBytes("[" + getVersion() + "-transportLayer] SERIAL_PORT_NOT_RESONDING / GENERAL ERROR - resend", response) ;
                       // no resend during PIN entry or application selection
                       if (++sendAttempt > maxSendAttempt || doingPin || doingApplicationSel)
                    	    if (response != null && response.length >= 2)
                    	    	return response;
                    	    else
                    	        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
                     }
               } // end while
         debugTime("[" + getVersion() + "-transportLayer] Request data is null / 0 length - return INVALID_INSTRUCTION\n");
 	     return INVALID_INSTRUCTION;
         } catch(Exception e) {
        	debugTime("[" + getVersion() + "-transportLayer] Exception :" +  e.getMessage() +  "\n");
    	    if (isDebugOn())
    		    e.printStackTrace();
        	return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

	public synchronized byte[] sendMessage(byte[] requestData, int timeout, boolean onlyRead){
        return sendAndReceiveMessage(requestData,timeout,onlyRead);
     }

   private byte[] unsolicitedResponse = null; //for contactless
   private synchronized void storeUnknownUnsolicitedResponse(byte[] response) {
          unsolicitedResponse = response;
        };

    public synchronized byte[] readUnsolicitedContactlessResponse(int timeout) {
        byte[] response = null;
        if (unsolicitedResponse == null)
             sendAndReceiveMessage(null, timeout, true);

        response = unsolicitedResponse;
        unsolicitedResponse = null;
        return response;
    };

	private synchronized byte[] sendAndReceiveMessage(byte[] requestData, int timeout, boolean onlyRead) {

     final int PROCESS_TIME = 500;
     // stores concatenated data, if needed
     ByteArrayOutputStream solicitedData = new ByteArrayOutputStream();
     byte[] response = null;
     byte[] responseToSolicited = null;
     byte[] additionalData = null;
     byte[] totalResponse = null;

     try {
         long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
         long timeReceiveRemaining = 0;

          receiveLoop:
          while ((timeReceiveRemaining = stopReceiveMessageTime - System.currentTimeMillis()) > PROCESS_TIME) {
                boolean moreResponseToProcess = true;
	            if (onlyRead) {
                      requestData = NO_DATA;
	                  timeout = 400;
	                  stopReceiveMessageTime = 0;
	            }
	            // capture response from reader
	            response = port.physicalLayerAdvanced(requestData,timeout,onlyRead,false);

    			if(nextResponseBuffer!=null&&nextResponseBuffer.length>0){
    				debugBytes("[" + getVersion() + "-sendMessage] Response buffer is not empty, set response from buffer:", nextResponseBuffer);

    				totalResponse = new byte[nextResponseBuffer.length+response.length];
    		    	System.arraycopy(nextResponseBuffer,0,totalResponse,0,nextResponseBuffer.length);
    		    	System.arraycopy(response,0,totalResponse,nextResponseBuffer.length,response.length);
    		    	nextResponseBuffer=null;
    			}else totalResponse = response;
    			
  	            requestData = NO_DATA;

                if (additionalData != null && additionalData.length > 0) {
                    debugBytes("[" + getVersion() + "-sendMessage] Adding additional data to response:", additionalData);
                    totalResponse = new byte[response.length + additionalData.length];
                    System.arraycopy(additionalData, 0, totalResponse, 0, additionalData.length);
                    System.arraycopy(response, 0, totalResponse, additionalData.length, response.length);
                    additionalData = null;
                }

                while (moreResponseToProcess) {
                         //check if interruption command
                         if (interruptTransportLayer)
                              return SERIAL_PORT_NOT_RESPONDING;
                          moreResponseToProcess = false;
                          if ((totalResponse == null || totalResponse.length == 0)  && onlyRead)
                        	  return RESP_OK;

                          ProcessedResponse processedResponse = checkResponse(totalResponse);

                          debugProcessedResponse(processedResponse);


                          if (processedResponse.status == RESPONSE_OK) {
                          // first thing, check if we have remaining data
                              debugTime("[" + getVersion() + "-sendMessage] RESPONSE OK !\n");
                              if (processedResponse.remainingDataInBuffer != null && processedResponse.remainingDataInBuffer.length > 0 ) {
                            	   totalResponse = new byte[processedResponse.remainingDataInBuffer.length];
                                   System.arraycopy(processedResponse.remainingDataInBuffer,0,totalResponse,0,totalResponse.length);
                                   debugTime("[" + getVersion() + "-sendMessage] There is more response to process ...\n");
                                   moreResponseToProcess = true;
                                }
                                else
                                	 totalResponse = NO_DATA;

                                // unsolicited message
                                if(processedResponse.isUnsolicited){
                                    debugTime("[" + getVersion() + "-sendMessage] Going to process unsolicited message...\n");
                            	    processUnsolicitedResponse(processedResponse);
                            	    if (isSettingUpCardStatus) {
                                        debugTime("[" + getVersion() + "-sendMessage] Result from setting up card status - return RESP_OK\n");
                                        saveNextResponseBuffer(totalResponse);
                        			    return RESP_OK;
                            	    }
                                 }

                                //else process solicited message

                                else {
                                   debugTime("[" + getVersion() + "-sendMessage] Going to process solicited message...\n");
                                   if (processedResponse.isChained){
                                      debugBytes("[" + getVersion() + "-sendMessage] Data forms part of a chain, so storing it :", processedResponse.data);
                                      solicitedData.write(processedResponse.data);
                                      if (processedResponse.remainingDataInBuffer != null) {
                                    	  totalResponse = processedResponse.remainingDataInBuffer;
                                          moreResponseToProcess = true;
                                          debugBytes("[" + getVersion() + "-sendMessage] More data follows: ", totalResponse);
                                      } else {
                                    	  totalResponse = NO_DATA;
                                      }
                                      stopReceiveMessageTime = System.currentTimeMillis() + timeout;
                                   } else {
                                   // process solicited messages
                                	   solicitedData.write(processSolicitedResponse
                                    	    (processedResponse));
                                       responseToSolicited = solicitedData.toByteArray();
                                       
                                       // check if we received aborted as a valid response
                                       // e.g. if an app section  is cancelled
                                       if (responseToSolicited.length == 9 &&
                                           responseToSolicited[0] == (byte)'A' &&
                                           responseToSolicited[1] == (byte)'B' &&
                                           responseToSolicited[2] == (byte)'O' &&
                                           responseToSolicited[3] == (byte)'R' &&
                                           responseToSolicited[4] == (byte)'T'){
                                          debugTime("[" + getVersion() + "-sendMessage] Picked up an ABORTED response, moreResponseToProcess:" + moreResponseToProcess + ", so keep looking for next response\n");
                                          responseToSolicited = null;
                                       }
                                   }
      	                     }

	                    } else if (processedResponse.status == NOT_ENOUGH_DATA) {
	                           debugBytes("[" + getVersion() + "-sendMessage] Not enough data....Saving old data:", totalResponse);
	                           additionalData = totalResponse;
	                    } else {
	                              debugTime("[" + getVersion() + "-sendMessage] Some error occured...") ;
	                              totalResponse = NO_DATA;
                                  break receiveLoop;
	                    }
	            }
	            if (responseToSolicited != null && responseToSolicited.length > 0){
       	            debugBytes("[" + getVersion() + "-sendMessage] Returning response to solicited request:", responseToSolicited);
	                saveNextResponseBuffer(totalResponse);
	                return responseToSolicited;
        	    } else
	                debugTime("[" + getVersion() + "-sendMessage] Repeat while loop!\n");
          } // end while


	      debugTime("[" + getVersion() + "-sendMessage] Time is up!\n");
          if (additionalData != null) {
              if (onlyRead) {
		              debugBytes("[" + getVersion() + "-sendMessage] Finished checking buffer, some data pending: return RESP_OK",  additionalData);
		              saveNextResponseBuffer(additionalData);
		              return RESP_OK;
	          } else
		          debugBytes("[" + getVersion() + "-sendMessage] Timed out while reading response, dropping half-formed additional data", additionalData);
          } else if (onlyRead)
                     debugTime("[" + getVersion() + "-sendMessage] Finished checking buffer: return RESP_OK");

          if (totalResponse != null && totalResponse.length != 0 ) {
                 debugTime("[" + getVersion() + "-sendMessage] response - but garbage\n") ;
                 return SERIAL_PORT_GENERAL_ERROR;
          } else {
	             debugTime("[" + getVersion() + "-sendMessage] No response - return SERIAL_PORT_NOT_RESPONDING\n") ;
                 return SERIAL_PORT_NOT_RESPONDING;
          }
     } catch(Exception e) {
          if (isDebugOn())
	          e.printStackTrace();
          return new STSCardReaderException(e.toString()).getErrorResponse();
     }
	}



	private void saveNextResponseBuffer(byte[] totalResponse){
		if(totalResponse==null || totalResponse.length<=0 || checkResponse(totalResponse).status==NEED_RESEND_REQUEST){
			nextResponseBuffer=null;
		}else{
			debugBytes("[" + getVersion() + "-saveNextResponseBuffer] Save data to buffer:", totalResponse);
			nextResponseBuffer = totalResponse;
		}
	}




    private byte[] processSolicitedResponse(ProcessedResponse response) {
         try {
             debugBytes("[" + getVersion() + "-processSolicitedResponse] Entered with data:", response.data);

             if(response.data == null || response.data.length < 1)
                  return SERIAL_PORT_GENERAL_ERROR;
		     else return response.data;
         } catch(Exception e) {
               if (isDebugOn())
	               e.printStackTrace();
               debugTime("[" + getVersion() + "-processSolicitedResponse] Exception:" + e.getMessage());
			   return null;
         }
	}


    private void processUnsolicitedResponse(ProcessedResponse response){
          try {
               debugBytes("[" + getVersion() + "-processUnsolicitedResponse] Entered with data:",response.data, true);
	           if (response.data == null || response.data.length < 2 ) {
	               debugTime("[" + getVersion() + "-processUnsolicitedResponse] Unsolicited data is null or <2 in length - return \n") ;
	               return;
	          }
              if (! ByteArrayUtils.check(response.data, STSSerialPortConstants.RESP_OK)) {
	             debugTime("[" + getVersion() + "-processUnsolicitedResponse] Unsolicited data is not 9000 - store for other services and return\n") ;
	             storeUnknownUnsolicitedResponse(response.data);
	             return;
              }

	          // power on event from the reader

	          if (response.data[0] == (byte)0xE6 && response.data[2] == (byte)0xC3 && response.data[3] == 0x01
			      && response.data[4] == 0x01 && response.data[5] == (byte)0xc4 && response.data[6] == 0x11
			      && response.data[7] == (byte)0x44 && response.data[8] == (byte)0x65 && response.data[9] == (byte)0x76) {
	              debugTime("[" + getVersion() + "-processUnsolicitedResponse] Unsolicited data - READER POWER ON\n") ;
		          firstEvent = true;
		          isSettingUpCardStatus = true;
  	          }

	          // store unknown unsolicited response
	          if (response.data[0] != (byte)0xE0) {
	              debugTime("[" + getVersion() + "-processUnsolicitedResponse] Unsolicited data not of TEMPLATE E0 - store for other services and return \n") ;
	              storeUnknownUnsolicitedResponse(response.data);
	              return;
	          }

	          //parse BERTLV
	          STS7816BerTlv tag = new STS7816BerTlv(response.data, 0,response.data.length-2);
	          STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();
	          processUnsolTag(tagInternal, response);
	          while ((tagInternal = tag.getNextSTSBerTLV()) != null) {
	               processUnsolTag(tagInternal, response);
	          }
           } catch (Exception e) {
	                if (isDebugOn())
	                e.printStackTrace();
                 debugTime("[" + getVersion() + "-processUnsolicitedResponse] Exception:" + e.getMessage());
           } finally {
    	         if (response.isCardInsertionResponse())
    	             suppressNextCardStatusMagstripe = false;
           }
     }

    private void processUnsolTag(STS7816BerTlv tag, ProcessedResponse response) {
        // extract the data from the tlv
        String TAG_48_CARD_INSERTION = "48";
        String TAG_63_ATR = "63";
        String TAG_5F22_TRACK2 = "5F22";
        String TAG_DFA205_READ_KEYPRESS = "DFA205";

         byte TAG_48_VALUE_CARD_IN = 0x01;  // low bit is card in

         if (tag.getTag().toUpperCase().compareTo(TAG_48_CARD_INSERTION) == 0) {
            if ((tag.getValue()[0] & TAG_48_VALUE_CARD_IN)  == TAG_48_VALUE_CARD_IN ){ 
            	if (response.nad == NAD_SWIPEPARK){	
            		debugTime("[" + getVersion() + "-processUnsolTag] Card is ** IN ** swipe and park \n");
                    swipeparkCardIsIn = true;
            	}else{
            		pinpadCardIsIn = true;
            		debugTime("[" + getVersion() + "-processUnsolTag] Card is ** IN ** pin pad \n");
            	}
            	debugTime("[" + getVersion() + "-processUnsolTag] Card is IN \n");
            } else {  // card is out
            	if (response.nad == NAD_SWIPEPARK){
            		debugTime("[" + getVersion() + "-processUnsolTag] Card is ** OUT ** swipe and park \n");
                    swipeparkCardIsIn = false;
            	}else{
            		debugTime("[" + getVersion() + "-processUnsolTag] Card is ** OUT ** pin pad \n");
            		pinpadCardIsIn = false;
            	}
                dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
            }
         }


         if (tag.getTag().toUpperCase().compareTo(TAG_63_ATR) == 0) {
            debugBytes("[" + getVersion() + "-processUnsolTag] ATR :", tag.getValue());

            // the ATR returned to the POS must end with SW1/SW2 = 9000
            byte[] atrValue = tag.getValue();
            if ( atrValue[atrValue.length - 2] == (byte)0x90 && atrValue[atrValue.length -1] == (byte) 0) {  // ATR already ends with SW1/SW2
                   dioneAtr = new byte[atrValue.length];
                   System.arraycopy(atrValue, 0, dioneAtr, 0, atrValue.length);
            } else {    // append SW1/SW2 to the ATR
                dioneAtr = new byte[atrValue.length + 2];
                System.arraycopy(atrValue, 0, dioneAtr, 0, atrValue.length);
                dioneAtr[dioneAtr.length - 2] = (byte)0x90;
                dioneAtr[dioneAtr.length - 1] = (byte) 0;
            }
         }


      // Store the track2 data when MSR is allowed while a card is in, when the event comes
      // from the swipepark and no card is in the pin pad, or when no card is in either reader

            if (tag.getTag().toUpperCase().compareTo(TAG_5F22_TRACK2) == 0  &&
               (allowMsrWhileCardIn || ((response.nad == NAD_SWIPEPARK) && !pinpadCardIsIn) || (!pinpadCardIsIn && !swipeparkCardIsIn))) {
                byte[] tagValue = tag.getValue();
                if (tagValue.length > 11) {  // track 2 longer than 11 bytes, store it
                	if (! isTrack2AlreadyStored(tagValue))
                		storeDioneTrack2(tagValue);
                } else {  // there is no track 2 data
                    dioneTrack2 = track2DataEmpty;
                    debugBytes("[" + getVersion() + "-processUnsolTag] Track2 : NO DATA", dioneTrack2);
                }
           }

           if (tag.getTag().toUpperCase().compareTo(TAG_DFA205_READ_KEYPRESS) == 0) {
                   debugBytes("[" + getVersion() + "-processUnsolTag] Read keypress:", tag.getValue());
                    lastKeyPress = tag.getValue()[0];
           }
    }

    private boolean isTrack2AlreadyStored(byte[] tagValue) {
        long now = System.currentTimeMillis();
        if (previousDioneTrack2 != null &&
        	previousDioneTrack2ExpiryTime > now &&
        	ByteArrayUtils.checkEqual(previousDioneTrack2,tagValue)) {
        	if (isDebugOn())
        	    debugBytes("[" + getVersion() + "-track2AlreadyStored] Duplicate track 2 event expires in " + (previousDioneTrack2ExpiryTime - now) + "ms: ", previousDioneTrack2);
        	return true;
        }
		return false;
	}

	private void storeDioneTrack2(byte[] tagValue) {
		if (! suppressNextCardStatusMagstripe) {
		    dioneTrack2 = new byte[tagValue.length+2];
		    System.arraycopy(tagValue, 0, dioneTrack2, 0, tagValue.length);
		    dioneTrack2[dioneTrack2.length-2] = (byte)0x90;
		    dioneTrack2[dioneTrack2.length-1] = (byte)0x00;
		    debugBytes("[" + getVersion() + "-storeDioneTrack2] Track2 from swipepark:",dioneTrack2);
			if (dioneTrack2CacheTime > 0) {
				previousDioneTrack2 = tagValue;
				previousDioneTrack2ExpiryTime = System.currentTimeMillis() + dioneTrack2CacheTime;
			}
		}
	}

     private  ProcessedResponse checkResponse(byte[] response){
         /*
           Validity Check
           Will return error NOT_ENOUGH_DATA, NEED_RESEND_REQUEST, RESPONSE_OK
           Or else return the data.
           NAD, PCB, Data Length, Data, LRC   =>min req 4 bytes
         */
         debugBytes("[" + getVersion() + "-checkResponse] Entered with:", response);
         try {
             byte receivedLRC;
             byte calculatedLRC = (byte) 0;
             int receivedDataLength;
             int expectedDataLength;
             int lengthRemainingData;

             ProcessedResponse processedResponse = new ProcessedResponse();

             if (response == null || response.length < 4)
             {
                   processedResponse.status = NOT_ENOUGH_DATA;
                   return processedResponse;
             }

             if (response[NAD] != NAD_PINPAD && response[NAD] != NAD_CARD_PINPAD &&  response[NAD] != NAD_CARD_SWIPEPARK &&
           		  response[NAD] != NAD_SWIPEPARK) {
                   debugTime("[" + getVersion() + "-checkResponse] Byte 0 should be NAD_PINPAD(01) or NAD_CARDDIRECT(11) - return NEED_RESEND_REQUEST\n");
	               processedResponse.status = NEED_RESEND_REQUEST;
	               return processedResponse;
             } else {
            	   processedResponse.nad  = response[NAD];
             }
             // check the PCB
             if (response[PCB] == (byte)SOLICITED_PCB)
	               processedResponse.isUnsolicited = false;
             else if (response[PCB] == (byte)SOLICITED_CHAINED_PCB) {
                   debugTime("[" + getVersion() + "-checkResponse] Chained PCB....\n");
	               processedResponse.isUnsolicited = false;
	               processedResponse.isChained = true;
             } else if (response[PCB] == (byte)UNSOLICITED_PCB)
                   processedResponse.isUnsolicited = true;
             else
             {
                   debugTime("[" + getVersion() + "-checkResponse] Byte 1 should be PCB - return NEED_RESEND_REQUEST\n");
                   processedResponse.status = NEED_RESEND_REQUEST;
                   return processedResponse;
             }
             expectedDataLength = response[LEN] & 255;
             if(response.length < expectedDataLength+DAT+1) {
                    debugTime("[" + getVersion() + "-checkResponse] Received Data Length:" + response.length+ "< (NAD_PCB_LEN+<Expected Data>+LRC:" + (expectedDataLength + 3 + 1)+  "\n");
                    processedResponse.status = NOT_ENOUGH_DATA;
                    return processedResponse;
             } else {  // Check the LRC
                   receivedLRC = response[expectedDataLength+DAT];

                   // calculate received length from parsed expected length
                   receivedDataLength = expectedDataLength;

                    if ((receivedDataLength+DAT+1) < response.length){
                           // the buffer is bigger than we need, keep the rest of the response
                           lengthRemainingData = response.length - (receivedDataLength+DAT+1);
                    } else{
                           lengthRemainingData = 0;
                   }

                   int responseLength = expectedDataLength + DAT + 1;
	               for(int i=0; i< (responseLength-1);i++)
	                   calculatedLRC ^= response[i];

                   if (calculatedLRC != receivedLRC ) {  //LRC MisMatch!
    	               debugTime("" + getVersion() + "-checkResponse] LRC Mismatch - Calculated:" + (calculatedLRC & 0xFF) + " Recieved:" + (receivedLRC & 0xFF) +  "\n");
                       processedResponse.status = NEED_RESEND_REQUEST;
                       return processedResponse;
                   }

                   processedResponse.status = RESPONSE_OK;

                   processedResponse.data = new byte[expectedDataLength];
                   System.arraycopy(response,DAT,processedResponse.data,0,processedResponse.data.length);

                   if (lengthRemainingData > 0) {
                       processedResponse.remainingDataInBuffer = new byte[lengthRemainingData];
                       System.arraycopy(response,expectedDataLength+DAT+1,processedResponse.remainingDataInBuffer,0,processedResponse.remainingDataInBuffer.length);
                   }
             }
             return processedResponse;
      } catch(Exception e) {
            debugTime("[" + getVersion() + "-checkResponse] Exception :" +  e.getMessage());
		    if (isDebugOn())
  			    e.printStackTrace();
            return null;
		}
    }

     private void debugProcessedResponse(ProcessedResponse processedResponse){
         try {
             if (isDebugOn())  {
		        String status;
                String data;
                String remainingData;
                if (processedResponse.status ==  NOT_ENOUGH_DATA)
                    status = "NOT_ENOUGH_DATA";
                else if (processedResponse.status ==  NEED_RESEND_REQUEST)
                    status = "NEED_RESEND_REQUEST";
        else if (processedResponse.status == RESPONSE_OK)
                    status = "RESPONSE_OK";
                else
                    status = "UNKOWN STATUS !";


		        if(processedResponse.data ==null || processedResponse.data.length==0)
		               data = "[DATA is null / 0 length]";
		        else
		               data = "[Data is :" + debugBytesString(processedResponse.data,false) + "]";


		        if(processedResponse.remainingDataInBuffer ==null || processedResponse.remainingDataInBuffer.length==0)
		              remainingData = "[REMAINING DATA IN BUFFER is null / 0 length]";
		        else
		              remainingData = "[REAMAINING DATA IN BUFFER is :" + debugBytesString(processedResponse.remainingDataInBuffer,false) + "]";

			           debugTime("[" + getVersion() + "-debugProcessedResponse] " +
			           "[isUnsolicited:" + processedResponse.isUnsolicited + "]" +
			           "[nad:" + (processedResponse.nad & 255)  + "]" +
			           " [Status:" + status + "]" +
			           data +
			           remainingData + "\n");
          }
      } catch (Exception e) {
        debugTime("[" + getVersion() + "-debugProcessedResponse] Exception :" +  e.getMessage());
		    if (isDebugOn())
  			    e.printStackTrace();
      }
  }


    public boolean isNotify(byte[] data, int length) {
		try {
			switch (length) {
			case 0:
			// empty introduction byte
			return true;
			case 2:
			case 3:
			if (data[1] == (byte) 0x40 || data[1] == (byte) 0x00 || data[1] == (byte) 0x01)
			// solicited PCB
			return false;
			return true;
			default:
			// unsolicited events
			if (data[1] == (byte) 0x40 || data[1] == (byte) 0x00 || data[1] == (byte) 0x01) {
			    if (length - 4 >= (data[2] & 255))
				return true;
			    return false;
			}
			return true;
		}
		} catch (Exception e) {
			debugTime("[" + getVersion() + "-isNotify] Exception :" +  e.getMessage());
		    if (isDebugOn())
  	                e.printStackTrace();
            debugBytes("[" + getVersion() + "-isNotify] (length:" + length + ") Exception data:", data);
            return true;
		}
	}

    public void interruptTransportLayer(){
        debugTime("[" + getVersion() + " interruptTransportLayer] Interrupting transport layer\n");
        interruptTransportLayer = true;
        port.interruptPhysicalLayer();
    }

    public byte[] powerOff() {
          debugTime("[" + getVersion() + "-powerOff] Switching card reader off\n");
          pinpadCardIsIn = false;
          swipeparkCardIsIn = false;
          return exchangeAPDU(STSSerialSmartCardReader.POWER_OFF, globalTimeout);
    }


     public byte[] powerOn() {
           debugTime("[" + getVersion() + "-powerOn] Switching card reader on\n");
	       firstEvent = true;
	       return exchangeAPDU(STSSerialSmartCardReader.POWER_ON,globalTimeout);
     }


    private void setDTRRTSOn() {
         debugTime("[" + getVersion() + "-setDTRRTSOn] Switching reader on\n");
         try {
                port.setDTR(PORT_ON_DTR);
                port.setRTS(PORT_ON_RTS);
         } catch(Exception e) {}
    }


    private void setDTRRTSOff() {
          debugTime("[" + getVersion() + "-setDTRRTSOff] Switching reader off\n");
          try{
    	      port.setRTS(PORT_OFF_RTS);
              port.setDTR(PORT_OFF_DTR);
          }catch(Exception e){}
    }

    
    class ProcessedResponse {
    	
        String TAG_48_CARD_INSERTION = "48";

        String TAG_63_ATR = "63";

        String TAG_5F22_TRACK2 = "5F22";

        String TAG_DFA205_READ_KEYPRESS = "DFA205";

        // Declare the constant for the Tags and offsets
        byte TAG_48_VALUE_CARD_IN = 1;  // low bit is card in

        boolean isChained = false;

        boolean isUnsolicited = false;

        byte nad = 0;

        byte[] data;

        byte[] remainingDataInBuffer;

        int status = 0;

        boolean isErrorResponse() {
        	if (data == null || data.length < 2)
                return false;
        	if (data[data.length-2] == (byte)0x90 && data[data.length-1] == (byte)0)
        		return false;
        	return true;
        }

        boolean isCardInsertionResponse() {
    	    if (data == null || data.length < 2)
    		    return false;
    	    if (data[data.length-2] == (byte)0x90 && data[data.length-1] == (byte)0) {
    		    if (data[0] != (byte)0xE0)
	                return false;
    	        STS7816BerTlv tag;
    		    try {
        		    tag = new STS7816BerTlv(data, 0,data.length-2);
    	            STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();
    	            while (tagInternal != null) {
    	            	if (tagInternal.getTag().equals(TAG_48_CARD_INSERTION))
    	            		return true;
           	            tagInternal = tag.getNextSTSBerTLV();
    	            }
    	            return false;
    	        } catch (STSBerTlvException ex) {
    	        	return false;
			    }
    	    }
        return false;
        }
    }

	  private java.util.Vector getTlvFromSTS7816BerTlv(String tag, String name, STS7816BerTlv berTlvs) throws STSBerTlvException{
	         STS7816BerTlv tlv = berTlvs.getFirstSTSBerTLV();
	         Vector w=null;
	         while(tlv!=null){
	             if(tlv.getTag().equalsIgnoreCase(tag) && new String(tlv.getValue()).equalsIgnoreCase(name)){
	                  STS7816BerTlv tlvNext = berTlvs.getNextSTSBerTLV();
	                  w = new Vector();
	                  w.addElement(tlv);
	                  w.addElement(tlvNext);
	                  break;
	             }
	             if(tlv.isConstructed()){
	                  w = getTlvFromSTS7816BerTlv(tag, name, tlv);
	                  if(w.elementAt(0)!=null)break;
	                  else w=null;
	             }
	             tlv = berTlvs.getNextSTSBerTLV();
	         }
	         if(w==null){
	              w = new Vector();
	              w.addElement(tlv);
	              w.addElement(berTlvs.getNextSTSBerTLV());
	         }
	         return w;
	  }

}
