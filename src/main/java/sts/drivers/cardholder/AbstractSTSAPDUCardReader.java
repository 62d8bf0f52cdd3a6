package sts.drivers.cardholder;

import sts.common.stsapdu.AbstractParseable;
import sts.common.stsapdu.AbstractSTSAPDUSemiStandardResponse;
import sts.common.stsapdu.STSAPDUApplicationSelectionCommand;
import sts.common.stsapdu.STSAPDUApplicationSelectionResponse;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeDisableCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeDisableResponse;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeEnableCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeEnableResponse;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeReadTrackCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeReadTrackResponse;
import sts.common.stsapdu.STSAPDUCancelWaitCommand;
import sts.common.stsapdu.STSAPDUCancelWaitResponse;
import sts.common.stsapdu.STSAPDUCardInsertionDeniedCommand;
import sts.common.stsapdu.STSAPDUCardInsertionDeniedResponse;
import sts.common.stsapdu.STSAPDUCardInsertionPermittedCommand;
import sts.common.stsapdu.STSAPDUCardInsertionPermittedResponse;
import sts.common.stsapdu.STSAPDUCardInsertionStatusCommand;
import sts.common.stsapdu.STSAPDUCardInsertionStatusResponse;
import sts.common.stsapdu.STSAPDUCardReaderInterface;
import sts.common.stsapdu.STSAPDUDisplayControlCommand;
import sts.common.stsapdu.STSAPDUDisplayControlResponse;
import sts.common.stsapdu.STSAPDUDisplayTextCommand;
import sts.common.stsapdu.STSAPDUDisplayTextResponse;
import sts.common.stsapdu.STSAPDUDisplayTextUsingCodeTableCommand;
import sts.common.stsapdu.STSAPDUDisplayTextUsingCodeTableResponse;
import sts.common.stsapdu.STSAPDUEjectCardFrontCommand;
import sts.common.stsapdu.STSAPDUEjectCardFrontResponse;
import sts.common.stsapdu.STSAPDUEjectCardRearCommand;
import sts.common.stsapdu.STSAPDUEjectCardRearResponse;
import sts.common.stsapdu.STSAPDUExchangeISOAPDUCommand;
import sts.common.stsapdu.STSAPDUExchangeISOAPDUResponse;
import sts.common.stsapdu.STSAPDUGenerateBeepCommand;
import sts.common.stsapdu.STSAPDUGenerateBeepResponse;
import sts.common.stsapdu.STSAPDUGetATRCommand;
import sts.common.stsapdu.STSAPDUGetATRResponse;
import sts.common.stsapdu.STSAPDUGetPrinterStatusCommand;
import sts.common.stsapdu.STSAPDUGetPrinterStatusResponse;
import sts.common.stsapdu.STSAPDUKeypadClickCommand;
import sts.common.stsapdu.STSAPDUKeypadClickResponse;
import sts.common.stsapdu.STSAPDUKeypadEncipheredPINCommand;
import sts.common.stsapdu.STSAPDUKeypadEncipheredPINResponse;
import sts.common.stsapdu.STSAPDUKeypadPlaintextPINCommand;
import sts.common.stsapdu.STSAPDUKeypadPlaintextPINResponse;
import sts.common.stsapdu.STSAPDULedControlCommand;
import sts.common.stsapdu.STSAPDULedControlResponse;
import sts.common.stsapdu.STSAPDULockCardInReaderCommand;
import sts.common.stsapdu.STSAPDULockCardInReaderResponse;
import sts.common.stsapdu.STSAPDUMenuSelectionCommand;
import sts.common.stsapdu.STSAPDUMenuSelectionResponse;
import sts.common.stsapdu.STSAPDUNativeCommand;
import sts.common.stsapdu.STSAPDUNativeCommandResponse;
import sts.common.stsapdu.STSAPDUOnlinePINCommand;
import sts.common.stsapdu.STSAPDUOnlinePINResponse;
import sts.common.stsapdu.STSAPDUPSCVerificationCommand;
import sts.common.stsapdu.STSAPDUPSCVerificationResponse;
import sts.common.stsapdu.STSAPDUPaperFeedCommand;
import sts.common.stsapdu.STSAPDUPaperFeedResponse;
import sts.common.stsapdu.STSAPDUPowerDownCardCommand;
import sts.common.stsapdu.STSAPDUPowerDownCardResponse;
import sts.common.stsapdu.STSAPDUPowerDownReaderCommand;
import sts.common.stsapdu.STSAPDUPowerDownReaderResponse;
import sts.common.stsapdu.STSAPDUPowerUpCardCommand;
import sts.common.stsapdu.STSAPDUPowerUpCardResponse;
import sts.common.stsapdu.STSAPDUPowerUpReaderCommand;
import sts.common.stsapdu.STSAPDUPowerUpReaderResponse;
import sts.common.stsapdu.STSAPDUPrintTextCommand;
import sts.common.stsapdu.STSAPDUPrintTextResponse;
import sts.common.stsapdu.STSAPDUProcessMacroCommand;
import sts.common.stsapdu.STSAPDUProcessMacroResponse;
import sts.common.stsapdu.STSAPDUProcessPINMacroCommand;
import sts.common.stsapdu.STSAPDUProcessPINMacroResponse;
import sts.common.stsapdu.STSAPDUReadCapabilitiesCommand;
import sts.common.stsapdu.STSAPDUReadCapabilitiesResponse;
import sts.common.stsapdu.STSAPDUReadDateAndTimeCommand;
import sts.common.stsapdu.STSAPDUReadDateAndTimeResponse;
import sts.common.stsapdu.STSAPDUReadEMVModuleVersionCommand;
import sts.common.stsapdu.STSAPDUReadEMVModuleVersionResponse;
import sts.common.stsapdu.STSAPDUReadKeypadAmountCommand;
import sts.common.stsapdu.STSAPDUReadKeypadAmountResponse;
import sts.common.stsapdu.STSAPDUReadKeypadSecureCommand;
import sts.common.stsapdu.STSAPDUReadKeypadSecureResponse;
import sts.common.stsapdu.STSAPDUReadKeystrokeCommand;
import sts.common.stsapdu.STSAPDUReadKeystrokeResponse;
import sts.common.stsapdu.STSAPDUReadMagneticStripeCommand;
import sts.common.stsapdu.STSAPDUReadMagneticStripeResponse;
import sts.common.stsapdu.STSAPDUReadMainMemoryCommand;
import sts.common.stsapdu.STSAPDUReadMainMemoryResponse;
import sts.common.stsapdu.STSAPDUReadPSCTryCountCommand;
import sts.common.stsapdu.STSAPDUReadPSCTryCountResponse;
import sts.common.stsapdu.STSAPDUReadProtectionMemoryCommand;
import sts.common.stsapdu.STSAPDUReadProtectionMemoryResponse;
import sts.common.stsapdu.STSAPDUReadVersionCommand;
import sts.common.stsapdu.STSAPDUReadVersionResponse;
import sts.common.stsapdu.STSAPDUResetReaderCommand;
import sts.common.stsapdu.STSAPDUResetReaderResponse;
import sts.common.stsapdu.STSAPDUSetCardProfileCommand;
import sts.common.stsapdu.STSAPDUSetCardProfileResponse;
import sts.common.stsapdu.STSAPDUSetDateAndTimeCommand;
import sts.common.stsapdu.STSAPDUSetDateAndTimeResponse;
import sts.common.stsapdu.STSAPDUSetPrintFontCommand;
import sts.common.stsapdu.STSAPDUSetPrintFontResponse;
import sts.common.stsapdu.STSAPDUSetPrintFormatCommand;
import sts.common.stsapdu.STSAPDUSetPrintFormatResponse;
import sts.common.stsapdu.STSAPDUSetPrintJustificationCommand;
import sts.common.stsapdu.STSAPDUSetPrintJustificationResponse;
import sts.common.stsapdu.STSAPDUSetTransportProtocolCommand;
import sts.common.stsapdu.STSAPDUSetTransportProtocolResponse;
import sts.common.stsapdu.STSAPDUStandardResponse;
import sts.common.stsapdu.STSAPDUUnlockCardFromReaderCommand;
import sts.common.stsapdu.STSAPDUUnlockCardFromReaderResponse;
import sts.common.stsapdu.STSAPDUWaitForEventCommand;
import sts.common.stsapdu.STSAPDUWaitForEventResponse;
import sts.common.stsapdu.STSAPDUWaitForInsertionCommand;
import sts.common.stsapdu.STSAPDUWaitForInsertionResponse;
import sts.common.stsapdu.STSAPDUWaitForRemovalCommand;
import sts.common.stsapdu.STSAPDUWaitForRemovalResponse;
import sts.common.stsapdu.STSAPDUWarmResetCardCommand;
import sts.common.stsapdu.STSAPDUWarmResetCardResponse;
import sts.common.stsapdu.STSAPDUWriteMainMemoryCommand;
import sts.common.stsapdu.STSAPDUWriteMainMemoryResponse;
import sts.drivers.common.STSAPDUTranslator;
import sts.logging.application.STSAppLog;

