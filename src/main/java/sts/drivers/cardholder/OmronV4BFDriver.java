package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * Class that provides a driver for using an Omron V4BF Smart Card Reader device over a serial port.
 *
 */
public class OmronV4BFDriver extends STSSerialSmartCardReader {
	/** The driver version and date. */
	private static final String version = "Omron V4BF Serial Port Smart Card Reader 1.30 16/09/2003";

	/**
	 * An object that translates APDU commands.
	 */
	private STSAPDUTranslator translator = new STSAPDUTranslator();

	/**
	 * The time to wait for the card to be inserted.
	 */
	protected int iWaitInsertTime;

	/**
	 * The time to wait for the card to be removed.
	 */
	protected int iWaitRemoveTime;

	/**
	 * If this Boolean variable is set to <C>true</C> APDUs are sent to the device with the T=1 encapsulator command,
	 * otherwise with the T=0 encapsulator command.
	 */
	protected boolean transportProtocol;

	/**
	 * Returns the driver version and date.
	 *
	 * @return	The relevant details for this driver.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Opens the driver.
	 */
	public void open() throws STSCardReaderException {
		super.open();
	}

	/** The default "smart card capabilities" instruction */
	private final byte[] CAPABILITIES = { (byte) '\0', (byte) '\203', (byte) '\0', (byte) '\0', (byte) '\0', (byte) '\001', (byte) '\007', (byte) '\0', (byte) '\0', (byte) '\0', (byte) '\0', (byte) '\001', (byte) '\0', (byte) '\220', (byte) '\0' };

	/** The offset of the response type ('P' or 'N') in transport layer responses */
	private final int JDG = 0;
	/** The offset of the Root Command in transport layer commands */
	private final int RCM = 1;
	/** The offset of the Response Code in transport layer responses */
	private final int RES = 3;
	/** The offset of the Response Data in transport layer responses */
	private final int RDT = 5;
	/** The offset of the Compression Type in transport layer responses */
	private final int CMP = 3;

	/** The "Initial Reset" Omron command */
	private final byte[] INITIAL_RESET = { (byte) 67, (byte) 48, (byte) 48 };

	/** The "Read Version" Omron command */
	private final byte[] READ_VERSION = { (byte) 67, (byte) 86, (byte) 48 };

	/** The "Card Insertion" Omron command */
	private final byte[] CARD_INSERTION = { (byte) 67, (byte) 49, (byte) 49 };

	/** The "Power Up" Omron command */
	private final byte[] POWER_UP = { (byte) 67, (byte) 67, (byte) 50 };

	/** The "Warm Reset" Omron command */
	private final byte[] WARM_RESET = { (byte) 67, (byte) 67, (byte) 57 };

	/** The "Power Down" Omron command */
	private final byte[] POWER_DOWN = { (byte) 67, (byte) 67, (byte) 51 };

	/** The "Return Card" Omron command */
	private final byte[] RETURN_CARD = { (byte) 67, (byte) 51, (byte) 48 };

	/** The "Led 1 Off" Omron command */
	private final byte[] LED1_OFF = { (byte) 67, (byte)80, (byte)48, (byte)48, (byte)49 };
	
	/** The "Led 2 Off" Omron command */
	private final byte[] LED2_OFF = { (byte) 67, (byte)80, (byte)48, (byte)48, (byte)50 };

	/** The "Led 1 and 2 Off" Omron command */
	private final byte[] LEDs12_OFF = { (byte) 67, (byte)80, (byte)48, (byte)48, (byte)49, (byte)48, (byte)50 };
	
	/** The "Led 1 On" Omron command */
	private final byte[] LED1_ON = { (byte) 67, (byte)80, (byte)49, (byte)48, (byte)49 };
	
	/** The "Led 2 On" Omron command */
	private final byte[] LED2_ON = { (byte) 67, (byte)80, (byte)49, (byte)48, (byte)50 };

