package sts.drivers.cardholder;

import java.awt.Toolkit;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.comm.UnsupportedCommOperationException;

import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSSerialPortConstants;

/**
 *  Driver for the IF640 PIN Pad smart card reader.
 *
 *  <P>APDUs are framed for the serial link and passed to the reader; PIN
 *  verification commands are handled in the driver using the PIN pad keys
 *  and display.
 */
public class IF640PinPadDriver extends STSSerialSmartPinPadReader {
	/**
	 *  Driver version string
	 */
	private static final String version = "STS Serial Port Smart Card Reader 1.40 08/08/2002";

	/**
	 *  Version accessor
	 *@return    Version and build information
	 */
	public String getVersion() {
		return version;
	}

	///////////////////////////////////////////////////////
	//                PHYSICAL LAYER CONSTANTS           //
	///////////////////////////////////////////////////////

	/**  Maximum number of times to try after a comm layer failure */
	private final int comms_tries_max = 3;

	/**  Specifier sent with a short message */
	private final byte Tx224_ACK = (byte)'h';

	/**  Specifier expected with a short reply */
	private final byte Rx224_ACK = (byte)'b';

	/**  Specifier sent with an extended message */
	private final byte Tx224_ACKe = (byte)'i';

	/**  Specifier expected with an extended reply */
	private final byte Rx224_ACKe = (byte)'c';

	/**  Negative acknowledgement sent after a short message */
	private final byte Tx224_NAK = (byte)0xe8;

	/**  Negative acknowledgement expected after a short message */
	private final byte Rx224_NAK = (byte)0xe2;

	/**  Negative acknowledgement sent after an extended message */
	private final byte Tx224_NAKe = (byte)0xe9;

	/**  Negative acknowledgement expected after an extended message */
	private final byte Rx224_NAKe = (byte)0xe3;

	/**  message TOS */
	private final byte F224_STX = (byte)0x02;

	/**  message EOS */
	private final byte F224_ETX = (byte)0x03;

	/**  Empty data array */
	private final byte[] noData = new byte[0];

	/**  Earliest time at which the next exchange may start */
	long systemTimer = 0;
	
	boolean displayprintCommand;

	/**
	 *  This is the wrapper for all commands used by the cardholder layer.
	 *  PIN verification commands are intercepted and evaluated within the driver,
	 *  the rest are passed into the protocol stack. A pause is imposed between
	 *  one exchange and the next.
	 *
	 *@param  command           Thecommand
	 *@param  timeout           The timeout period
	 *@return                   the response byte sequence including SW bytes
	 */
	public synchronized byte[] transportLayer(byte[] command, int timeout) {

		// The caller's timeout is always replaced by 3000 ms. Any pause still owed from the
		// previous exchange is added on top, so with 200 ms left the inner call gets 3200 ms.
		timeout = 3000;

		if (systemTimer > System.currentTimeMillis()) {
			timeout = (int)(timeout + (systemTimer - System.currentTimeMillis()));
		}

		// This busy-waits until the pause set by the previous exchange has passed. The method is
		// synchronized, so other callers wait behind it as well.
		while (System.currentTimeMillis() < systemTimer) {}

		byte[] result = transportLayerInner(command, timeout);

		//the pause before the next exchange depends on the command
		if (command[0] == (byte)(0xff) &&
		    (command[1] == (byte)4 || command[1] == (byte)5 || command[1] == (byte)0xa)) {
			// Commands FF 04, FF 05 and FF 0A are followed by a 300 ms pause, FF 06 and FF 07 by
			// 100 ms, and all others by 250 ms.
			systemTimer = 300 + System.currentTimeMillis();
		} else if (command[0] == (byte)(0xff) && (command[1] == (byte)6 || command[1] == (byte)7)) {
			systemTimer = 100 + System.currentTimeMillis();
		} else {
			systemTimer = 250 + System.currentTimeMillis();
		}

		return result;

	}