/**
 * AbstractSTSAPDUCardReader
 * Dispatches STS-APDU commands; optional commands report "instruction not supported" by default
 * 
 */
public abstract class AbstractSTSAPDUCardReader extends STSSerialSmartPinPadReader implements STSAPDUCardReaderInterface {
	private STSAppLog log = STSAppLog.getLogger(AbstractSTSAPDUCardReader.class);

	
/**
 * Determines each incoming STS-APDU command and calls the appropriate STS-APDU
 * command function
 * 
 * @param commandByteArray byte[]. Incoming STS-APDU command
 * @param timeOutMilliSeconds int. Timeout Period
 * @return byte[]. Response to the incoming APDU
 */
protected synchronized byte[] protocolLayer(byte[] commandByteArray,int timeOutMilliSeconds){
	// Synchronized on the instance, so only one command is dispatched at a time. A handler that
	// waits for its whole timeout blocks every other caller on this reader until it returns,
	// including onlinePIN, which locks the same monitor.
	log.debug("protocolLayer","ENTERED WITH",commandByteArray);
	// A new translator is built for every call, so no translator instance is shared between
	// commands.
	STSAPDUTranslator translator=new STSAPDUTranslator();
	// The initial 0 is never dispatched. A failed translation returns before the switch, so it
	// cannot fall into the reset branch.
	int commandInt=0;
        
	// Maps the raw bytes to the integer code that the switch below matches on. If translation
	// throws, the error bytes from that exception are returned and no handler runs.
	try{
            commandInt=translator.translateAPDU(commandByteArray);
	}catch (STSCardReaderException e){
            log.debug("protocolLayer","Invalid STS-APDU Command:",commandByteArray);
            return e.getErrorResponse();
	}           
            
	// Stays null both for codes with no case and for handlers that return null. After the switch,
	// both are answered with the same "not handled" error.
	Object response=null;
	String commandName;
	try{
            // Every case wraps the same full command bytes in its own command type and passes the
            // timeout through unchanged. This method never enforces the timeout itself; each
            // handler has to.
            switch (commandInt){
				// System Commands
                case 0: commandName="resetReader";
						// Each case logs its name before calling the handler, so the log shows
						// which command was attempted even when the handler throws.
						log.debug("protocolLayer",commandName,commandByteArray);
                        // Command 0 is answered here with a success response. The resetReader
                        // method is not called on this path, and the timeout is not used.
                        STSAPDUResetReaderResponse resetResponse=new STSAPDUResetReaderResponse();
                        resetResponse.setSuccessful();
                        response=resetResponse;
						break;
                case 1: commandName="readVersion";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=readVersion(new STSAPDUReadVersionCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 2: commandName="readCapabilities";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=readCapabilities(new STSAPDUReadCapabilitiesCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 3: commandName="readDateAndTime";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=readDateAndTime(new STSAPDUReadDateAndTimeCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 4: commandName="setDateAndTime";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=setDateAndTime(new STSAPDUSetDateAndTimeCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 5: commandName="nativeCommand";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=nativeCommand(new STSAPDUNativeCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 6: commandName="cardInsertionStatus";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=cardInsertionStatus(new STSAPDUCardInsertionStatusCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 7: commandName="waitForInsertion";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=waitForInsertion(new STSAPDUWaitForInsertionCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 8: commandName="waitForRemoval";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=waitForRemoval(new STSAPDUWaitForRemovalCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 9: commandName="powerDownCard";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=powerDownCard(new STSAPDUPowerDownCardCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 10: commandName="powerUpCard";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=powerUpCard(new STSAPDUPowerUpCardCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 11: commandName="warmResetCard";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=warmResetCard(new STSAPDUWarmResetCardCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 12: commandName="setCardProfile";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=setCardProfile(new STSAPDUSetCardProfileCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 13: commandName="setTransportProtocol";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=setTransportProtocol(new STSAPDUSetTransportProtocolCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 14: commandName="readMagneticStripe";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=readMagneticStripe(new STSAPDUReadMagneticStripeCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 15: commandName="displayText";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=displayText(new STSAPDUDisplayTextCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 17: commandName="readKeystroke";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=readKeystroke(new STSAPDUReadKeystrokeCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 18: commandName="generateBeep";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=generateBeep(new STSAPDUGenerateBeepCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 19: commandName="ledControl";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=ledControl(new STSAPDULedControlCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 20: commandName="exchangeISOAPDU";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=exchangeISOAPDU(new STSAPDUExchangeISOAPDUCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 21: commandName="cardInsertionDenied";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=cardInsertionDenied(new STSAPDUCardInsertionDeniedCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 22: commandName="cardInsertionPermitted";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=cardInsertionPermitted(new STSAPDUCardInsertionPermittedCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 23: commandName="ejectCardFront";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=ejectCardFront(new STSAPDUEjectCardFrontCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 24: commandName="ejectCardRear";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=ejectCardRear(new STSAPDUEjectCardRearCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 25: commandName="backgroundReadMagneticStripeEnable";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=backgroundReadMagneticStripeEnable(new STSAPDUBackgroundReadMagneticStripeEnableCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 26: commandName="backgroundReadMagneticStripeReadTrack";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=backgroundReadMagneticStripeReadTrack(new STSAPDUBackgroundReadMagneticStripeReadTrackCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 27: commandName="backgroundReadMagneticStripeDisable";
						log.debug("protocolLayer",commandName,commandByteArray);
                        response=backgroundReadMagneticStripeDisable(new STSAPDUBackgroundReadMagneticStripeDisableCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 29: commandName="readEMVModuleVersion";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=readEMVModuleVersion(new STSAPDUReadEMVModuleVersionCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 30: commandName="powerDownReader";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=powerDownReader(new STSAPDUPowerDownReaderCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 31: commandName="powerUpReader";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=powerUpReader(new STSAPDUPowerUpReaderCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 32: commandName="displayTextUsingCodeTable";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=displayTextUsingCodeTable(new STSAPDUDisplayTextUsingCodeTableCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 33: commandName="lockCardInReader";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=lockCardInReader(new STSAPDULockCardInReaderCommand(commandByteArray),timeOutMilliSeconds);
						break;
                case 34: commandName="unlockCardFromReader";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=unlockCardFromReader(new STSAPDUUnlockCardFromReaderCommand(commandByteArray),timeOutMilliSeconds);
						break;
				// Display Control Commands
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113: commandName="displayControl";
						log.debug("protocolLayer",commandName,commandByteArray);
						// All codes from 100 to 113 land here with the whole command byte array.
						// displayControl must work out the specific operation from the command
						// itself.
						response=displayControl(new STSAPDUDisplayControlCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x12C: commandName="keypadClick";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=keypadClick(new STSAPDUKeypadClickCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x12D: commandName="keypadPlaintextPIN";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=keypadPlaintextPIN(new STSAPDUKeypadPlaintextPINCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x12E: commandName="keypadEncipheredPIN";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=keypadEncipheredPIN(new STSAPDUKeypadEncipheredPINCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x130: commandName="waitForEvent";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=waitForEvent(new STSAPDUWaitForEventCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x131: commandName="applicationSelection";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=applicationSelection(new STSAPDUApplicationSelectionCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x132: commandName="onlinePIN";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=processPINMacro(new STSAPDUProcessPINMacroCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x133: commandName="processMacro";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=processMacro(new STSAPDUProcessMacroCommand(commandByteArray),timeOutMilliSeconds);
						break;
				case 0x134: commandName="menuSelection";
						log.debug("protocolLayer",commandName,commandByteArray);
						response=menuSelection(new STSAPDUMenuSelectionCommand(commandByteArray),timeOutMilliSeconds);
						break;
            	// Default - Command not Handled
                default:commandName="Unknown";
						// Any code without a case leaves response null and is answered after the
						// switch as not handled. This includes gaps in the numbering such as 16
						// and 28. commandName must still be assigned here, because Java requires
						// it to be definitely assigned before it is read after the switch.
						response=null;
						break;
            }
			
		// Catch Card Reader Errors
	}catch (STSCardReaderException e){
			// An STSCardReaderException thrown by a command constructor or a handler is turned
			// into its error bytes here. The caller gets a byte array rather than an exception.
			// Only this type and IllegalArgumentException are converted; any other runtime
			// exception propagates.
			log.debug("protocolLayer","STSCardReaderException Returns:",e.getErrorResponse());
			return e.getErrorResponse();
	}catch (IllegalArgumentException e) {
			// Wraps an argument failure in the same error-response format. The message is
			// e.toString(), so it holds the exception class name followed by its message.
			return new STSCardReaderException(e.toString()).getErrorResponse();
	}
		
	// A handler that returns null gets the same "not handled" error as an unknown code. Every
	// non-null response must extend AbstractParseable. The cast sits outside the try, so a
	// ClassCastException would propagate to the caller instead of becoming an error response.
	if (response!=null){
		log.debug("protocolLayer",String.valueOf(new StringBuffer(" Returns (").append(commandName).append("):")),((AbstractParseable)response).getByteArray());    	
		return ((AbstractParseable)response).getByteArray();
	}
	// The exception is created only to supply its error-response bytes; it is never thrown.
	STSCardReaderException exToReturn=new STSCardReaderException("STS-APDU Command not handled");
	log.debug("protocolLayer","STS-APDU Command not handled - Returns: ",exToReturn.getErrorResponse());
	return exToReturn.getErrorResponse();
}

	
/**
 * Card Holder API
 *
 * Sends an ISO 7816 APDU and retrieves the response
 * 
 * @param stsAPDUCommand STSAPDUExchangeISOAPDUCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUExchangeISOAPDUResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUExchangeISOAPDUResponse exchangeISOAPDU(STSAPDUExchangeISOAPDUCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;
	
	
/**
 * Card Holder API
 *
 * Resets the card reader
 * 
 * @param stsAPDUCommand STSAPDUResetReaderCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUResetReaderResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUResetReaderResponse resetReader(STSAPDUResetReaderCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;
	
	
/**
 * Card Holder API
 *
 * Retrieve the software version of the card reader
 * 
 * @param stsAPDUCommand STSAPDUReadVersionCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadVersionResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUReadVersionResponse readVersion(STSAPDUReadVersionCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;

	
/**
 * Card Holder API
 *
 * Retrieves the version of the EMV module
 * 
 * @param stsAPDUCommand STSAPDUReadEMVModuleVersionCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadEMVModuleVersionResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUReadEMVModuleVersionResponse readEMVModuleVersion(STSAPDUReadEMVModuleVersionCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Retrieves the capabilities(Peripherals present and functionality available) of the card reader
 * 
 * @param stsAPDUCommand STSAPDUReadCapabilitiesCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadCapabilitiesResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUReadCapabilitiesResponse readCapabilities(STSAPDUReadCapabilitiesCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Retrieves the card insertion status of the card reader
 * 
 * @param stsAPDUCommand STSAPDUCardInsertionStatusCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUCardInsertionStatusResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUCardInsertionStatusResponse cardInsertionStatus(STSAPDUCardInsertionStatusCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Powers up the card
 * 
 * @param stsAPDUCommand STSAPDUPowerUpCardCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPowerUpCardResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUPowerUpCardResponse powerUpCard(STSAPDUPowerUpCardCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Warm resets the card
 * 
 * @param stsAPDUCommand STSAPDUWarmResetCardCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUWarmResetCardResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUWarmResetCardResponse warmResetCard(STSAPDUWarmResetCardCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Powers Down the card present
 * 
 * @param stsAPDUCommand STSAPDUPowerDownCardCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPowerDownCardResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUPowerDownCardResponse powerDownCard(STSAPDUPowerDownCardCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;

	
/**
 * Card Holder API
 *
 * Waits (up to a given timeout) for a card to be inserted
 * 
 * @param stsAPDUCommand STSAPDUWaitForInsertionCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUWaitForInsertionResponse
 * @throws STSCardReaderException
 */
public STSAPDUWaitForInsertionResponse waitForInsertion(STSAPDUWaitForInsertionCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	// Lack of support is signalled inside a normal response object, not by throwing. protocolLayer
	// therefore returns these bytes through its non-null path and logs them with the command name.
	// The command and timeout are ignored; a reader that can wait for insertion overrides this
	// method.
	STSAPDUWaitForInsertionResponse response=new STSAPDUWaitForInsertionResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}
	
	
	
/**
 * Card Holder API
 *
 * Waits (up to a given timeout) for a card to be removed from the card reader
 * 
 * @param stsAPDUCommand STSAPDUWaitForRemovalCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUWaitForRemovalResponse
 * @throws STSCardReaderException
 */
public STSAPDUWaitForRemovalResponse waitForRemoval(STSAPDUWaitForRemovalCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	// Same default as waitForInsertion: the command and timeout are ignored and "not supported" is
	// returned as a normal response.
	STSAPDUWaitForRemovalResponse response=new STSAPDUWaitForRemovalResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}

/**
 * Card Holder API
 *
 * Presents a menu selection
 * 
 * @param stsAPDUCommand STSAPDUMenuSelectionCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUMenuSelectionResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUMenuSelectionResponse menuSelection(STSAPDUMenuSelectionCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Abort the current Process
 * 
 * @param stsAPDUCommand STSAPDUCancelWaitCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUCancelWaitResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUCancelWaitResponse cancelWait(STSAPDUCancelWaitCommand stsAPDUCommand, int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Generates a beep
 * 
 * @param stsAPDUCommand STSAPDUGenerateBeepCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUGenerateBeepResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUGenerateBeepResponse generateBeep(STSAPDUGenerateBeepCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Waits for a key stroke subject to a timeout
 * 
 * @param stsAPDUCommand STSAPDUReadKeystrokeCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadKeystrokeResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUReadKeystrokeResponse readKeystroke(STSAPDUReadKeystrokeCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Waits for a PIN to be entered into the pin pad and sends it enciphered to the card
 * 
 * @param stsAPDUCommand STSAPDUKeypadEncipheredPINCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUKeypadEncipheredPINResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUKeypadEncipheredPINResponse keypadEncipheredPIN(STSAPDUKeypadEncipheredPINCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Waits for a PIN to be entered into the pin pad and sends it in plaintext to the card
 * 
 * @param stsAPDUCommand STSAPDUKeypadPlaintextPINCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUKeypadPlaintextPINResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUKeypadPlaintextPINResponse keypadPlaintextPIN(STSAPDUKeypadPlaintextPINCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Displays text using a code table
 * 
 * @param stsAPDUCommand STSAPDUDisplayTextUsingCodeTableCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUDisplayTextUsingCodeTableResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUDisplayTextUsingCodeTableResponse displayTextUsingCodeTable(STSAPDUDisplayTextUsingCodeTableCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;

	
/**
 * Card Holder API
 *
 * Displays text on the LCD display
 * 
 * @param stsAPDUCommand STSAPDUDisplayTextCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUDisplayTextResponse
 * @throws STSCardReaderException
 */
public abstract STSAPDUDisplayTextResponse displayText(STSAPDUDisplayTextCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException;


/**
 * Card Holder API
 *
 * Reads the magnetic stripe of a card
 * 
 * @param stsAPDUCommand STSAPDUReadMagneticStripeCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadMagneticStripeResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadMagneticStripeResponse readMagneticStripe(STSAPDUReadMagneticStripeCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadMagneticStripeResponse response=new STSAPDUReadMagneticStripeResponse();
	// Returns "not supported" as a normal response; the requested tracks and timeout are not read.
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Sets the transport protocol; always reports success
 * 
 * @param stsAPDUCommand STSAPDUSetTransportProtocolCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUSetTransportProtocolResponse
 * @throws STSCardReaderException
 */
public STSAPDUSetTransportProtocolResponse setTransportProtocol(STSAPDUSetTransportProtocolCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUSetTransportProtocolResponse response=new STSAPDUSetTransportProtocolResponse();
	// The command is not inspected and nothing is sent to the reader, so this success says nothing
	// about the protocol actually in use. A reader that must switch protocols overrides this
	// method.
	response.setSuccessful();
	return response;
}


/**
 * Card Holder API
 *
 * Sets the card profile
 * 
 * @param stsAPDUCommand STSAPDUSetCardProfileCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUSetCardProfileResponse
 * @throws STSCardReaderException
 */
public STSAPDUSetCardProfileResponse setCardProfile(STSAPDUSetCardProfileCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUSetCardProfileResponse response=new STSAPDUSetCardProfileResponse();
	// Returns "not supported" as a normal response. The requested profile is ignored, unlike
	// setTransportProtocol, which reports success.
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}



/**
 * Card Holder API
 *
 * Reads bytes from a location in the main memory of the card
 * 
 * @param stsAPDUCommand STSAPDUReadMainMemoryCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadMainMemoryResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadMainMemoryResponse readMainMemory(STSAPDUReadMainMemoryCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadMainMemoryResponse response = new STSAPDUReadMainMemoryResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}



/**
 * Card Holder API
 *
 * Reads the contents of the protection memory of the card
 * 
 * @param stsAPDUCommand STSAPDUReadProtectionMemoryCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadProtectionMemoryResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadProtectionMemoryResponse readProtectionMemory(STSAPDUReadProtectionMemoryCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadProtectionMemoryResponse response = new STSAPDUReadProtectionMemoryResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Writes to a location in the main memory of the card
 * 
 * @param stsAPDUCommand STSAPDUWriteMainMemoryCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUWriteMainMemoryResponse
 * @throws STSCardReaderException
 */
public STSAPDUWriteMainMemoryResponse writeMainMemory(STSAPDUWriteMainMemoryCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUWriteMainMemoryResponse response = new STSAPDUWriteMainMemoryResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}



/**
 * Card Holder API
 *
 * Selects the application to use.
 * 
 * @param stsAPDUCommand STSAPDUApplicationSelectionCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUApplicationSelectionResponse
 * @throws STSCardReaderException
 */
public STSAPDUApplicationSelectionResponse applicationSelection(STSAPDUApplicationSelectionCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUApplicationSelectionResponse response = new STSAPDUApplicationSelectionResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Input Command to control LCD displays
 * 
 * @param stsAPDUCommand STSAPDUDisplayControlCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUDisplayControlResponse
 * @throws STSCardReaderException
 */
public STSAPDUDisplayControlResponse displayControl(STSAPDUDisplayControlCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUDisplayControlResponse response=new STSAPDUDisplayControlResponse();
	response.setInstructionNotSupportedByThisReaderError();
	// One default answers every display-control code from 100 to 113 with "not supported".
	return response;
}


/**
 * Card Holder API
 *
 * Input Command to control LEDs
 * 
 * @param stsAPDUCommand STSAPDULedControlCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDULedControlResponse
 * @throws STSCardReaderException
 */
public STSAPDULedControlResponse ledControl(STSAPDULedControlCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDULedControlResponse response=new STSAPDULedControlResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Read the time from the real time clock in the card reader
 * 
 * @param stsAPDUCommand STSAPDUReadDateAndTimeCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadDateAndTimeResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadDateAndTimeResponse readDateAndTime(STSAPDUReadDateAndTimeCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadDateAndTimeResponse response = new STSAPDUReadDateAndTimeResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Set the time of the real time clock in the card reader
 * 
 * @param stsAPDUCommand STSAPDUSetDateAndTimeCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUSetDateAndTimeResponse
 * @throws STSCardReaderException
 */
public STSAPDUSetDateAndTimeResponse setDateAndTime(STSAPDUSetDateAndTimeCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUSetDateAndTimeResponse response=new STSAPDUSetDateAndTimeResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Sends a reader native command
 * 
 * @param stsAPDUCommand STSAPDUNativeCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUNativeCommandResponse
 * @throws STSCardReaderException
 */
public STSAPDUNativeCommandResponse nativeCommand(STSAPDUNativeCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUNativeCommandResponse response=new STSAPDUNativeCommandResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Processes a macro
 * 
 * @param stsAPDUCommand STSAPDUProcessMacroCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUProcessMacroResponse
 * @throws STSCardReaderException
 */
public STSAPDUProcessMacroResponse processMacro(STSAPDUProcessMacroCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUProcessMacroResponse response = new STSAPDUProcessMacroResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Online PIN entry
 * 
 * @param stsAPDUCommand STSAPDUOnlinePINCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUOnlinePINResponse
 * @throws STSCardReaderException
 */
public synchronized STSAPDUOnlinePINResponse onlinePIN(STSAPDUOnlinePINCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUOnlinePINResponse response=new STSAPDUOnlinePINResponse();
	// Synchronized on the same instance monitor as protocolLayer. A call from another thread waits
	// while a command is being dispatched, even though this default only reports "not supported".
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Processes a PIN macro
 * 
 * @param stsAPDUCommand STSAPDUProcessPINMacroCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUProcessPINMacroResponse
 * @throws STSCardReaderException
 */
public STSAPDUProcessPINMacroResponse processPINMacro(STSAPDUProcessPINMacroCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUProcessPINMacroResponse response = new STSAPDUProcessPINMacroResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Enable Background Magnetic Stripe Card Reads
 * 
 * @param stsAPDUCommand STSAPDUBackgroundReadMagneticStripeEnableCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUBackgroundReadMagneticStripeEnableResponse
 * @throws STSCardReaderException
 */
public STSAPDUBackgroundReadMagneticStripeEnableResponse backgroundReadMagneticStripeEnable(STSAPDUBackgroundReadMagneticStripeEnableCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUBackgroundReadMagneticStripeEnableResponse response = new STSAPDUBackgroundReadMagneticStripeEnableResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Read a track from a Background Magnetic Stripe Card Read
 * 
 * @param stsAPDUCommand STSAPDUBackgroundReadMagneticStripeReadTrackCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUBackgroundReadMagneticStripeReadTrackResponse
 * @throws STSCardReaderException
 */
public STSAPDUBackgroundReadMagneticStripeReadTrackResponse backgroundReadMagneticStripeReadTrack(STSAPDUBackgroundReadMagneticStripeReadTrackCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUBackgroundReadMagneticStripeReadTrackResponse response = new STSAPDUBackgroundReadMagneticStripeReadTrackResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Disable Background Magnetic Stripe Card Reads
 * 
 * @param stsAPDUCommand STSAPDUBackgroundReadMagneticStripeDisableCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUBackgroundReadMagneticStripeDisableResponse
 * @throws STSCardReaderException
 */
public STSAPDUBackgroundReadMagneticStripeDisableResponse backgroundReadMagneticStripeDisable(STSAPDUBackgroundReadMagneticStripeDisableCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUBackgroundReadMagneticStripeDisableResponse response = new STSAPDUBackgroundReadMagneticStripeDisableResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}

/**
 * Card Holder API
 *
 * Controls the keypad click
 * 
 * @param stsAPDUCommand STSAPDUKeypadClickCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUKeypadClickResponse
 * @throws STSCardReaderException
 */
public STSAPDUKeypadClickResponse keypadClick(STSAPDUKeypadClickCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUKeypadClickResponse response = new STSAPDUKeypadClickResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Reads secure keypad input
 * 
 * @param stsAPDUCommand STSAPDUReadKeypadSecureCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadKeypadSecureResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadKeypadSecureResponse readKeypadSecure(STSAPDUReadKeypadSecureCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadKeypadSecureResponse response=new STSAPDUReadKeypadSecureResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Reads an amount entered on the keypad
 * 
 * @param stsAPDUCommand STSAPDUReadKeypadAmountCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadKeypadAmountResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadKeypadAmountResponse readKeypadAmount(STSAPDUReadKeypadAmountCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadKeypadAmountResponse response=new STSAPDUReadKeypadAmountResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Waits for a PIN to be retrieved which will be used for PSC verification
 * 
 * @param stsAPDUCommand STSAPDUPSCVerificationCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPSCVerificationResponse
 * @throws STSCardReaderException
 */
public STSAPDUPSCVerificationResponse pscVerification(STSAPDUPSCVerificationCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUPSCVerificationResponse response=new STSAPDUPSCVerificationResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}

/**
 * Card Holder API
 *
 * Input Command to control Printer
 * 
 * @param stsAPDUCommand STSAPDUPrintTextCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPrintTextResponse
 * @throws STSCardReaderException
 */
public STSAPDUPrintTextResponse printText(STSAPDUPrintTextCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUPrintTextResponse response=new STSAPDUPrintTextResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Retrieve the status of a printer
 * 
 * @param stsAPDUCommand STSAPDUGetPrinterStatusCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUGetPrinterStatusResponse
 * @throws STSCardReaderException
 */
public STSAPDUGetPrinterStatusResponse getPrinterStatus(STSAPDUGetPrinterStatusCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUGetPrinterStatusResponse response = new STSAPDUGetPrinterStatusResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}
	

/**
 * Card Holder API
 *
 * Paper Feed function for the printer
 * 
 * @param stsAPDUCommand STSAPDUPaperFeedCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPaperFeedResponse
 * @throws STSCardReaderException
 */
public STSAPDUPaperFeedResponse paperFeed(STSAPDUPaperFeedCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUPaperFeedResponse response=new STSAPDUPaperFeedResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}
		

/**
 * Card Holder API
 *
 * Set Print Font Size
 * 
 * @param stsAPDUCommand STSAPDUSetPrintFontCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUSetPrintFontResponse
 * @throws STSCardReaderException
 */
public STSAPDUSetPrintFontResponse setPrintFont(STSAPDUSetPrintFontCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUSetPrintFontResponse response = new STSAPDUSetPrintFontResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Set Print Format : (bold, setUnderline...)
 * 
 * @param stsAPDUCommand STSAPDUSetPrintFormatCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUSetPrintFormatResponse
 * @throws STSCardReaderException
 */
public STSAPDUSetPrintFormatResponse setPrintFormat(STSAPDUSetPrintFormatCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUSetPrintFormatResponse response=new STSAPDUSetPrintFormatResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}
		

/**
 * Card Holder API
 *
 * Set Print Justification
 * 
 * @param stsAPDUCommand STSAPDUSetPrintJustificationCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUSetPrintJustificationResponse
 * @throws STSCardReaderException
 */
public STSAPDUSetPrintJustificationResponse setPrintJustification(STSAPDUSetPrintJustificationCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUSetPrintJustificationResponse response = new STSAPDUSetPrintJustificationResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Power up reader
 * 
 * @param stsAPDUCommand STSAPDUPowerUpReaderCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPowerUpReaderResponse
 * @throws STSCardReaderException
 */
public STSAPDUPowerUpReaderResponse powerUpReader(STSAPDUPowerUpReaderCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUPowerUpReaderResponse response=new STSAPDUPowerUpReaderResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}		


/**
 * Card Holder API
 *
 * Powers Down the entire card reader
 * 
 * @param stsAPDUCommand STSAPDUPowerDownReaderCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUPowerDownReaderResponse
 * @throws STSCardReaderException
 */
public STSAPDUPowerDownReaderResponse powerDownReader(STSAPDUPowerDownReaderCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUPowerDownReaderResponse response=new STSAPDUPowerDownReaderResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}		


/**
 * Card Holder API
 *
 * Retrieve the current try count for a PSC PIN
 * 
 * @param stsAPDUCommand STSAPDUReadPSCTryCountCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUReadPSCTryCountResponse
 * @throws STSCardReaderException
 */
public STSAPDUReadPSCTryCountResponse readPSCTryCount(STSAPDUReadPSCTryCountCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUReadPSCTryCountResponse response=new STSAPDUReadPSCTryCountResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}	


/**
 * Card Holder API
 *
 * Locks a card inside the reader
 * 
 * @param stsAPDUCommand STSAPDULockCardInReaderCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDULockCardInReaderResponse
 * @throws STSCardReaderException
 */
public STSAPDULockCardInReaderResponse lockCardInReader(STSAPDULockCardInReaderCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDULockCardInReaderResponse response=new STSAPDULockCardInReaderResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}	


/**
 * Card Holder API
 *
 * Unlocks a card from the reader when a LockCardInReader APDU has previously been issued
 * 
 * @param stsAPDUCommand STSAPDUUnlockCardFromReaderCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUUnlockCardFromReaderResponse
 * @throws STSCardReaderException
 */
public STSAPDUUnlockCardFromReaderResponse unlockCardFromReader(STSAPDUUnlockCardFromReaderCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUUnlockCardFromReaderResponse response=new STSAPDUUnlockCardFromReaderResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}	


/**
 * Card Holder API
 *
 * Waits (up to a given timeout) for an event to occur.
 * 
 * @param stsAPDUCommand STSAPDUWaitForEventCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUWaitForEventResponse
 * @throws STSCardReaderException
 */
public STSAPDUWaitForEventResponse waitForEvent(STSAPDUWaitForEventCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUWaitForEventResponse response = new STSAPDUWaitForEventResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Permits card insertion
 * 
 * @param stsAPDUCommand STSAPDUCardInsertionPermittedCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUCardInsertionPermittedResponse
 * @throws STSCardReaderException
 */
public STSAPDUCardInsertionPermittedResponse cardInsertionPermitted(STSAPDUCardInsertionPermittedCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUCardInsertionPermittedResponse response=new STSAPDUCardInsertionPermittedResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Denies card insertion
 * 
 * @param stsAPDUCommand STSAPDUCardInsertionDeniedCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUCardInsertionDeniedResponse
 * @throws STSCardReaderException
 */
public STSAPDUCardInsertionDeniedResponse cardInsertionDenied(STSAPDUCardInsertionDeniedCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUCardInsertionDeniedResponse response=new STSAPDUCardInsertionDeniedResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Ejects a card from the front of the reader
 * 
 * @param stsAPDUCommand STSAPDUEjectCardFrontCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUEjectCardFrontResponse
 * @throws STSCardReaderException
 */
public STSAPDUEjectCardFrontResponse ejectCardFront(STSAPDUEjectCardFrontCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUEjectCardFrontResponse response=new STSAPDUEjectCardFrontResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Ejects a card from the rear of the reader
 * 
 * @param stsAPDUCommand STSAPDUEjectCardRearCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUEjectCardRearResponse
 * @throws STSCardReaderException
 */
public STSAPDUEjectCardRearResponse ejectCardRear(STSAPDUEjectCardRearCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUEjectCardRearResponse response=new STSAPDUEjectCardRearResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}


/**
 * Card Holder API
 *
 * Gets the ATR of the inserted card
 * 
 * @param stsAPDUCommand STSAPDUGetATRCommand
 * @param timeOutMilliSeconds integer. Timeout in mS
 * @return STSAPDUGetATRResponse
 * @throws STSCardReaderException
 */
public STSAPDUGetATRResponse getATR(STSAPDUGetATRCommand stsAPDUCommand,int timeOutMilliSeconds) throws STSCardReaderException{
	STSAPDUGetATRResponse response=new STSAPDUGetATRResponse();
	response.setInstructionNotSupportedByThisReaderError();
	return response;
}

}