	/** The "Leds 1 and 2 On" Omron command */
	private final byte[] LEDs12_ON = { (byte) 67, (byte)80, (byte)49, (byte)48, (byte)49, (byte)48, (byte)50 };
	
	/** The "T=0 APDU encapsulator" Omron command */
	private final byte[] T0_APDU = { (byte) 67, (byte)70, (byte)48 };
	
	/** The "T=1 APDU encapsulator" Omron command */
	private final byte[] T1_APDU = { (byte) 67, (byte)70, (byte)49 };

	/** The "parity" parameter for Omron devices */
	private final String PORT_PARITY = "Even";

	/** The "Response OK" Omron instruction */
	private final byte[] OMRON_OK = {(byte) 80, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
	
	/** The "Response OK" instruction */
	private final byte[] RESP_OK = {(byte) 144, (byte) 0};

	/** The "Card Inserted" response */
	private final byte[] RESP_CARD_IN = {(byte) 255, (byte) 144, (byte) 0};

	/** The "Partially Inserted" response */
	private final byte[] RESP_CARD_PART_IN = {(byte) 127, (byte) 144, (byte) 0};

	/** The "Card Removed" response */
	private final byte[] RESP_CARD_OUT = {(byte) 0, (byte) 144, (byte) 0};

	/**
	 * This method overrides the <CODE>protocolLayer</CODE> method in the base class.
	 * <P>This method receives the smart card command and decides whether the device can execute it or not and, if it can, it calls the transport
	 * layer to communicate with the device.</P>
	 *
	 * @param command - The smart card command received from the General Interface Layer
	 * @param timeout - The timeout value envisaged for use in <CODE>transportLayer</CODE>
	 *
	 * @return	The device response to <CODE>command</CODE>, or {@link STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER},
	 * <CODE>STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR</CODE> or any of the error response codes defined in {@link STSSerialPortConstants}.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		int APDUCode;
		byte[] OMRONCommandRequest, OMRONCommandResponse;
		int PORT_BAUDRATE;

		// While the inherited state flag is false, every instruction is refused and nothing is
		// sent to the device.
		if (!super.state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		try {
			// The translator maps the command to an instruction code, and a command it rejects
			// returns that exception's own error response.
			APDUCode = translator.translateAPDU(command);
		}
		catch(STSCardReaderException e) {
			return e.getErrorResponse();
		}

		switch(APDUCode) {
			case 0x00: // initialise
				// store setting up params
				PORT_BAUDRATE = super.port.connection.getBaudRate();

				// initialise physical Layer
				OMRONCommandResponse = transportLayer(null, timeout);
				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}

				// ...and the remaining port parameters
				super.port.connection.setBaudRate(PORT_BAUDRATE);
				// The baud rate read earlier is written back unchanged, so updating the port
				// applies even parity at the rate already in use.
				super.port.connection.setParity(PORT_PARITY);

				try {
					// If the port rejects the new parameters, the reset and LED commands are never
					// sent.
					super.port.updateSerialPortParameters(super.port.connection);
				}
				catch(STSSerialPortException e) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

				// Actual initialisation
				OMRONCommandResponse = transportLayer(INITIAL_RESET, timeout);

				// Each step stops the sequence at the first reply whose response type differs from
				// OMRON_OK, so the LED commands are only sent after a successful reset.
				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}

				// switch led off
				OMRONCommandResponse = transportLayer(LED1_OFF, timeout);

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}

				// switch led on
				OMRONCommandResponse = transportLayer(LED2_ON, timeout);

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}

				return RESP_OK;

			case 0x01: // read version
				OMRONCommandResponse = transportLayer(READ_VERSION, timeout);

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}
				else {
					return unpackOMRONResponse(OMRONCommandResponse);
				}
			case 0x02: // read capabilities
				return CAPABILITIES;

			case 0x05: // pass a raw command to the device
				// Byte 4 of the command is the raw length, read unsigned (0 to 255), and the raw
				// bytes start at byte 5; a length of 3 copies command[5] to command[7].
				OMRONCommandRequest = new byte[command[4] & 0xff];
				System.arraycopy(command, 5, OMRONCommandRequest, 0, OMRONCommandRequest.length);
				OMRONCommandResponse = transportLayer(OMRONCommandRequest, timeout);

				// check for a command rejected error
				if (OMRONCommandResponse[0] != (byte) 0x8e) {
					// If there wasn't a command rejected, add the normal status word to the response
					byte[] response = new byte[OMRONCommandResponse.length + 2];

					// Any reply other than 0x8e, including an 'N' reply, is returned whole with
					// RESP_OK appended, so a 7-byte reply becomes 9 bytes.
					System.arraycopy(OMRONCommandResponse, 0, response, 0, response.length - 2);
					response[response.length - 2] = RESP_OK[0];
					response[response.length - 1] = RESP_OK[1];
					return response;
				}
				else {
					// A 0x8e reply is returned as it is, without a status word.
					return OMRONCommandResponse;
				}
			case 0x06: // card status
				OMRONCommandResponse = transportLayer(CARD_INSERTION, timeout);

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}
				else {
					// The status flags are read at offsets 5 and 7, so a shorter reply cannot be
					// interpreted.
					if (OMRONCommandResponse.length < 8) {
						return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
					}

					// Full insertion is tested first, so it wins when both flags are '1'.
					if (OMRONCommandResponse[RDT+2] == (byte) '1') {
						// Card inserted
						return RESP_CARD_IN;
					}
					else {
						if (OMRONCommandResponse[RDT] == (byte) '1') {
							// Card partially inserted
							return RESP_CARD_PART_IN;
						}
						else {
							// Card removed
							return RESP_CARD_OUT;
						}
					}
				}
			case 0x09: // deactivate
				// Power down, LED off and card return are sent in this order without checking
				// their replies, and this instruction always reports RESP_OK.
				OMRONCommandResponse = transportLayer(POWER_DOWN, timeout);
				OMRONCommandResponse = transportLayer(LED1_OFF, timeout);
				OMRONCommandResponse = transportLayer(RETURN_CARD, timeout);

				return RESP_OK;

			case 0x0a: // activate
				OMRONCommandResponse = transportLayer(POWER_UP, timeout);

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}
				else {
					// The answer is unpacked before the LED command reuses the response variable,
					// so the LED reply has no effect on the result.
					byte[] APDUResponse = unpackOMRONResponse(OMRONCommandResponse);

					// Switch led 1 on
					OMRONCommandResponse = transportLayer(LED1_ON, timeout);

					return APDUResponse;
				}
			case 0x0b: // warm reset
				OMRONCommandResponse = transportLayer(WARM_RESET, timeout);

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}
				else {
					return unpackOMRONResponse(OMRONCommandResponse);
				}
			// This only selects the encapsulator used by later send-APDU instructions, and nothing
			// is sent to the device; values other than 0 and 1 are rejected.
			case 0x0d: // set protocol
				// Decide here if we're using T=0 or a T=1 protocol.
				if (command[3] == 0) {
					transportProtocol = false;
					return RESP_OK;
				}
				else if (command[3] == 1) {
					transportProtocol = true;
					return RESP_OK;
				}
				else {
					return STSSerialPortConstants.INVALID_PARAMETERS;
				}
			case 0x13: // set leds
				// Values outside the six listed cases are rejected before anything is sent to the
				// device.
				switch (command[3]) {
					case 0x00:
						// Omron led 1 off
						OMRONCommandResponse = transportLayer(LED1_OFF, timeout);
						break;
					case 0x01:
						// Omron led 2 off
						OMRONCommandResponse = transportLayer(LED2_OFF, timeout);
						break;
					case 0x02:
						// Omron leds 1 and 2 off
						OMRONCommandResponse = transportLayer(LEDs12_OFF, timeout);
						break;
					case (byte)0x80:
						// Omron led 1 on
						OMRONCommandResponse = transportLayer(LED1_ON, timeout);
						break;
					case (byte)0x81:
						// Omron led 2 on
						OMRONCommandResponse = transportLayer(LED2_ON, timeout);
						break;
					case (byte)0x82:
						// Omron leds 1 and 2 on
						OMRONCommandResponse = transportLayer(LEDs12_ON, timeout);
						break;
					default:
						return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
				}

				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}
				else {
					return RESP_OK;
				}
			case 0x14: // send APDU
				if (transportProtocol == false) {
					// T=0 APDU
					OMRONCommandRequest = new byte[command.length + 3];

					// The request is the 3-byte encapsulator followed by the whole command, so a
					// 5-byte APDU gives an 8-byte request.
					OMRONCommandRequest[0] = T0_APDU[0];
					OMRONCommandRequest[1] = T0_APDU[1];
					OMRONCommandRequest[2] = T0_APDU[2];
				}
				else {
					// T=1 APDU
					OMRONCommandRequest = new byte[command.length + 3];

					OMRONCommandRequest[0] = T1_APDU[0];
					OMRONCommandRequest[1] = T1_APDU[1];
					OMRONCommandRequest[2] = T1_APDU[2];
				}

				int ix, iy;

				for(ix = 0, iy = 3; ix < command.length; ix++, iy++) {
					OMRONCommandRequest[iy] = command[ix];
				}

				OMRONCommandResponse = transportLayer(OMRONCommandRequest, timeout);

				// check for a communication error
				if (OMRONCommandResponse.length == 2 && OMRONCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
					// A 2-byte reply whose first byte matches the general error code is treated as
					// a driver-level error and passed up unchanged.
					return OMRONCommandResponse;
				}
				// check for a normal Omron error
				if (OMRONCommandResponse[0] != OMRON_OK[0]) {
					return OMRONErrorProcessing(OMRONCommandResponse);
				}

				// The 5-byte response header is dropped and the rest is returned, so a 9-byte
				// reply yields 4 bytes.
				byte[] result = new byte[OMRONCommandResponse.length - 5];

				for(ix = 0, iy = 5; ix < result.length; ix++, iy++) {
					result[ix] = OMRONCommandResponse[iy];
				}

				return result;
		}

		// Instruction codes without a case above end here.
		return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
	}

	/**
	 * Method that is used to extract an ISO7816 response from the Omron response structure.
	 *
	 * @param OMRONResponse	The Omron structured response
	 *
	 * @return				The basic ISO7816 response without the Omron-specific header, or <CODE>null</CODE> if the Omron response is not valid.
	 */
	private byte[] unpackOMRONResponse(byte[] OMRONResponse) {
		// Fewer than 5 bytes cannot hold the header, so null is returned; exactly 5 bytes yields
		// just the status word.
		if (OMRONResponse.length < 5) {
			return null;
		}

		// Responses contain the Omron response header followed by the actual data
		byte[] response = new byte[((OMRONResponse.length - RDT) + 2)];

		System.arraycopy(OMRONResponse, RDT, response, 0, (OMRONResponse.length - RDT));
		response[response.length - 2] = RESP_OK[0];
		response[response.length - 1] = RESP_OK[1];

		return response;
	}

	/**
	 * Method to translate the Omron error response structure into the general STS structure.
	 *
	 * @param OMRONResponse	The Omron structured response
	 *
	 * @return				The equivalent STS error response.
	 */
	private byte[] OMRONErrorProcessing(byte[] OMRONResponse) {
		byte b, hi;
		// Bytes 0 and 1 receive the device's two ASCII error digits; bytes 2 and 3 start as the
		// general error, and byte 3 is replaced by the mapped code.
		byte[] errorResponse = {(byte) 0, (byte) 0, STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0], STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1]};