	/**
	 *  Inner body of the transport layer
	 *@param  command           Thecommand
	 *@param  timeout           The timeout period
	 *@return                   the response byte sequence including SW bytes
	 */
	private byte[] transportLayerInner(byte[] command, int timeout) {

		// A plaintext PIN command (FF 08 xx 01) must be exactly 8 bytes long. Only bytes 5 and 6
		// are copied, and the final byte is dropped.
		if (command[0] == (byte)(0xff) && command[1] == (byte)8 && command[3] == (byte)1) {
			//plaintext pin
			if (command.length != 8) {
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			// Copy out plaintext data
			byte[] pinData = new byte [command.length - 6];
			System.arraycopy(command, 5, pinData, 0, pinData.length);

			return doPINUnsafe(pinData, false, timeout);

		}

		// For an enciphered PIN command, pinData holds bytes 5 to length-2. Its byte 2 selects the
		// exponent and bytes 3 onward are the modulus. The modulus must be at least 17 bytes, so a
		// command shorter than 26 bytes ends PIN entry with SERIAL_PORT_NOT_RESPONDING.
		if (command[0] == (byte)(0xff) && command[1] == (byte)8 && command[3] == (byte)2) {
			//enciphered pin
			if (command.length < 10) {
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			//copy out enciphered data
			byte[] pinData = new byte [command.length - 6];
			System.arraycopy(command, 5, pinData, 0, pinData.length);

			return doPINUnsafe(pinData, true, timeout);

		}

		try {

			if (!state) {
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			//add specifier, length and LRC
			byte[] packedCommand;
			if ((packedCommand = pack224(command)) == null) {
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}

			// The frame is STX, specifier, length byte(s), data, LRC, ETX. STX and ETX are not
			// covered by the LRC.
			byte[] framedCommand = new byte[packedCommand.length + 2];
			System.arraycopy(packedCommand, 0, framedCommand, 1, packedCommand.length);
			framedCommand[0] = F224_STX;
			framedCommand[framedCommand.length-1] = F224_ETX;

			// A reply that fails any check causes the frame to be resent, up to three times. An
			// empty reply, or a bare two-byte communications error, is returned at once without a
			// retry.
			for (int comms_tries = 0; comms_tries < comms_tries_max; comms_tries ++) {
				//send over the physical layer
				byte[] framedResponse = port.physicalLayer(framedCommand, timeout);

				if (framedResponse.length == 0) {
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}

				//non-framed responses
				if (framedResponse[0] != F224_STX) {
					if (framedResponse.length == 2 &&
					    framedResponse[0] == STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[0] &&
					    framedResponse[1] == STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1]) {
						return framedResponse;
					} else {
						continue;
					}
				} else if (framedResponse.length < 2) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

				if (framedResponse[1] == Rx224_ACK) {
					if (framedResponse.length < 3) {
						continue;
					}

					//short reply found

					//get logical length

					int fixedOverhead = 3;
					int logicalLength = (int)(0xff & framedResponse[2]);

					// A short frame is 3 header bytes plus data plus LRC and ETX. A 2-byte reply
					// therefore arrives as 7 bytes.
					if (framedResponse.length != fixedOverhead + logicalLength + 2) {
						continue;
					}

					if (framedResponse[framedResponse.length - 1] != F224_ETX) {
						continue;
					}

					//check LRC byte
					byte lrc = 0x00;

					// This XORs every byte from the specifier through the LRC. A valid frame gives
					// zero, matching the LRC that pack224 appends.
					for (int ix = 1; ix < framedResponse.length - 1; ix ++) {
						lrc = (byte)(lrc ^ framedResponse[ix]);
					}

					if (lrc != (byte)0) {
						continue;
					}

					byte[] response = new byte[logicalLength];
					System.arraycopy(framedResponse, fixedOverhead, response, 0, logicalLength);

					//replies to these commands get a leading '#' replaced by ';'
					if (command[0] == (byte)0xff && command[1] == (byte)2 && command[2] == (byte)1 && command[3] == (byte)0 && command[4] == (byte)0 && response[0] == (byte)'#') {
						response[0] = (byte)';';
					} else if (command[0] == (byte)0xff && command[1] == (byte)2 && command[2] == (byte)2 && command[3] == (byte)0 && command[4] == (byte)0 && response[0] == (byte)'#') {
						response[0] = (byte)';';
					}

					return response;
				} else if (framedResponse[1] == Rx224_ACKe) {
					if (framedResponse.length < 5) {
						continue;
					}

					//extended reply found

					//get logical length
					if (framedResponse[2] != 0) {
						// Only 16-bit lengths are accepted, so the high length byte must be zero.
						continue;   //not expecting above 65535 bytes response
					}

					int fixedOverhead = 5;
					// Length bytes 01 2C give 300 data bytes, so the frame must be 307 bytes.
					int logicalLength = 256*(int)(0xff & framedResponse[3]) + (int)(0xff & framedResponse[4]);

					if (framedResponse.length != fixedOverhead + logicalLength + 2) {
						continue;
					}

					if (framedResponse[framedResponse.length - 1] != F224_ETX) {
						continue;
					}

					//check LRC byte
					byte lrc = 0x00;

					for (int ix = 1; ix < framedResponse.length - 1; ix ++) {
						lrc = (byte)(lrc ^ framedResponse[ix]);
					}

					if (lrc != (byte)0) {
						continue;
					}

					byte[] response = new byte[logicalLength];
					System.arraycopy(framedResponse, fixedOverhead, response, 0, logicalLength);

					//replies to these commands get a leading '#' replaced by ';'
					if (command[0] == (byte)0xff && command[1] == (byte)2 && command[2] == (byte)1 && command[3] == (byte)0 && command[4] == (byte)0 && response[0] == (byte)'#') {
						response[0] = (byte)';';
					} else if (command[0] == (byte)0xff && command[1] == (byte)2 && command[2] == (byte)2 && command[3] == (byte)0 && command[4] == (byte)0 && response[0] == (byte)'#') {
						response[0] = (byte)';';
					}

					return response;
				} else {
					continue;
				}
			}//for retries on fail

			return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
		}
		catch (IOException e) {
			return new STSCardReaderException(e.toString()).getErrorResponse();
		} catch (UnsupportedCommOperationException e) {
			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}


	/**
	 *  Encodes a byte[] sequence for the physical level, putting on
	 *  headers & lengths etc.
	 *@param  data  the byte sequence to be framed
	 *@return       the framed byte sequence, or null if the data is too long
	 */
	private byte[] pack224(byte[] data) {

		byte[] response = null;

		int destPtr = 0;

		// Up to 254 data bytes use the short form. 255 to 300 bytes use the extended form, so 260
		// bytes gives 'i', 00, 01, 04. Anything longer returns null, which the caller reports as a
		// communications error.
		if (data.length <= 254) {
			response = new byte[3 + data.length];

			response[destPtr++] = Tx224_ACK;
			response[destPtr++] = (byte)data.length;
		} else if (data.length <= 300) {
			response = new byte[5 + data.length];

			response[destPtr++] = Tx224_ACKe;
			response[destPtr++] = 0x00;
			response[destPtr++] = (byte)(data.length / 256);
			response[destPtr++] = (byte)(data.length % 256);
		} else {
			return null;
		}

		System.arraycopy(data, 0, response, destPtr, data.length);

		// The last byte is the XOR of every byte before it, from the specifier onward.
		int lrc_byte = response.length - 1;
		response[lrc_byte] = (byte)0;

		for (int ix = 0; ix < response.length - 1; ix ++) {
			response[lrc_byte] ^= response[ix];        //get lrc value
		}

		return response;
	}

	/**
	 *  Tells whether the bytes received so far are either a complete frame
	 *  or cannot be the start of one.
	 */
	public boolean isNotify(byte[] data, int length) {

		// This returns true once a whole frame has arrived or the bytes cannot start one. It
		// returns false while more bytes are needed. Up to four bytes cannot yet hold a complete
		// frame.
		switch(length) {
			case 0:
				return true;

			case 1:
				if (data[0] != F224_STX) {
					return true;
				}

				break;

			case 2:
			case 3:
			case 4:
				if (data[0] != F224_STX) {
					return true;
				}

				if (data[1] != Rx224_ACK && data[1] != Rx224_ACKe) {
					return true;
				}

				break;

			default:
				if (data[0] != F224_STX) {
					return true;
				}

				if (data[1] == Rx224_ACK) {
					// A frame holding two data bytes is complete at 7 bytes, since 7 - 5 >= 2.
					// Extra bytes beyond the frame also give true.
					if (length - 3 - 2 >= (0xff & data[2])) {
						return true;
					}

					break;
				} else if (data[1] == Rx224_ACKe) {
					if (length - 5 - 2 >= 256*(int)(0xff & data[3]) + (int)(0xff & data[4])) {
						return true;
					}

					break;
				} else {
					return true;
				}
		}

		return false;
	}

	/**  Random number generator used to pad enciphered PIN blocks */
	Random randno = new SecureRandom();

	/**
	 *  Do a smart card PIN in the PIN pad. The PIN is read key by key,
	 *  then sent to the card in a VERIFY command, either as a plaintext
	 *  PIN block or enciphered with the card's public key. After a
	 *  rejected PIN the entry is restarted.
	 */
	private byte[] doPINUnsafe(byte[] pinData, boolean enciphered, int timeout) {


		//set up the fixed messages
		String msgEmvelink = "  - Emvelink -  ";
		String msgXnclEnt = " CANCEL OR ENTER";

		String msgEnterPIN = "    ENTER PIN   ";
		String msgBadPIN = "  INCORRECT PIN ";
		String msgGoodPIN = "     PIN OK     ";

		String msgPseWait = "  PLEASE WAIT   ";

		String msgTryAgain = "   TRY AGAIN    ";
		String msgLastTry = "    LAST TRY    ";

		// FF FF is returned when the cardholder cancels with nothing entered, or when the PIN
		// cannot be packed. FF FE is returned when the try counter does not drop by one.
		byte[] bypassPIN = new byte[] {(byte)0xff,(byte)0xff};
		byte[] stuckPIN = new byte[] {(byte)0xff,(byte)0xfe};


		//variables used in loops
		StringBuffer PIN = new StringBuffer();
	
		int pinDecrementChecker = 0;

		//local variables
		byte[] response;

		Toolkit.getDefaultToolkit().beep();

		// If the display command is not accepted, a fallback title and wait message are shown
		// instead.
		response = displayText(0, 0, msgEnterPIN, true);

		if(response != null && response.length >= 2 &&
		   response[response.length-2] == (byte)0x90 &&
		   response[response.length-1] == (byte)0x00) {
			   //do nothing
		} else {
			//bad command target - display emvelink
			response = displayText(1, 1, msgEmvelink, true);
			response = displayText(1, 2, msgPseWait, false);
		}

		//control loop, restarted after each rejected PIN
		attempt:
		for(;;) {
			// ix counts the digits entered. A branch that should not advance it decrements ix, so
			// the ix++ at the bottom leaves it unchanged.
			for(int ix = 0; ; ) {
				//get key
				response = getKey();

				//verify result
				if(response == null || response.length < 2 ||
				   response[response.length-2] != (byte)0x90 ||
				   response[response.length-1] != (byte)0x00)
					break attempt; 	//bail out on other than keypad command

				if(response[0] == (byte)0x0d) {
					//accept key

					if(ix < 4) {
						// Enter with fewer than four digits beeps and is ignored.
						Toolkit.getDefaultToolkit().beep();
						ix--;

					}
					else {
						displayText(1, 2, msgPseWait, false);

						//build the plaintext VERIFY command
						int PINlength = PIN.length();
						byte[] command = {(byte)0x00, (byte)0x20, (byte)0x00, (byte)0x80, (byte)0x08,
						                  (byte)0x20, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
						                  (byte)0xff, (byte)0xff, (byte)0xff};

						try {
							STSPacking.toPackedByte(command, 6, PIN.toString(), 0, PINlength);
						} catch (STSPackingException e) {
							response = bypassPIN;
							break attempt;
						}

						// The high nibble 2 is kept and the PIN length goes in the low nibble, so
						// 6 digits make byte 5 0x26.
						command[5] |= PINlength & 0xf;

						if(PINlength % 2 != 0) {
							// For 5 digits, byte 8 gets its low nibble set to F.
							command[PINlength / 2 + 6] |= 0xf;
						}

						if(enciphered) {
							//random padding, PIN block and card challenge
							byte[] encipheredData = new byte[pinData.length - 3];

							if(encipheredData.length < 17) {
								response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
								break attempt;
							}

							randno.nextBytes(encipheredData);
							encipheredData[0] = (byte)0x7f;
							System.arraycopy(command, 5, encipheredData, 1, 8);

							byte[] getChallenge = {(byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00, (byte)0x00};

							response = exchangeAPDU(getChallenge, timeout);

							if(response[response.length-2] != (byte)0x90 ||
							   response[response.length-1] != (byte)0x00)
								break attempt;

							// The challenge must be exactly 8 bytes followed by 90 00.
							if(response.length != 10) {
								response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
								break attempt;
							}

							System.arraycopy(response, 0, encipheredData, 9, 8);

							//encipher with the PIN encipherment public key
							byte[] modulus = new byte[pinData.length - 3];
							System.arraycopy(pinData, 3, modulus, 0, modulus.length);

							// A value of 3 in pinData[2] selects exponent 3. Any other value
							// selects 65537.
							int exponent = pinData[2] == 3 ? 3 : 65537;

							try {
								STSDa pek = new STSDa(modulus, exponent);
								encipheredData = pek.recover(encipheredData);
							} catch (STSDaException e) {
								response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
								break attempt;
							}

							//build the enciphered VERIFY command
							byte[] preCommand = {(byte)0x00, (byte)0x20, (byte)0x00, (byte)0x88, (byte)0x00};

							command = new byte[preCommand.length + encipheredData.length];
							System.arraycopy(preCommand, 0, command, 0, preCommand.length);
							System.arraycopy(encipheredData, 0, command, preCommand.length, encipheredData.length);
							// Lc is the enciphered length, so a 128-byte modulus gives 0x80.
							command[4] = (byte)encipheredData.length;
						}

						response = exchangeAPDU(command, timeout);

						//63 Cx: wrong PIN, x tries remaining
						if(response != null && response.length >= 2 &&
						   response[response.length-2] == (byte)0x63 &&
						   (response[response.length-1] & 0xc0) == 0xc0) {
							Toolkit.getDefaultToolkit().beep();

							// With 63 C0 the loop ends and that status is returned, which is
							// displayed as an incorrect PIN.
							if((response[response.length-1] & 0xf) != 0) {
								//the try counter must drop by one each time
								if(pinDecrementChecker == 0) {
									// The first rejection records the count. Each later rejection
									// must be exactly one lower: 63 C3 then 63 C2 continues, but
									// 63 C3 twice returns FF FE.
									pinDecrementChecker = response[response.length-1] & 0xf;
								} else {
									pinDecrementChecker--;

									if(pinDecrementChecker != (response[response.length-1] & 0xf)) {
										response = stuckPIN;
										break attempt;
									}
								}

								PIN.setLength(0);
								displayText(1, 1, msgBadPIN, true);

								if((response[response.length-1] & 0xf) == 1) {
									displayText(1, 2, msgLastTry, false);
									continue attempt;
								}

								displayText(1, 2, msgTryAgain, false);
								// The remaining try count is shown at column 16 of line 2.
								displayText(16, 2, new Integer(response[response.length-1] & 0xf).toString(), false);
								continue attempt;
							}
						}

						// Any status other than 63 Cx with x above zero ends entry and is returned
						// as is.
						break attempt;
					}

				} else if(response[0] == (byte)0xc1) {
					//left arrow

					if(ix == 0) {
						Toolkit.getDefaultToolkit().beep();
						ix--;
					} else {
						// Digits are echoed as '*' at column 3+ix, so this erases the last one
						// before shortening the PIN.
						ix--;
						displayText(3 + ix,2," ",false);
						PIN.setLength(ix);
						ix--;
					}

				} else if(response[0] == (byte)0x1b) {
					//cancel key

					if(ix == 0) {
						Toolkit.getDefaultToolkit().beep();

						response = bypassPIN;
						break attempt; 	//cancel with nothing entered
					} else {
						// With digits entered, cancel blanks all 12 positions and starts the count
						// again.
						ix = 0;
						displayText(3 + ix,2,"            ",false);
						PIN.setLength(ix);
						ix--;

					}

				} else {
					//number key or error
					if(ix < 12 && response[0] != (byte)0x2e && response[0] != (byte)0x2a) {
						PIN.append( (char) (response[0]) );
						displayText(3+ix,2,"*",false);
					} else {//bad character
						Toolkit.getDefaultToolkit().beep();
						ix--;
					}
				}
				ix++;
			}
		}


		//show the outcome
		if(response == null || response.length < 2)
			response = bypassPIN;

		// 90 00 shows PIN OK and 63 C0 shows an incorrect PIN. Anything else, including FF FF and
		// FF FE, shows the fallback title.
		if(response[response.length-2] == (byte)0x90 &&
		   response[response.length-1] == (byte)0x00) {
			displayText(1, 1, msgGoodPIN, true);
			displayText(1, 2, msgPseWait, false);
		} else if(response[response.length-2] == (byte)0x63 &&
				  response[response.length-1] == (byte)0xc0) {
				  	displayText(1, 1, msgBadPIN, true);
				  	displayText(1, 2, msgPseWait, false);
		} else {
			displayText(1, 1, msgEmvelink, true);
			displayText(1, 2, msgPseWait, false);
		}

		return response;
	}
}
