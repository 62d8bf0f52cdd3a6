/*
 * Drives a serial PIN pad over a framed link: each command goes out as STX, payload, ETX and an
 * XOR check byte and must be ACKed, and each reply frame is checked and answered with ACK or NAK.
 * protocolLayer first classifies the APDU through STSAPDUTranslator, answering some codes locally
 * and rewriting text and menu commands into UTF-8 before transportLayer pairs sendMessage with
 * receiveMessage and maps empty or failed reads to serial status words. Unsolicited link bytes
 * reported through isNotify start a thread whose run reads a frame and passes it to the event
 * listeners, and syncCommsInProgress keeps that from starting during a synchronous exchange. Track
 * 2 is served from a cache filled by a background read command.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Runnable so that isNotify can hand an unsolicited frame to a new thread running run.
 */
public class VerifoneMX870Driver extends STSSerialSmartHybridPinPadReader implements Runnable
{
    private static final String version = "Verifone Pin Pad Reader MX870 1.10 17/10/2006";
    public String getVersion()
    {
        return version;
    }

    /**
     * Each of the SENDATTEMPTS writes in sendMessage passes LINKLEVELTIMEOUT to the port while
     * waiting for the ACK; WAITFORMORETIMEOUT is the short extra read receiveMessage makes after a
     * complete frame before answering it.
     */
    private static final int LINKLEVELTIMEOUT = 2000;
    private static final int WAITFORMORETIMEOUT = 50;
    private static final int SENDATTEMPTS = 3;

    private static final int STRT = 0;
    private static final int DATA = 1;

    /**
     * STX and ETX bound a frame; ACK, NAK, ENQ and EOT are the single-byte link replies, which
     * isNotify also counts as link traffic.
     */
    private static final byte STX = (byte)02;
    private static final byte ETX = (byte)03;
    private static final byte EOT = (byte)04;
    private static final byte ENQ = (byte)05;
    private static final byte ACK = (byte)06;
    private static final byte NAK = (byte)21;

    private static final byte[] NO_DATA = {};
    private static final byte[] EOT_DATA = {EOT};
    private static final byte[] ENQ_DATA = {ENQ};
    private static final byte[] ACK_DATA = {ACK};
    private static final byte[] NAK_DATA = {NAK};

    /**
     * Sent by sendCancelCommand, framed like any other message.
     */
    private static final byte[] CANCEL = {(byte)0xFF,(byte)0x0B,(byte)0x00,(byte)0x00,(byte)00};
    /**
     * Set by interruptTransportLayer and consumed by the next empty read of a synchronous
     * receiveMessage, which then returns NO_DATA.
     */
    boolean interruptTransportLayer = false;

    /**
     * True while transportLayer or the async reader owns the link; isNotify only starts a reader
     * thread when it is false, and the transportLayer finally block or an async receiveMessage
     * clears it.
     */
    private boolean syncCommsInProgress = false;
    /**
     * Copy of the bytes given to the isNotify call that last started a reader thread; run logs it.
     */
    private byte[] asyncData = new byte[0];
    private STSAPDUTranslator translator = new STSAPDUTranslator();

    /**
     * Set by translator codes 301, 302 and 306 and cleared by 10 and 11; while set, the next 301,
     * 302 or 306 command waits 2 s and shows message 26 before message 25.
     */
    private boolean sameTransaction = false;