		// The reply is too short to hold a response type and code.
		if (OMRONResponse.length < 2) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		switch(OMRONResponse[0]) {
			case (byte) 0x8e:
				// A 0x8e reply passes through unchanged, as in the raw command path.
				return OMRONResponse;

			case (byte) 'N':
				if (OMRONResponse.length < 5) {
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				}

				// Convert the hex representation of the error (2 bytes) to a single byte
				b = errorResponse[0] = OMRONResponse[3];
				// Bytes 3 and 4 are two ASCII hex digits, upper case only; '1' followed by '4'
				// becomes 0x14, which maps to not fully inserted.
				if ((b >= (byte) '0') && (b <= (byte) '9')) {
					b -= (byte) '0';
				}
				else if ((b >= (byte) 'A') && (b <= (byte) 'F')) {
					b -= (byte) (((byte) 'A') - (byte) 10);
				}

				hi = b;
				hi <<= 4;

				b = errorResponse[1] = OMRONResponse[4];
				if ((b >= (byte) '0') && (b <= (byte) '9')) {
					b -= (byte) '0';
				}
				else if ((b >= (byte) 'A') && (b <= (byte) 'F')) {
					b -= (byte) (((byte) 'A') - (byte) 10);
				}

				// The first digit was already shifted into hi, so 0x10 | 4 gives 0x14.
				b = (byte) ((b & 0x0f) | hi);
				// the hex representation has been converted to one real byte
				// Now generate the appropriate error

				switch(b) {
					case 0x00: // no error !!
					case 0x01: // driver does not support this function
					case 0x02: // reset has not been completed
					case 0x04: // invalid parameter
					case 0x19: // device does not support function
						// These errors should not arise - they represent a situation where
						// STS has tried to execute a command that should have been blocked
						// in the protocol layer
						errorResponse[3] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
						return errorResponse;
					case 0x40: // weak card signal
					case 0x41: // presence detected but card absent
					case 0x42: // plural cards detected
					case 0x43: // interference
					case 0x44: // no response within the specified time
					case 0x45: // detected, but not activated
					case 0x49: // activation of coupler failed (Ex.)
					case (byte) 0x82: // card not completed read/write
					case (byte) 0x84: // over current
					case (byte) 0x85: // card not supported
					case (byte) 0x86: // coupler detect error
					case (byte) 0x87: // card not completed power down
					case (byte) 0x88:
					case (byte) 0x89: // EEPROM hardware failure
					case (byte) 0x8a:
						errorResponse[3] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
						return errorResponse;
					case 0x14: // card not fully inserted yet
						errorResponse[3] = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
						return errorResponse;
				}
				// Any other error is reported as a general error
				return errorResponse;
		}
		// Any response type other than 'N' or 0x8e is reported as a general error.
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	/** The syntax offset of the text in the Omron serial message */
	private final int TXT = 2;
	
	/** The timeout for the DLE-ACK synchronisation */
	private final int WAIT_DLEACK = 100;
	
	/** The number of attempts for the communications with the reader */
	private final int comms_tries_max = 4;

	/** The DLE sequence flag */
	private final byte DLE = (byte) 0x10;
	
	/** The STX beginning-of-message flag for Omron devices */
	private final byte STX = (byte)0x02;
	
	/** The ETX end-of-message flag for Omron devices */
	private final byte ETX = (byte)0x03;
	
	/** The ACK block acknowledge flag for Omron devices */
	private final byte ACK = (byte)0x06;
	
	/** The "Enquiry" command for Omron devices - DLE-ENQ */
	private final byte[] DLE_ENQ = { DLE, (byte) 0x05 };
	
	/** The "End of Transmission" command for Omron devices - DLE-EOT */
	private final byte[] DLE_EOT = { DLE, (byte) 0x04 };
	
	/**
	 * This method implements the serial transport protocol of the Omron devices.
	 * The command is framed as DLE STX text DLE ETX BCC (with any DLE in the text doubled), the device
	 * acknowledges it with DLE ACK and the response is then requested with DLE ENQ.
	 *
	 * @param OMRONCommand	The Omron command request to be encapsulated in the Omron structure
	 * @param timeout	A maximum time envisaged for the data receiving
	 *
	 * @return	The smart card response to <CODE>OMRONCommand</CODE> (protocol errors are returned as described in the interface manual).
	 */
	public synchronized byte[] transportLayer(byte[] OMRONCommand, int timeout) {
		byte[] OMRONResponse = null;

		try	{
			// A null command sends nothing and reports the OK header, which the initialise
			// sequence relies on.
			if (OMRONCommand == null) {
				OMRONResponse = OMRON_OK;
			}
			else {
				byte[] OTPCommand, OTPResponse;
				int ix, iy, comms_tries, BCC;
				byte bx;

				// Add protocol structure & check protocol overhead
				// A DLE within the data is transmitted twice,
				// so the number of DLEs has to be counted here
				bx = DLE;

				// Each DLE in the text is sent twice, so the frame needs one extra byte per DLE.
				for (ix = 0, iy = 0; ix < OMRONCommand.length; ix++) {
					if (OMRONCommand[ix]==bx) {
						iy++;
					}
				}

				// The length of the frame includes the Omron Command, the doubled DLEs and the protocol
				// overhead (DLE-STX at the start, DLE-ETX and the BCC at the end)
				OTPCommand = new byte[OMRONCommand.length + 5 + iy];
				// A 3-byte command with no DLE gives an 8-byte frame, DLE STX c0 c1 c2 DLE ETX
				// BCC, with the closing DLE at index 5 and the BCC at index 7.
				BCC = OTPCommand.length-1;
				// Add the DLE-STX and the closing DLE
				OTPCommand[BCC-2] = DLE;
				OTPCommand[0] = DLE;
				OTPCommand[1] = STX;

				// Add the closing ETX; the BCC starts with the ETX value
				OTPCommand[BCC] = ETX;
				// The BCC is seeded with ETX and then XORed with each text byte; STX and the
				// duplicate DLEs are left out.
				OTPCommand[BCC-1] = ETX;

				// Add the Omron command between the beginning of the frame and the closing DLE-ETX
				// Note that the length of the frame is fixed, and the indexes can be used hereafter (being the
				// last one the BCC)
				// The second DLE marked below is used for double DLE alignment
				for(ix = 0, iy = 2; ix < OMRONCommand.length ; ix++) {
					OTPCommand[iy] = OMRONCommand[ix];
					// XOR the text with the previous BCC value
					OTPCommand[BCC] = (byte) (OTPCommand[BCC] ^ OTPCommand[iy]);
					iy++;

					// Check for double DLE
					if (OMRONCommand[ix] == DLE) {
						// The duplicate DLE is written after the BCC update, so it does not change
						// the checksum.
						OTPCommand[iy++] = DLE;
					}

				}
				// *** repeat the synchronisation 4 times ***
				for(comms_tries=0; comms_tries < comms_tries_max; comms_tries++) {
					// *** comms with reader ***
					OTPResponse = super.port.physicalLayer(OTPCommand, WAIT_DLEACK);
					// Each attempt resends the whole frame and waits WAIT_DLEACK for exactly DLE
					// ACK, and any other non-empty reply just uses up an attempt.
					if (OTPResponse.length == 0) {
						// no response: give up after the last attempt
						if (comms_tries >= (comms_tries_max-1)) {
							// Silence on the last of the four attempts is reported as not
							// responding rather than as a communications error.
							return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
						}
					}
					else if (OTPResponse.length == 2 && OTPResponse[0] == DLE && OTPResponse[1] == ACK) {
						break;
					}
				}
				if (comms_tries >= comms_tries_max) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

				// *** Request the response from the device ***
				for(comms_tries=0; comms_tries < comms_tries_max; comms_tries++) {
					// An empty answer to DLE ENQ ends the exchange at once, while a malformed
					// frame or a wrong BCC asks again, up to four times.
					OTPResponse = super.port.physicalLayer(DLE_ENQ, timeout);
					if (OTPResponse.length == 0) {
						return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					}
					else {
						// The smallest frame is 10 bytes: DLE STX, the 5-byte header, then DLE ETX
						// BCC.
						if (OTPResponse.length < 10 || OTPResponse[0] != DLE || OTPResponse[1] != STX || OTPResponse[OTPResponse.length-3] != DLE || OTPResponse[OTPResponse.length-2] != ETX) {
							// Here this data does not make any sense, so a retry is needed
							continue;
						}

						// Remove protocol structure
						// Check for double DLE text and align text to the first byte
						for(ix = TXT, iy = 0; ix < (OTPResponse.length-3) ; ix++) {
							// Both bytes of each doubled DLE are counted, so iy/2 is the number of
							// pairs.
							if (OTPResponse[ix] == DLE) {
								iy++;
							}
						}
						// A 12-byte frame with one doubled DLE gives 12 - 5 - 1 = 6 text bytes.
						OMRONResponse = new byte[OTPResponse.length - 5 - (iy/2)];
						// Recalculate the BCC & check for double DLE>DLE at the same time
						// Here the second DLE is removed
						for(ix = 0, iy = TXT, bx = ETX; ix < OMRONResponse.length ; ix++) {
							OMRONResponse[ix] = OTPResponse[iy];
							// The checksum is rebuilt as on sending, starting from ETX and running
							// over the undoubled text.
							bx = (byte) (bx ^ OTPResponse[iy]);
							iy++;

							// Check for a double DLE
							if (OMRONResponse[ix] == DLE) {
								// This skips the second DLE of each pair.
								iy++;
							}
						}
						if (bx==OTPResponse[OTPResponse.length-1]) {
							break;
						}
					}
				}	// *** for(comms...
				if (comms_tries >= comms_tries_max) {
					// Four bad frames in a row are reported as a communications error.
					OMRONResponse = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

			} // *** if (OMRONCommand...
		}
		catch (IOException e) {
			// Port exceptions are turned into error response bytes instead of being thrown to the
			// caller.
			return (new STSCardReaderException( e.toString())).getErrorResponse();
		}
		catch(UnsupportedCommOperationException e) {
			return (new STSCardReaderException( e.toString())).getErrorResponse();
		}

		return OMRONResponse;
	}


	/**
	 * Decides whether the bytes received so far could be a complete Omron message. False notifications
	 * could arise, for instance from a DLE ETX sequence in the middle of the data.
	 *
	 * @param data The bytes accumulated until a moment in the buffer.
	 * @param dataLength The number of bytes within <CODE>data</CODE>.
	 *
	 * @return	<CODE>true</CODE> if the arrived bytes could represent the end of a message, <CODE>false</CODE> otherwise.
	 */
	public boolean isNotify(byte[] data, int dataLength) {
		// Returning true ends the wait, which happens at once for an empty buffer or bytes that
		// cannot start a frame; otherwise only more than 9 bytes whose third-last and second-last
		// are DLE ETX count as complete, the final byte being the BCC.
		switch(dataLength) {
			case 0:
				// Buffer is empty
				return true;
			case 1:
				// Check for the leading DLE
				if (data[0] != (byte) 0x10) {
					return true;
				}
				break;
			default:
				// Check for the leading DLE
				if (data[0] != (byte) 0x10) {
					return true;
				}
				// Check for the STX
				if (data[1] != (byte) 0x02) {
					return true;
				}
				// Check for complete message
				if (dataLength > 9 && data[dataLength-3] == (byte) 0x10 && data[dataLength-2] == (byte) 0x03) {
					// Complete, process
					return true;
				}
				break;
		} // switch

		return false;
	}
}