    protected byte[] protocolLayer(byte[] command,int timeout)
    {
        int APDUCode;
        try
        {
            // With the inherited state flag false the port is not touched and a general error is
            // returned.
            if(state == false)
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

            try             // try to translate the APDU first, it may not be necessary to go on
            {
                APDUCode = translator.translateAPDU(command);
            }
            catch (STSCardReaderException e) // if invalid or not supported it was filled with the
            {                                // corresponding error code
                return e.getErrorResponse();
            }

            // Most codes are sent unchanged; the rest are handled here before or instead of
            // transmission.
            switch(APDUCode)
            {
                case 0:
                {
                    return transportLayer(command,timeout);
                }

                case 10:
                case 11:
                {             
                    sameTransaction = false;
                    return transportLayer(command,timeout);
                }

                case 13:
                case 19:
                {
                    // Answered locally with RESP_OK; nothing is sent to the device.
                    return STSSerialPortConstants.RESP_OK;
                }

                case 25:
                case 27:
                {
                    // Cached background track data is dropped first, so getTrack cannot return
                    // tracks read before these commands.
                    deleteBackgoundMsr();
                    return transportLayer(command,timeout);
                }

                case 32:
                {
                    return displayStringCodeTable(command,timeout);

                }

                case 301:
                case 302:
                case 306:
                {
                    if(sameTransaction)
                    {
                        try
                        {
                            // Interruptions of the pause are ignored.
                            Thread.sleep(2000);
                        }
                        catch(Exception e) {};

                        displayMessage(26);
                    }

                    displayMessage(25);
                    sameTransaction = true;
                    
                    return transportLayer(command,timeout);
                }
                
                case 308:
                {
                    // Rewritten to UTF-8 and sent as a customer-action command, so an unanswered
                    // menu is cancelled.
                    return executeMenuSelectionAPDU(command,timeout);
                }             

                default:
			{
	                return transportLayer(command,timeout);
			}
            }
        }
        catch(Exception e)
        {
            debugTime("[VerifoneMX870Driver-protocolLayer] Exception :" + e.toString() +"\n");
            // Any unexpected exception becomes the error response of an STSCardReaderException
            // built from its text.
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
     * Wraps the plain transportLayer; for customer-action commands a reply ending in the
     * SERIAL_PORT_NOT_RESPONDING status makes the driver send CANCEL so the device doesn't stay
     * waiting on the customer.
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout, boolean customerActionCommand)
    {
        byte[] response = transportLayer(command,timeout);
        if(!customerActionCommand)
            return response;

        // If SERIAL_PORT_NOT_RESPONDING is received for an operation where the user must
        // act, cancel the operation
        if(response != null && response.length >= 2 &&
            response[response.length - 2] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0] &&
            response[response.length - 1] == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])
        {
            debugTime("[VerifoneMX870Driver-transportLayer] CustomerActionCommand received "+
                "SERIAL_PORT_NOT_RESPONDING, cancelling their command\n");
            try
            {
                // The cancel's own reply becomes the result, so the caller sees the device's
                // answer to CANCEL rather than the not-responding status.
                return sendCancelCommand(timeout);
            }
            catch(STSCardReaderException e)
            {
                 debugTime("[VerifoneMX870Driver-transportLayer] Cancel command failed " + e.getMessage() +"\n");
                 // A failed cancel reports the serial status sendCancelCommand put in the
                 // exception.
                 return e.getErrorResponse();
            }
            catch(Exception e)
            {
                debugTime("[VerifoneMX870Driver-transportLayer] Cancel command failed " + e.getMessage() +"\n");
                // Any other failure keeps the original not-responding reply.
                return response; // let it go
            }
        }
        return response;
    }

    /**
     * Runs one synchronous exchange under the driver lock: sendMessage returns null after three
     * unACKed attempts (NOT_RESPONDING), receiveMessage returns null on timeout or error
     * (COMMUNICATIONS_ERROR), empty on no data or interrupt, else the payload, which must hold at
     * least two status bytes.
     */
    public synchronized byte[] transportLayer(byte[] command,int timeout)
    {
        debugBytes("[VerifoneMX870Driver-transportLayer] timeout:" + timeout + " entered with:",command, true);
        byte[] response;

        try
        {
            // Marks the link busy so isNotify doesn't start a reader on the reply bytes; the
            // finally block clears it on every exit.
            syncCommsInProgress = true;

            byte[] additionalData; // send the message
            if((additionalData = sendMessage(command)) == null)
            {
                debugTime("[VerifoneMX870Driver-transportLayer] SERIAL_PORT_NOT_RESPONDING\n");
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }

            // Bytes that followed the ACK are the start of the reply and are parsed before any new
            // read.
            if((response = receiveMessage(additionalData,timeout,false)) == null) // get the response
            {
                debugTime("[VerifoneMX870Driver-transportLayer] NULL - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }
            // An empty reply means a timeout with nothing received or an interrupt; with PIN
            // cancel control set the device is sent CANCEL instead of reporting no response.
            if(response.length == 0 && terminal.pinVerification.getPinCancelControl() != 0)
            {
                debugTime("[VerifoneMX870Driver-transportLayer] PIN Bypass - sending cancel command\n");
                return sendCancelCommand(timeout);
            }
            else if(response.length == 0)
            {
                debugTime("[VerifoneMX870Driver-transportLayer] NO DATA - SERIAL_PORT_NOT_RESPONDING\n");
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
            else if(response.length < 2)
            {
                // One byte can't hold the two status bytes, so it's treated as a link error.
                debugTime("[VerifoneMX870Driver-transportLayer] SHORT DATA - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }

            debugBytes("[VerifoneMX870Driver-transportLayer] timeout:" + timeout + " exit with:",response, true);
            return response;
        }
        catch(Exception e)
        {
            debugTime("[VerifoneMX870Driver-transportLayer] Exception:" + e.toString() +"\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
        catch(Error e)
        {
            // Errors as well as exceptions become an error response, so callers always get a byte
            // array.
            debugTime("[VerifoneMX870Driver-transportLayer] Error:" + e.toString() +"\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
        finally
        {
            syncCommsInProgress = false;
        }
    }

    /**
     * Sends CANCEL and reads its reply with the caller's timeout; failures are thrown as
     * STSCardReaderException carrying the matching serial status for callers to return via
     * getErrorResponse.
     */
    private byte[] sendCancelCommand(int timeout)
        throws UnsupportedCommOperationException, IOException, STSCardReaderException
    {
        byte[] additionalData; // send the message
        if((additionalData = sendMessage(CANCEL)) == null)
        {
            debugTime("[VerifoneMX870Driver-transportLayer] CANCEL - SERIAL_PORT_NOT_RESPONDING\n");
            throw new STSCardReaderException(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
        }
        byte[] response;
        if((response = receiveMessage(additionalData,timeout,false)) == null) // get the response
        {
            debugTime("[VerifoneMX870Driver-transportLayer] CANCEL - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
            throw new STSCardReaderException(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
        }
        return response;
    }

    /**
     * Frames and sends a message, retrying until an ACK comes back, and returns any bytes received
     * after the ACK; null means no ACK in three attempts or an exception.
     */
    private byte[] sendMessage(byte[] message) throws UnsupportedCommOperationException,IOException
    {
        try
        {
            debugBytes("[VerifoneMX870Driver-sendMessage] entered with:",message);
            byte[] txdata;
            byte[] rxdata;
            int sendAttempts;
            int ix,iy;
            int LRC;
            byte[] additionalData;

            // Three extra bytes: STX, ETX and the check byte, so a 5-byte command becomes an
            // 8-byte frame.
            txdata = new byte[message.length + 3];         // create a buffer for STX...ETX...LRC

            txdata[0] = STX;                                // mark STX at the beginning

            txdata[txdata.length - 2] = ETX;                // mark ETX before the LRC

            LRC = txdata.length-1;                          // place for LRC
            // The check byte starts as ETX and each payload byte is XORed in; payload 01 02 gives
            // 03^01^02 = 00 and the frame 02 01 02 03 00.
            txdata[LRC] = (byte)(ETX);

            for(ix = 0,iy=1 ; ix < message.length ; ix++)   // copy the message
            {
                txdata[iy] = message[ix];
                txdata[LRC] ^= txdata[iy++];                // calculate the LRC
            }

        /* the driver sends STX...DATA...ETX...LRC and waits for an ACK;
         * anything received after the ACK is handed on to receiveMessage */

            for(sendAttempts=0 ; sendAttempts < SENDATTEMPTS; sendAttempts++)
            {
                debugBytes("[VerifoneMX870Driver-sendMessage] send attempt:" + (sendAttempts + 1) +
                    " timeout:" + LINKLEVELTIMEOUT + " sending:",txdata);

                // physicalLayer writes the frame and returns what arrived within LINKLEVELTIMEOUT;
                // any reply without an ACK, NAK or silence alike, leads to another attempt.
                rxdata = port.physicalLayer(txdata,LINKLEVELTIMEOUT);

                debugBytes("[VerifoneMX870Driver-sendMessage] received:",rxdata);

                // The search runs from the start, so the first ACK byte in the reply is the one
                // taken.
                for(ix=0;(ix < rxdata.length) && (rxdata[ix] != ACK);ix++);

                if(ix < rxdata.length)
                {
                    // Bytes after the ACK already belong to the reply and must reach
                    // receiveMessage or they'd be lost; reply 06 02 41 gives additionalData 02 41.
                    additionalData = new byte[rxdata.length - ix - 1];
                    System.arraycopy(rxdata,ix+1,additionalData,0,additionalData.length);
                    debugBytes("[VerifoneMX870Driver-sendMessage] returning additional data:",additionalData);
                    return additionalData;
                }
            }
            debugBytes("[VerifoneMX870Driver-sendMessage] timeout:" + LINKLEVELTIMEOUT +
                " send attempts exceeded: sent EOT",EOT_DATA);
            // After three attempts without ACK an EOT is written and null returned, which
            // transportLayer reports as not responding.
            port.physicalLayerWriteOnly(EOT_DATA,0);
        }
        catch(Exception e)
        {
            // Exceptions and errors fall through to the null return as well.
            debugTime("[VerifoneMX870Driver-sendMessage] Exception: "+ e.toString() +"\n");
        }
        catch(Error er)
        {
            debugTime("[VerifoneMX870Driver-sendMessage] Error: "+ er.toString() +"\n");
        }    
        debugTime("[VerifoneMX870Driver-sendMessage] returning null\n");
        return null;
    }

    /**
     * Gathers bytes until a frame with a matching check byte has been seen twice with no more data
     * between, then ACKs and returns its payload; empty on interrupt or nothing received, null on
     * timeout with partial data, exception or an async NAK.
     */
    private synchronized byte[] receiveMessage(byte[] additionalData, int timeout, boolean async)
        throws UnsupportedCommOperationException,IOException
    {
        // run passes null, meaning start with no bytes.
        byte[] rxdata = (additionalData == null ? NO_DATA : additionalData);
        try
        {
	int ix,ixx,iy;
            byte[] newrxdata;
            boolean primeACKNAK = false;
            // Handed-over bytes are parsed on the first pass without reading; the decrement
            // offsets the increment at the loop end so receiveAttempts counts only reads.
            boolean skip = (rxdata.length != 0);
            // expiryTime bounds the whole receive; each pass checks it first and gives up with
            // null once it has passed.
            long expiryTime = System.currentTimeMillis() + timeout;
            int remainingTimeout = timeout;
            int receiveAttempts = 1;
            debugBytes("[VerifoneMX870Driver-receiveMessage] timeout:"+timeout+" entered with",rxdata);
            while(true)
            {
                if(System.currentTimeMillis() > expiryTime)
                {
                    debugBytes("[VerifoneMX870Driver-receiveMessage] timeout expired: data so far",rxdata);
                    break;
                }
                else if(skip)
                {
                    skip = false;
                    receiveAttempts--;
                }
                else
                {
                    debugBytes("[VerifoneMX870Driver-receiveMessage] receive attempt:" + receiveAttempts +
                        " timeout:" + remainingTimeout + " data so far",rxdata);

                    // An empty array back means this read timed out.
                    newrxdata = port.physicalLayerAdvanced(NO_DATA,remainingTimeout,false,false);

                    // Recomputed after every read so the next wait ends at expiryTime, unless a
                    // frame has just shortened it to WAITFORMORETIMEOUT.
                    remainingTimeout = (int) (expiryTime - System.currentTimeMillis());

                    debugBytes("[VerifoneMX870Driver-receiveMessage] new received",newrxdata);
                    // Appends to everything received so far, so a frame split over several reads
                    // is reassembled.
                    byte[] temp = rxdata;
                    rxdata = new byte[rxdata.length + newrxdata.length];
                    System.arraycopy(temp,0,rxdata,0,temp.length);
                    System.arraycopy(newrxdata,0,rxdata,temp.length,newrxdata.length);

                    debugBytes("[VerifoneMX870Driver-receiveMessage] data so far now",rxdata);

                    if(newrxdata.length == 0)                                 // receive timed out
                    {
                        // Only a synchronous receive honours the interrupt flag, once per
                        // interruptTransportLayer call.
                        if(!async && interruptTransportLayer)
                        {
                            interruptTransportLayer = false;
                            debugBytes(
                                "[VerifoneMX870Driver-receiveMessage] interrupted: returning NO_DATA: received",
                                rxdata);
                            return NO_DATA;
                        }
                        else if(primeACKNAK)                    // already timed out once
                            debugBytes("[VerifoneMX870Driver-receiveMessage] no more data despite waiting 50ms" +
                                " for more: about to ACK or NAK: received",rxdata);
                        else if(remainingTimeout > 0)           // app's timeout has not yet expired
                        {
                            // Still within the caller's timeout: skip parsing and read again.
                            debugBytes("[VerifoneMX870Driver-receiveMessage] no data received: still some timeout" +
                                " remaining: received",rxdata);
                            receiveAttempts++;
                            continue;
                        }
                        else if(rxdata.length == 0)             // no data received
                        {
                            debugBytes("[VerifoneMX870Driver-receiveMessage] no data received: returning NO_DATA: received",
                                rxdata);
                            // The timeout ran out with nothing at all, which transportLayer treats
                            // as not responding or a PIN bypass.
                            return NO_DATA;
                        }
                        else		                            // not prime and got data
                            break;
                    }
                    else
                        primeACKNAK = false;                                  // got data
                }
                // The search stops two bytes from the end, since a frame needs ETX and the check
                // byte after its STX.
                for(ixx=0 ; (ixx < (rxdata.length - 2)) && (rxdata[ixx] != STX) ; ixx++);   // look for the STX

                ix = rxdata.length - 2;                          // the 2nd to last

                // With no STX found ixx rests at length-2, so this only passes if that byte
                // happens to be STX.
                if(rxdata[ixx] == STX)                          	 // we found an STX
                {                                  		       	// if not we need more data to come
                    while((ix > ixx) && (rxdata[ix] != ETX))     // the reason this is done backwards is to
                        ix--;                                    // account for possibility of more ETX's

                    if((ix > 0) && (rxdata[ix] == ETX)) 
                    {
                        int ixxx;
                        byte[] message;
                        byte[] lrc;

                        // In 02 41 41 03 03 05 the backward search stops on the second 03, which
                        // is the check byte (03^41^41 = 03); stepping back puts the terminator on
                        // the first.
                        if(rxdata[ix-1] == ETX)                  // if two ETX's, take the first one
                            ix--;
                        // Payload length excludes STX and ETX: STX at 0 and ETX at 3 give 2 bytes.
                        message = new byte[ix - ixx - 1];        // message is between STX and ETX
                        lrc = new byte[1]; lrc[0] = ETX;         // expected LRC is ETX and everything up to it
                        ixx = ixx + 1;                           // omit STX
                        for(ixxx=ixx, iy=0 ; ixxx < ix ; ixxx++)
                        {
                            message[iy++] = rxdata[ixxx];
                            lrc[0] ^= rxdata[ixxx];
                        }
                        // After the loop ixxx equals ix, the ETX, so ixxx+1 is the received check
                        // byte.
                        if(lrc[0] == rxdata[ixxx+1])   		 // the byte after ETX is the received LRC
                        {
                            if(!primeACKNAK)
                            {
                                // A good frame is not ACKed at once: the next read waits only
                                // WAITFORMORETIMEOUT, and if nothing more arrives the same frame
                                // is parsed again and ACKed; more bytes clear primeACKNAK and the
                                // longer buffer is parsed afresh.
                                primeACKNAK = true;          	 // if not prime, delay returning
                                debugBytes("[VerifoneMX870Driver-receiveMessage] waiting 50ms" +
                                    " for more in case false LRC: received",rxdata);
                                remainingTimeout = WAITFORMORETIMEOUT;
                            }
                            else
                            {
                                primeACKNAK = false;         	// prime so reset and send ACK
                                debugBytes("[VerifoneMX870Driver-receiveMessage] sent ACK:" +
                                    " received",rxdata);
                                // The ACK goes out before the payload is returned, so the device
                                // sees the frame accepted.
                                port.physicalLayerWriteOnly(ACK_DATA,0);
                                debugBytes(
                                    "[VerifoneMX870Driver-receiveMessage] returning received message:",
                                    message);
                                return message;       		// return the payload
                            }
                        }
                        else                                     // if LRC did not match
                        {
                            if(!primeACKNAK)                     // if not prime, delay returning
                            {
                                // A mismatch also waits briefly, since the rest of the frame may
                                // still be arriving.
                                primeACKNAK = true;
                                debugBytes("[VerifoneMX870Driver-receiveMessage] waiting 50ms for more:" +
                                    " LRC mismatch: expecting",lrc);
                                remainingTimeout = WAITFORMORETIMEOUT;
                            }
                            else                             // prime so reset and send NAK
                            {
                                primeACKNAK = false;
                                debugBytes(
                                    "[VerifoneMX870Driver-receiveMessage] LRC mismatch: sent NAK: expecting",
                                    lrc);
                                // After the NAK a synchronous receive empties the buffer and waits
                                // for the resent frame; an async receive stops and returns null.
                                port.physicalLayerWriteOnly(NAK_DATA,0);
                                if(async)
                                    break;
                                rxdata = NO_DATA;
                            }
                        }
                    }
                }            
                // Also reached when no STX/ETX frame is complete yet, so the loop reads again.
                receiveAttempts++;
            }                                
        }
        catch(Exception e)
        {
            debugTime("[VerifoneMX870Driver-receiveMessage] Exception: "+ e.toString() +"\n");
        }
        catch(Error er)
        {
            debugTime("[VerifoneMX870Driver-receiveMessage] Error: "+ er.toString() +"\n");
        }
        finally
        {
            // An async receive ends the busy period isNotify began, letting a later notification
            // start a new reader.
            if(async)
                syncCommsInProgress = false;
        }
        debugBytes("[VerifoneMX870Driver-receiveMessage] returning null: received",rxdata);
        return null;
    }

    /**
     * Decides whether port bytes are link traffic for this driver; if so and no synchronous
     * exchange is running, starts a reader thread on them.
     */
    public boolean isNotify(byte[] data,int length)
    {
        try
        {
            if(length > 0)
            {
                int ix;
                // Link traffic is an ETX that isn't the last byte, or any ACK, NAK, ENQ or EOT; 41
                // 03 doesn't qualify (ETX last) while 41 03 00 does.
                for(ix=0 ; ix < length ; ix++)
                    if(((data[ix] == ETX) && ((ix + 1) < length)) ||
                    (data[ix] == ACK) || (data[ix] == NAK) ||
                    (data[ix] == ENQ) || (data[ix] == EOT))
                        break;

                // No link byte found: the data is left for other handlers.
                if(ix >= length)
                    return false;
            }

            if(!syncCommsInProgress)                        // no transport layer events pending?
            {
                // Set before the thread starts so a second notification meanwhile doesn't start
                // another reader; the async receiveMessage clears it when done.
                syncCommsInProgress = true;
                asyncData = new byte[length];
                System.arraycopy(data,0,asyncData,0,asyncData.length);
                new Thread(this).start();
            }
        }
        catch(Exception e)
        {
            debugTime("[VerifoneMX870Driver-isNotify] Exception: "+ e.toString() +"\n");
        }
        // Zero-length data skips the scan and is also claimed.
        return true;                                        // this is a transport layer event
    }

    /**
     * Reads one frame in async mode and, if it has a payload, passes it to every registered
     * listener.
     */
    public void run()                   // handle an async port event
    {
        debugBytes("[VerifoneMX870Driver-run] async data received",asyncData,true);

        try
        {
            // LINKLEVELTIMEOUT is the whole-frame timeout; async mode ignores the interrupt flag
            // and stops on a bad check byte instead of waiting for a resend.
            byte[] message = receiveMessage(null,LINKLEVELTIMEOUT,true);

            if((message != null) && (message.length > 0))
            {
                debugBytes("[VerifoneMX870Driver-run] async data event:",message);

                // Listeners are called under the vector's lock, each with a new STSEvent built
                // from this driver, 0 and the payload.
                synchronized(ioEventListeners)
                {
                    for(int ix=0 ; ix < ioEventListeners.size() ; ix++)
                        ((STSEventListener)ioEventListeners.elementAt(ix)).eventOccurred(
                        new STSEvent(this,0,message));
                }
            }
        }
        catch(Exception e)
        {
            debugTime("[VerifoneMX870Driver-run] Exception: "+ e.toString() +"\n");
        }
    }

    /**
     * Breaks a blocked port read and flags the pending synchronous receive to return NO_DATA,
     * which transportLayer turns into a cancel or a not-responding status.
     */
    public void interruptTransportLayer() // interrupt the current transport layer operation (if possible)
    {
        try
        {
            debugTime("[VerifoneMX870Driver-interruptTransportLayer] Interrupting transport layer");

            port.interruptPhysicalLayer();

            // Set after the port interrupt; receiveMessage checks it only when a read comes back
            // empty.
            interruptTransportLayer = true;
        }
        catch(Exception e)
        {
            debugTime("[VerifoneMX870Driver-interruptTransportLayer Exception:" + e.toString() +"\n");
        }
        catch(Error er)
        {
            debugTime("[VerifoneMX870Driver-interruptTransportLayer] Error:" + er.toString() +"\n");
        }    
        return;
    }

    private static final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF,(byte)0x03,(byte)0x02,(byte)0x01,(byte)00};
    private static final byte[] READ_BACKGROUND_MSR   = {(byte)0xFF,(byte)0x03,(byte)0x02,(byte)0x02,(byte)00};
    /**
     * Last successful background read reply longer than 11 bytes; getTrack parses track 2 from it
     * and clears it, as do protocolLayer codes 25 and 27.
     */
    private byte[] backgroundMsrCache = null;
    /**
     * Failure budget: reset to MAXMSRCOUNT on each success and decremented on each failure;
     * starting at 0, the first failure before any success clears the cache at once.
     */
    private int resetBackgroundMsrCount = 0;
    private static final int MAXMSRCOUNT = 140;

    /**
     * Polls the device's background reader and updates backgroundMsrCache; the raw reply is
     * returned whether or not it succeeded.
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) // get the buffer from background read
    {
        if(clearBuffer)
            deleteBackgoundMsr();
        if(state == false)
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        if(getReadMode() != 1)
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        byte[] response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
        // Status 8E 0C gets one re-enable and one retry.
        if( response.length > 1 &&
            response[response.length-2] == (byte)0x8E &&
            response[response.length-1] == (byte)0x0C)      // re-enable background reading and retry
        {
            exchangeAPDU(ENABLE_BACKGROUND_MSR,globalTimeout);
            response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
        }
        if( response.length > 1 &&
            response[response.length-2] == (byte)0x90 &&
            response[response.length-1] == (byte)0x00)       // operation ok
        {
            resetBackgroundMsrCount = MAXMSRCOUNT;        	
            // A reply of 11 bytes or fewer is treated as holding no tracks.
            if(response.length > 11)
                backgroundMsrCache = response;
            else
                deleteBackgoundMsr();
        }
        else                                                 // an error but it is only background
        {
            // From MAXMSRCOUNT, 141 straight failures pass before the cache is dropped; fewer
            // leave earlier track data in place.
            resetBackgroundMsrCount--;

            if(resetBackgroundMsrCount < 0)                  // too many errors, drop the cached track data
            {
                resetBackgroundMsrCount = MAXMSRCOUNT;
                deleteBackgoundMsr();
            }
        }
        return response;
    }
    /**
     * Returns 1, which selects the background-read path in getBackgroundTracks and getTrack.
     */
    public int getReadMode()
    {
        return 1;
    }

    /**
     * Returns track 2 data followed by 90 00, a fixed placeholder track when none is found, or an
     * error status.
     */
    public synchronized byte[] getTrack(int trackNo)
    {
        byte[] command;
        int ix;
        int ln;
        try
        {
            if(state == false)
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            if(trackNo != 2)
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

            if(getReadMode() != 1)
            {
                // Direct read command carrying trackNo in byte 7, allowed 15 s beyond
                // globalTimeout for the swipe.
                command = new byte[9];
                command[0] = (byte)0xFF;
                command[1] = (byte)0x03;
                command[2] = (byte)0x02;
                command[3] = (byte)0x00;
                command[4] = (byte)0x03;
                command[5] = (byte)0x00;
                command[6] = (byte)0x00;
                command[7] = (byte)trackNo;
                command[8] = (byte)0x00;

                response = exchangeAPDU(command,globalTimeout + 15000); // allow extra timeout for swipe

                if(response.length < 2)
                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                if( response[response.length - 2] == (byte)0x90 &&
                    response[response.length - 1] == (byte)0x00)                // SW1 = 90, SW2 = 00?
                {
                    ix = 0;                  // return first instance of track data
                    if( response.length < 5 ||
                        response[ix++] != 0x00)
                        response = STSSerialPortConstants.RESP_OK;               // return empty track 2
                    else
                    {
                        // Layout is 00, two-byte length, data, then status: 00 00 02 31 32 90 00
                        // gives ln 2 and returns 31 32 90 00.
                        ln = response[ix++] * 256 + response[ix++];
                        if((ix + ln) > (response.length - 2))
                            response = STSSerialPortConstants.RESP_OK;               // return empty track 2
                        else
                        {
                            byte[] temp = response;
                            response = new byte[ln + 2];
                            System.arraycopy(temp,ix,response,0,response.length - 2);
                            // The last byte keeps its zero default, completing 90 00.
                            response[response.length - 2] = (byte)0x90;
                        }
                    }
                }
            }
            else                            // task read background keyed output buffer
            {
                // Without card polling the cache is refreshed here; with polling enabled it is
                // used as it stands.
                if(!cardInsertionStatusPolling.isEnabled())
                    getBackgroundTracks(true);

                response = STSSerialPortConstants.RESP_OK;                 // if not found return 90 00

                if( backgroundMsrCache != null &&
                    backgroundMsrCache.length >= 11 &&
                    backgroundMsrCache[backgroundMsrCache.length-2] == (byte)0x90 &&
                    backgroundMsrCache[backgroundMsrCache.length-1] == (byte)0x00)
                {
                    // Skips a first block of header plus its two-byte length, then expects 00, a
                    // length and track 2: 00 00 02 A B 00 00 03 X Y Z 00 00 00 90 00 gives ix 5,
                    // ln 3 at ix 8, and 8+3 <= 16-5 passes, returning X Y Z 90 00.
                    ix = (backgroundMsrCache[1] & 0xFF)*256 + (backgroundMsrCache[2] & 0xFF) + 3;
                    if((ix <= (backgroundMsrCache.length - 7)) &&
                        (backgroundMsrCache[ix++] == 0x00))
                    {
                        ln = backgroundMsrCache[ix++]*256 + backgroundMsrCache[ix++];
                        if((ix + ln) <= (backgroundMsrCache.length - 5))
                        {
                            response = new byte[ln + 2];
                            System.arraycopy(backgroundMsrCache,ix,response,0,response.length - 2);
                            response[response.length - 2] = (byte)0x90;
                        }
                    }
                }
            }
            // Cleared after every read so the same swipe is returned once.
            deleteBackgoundMsr();
            if(response.length == 2 && response[0] == (byte)0x90 && response[1] == 0x00)
            {
                // A bare 90 00 is replaced by this fixed three-byte track plus 90 00.
                byte[] nodata = {(byte)0x3B,(byte)0x3F,(byte)0x34,(byte)0x90,(byte)0x00};
                return nodata;
            }
            return response;
        }
        catch(Exception e)
        {
            // The cache is cleared on failure too.
            deleteBackgoundMsr();
            debugTime("[TrintechDriver-getTrack] Exception:" +
                e.getMessage() + "\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }
    private void deleteBackgoundMsr()
    {
        backgroundMsrCache = null;
    }

    /**
     * Re-encodes display text from an ISO-8859 code table to UTF-8 and sends it with table 0.
     */
    public byte[] displayStringCodeTable(byte[] command,int timeout)
    {
        try
        {
            debugBytes("[VerifoneMX870Driver-displayStringCodeTable] Entered with:",command,true);
            // Byte 5 holds the ISO-8859 part number; a number with no Java charset throws and
            // yields an error response.
            int codeTable = command[5] & 0xFF; // code table
            // Text runs from byte 8 up to, not including, the last byte.
            byte[] textCodeTable = new byte[command.length-9];
            System.arraycopy(command,8,textCodeTable,0,textCodeTable.length);
            debugBytes("[VerifoneMX870Driver-displayStringCodeTable] Display text (" + codeTable + ":"
                   ,textCodeTable,true); // text as bytes
            String iso8859Str= new String(textCodeTable, "ISO-8859-" + codeTable); // text as string
            byte[] utf8Bytes = iso8859Str.getBytes("UTF-8"); // UTF-8 text as bytes
            byte[] utf8EncAPDU = new byte[8 + utf8Bytes.length+1];
            System.arraycopy(command,0, utf8EncAPDU, 0, 8);
            System.arraycopy(utf8Bytes,0, utf8EncAPDU, 8, utf8Bytes.length);
            utf8EncAPDU[5] = 0; // force UTF-8 table
            utf8EncAPDU[utf8EncAPDU.length - 1] = 0;
            // Counts the header bytes 5 to 7 plus the text: ISO-8859-1 E9 41 becomes UTF-8 C3 A9
            // 41, so byte 4 is 6.
            utf8EncAPDU[4] = (byte)(utf8Bytes.length+3); // adjust length
            return transportLayer(utf8EncAPDU,timeout);
        }
        catch(Exception e)
        {
            if(isDebugOn())
            {
                debugTime("[VerifoneMX870Driver-displayStringCodeTable]ERROR :"  + e.getMessage() + "\n");
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
     * Rebuilds a menu command with the heading and every prompt re-encoded from their ISO-8859
     * tables to UTF-8 table 0, then sends it as a customer-action command.
     */
    private byte[] executeMenuSelectionAPDU(byte[] command,int timeout)
    {
        try
        {
            debugBytes("[VerifoneMX870Driver-displayStringCodeTable] Entered with:",command,true);
            
            ByteArrayOutputStream payload = new ByteArrayOutputStream(command.length);
            
            // Read signed, so a table byte of 0x80 or above is negative.
            int codeTable = command[5];

            // a negative code table defaults to 1
            if(codeTable < 0)
                codeTable = 1;

            // the heading
            int length = command[6] & 0xFF;
            byte[] utf8bytes= new String(command,7,length, "ISO-8859-" + codeTable).getBytes("UTF-8"); // text as UTF-8 bytes
            payload.write(0); // table 0 for UTF-8
            payload.write(utf8bytes.length); // length
            payload.write(utf8bytes); // heading text
            
            // the menu options
            int promptCount = command[7+length]; // prompt count
            // The prompt count is copied unchanged; the loop below goes by the command length, not
            // this count.
            payload.write(promptCount);
            int offset = 7 + length + 1; // heading plus prompt count

            // for each prompt
            while(offset < command.length - 1)
            {
                // Each prompt is a table byte, a length byte and that many text bytes; the last
                // command byte is never parsed as one.
                codeTable = command[offset]; // code table
                // a negative code table defaults to 1
                if(codeTable < 0)
                    codeTable = 1; 
                length = command[offset+1] & 0xFF;            
                utf8bytes = new String(command,offset+2,length, "ISO-8859-" + codeTable).getBytes("UTF-8"); // text as UTF-8 bytes
                payload.write(0); // table 0 for UTF-8
                payload.write(utf8bytes.length); // length
                payload.write(utf8bytes); // prompt text
                offset += (2 + length);
            }
            byte[] payloadBytes = payload.toByteArray();
            
            // The original four header bytes, a one-byte payload length and the payload, with no
            // trailing byte.
            byte[] newCommand = new byte[5 + payloadBytes.length];
            System.arraycopy(command,0,newCommand,0,4); // CLA, INS, P1, P2 - all the same
            newCommand[4] = (byte)payloadBytes.length; // adjusted length
            System.arraycopy(payloadBytes,0,newCommand,5,payloadBytes.length);
            
            // Sent as a customer-action command, so a not-responding reply leads to CANCEL.
            return transportLayer(newCommand,timeout,true);
        }
        catch(Exception e)
        {
            if(isDebugOn())
            {
                debugTime("[VerifoneMX870Driver-displayStringCodeTable]ERROR :"  + e.getMessage() + "\n");
                e.printStackTrace();
            }
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }
}
