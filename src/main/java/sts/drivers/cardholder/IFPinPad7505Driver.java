/*
 * Drives a serial PIN pad and hybrid card reader. protocolLayer receives each command as an APDU
 * and turns it into a device action: it answers some codes locally, swaps in device-specific bytes
 * for others, and hands the rest to transportLayer. transportLayer runs the serial link protocol.
 * When the link is not synced it first sends an empty setup frame and waits for the link-setup
 * reply. It then sends the command through sendMessage, which frames, escapes and checksums it,
 * and reads the reply through receiveMessage, alternating the txcnt and rxcnt sequence bits on
 * each exchange. Stripe data is read in one of two modes chosen after a reset: direct track reads,
 * or background capture, whose reply getBackgroundTracks keeps in msr until getTrack consumes and
 * reformats it. getBackgroundTracks, getTrack and transportLayer are synchronized. Several
 * failures clear synced so that the next exchange resyncs first.
 */
package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.businesslogic.STSTerminal;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Uses the inherited fields state, response, globalTimeout, terminal and port. Most methods
 * overwrite super.response, so its value only holds until the next call into this driver.
 */
public class IFPinPad7505Driver extends STSSerialSmartHybridPinPadReader {
    /**
     * Same text that getVersion returns as a literal; change both together.
     */
    private static final String version = "Ingenico Pin Pad Reader 7505 2.80 10/09/2009";
    /**
     * Maps an incoming command to the integer code that protocolLayer switches on.
     */
    private STSAPDUTranslator translator;
    /**
     * 0 means tracks are read on demand with a direct read command; 1 means background stripe
     * capture is enabled. Only open (to 0) and the reset branch of protocolLayer change it.
     */
    private int readMode;
    /**
     * Last successful background read reply, kept only when it is longer than 11 bytes and ends 90
     * 00; null when nothing is buffered. getTrack clears it on every call, so a captured track is
     * returned at most once.
     */
    private byte[] msr;
    /**
     * Number of consecutive failed background reads allowed before the buffered msr is dropped.
     * Starting from 140, the 141st failure takes msrCount to -1, which clears msr and resets the
     * counter.
     */
    private static int MAXMSRCOUNT = 140;
    private int msrCount;
    /**
     * Fixed device command byte arrays, sent through exchangeAPDU or directly through
     * transportLayer.
     */
    private final byte[] ENABLE_BACKGROUND_MSR;
    private final byte[] READ_BACKGROUND_MSR;
    private final byte[] READ_VERSION;
    private final byte[] IF_POWER_OFF;
    private String emvVersion;
    /**
     * Counts consecutive failed sync attempts in transportLayer. At 10 the port is rebooted before
     * the next attempt. A successful sync or a reboot sets it back to 0.
     */
    private int serialPortNotRespCnt;
    /**
     * Holds the same threshold of 10 that transportLayer compares against as a literal.
     */
    private final int REBOOT_PORT_AT_CNT;
    
    public IFPinPad7505Driver() {
        this.translator = new STSAPDUTranslator();
        this.readMode = 0;
        this.msr = null;
        this.ENABLE_BACKGROUND_MSR = new byte[] { -1, 3, 2, 1, 0 };
        this.READ_BACKGROUND_MSR = new byte[] { -1, 3, 2, 2, 0 };
        this.READ_VERSION = new byte[] { -1, 0, 1, 0, 0 };
        this.IF_POWER_OFF = new byte[] { -1, -125, 34, 0, 0, 0 };
        this.emvVersion = null;
        this.serialPortNotRespCnt = 0;
        this.REBOOT_PORT_AT_CNT = 10;
    }
    
    @Override
    public String getVersion() {
        return "Ingenico Pin Pad Reader 7505 2.80 10/09/2009";
    }
    
    @Override
    public void open() throws STSCardReaderException {
        // Resets link and capture state so that the first transportLayer call performs a link
        // setup. Background mode stays off until a reset command turns it back on.
        super.open();
        this.synced = false;
        this.readMode = 0;
        this.msr = null;
        this.msrCount = IFPinPad7505Driver.MAXMSRCOUNT;
        // Pauses 100 ms after opening the port before it is used. An interruption only shortens
        // the wait.
        Thread.currentThread();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
    }
    
    @Override
    public int getReadMode() {
        return this.readMode;
    }
    
    @Override
    public synchronized byte[] getBackgroundTracks(final boolean clearBuffer) {
        try {
            // Dropping the buffer before the read keeps a stale capture from being returned by the
            // next getTrack.
            if (clearBuffer) {
                this.msr = null;
            }
            if (!super.state) {
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            }
            if (this.readMode != 1) {
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }
            super.response = this.exchangeAPDU(this.READ_BACKGROUND_MSR, super.globalTimeout);
            // A reply ending -114, 12 makes the driver re-enable background capture and read once
            // more. The second reply is then used as it is, whatever it contains.
            if (super.response.length > 1 && super.response[super.response.length - 2] == -114 && super.response[super.response.length - 1] == 12) {
                this.exchangeAPDU(this.ENABLE_BACKGROUND_MSR, super.globalTimeout);
                super.response = this.exchangeAPDU(this.READ_BACKGROUND_MSR, super.globalTimeout);
            }
            // Success resets the failure counter. A success reply of 11 bytes or fewer carries no
            // track and clears the buffer.
            if (super.response.length > 1 && super.response[super.response.length - 2] == -112 && super.response[super.response.length - 1] == 0) {
                this.msrCount = IFPinPad7505Driver.MAXMSRCOUNT;
                if (super.response.length > 11) {
                    this.msr = super.response;
                }
                else {
                    this.msr = null;
                }
            }
            else {
                // A failed read keeps any earlier capture until the counter runs below zero.
                --this.msrCount;
                if (this.msrCount < 0) {
                    this.msrCount = IFPinPad7505Driver.MAXMSRCOUNT;
                    this.msr = null;
                }
            }
            return super.response;
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-getBackgroundTrack2] Exception :" + ex.getMessage() + "\n");
            return new STSCardReaderException(ex.toString()).getErrorResponse();
        }
    }
    
    @Override
    public synchronized byte[] getTrack(final int trackNo) {
        try {
            if (!super.state) {
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            }
            if (trackNo != 2) {
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }
            if (this.readMode != 1) {
                // Direct mode: the track number goes into byte 7 of the read command.
                final byte[] command = { -1, 3, 2, 0, 3, 0, 0, (byte)trackNo, 0 };
                super.response = this.exchangeAPDU(command, super.globalTimeout);
                // A reply shorter than 2 bytes cannot hold a status word.
                if (super.response.length < 2) {
                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                }
                // A success reply is parsed as a 0 tag, two length bytes (high times 256 plus low)
                // and then the data from index 3. For example, 00 00 05 d1 d2 d3 d4 d5 90 00 gives
                // ln=5 and ix=3; since 3+5 is not past index 8, the 5 bytes are copied into a
                // 7-byte array that ends 90 00. A reply that is not a success is passed on
                // unchanged.
                if (super.response[super.response.length - 2] == -112 && super.response[super.response.length - 1] == 0) {
                    int ix = 0;
                    if (super.response.length >= 5 && super.response[ix++] == 0) {
                        final int ln = super.response[ix++] * 256 + super.response[ix++];
                        // A declared length that runs into the status word yields RESP_OK with no
                        // track instead of a partial copy.
                        if (ix + ln > super.response.length - 2) {
                            super.response = STSSerialPortConstants.RESP_OK;
                        }
                        else {
                            final byte[] temp = super.response;
                            super.response = new byte[ln + 2];
                            System.arraycopy(temp, ix, super.response, 0, super.response.length - 2);
                            super.response[super.response.length - 2] = -112;
                        }
                    }
                    else {
                        super.response = STSSerialPortConstants.RESP_OK;
                    }
                }
            }
            else {
                // When insertion polling is off, nothing else refreshes msr, so a fresh read is
                // done here with the buffer cleared first.
                if (!super.cardInsertionStatusPolling.isEnabled()) {
                    this.getBackgroundTracks(true);
                }
                // Default result when msr holds no usable track.
                super.response = STSSerialPortConstants.RESP_OK;
                if (this.msr != null && this.msr.length >= 11 && this.msr[this.msr.length - 2] == -112 && this.msr[this.msr.length - 1] == 0) {
                    // Bytes 1-2 of msr give the length of a first block that starts at index 3;
                    // the track block follows it. For example, msr[1]=0 and msr[2]=4 put the
                    // track's 0 tag at index 7, its length at 8-9 and its data from index 10.
                    int ix = (this.msr[1] & 0xFF) * 256 + (this.msr[2] & 0xFF) + 3;
                    // The tag and two length bytes must fit at least 4 bytes before the end.
                    if (ix <= this.msr.length - 7 && this.msr[ix++] == 0) {
                        final int ln = this.msr[ix++] * 256 + this.msr[ix++];
                        // The track data must end at least 5 bytes before the end of msr, which
                        // leaves room for the status word and 3 more bytes.
                        if (ix + ln <= this.msr.length - 5) {
                            super.response = new byte[ln + 2];
                            System.arraycopy(this.msr, ix, super.response, 0, super.response.length - 2);
                            super.response[super.response.length - 2] = -112;
                        }
                    }
                }
            }
            // Consumed in both modes, even when no track was found.
            this.msr = null;
            return this.reformatIfMsrTrack2(super.response);
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-getTrack] Exception :" + ex.getMessage() + "\n");
            return new STSCardReaderException(ex.toString()).getErrorResponse();
        }
    }
    
    /**
     * Only replies ending 90 00 are reshaped; any other status passes through unchanged. The data
     * is wrapped as start byte 11, the data, end byte 15 and an LRC. Every byte before the status
     * word is then ORed with 0x30. For example, data 1 2 gives 11^1^2^15 = 7 as the LRC, and the
     * result is 3B 31 32 3F 37 90 00. The last byte is 0 only because the new array starts zeroed.
     */
    private byte[] reformatIfMsrTrack2(final byte[] ifMsr) {
        try {
            if (ifMsr[ifMsr.length - 2] == -112 && ifMsr[ifMsr.length - 1] == 0) {
                // Frame the track data with start/end sentinels and an LRC, as ASCII digits
                super.response = new byte[ifMsr.length + 3];
                // Copying into index 1 carries the input's 90 00 along; the end byte and the LRC
                // then overwrite those two bytes.
                System.arraycopy(ifMsr, 0, super.response, 1, ifMsr.length);
                super.response[0] = 11;
                super.response[super.response.length - 4] = 15;
                byte lrc = 0;
                // The LRC is taken over the raw start, data and end values, before the 0x30 offset
                // is added.
                for (int ix = 0; ix < super.response.length - 3; ++ix) {
                    lrc ^= super.response[ix];
                }
                super.response[super.response.length - 3] = lrc;
                for (int ix = 0; ix < super.response.length - 2; ++ix) {
                    // OR with 0x30 maps values 0-15 onto 0x30-0x3F. This also applies to the LRC,
                    // but the status word is left out.
                    super.response[ix] |= 0x30;
                }
                super.response[super.response.length - 2] = -112;
                return super.response;
            }
            return ifMsr;
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-reformatIfMsrTrack2] Exception :" + ex.getMessage() + "\n");
            return new STSCardReaderException(ex.toString()).getErrorResponse();
        }
    }
    
    @Override
    protected byte[] protocolLayer(final byte[] command, final int timeout) {
        try {
            if (!super.state) {
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            }
            int APDUCode;
            try {
                // An untranslatable command returns the translator's own error response without
                // touching the port.
                APDUCode = this.translator.translateAPDU(command);
            }
            catch (STSCardReaderException cre) {
                return cre.getErrorResponse();
            }
            byte[] response = null;
            switch (APDUCode) {
                // Reset path, as the debug text after it states.
                case 0: {
                    // When the terminal registry suppresses resets, success is reported without
                    // sending anything. The link is still marked unsynced and background capture
                    // is still set up below.
                    if (!super.terminal.registry.getTerminalSupressReset()) {
                        response = this.transportLayer(command, timeout);
                        Thread.currentThread();
                        try {
                            // Gives the device 5 s after a forwarded reset before the next
                            // exchange.
                            Thread.sleep(5000L);
                        }
                        catch (InterruptedException ex) {}
                    }
                    else {
                        response = STSSerialPortConstants.RESP_OK;
                    }
                    // Forces the next transportLayer call to run a link setup before anything else
                    // is sent.
                    this.synced = false;
                    this.debugTime("[IFPinPad7505Driver-protocolLayer] AFTER RESET - Setting synced=false\n");
                    // After a successful reset, background capture is requested, and the first two
                    // bytes of the reply pick the mode. 90 00 sets mode 1. -114, 12 sets mode 1
                    // and reports OK. -114, 4 keeps mode 0 but reports OK. Any other reply keeps
                    // mode 0 and is returned as the reset result.
                    if (response.length > 1 && response[response.length - 2] == -112 && response[response.length - 1] == 0) {
                        response = this.transportLayer(this.ENABLE_BACKGROUND_MSR, timeout);
                        this.readMode = 0;
                        if (response[0] == -112 && response[1] == 0) {
                            this.readMode = 1;
                        }
                        else if (response[0] == -114 && response[1] == 12) {
                            this.readMode = 1;
                            response = STSSerialPortConstants.RESP_OK;
                        }
                        else if (response[0] == -114 && response[1] == 4) {
                            response = STSSerialPortConstants.RESP_OK;
                        }
                    }
                    return response;
                }
                case 10:
                case 11: {
                    response = this.transportLayer(command, timeout);
                    // A reply whose first byte is 35 is returned with that byte changed to 59; all
                    // other bytes are untouched.
                    if (response[0] == 35) {
                        response[0] = 59;
                    }
                    return response;
                }
                // Answered locally with RESP_OK and no device exchange, as are codes 19 and 200 to
                // 213 below.
                case 16: {
                    return STSSerialPortConstants.RESP_OK;
                }
                case 29: {
                    return this.getEMVVersion(timeout);
                }
                // Replaces the incoming command with the device's own IF_POWER_OFF bytes.
                case 30: {
                    return this.transportLayer(this.IF_POWER_OFF, timeout);
                }
                case 301:
                case 302: {
                    // Assumes a reply of at least 2 bytes; transportLayer turns shorter replies
                    // into SERIAL_PORT_NOT_RESPONDING before this point.
                    final byte[] pinResp = this.transportLayer(command, timeout);
                    // A reply ending -114, -122 is reported to the caller as
                    // SERIAL_PORT_NOT_RESPONDING.
                    if (pinResp[pinResp.length - 2] == -114 && pinResp[pinResp.length - 1] == -122) {
                        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                    }
                    return pinResp;
                }
                case 19: {
                    return STSSerialPortConstants.RESP_OK;
                }
                case 6: {
                    response = STSSerialPortConstants.INVALID_PARAMETERS;
                    // Up to 3 tries. A 3-byte reply ending 90 00 is accepted, and a 2-byte reply
                    // other than 90 00 is returned as the device's error. A bare 90 00 or any
                    // other length is logged, the link is marked unsynced so the next try resyncs
                    // first, and the command is sent again.
                    for (int ix = 0; ix < 3; ++ix) {
                        response = this.transportLayer(command, timeout);
                        // A valid insertion reply carries a status byte before 90 00
                        switch (response.length) {
                            case 3: {
                                if (response[1] == -112 && response[2] == 0) {
                                    return response;
                                }
                                break;
                            }
                            case 2: {
                                if (response[0] == -112 && response[1] == 0) {
                                    break;
                                }
                                return response;
                            }
                        }
                        super.terminal.logging.log(this, 0, 0, "CMD_CARD_INSERTION: invalid card insertion response, resync. and try again(" + (ix + 1) + ") got", response);
                        this.synced = false;
                    }
                    break;
                }
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                case 207:
                case 208:
                case 209:
                case 210:
                case 211:
                case 212:
                case 213: {
                    return STSSerialPortConstants.RESP_OK;
                }
                default: {
                    return this.transportLayer(command, timeout);
                }
            }
            // Reached only from the insertion case after three rejected replies, which returns the
            // last reply received.
            return response;
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-protocolLayer] Exception :" + ex.getMessage() + "\n");
            return new STSCardReaderException(ex.toString()).getErrorResponse();
        }
    }
    
    /**
     * Reads the full version reply and returns 7 bytes taken from offset 20, followed by 90 00, as
     * a 9-byte array. A reply that fails, is not a success, or is shorter than 27 bytes (the copy
     * then throws) yields the default firmware version instead.
     */
    private byte[] getEMVVersion(final int timeout) {
        try {
            final byte[] fullVersion = this.exchangeAPDU(this.READ_VERSION, timeout);
            if (fullVersion != null && fullVersion.length > 2 && fullVersion[fullVersion.length - 2] == -112 && fullVersion[fullVersion.length - 1] == 0) {
                final byte[] emvVersion = new byte[9];
                System.arraycopy(fullVersion, 20, emvVersion, 0, emvVersion.length);
                emvVersion[7] = -112;
                emvVersion[8] = 0;
                return emvVersion;
            }
        }
        catch (Exception e) {
            this.debugTime("[IFPinPad7505Driver-getEMVVersion] Exception:" + e.getMessage() + "\n");
            return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
        }
        return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
    }
    
    /**
     * Link-layer framing values. Frame fields are start at 0, length at 1-2, control at 3 and data
     * from 4. The methods below write the same numbers as literals (2000 ms, 3 attempts, 2, 3, 5,
     * 6, 7 and the control bytes), so editing a constant here alone changes no behaviour.
     */
    private static final int LINKLEVELTIMEOUT = 2000;
    private static final int SENDATTEMPTS = 3;
    private static final int RECEIVEATTEMPTS = 3;
    private static final int STRT = 0;
    private static final int LEN1 = 1;
    private static final int LEN0 = 2;
    private static final int CTL = 3;
    private static final int DATA = 4;
    private static final byte STX = 2;
    private static final byte ETX = 3;
    private static final byte ACK1 = 5;
    private static final byte ACK0 = 6;
    private static final byte DLE = 7;
    private static final byte CTL_DATA0 = -6;
    private static final byte CTL_DATA1 = -5;
    private static final byte CTL_SETUPLINK = -2;
    private static final byte[] NO_DATA;
    private static final byte[] ACK_DATA0;
    private static final byte[] ACK_DATA1;
    private static final byte[] LINKSETUP_OK;
    private static final byte[] CANCEL;
    /**
     * Tells isNotify what ends a read. It is true while waiting for an ACK after sending a frame
     * and false while waiting for the ETX of a reply frame; each send and receive step sets it
     * just before the port is used.
     */
    private boolean linkLevelNotify = true;
    /**
     * False forces transportLayer to run a link setup before the next command. It is cleared by
     * open, reset, portReboot, failed sends or receives, empty replies and rejected insertion
     * replies.
     */
    private boolean synced;
    /**
     * Sequence bit of the next outgoing frame. false sends control -6 and expects ACK 6; true
     * sends control -5 and expects ACK 5. It flips after every acknowledged send.
     */
    private boolean txcnt;
    /**
     * Sequence bit expected on the next incoming data frame. It flips only when a non-empty reply
     * is received.
     */
    private boolean rxcnt;
    
    @Override
    public synchronized byte[] transportLayer(final byte[] command, final int timeout) {
        this.debugBytes("\n[IFPinPad7505Driver-transportLayer] Timeout:" + timeout + " Entered with:", command, true);
        try {
            if (!this.synced) {
                this.debugTime("[IFPinPad7505Driver-transportLayer] Not synced - DO SYNC\n");
                this.linkLevelNotify = true;
                this.txcnt = false;
                // After 10 failed setup attempts in a row the port is closed and reopened before
                // trying again.
                if (this.serialPortNotRespCnt >= 10) {
                    this.debugTime("[IFPinPad7505Driver-transportLayer] Going to portReboot due to :" + this.serialPortNotRespCnt + " SERIAL_PORT_NOT_RESPONDING\n");
                    this.serialPortNotRespCnt = 0;
                    this.portReboot();
                }
                byte[] additionalData;
                // Setup frame: empty payload, control -2, sequence bit false.
                if ((additionalData = this.sendMessage(IFPinPad7505Driver.NO_DATA, this.txcnt, true)) == null) {
                    this.debugTime("[IFPinPad7505Driver-transportLayer] additionalData null (cnt:" + this.serialPortNotRespCnt + ") - return SERIAL_PORT_NOT_RESPONDING\n");
                    ++this.serialPortNotRespCnt;
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                }
                this.txcnt = !this.txcnt;
                this.linkLevelNotify = false;
                // The device's setup reply is expected with sequence 0. Flipping rxcnt after it
                // means the first command reply must carry sequence 1, and the first command goes
                // out as -5 because txcnt was flipped too.
                this.rxcnt = false;
                byte[] response;
                if ((response = this.receiveMessage(additionalData, timeout, this.rxcnt)) == null) {
                    this.debugTime("[IFPinPad7505Driver-transportLayer] additionalData null - return SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                }
                // receiveMessage reports an empty setup frame as the LINKSETUP_OK bytes, so a
                // byte-for-byte match confirms the link.
                if (response.length == IFPinPad7505Driver.LINKSETUP_OK.length) {
                    for (int ix = 0; ix < IFPinPad7505Driver.LINKSETUP_OK.length; ++ix) {
                        if (response[ix] != IFPinPad7505Driver.LINKSETUP_OK[ix]) {
                            this.debugBytes("[IFPinPad7505Driver-transportLayer] response!=LINKSETUP_OK:", response);
                            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
                        }
                    }
                    this.debugTime("[IFPinPad7505Driver-transportLayer] Setting synced=true NOW SYNCED\n");
                    this.serialPortNotRespCnt = 0;
                    this.rxcnt = !this.rxcnt;
                    super.firstEvent = true;
                    this.synced = true;
                }
                else {
                    if (response != null) {
                        this.debugBytes("[IFPinPad7505Driver-transportLayer] response.length(" + response.length + ")!=" + IFPinPad7505Driver.LINKSETUP_OK.length + ":", response);
                    }
                    this.debugTime("[IFPinPad7505Driver-transportLayer] return SERIAL_PORT_GENERAL_ERROR\n");
                    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
                }
            }
            this.linkLevelNotify = true;
            byte[] additionalData;
            // The bytes that followed the ACK may already hold the start of the reply, so they are
            // handed to receiveMessage.
            if ((additionalData = this.sendMessage(command, this.txcnt, false)) == null) {
                this.debugTime("[IFPinPad7505Driver-transportLayer] additionalData is null,Setting synced=false - SERIAL_PORT_NOT_RESPONDING\n");
                this.synced = false;
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
            this.txcnt = !this.txcnt;
            this.linkLevelNotify = false;
            byte[] response;
            if ((response = this.receiveMessage(additionalData, timeout, this.rxcnt)) == null) {
                this.debugTime("[IFPinPad7505Driver-transportLayer] response is null,Setting synced=false - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                this.synced = false;
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }
            // An empty reply means the wait ended with no data. If PIN cancel control is non-zero,
            // a CANCEL frame is sent, and its reply, waited for up to globalTimeout, becomes the
            // result.
            if (response.length == 0) {
                final int pinCancelControl = super.terminal.pinVerification.getPinCancelControl();
                final STSTerminal terminal = super.terminal;
                if (pinCancelControl != 0) {
                    this.debugTime("[IFPinPad7505Driver-transportLayer] PIN Bypass - sending cancel command\n");
                    this.linkLevelNotify = true;
                    if ((additionalData = this.sendMessage(IFPinPad7505Driver.CANCEL, this.txcnt, false)) == null) {
                        this.debugTime("[IFPinPad7505Driver-transportLayer] additionalData from CANCEL is null,Setting synced=false - SERIAL_PORT_NOT_RESPONDING\n");
                        this.synced = false;
                        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                    }
                    this.txcnt = !this.txcnt;
                    this.linkLevelNotify = false;
                    if ((response = this.receiveMessage(additionalData, super.globalTimeout, this.rxcnt)) == null) {
                        this.debugTime("[IFPinPad7505Driver-transportLayer] response from CANCEL is null,Setting synced=false - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                        this.synced = false;
                        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                    }
                }
            }
            // An empty reply leaves the sequence bit as it is and forces a resync, because the
            // device's position in the sequence is then unknown.
            if (response.length != 0) {
                this.rxcnt = !this.rxcnt;
            }
            else {
                this.synced = false;
            }
            if (response.length < 2) {
                this.debugBytes("[IFPinPad7505Driver-transportLayer] Response too short (return SERIAL_PORT_NOT_RESPONDING", response);
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
            return response;
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-transportLayer] Exception :" + ex.getMessage() + "\n");
            return new STSCardReaderException(ex.toString()).getErrorResponse();
        }
        catch (Error e) {
            this.debugTime("[IFPinPad7505Driver-transportLayer] Error  :" + e.getMessage() + "\n");
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }
    
    /**
     * Returns the bytes that followed the accepted ACK, which may be empty or part of the reply
     * frame, or null after 3 unacknowledged attempts or any exception. With resync set, the port
     * is first flushed with an empty 200 ms exchange and control -2 is used; otherwise seqno picks
     * control -5 (true) or -6 (false).
     */
    private byte[] sendMessage(final byte[] message, final boolean seqno, final boolean resync) throws UnsupportedCommOperationException, IOException {
        try {
            this.debugBytes("[IFPinPad7505Driver-sendMessage] seqno:" + seqno + " resync:" + (resync ? "y" : "n") + " Entered with", message, true);
            // Frame: STX, length (2 bytes), control, data, LRC, ETX
            byte[] LLMessage = new byte[message.length + 6];
            LLMessage[0] = 2;
            // The length counts the control byte, the data and the LRC, which is message.length +
            // 2. READ_VERSION's 5 bytes give 00 07.
            LLMessage[1] = (byte)((LLMessage.length - 4) / 256);
            LLMessage[2] = (byte)((LLMessage.length - 4) % 256);
            if (resync) {
                this.debugTime("[IFPinPad7505Driver-sendMessage] resync-flush Port\n");
                super.port.physicalLayer(IFPinPad7505Driver.NO_DATA, 200);
                LLMessage[3] = -2;
            }
            else {
                LLMessage[3] = (seqno ? (byte)-5 : (byte)-6);
            }
            LLMessage[LLMessage.length - 1] = 3;
            final int LRC = LLMessage.length - 2;
            // The LRC starts from STX (2) and XORs in the length, control and every data byte; the
            // ETX is not included.
            LLMessage[LRC] = 2;
            LLMessage[LRC] ^= LLMessage[1];
            LLMessage[LRC] ^= LLMessage[2];
            LLMessage[LRC] ^= LLMessage[3];
            int ix = 0;
            int iy = 4;
            while (ix < message.length) {
                LLMessage[iy] = message[ix];
                LLMessage[LRC] ^= LLMessage[iy++];
                ++ix;
            }
            // Bytes up to DLE inside the frame are escaped as DLE followed by the byte + 0x20
            ix = 1;
            iy = 0;
            while (ix < LLMessage.length - 1) {
                // The unsigned comparison keeps negative bytes such as control -6 from being
                // escaped. Only values 0-7 are escaped, including inside the length and the LRC.
                // For example, length bytes 00 07 go out as 07 20 07 27.
                if ((0xFF & LLMessage[ix]) <= 7) {
                    ++iy;
                }
                ++ix;
            }
            if (iy > 0) {
                final byte[] temp = LLMessage;
                LLMessage = new byte[temp.length + iy];
                ix = 1;
                iy = 1;
                while (ix < temp.length - 1) {
                    if ((0xFF & temp[ix]) <= 7) {
                        LLMessage[iy++] = 7;
                        LLMessage[iy++] = (byte)(temp[ix] + 32);
                    }
                    else {
                        LLMessage[iy++] = temp[ix];
                    }
                    ++ix;
                }
                // The outer STX and ETX are copied raw, so they are the only unescaped framing
                // bytes in the sent frame.
                LLMessage[0] = temp[0];
                LLMessage[LLMessage.length - 1] = temp[temp.length - 1];
            }
            for (int sendAttempts = 0; sendAttempts < 3; ++sendAttempts) {
                this.debugBytes("[IFPinPad7505Driver-sendMessage] attempt:" + sendAttempts + " timeout:" + 2000 + " Sending:", LLMessage);
                // Each attempt writes the whole frame and reads for up to 2000 ms. If the reply
                // holds no ACK at all, the next attempt is made.
                final byte[] CLResponse = super.port.physicalLayer(LLMessage, 2000);
                this.debugBytes("[IFPinPad7505Driver-sendMessage] Received:", CLResponse);
                // Search backwards for the expected ACK; the other ACK means the frame is resent
                ix = CLResponse.length - 1;
                while (true) {
                    if (ix >= 0) {
                        if (seqno) {
                            if (CLResponse[ix] == 6) {
                                break;
                            }
                            if (CLResponse[ix] != 5) {
                                --ix;
                                continue;
                            }
                        }
                        else {
                            if (CLResponse[ix] == 5) {
                                break;
                            }
                            if (CLResponse[ix] != 6) {
                                --ix;
                                continue;
                            }
                        }
                    }
                    if (ix >= 0) {
                        final byte[] additionalData = new byte[CLResponse.length - ix - 1];
                        System.arraycopy(CLResponse, ix + 1, additionalData, 0, additionalData.length);
                        this.debugBytes("[IFPinPad7505Driver-sendMessage] ix:" + ix + " returning :", CLResponse);
                        return additionalData;
                    }
                    break;
                }
            }
            this.debugTime("[IFPinPad7505Driver-sendMessage] return null\n");
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-sendMessage] Exception :" + ex.getMessage() + "\n");
        }
        catch (Error er) {
            this.debugTime("[IFPinPad7505Driver-sendMessage] Error :" + er.getMessage() + "\n");
        }
        return null;
    }
    
    /**
     * Collects one reply frame and returns its data, or the LINKSETUP_OK bytes for an empty setup
     * frame. It returns an empty array when a read times out with nothing, and null after 3 bad
     * frames, a short or malformed frame, or an exception. seqno is the sequence bit the frame
     * must carry. Rejecting a frame answers with the ACK for the opposite bit, mirroring the rule
     * sendMessage applies to its own frames. Accepting one answers with the matching ACK.
     */
    private byte[] receiveMessage(final byte[] additionalData, final int timeout, final boolean seqno) throws UnsupportedCommOperationException, IOException {
        try {
            this.debugBytes("[IFPinPad7505Driver-receiveMessage] timeout:" + timeout + " seqno:" + seqno + " additionalData:", additionalData);
            byte[] sendData = IFPinPad7505Driver.NO_DATA;
            byte[] CLResponse = (additionalData == null) ? IFPinPad7505Driver.NO_DATA : additionalData;
        receiveLoop:
            for (int receiveAttempts = 0; receiveAttempts < 3; ++receiveAttempts) {
                this.debugBytes("[IFPinPad7505Driver-receiveMessage]  receiveAttempt:" + receiveAttempts + " CLResponse:", CLResponse);
                if (CLResponse.length == 0) {
                    this.debugBytes("[IFPinPad7505Driver-receiveMessage] CLResponse.length=0,  timeout:" + (sendData.length == 0 ? timeout : 2000) + " Sending:", sendData);
                    // Reads, sending any pending ACK at the same time. The caller's timeout
                    // applies when there is nothing to send; 2000 ms applies after an ACK.
                    CLResponse = super.port.physicalLayerAdvanced(sendData, sendData.length == 0 ? timeout : 2000, false, false);
                    this.debugBytes("[IFPinPad7505Driver-receiveMessage] Received:", CLResponse);
                    if (CLResponse.length == 0) {
                        this.debugTime("[IFPinPad7505Driver-receiveMessage] return NO_DATA\n");
                        return IFPinPad7505Driver.NO_DATA;
                    }
                    // Data arriving does not use up an attempt; only rejected frames count toward
                    // the 3.
                    --receiveAttempts;
                    sendData = IFPinPad7505Driver.NO_DATA;
                }
                else {
                    int stxPtr = -1;
                    int etxPtr = -1;
                    int ix = CLResponse.length - 1;
                    // Scanning from the end finds the last ETX and the last STX in the buffer.
                    while (ix >= 0) {
                        if (etxPtr < 0 && CLResponse[ix] == 3) {
                            etxPtr = ix;
                        }
                        if (stxPtr < 0 && CLResponse[ix] == 2) {
                            stxPtr = ix;
                        }
                        --ix;
                    }
                    if (etxPtr < 0 || stxPtr < 0 || stxPtr > etxPtr) {
                        // Incomplete frame: read more and append
                        final byte[] portResponse = super.port.physicalLayerAdvanced(sendData, timeout, false, false);
                        if (portResponse.length != 0) {
                            final byte[] temp = CLResponse;
                            CLResponse = new byte[temp.length + portResponse.length];
                            System.arraycopy(temp, 0, CLResponse, 0, temp.length);
                            System.arraycopy(portResponse, 0, CLResponse, temp.length, portResponse.length);
                            --receiveAttempts;
                            sendData = IFPinPad7505Driver.NO_DATA;
                        }
                        else {
                            this.debugTime("[IFPinPad7505Driver-receiveMessage] Port response=0 - return NO_DATA\n");
                            return IFPinPad7505Driver.NO_DATA;
                        }
                        continue;
                    }
                    ix = stxPtr + 1;
                    int iy = 0;
                    // Each DLE takes up one byte of the escaped pair, so the unescaped frame is
                    // smaller by the number of DLEs.
                    while (ix < etxPtr) {
                        if (CLResponse[ix] == 7) {
                            ++iy;
                        }
                        ++ix;
                    }
                    final byte[] temp = CLResponse;
                    CLResponse = new byte[etxPtr - stxPtr - iy + 1];
                    ix = stxPtr;
                    iy = 0;
                    while (ix < etxPtr + 1) {
                        if (temp[ix] == 7) {
                            // A DLE followed by another DLE discards the whole buffer, sends the
                            // opposite ACK and waits for the frame again.
                            if (temp[++ix] == 7) {
                                sendData = (seqno ? IFPinPad7505Driver.ACK_DATA0 : IFPinPad7505Driver.ACK_DATA1);
                                CLResponse = IFPinPad7505Driver.NO_DATA;
                                this.debugTime("[IFPinPad7505Driver-receiveMessage] Got 2DLE's in succession - continue RECEIVE MESSAGE\n");
                                continue receiveLoop;
                            }
                            // Reverses the sender's escaping: the byte after a DLE, minus 0x20, is
                            // the real value.
                            CLResponse[iy++] = (byte)(temp[ix] - 32);
                        }
                        else {
                            CLResponse[iy++] = temp[ix];
                        }
                        ++ix;
                    }
                    // Six bytes is the smallest frame: STX, two length bytes, control, LRC and
                    // ETX.
                    if (CLResponse.length < 6) {
                        this.debugBytes("[IFPinPad7505Driver-receiveMessage] CLResponse.length<6 - return null", CLResponse);
                        return null;
                    }
                    if (CLResponse[0] != 2 || CLResponse[CLResponse.length - 1] != 3) {
                        this.debugBytes("[IPPinPad7505Driver-receiveMessage] BAD CLResponse - return null", CLResponse);
                        return null;
                    }
                    this.debugBytes("[IFPinPad7505Driver-receiveMessage] seqno:" + seqno + " CLResponse=:", CLResponse);
                    byte[] message = new byte[CLResponse.length - 6];
                    // Recomputes the LRC over STX, length, control and data, as sendMessage builds
                    // it, and checks it against the byte before ETX.
                    byte bx = CLResponse[0];
                    bx ^= CLResponse[1];
                    bx ^= CLResponse[2];
                    bx ^= CLResponse[3];
                    ix = 0;
                    iy = 4;
                    while (ix < message.length) {
                        message[ix] = CLResponse[iy];
                        bx ^= CLResponse[iy++];
                        ++ix;
                    }
                    if (bx != CLResponse[CLResponse.length - 2]) {
                        // A checksum mismatch is rejected with the opposite ACK; the loop then
                        // goes on to the next attempt.
                        sendData = (seqno ? IFPinPad7505Driver.ACK_DATA0 : IFPinPad7505Driver.ACK_DATA1);
                        CLResponse = IFPinPad7505Driver.NO_DATA;
                    }
                    else {
                        // The length field must equal the data length plus 2. For example, 3 data
                        // bytes need 00 05.
                        if (message.length != 256 * (0xFF & CLResponse[1]) + (0xFF & CLResponse[2]) - 2) {
                            sendData = (seqno ? IFPinPad7505Driver.ACK_DATA0 : IFPinPad7505Driver.ACK_DATA1);
                            CLResponse = IFPinPad7505Driver.NO_DATA;
                            continue;
                        }
                        switch (CLResponse[3]) {
                            default: {
                                sendData = (seqno ? IFPinPad7505Driver.ACK_DATA0 : IFPinPad7505Driver.ACK_DATA1);
                                CLResponse = IFPinPad7505Driver.NO_DATA;
                                this.debugBytes("[IFPinPad7505Driver-receiveMessage] default  continue RECEIVEMESSAGE sendData:", sendData);
                                continue;
                            }
                            // A data frame with the wrong sequence bit is acknowledged with its
                            // own ACK, but its data is not returned, and the receive waits for the
                            // next frame. The case below does the same for the other bit.
                            case -5: {
                                if (!seqno) {
                                    sendData = IFPinPad7505Driver.ACK_DATA1;
                                    CLResponse = IFPinPad7505Driver.NO_DATA;
                                    this.debugTime("[IFPinPad7505Driver-receiveMessage] CTL_DATA1 send ACK_DATA1 - continue RECEIVEMESSAge\n");
                                    continue;
                                }
                                break;
                            }
                            case -6: {
                                if (seqno) {
                                    sendData = IFPinPad7505Driver.ACK_DATA0;
                                    CLResponse = IFPinPad7505Driver.NO_DATA;
                                    this.debugTime("[IFPinPad7505Driver-receiveMessage] CTL_DATA0 send ACK_DATA0 - continue RECEIVEMESSAGE\n");
                                    continue;
                                }
                                break;
                            }
                            // A setup frame carrying data is rejected; only an empty one is
                            // accepted and reported as LINKSETUP_OK.
                            case -2: {
                                if (message.length != 0) {
                                    sendData = (seqno ? IFPinPad7505Driver.ACK_DATA0 : IFPinPad7505Driver.ACK_DATA1);
                                    this.debugBytes("[IFPinPad7505Driver-receiveMessage] CTL_SETUPLINK  continue RECEIVEMESSAGE sendData:", sendData);
                                    CLResponse = IFPinPad7505Driver.NO_DATA;
                                    continue;
                                }
                                message = IFPinPad7505Driver.LINKSETUP_OK;
                                break;
                            }
                        }
                        this.debugBytes("[IFPinPad7505Driver-receiveMessage] sending ACK", seqno ? IFPinPad7505Driver.ACK_DATA1 : IFPinPad7505Driver.ACK_DATA0);
                        // Acknowledges the accepted frame with a write only, waiting up to 2000
                        // ms.
                        super.port.physicalLayerWriteOnly(seqno ? IFPinPad7505Driver.ACK_DATA1 : IFPinPad7505Driver.ACK_DATA0, 2000);
                        this.debugBytes("[IFPinPad7505Driver-receiveMessage] return message:", message);
                        return message;
                    }
                }
            }
            this.debugTime("[IFPinPad7505Driver-receiveMessage] return null\n");
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-receiveMessage] Exception :" + ex.getMessage() + " return null\n");
        }
        catch (Error er) {
            this.debugTime("[IFPinPad7505Driver-receiveMessage] Error :" + er.getMessage() + " return null\n");
        }
        return null;
    }
    
    @Override
    public boolean isNotify(final byte[] data, final int length) {
        try {
            if (length == 0) {
                return true;
            }
            if (this.linkLevelNotify) {
                if (length > 0) {
                    for (int ix = length - 1; ix >= 0; --ix) {
                        if (data[ix] == 6 || data[ix] == 5) {
                            return true;
                        }
                    }
                }
            }
            else if (length > 0) {
                for (int ix = length - 1; ix >= 0; --ix) {
                    if (data[ix] == 3) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            this.debugTime("[IFPinPad7505Driver-isNotify] Exception:" + e.getMessage() + "\n");
        }
        return false;
    }
    
    @Override
    public void interruptTransportLayer() {
        // Forwards the interrupt to the port; failures are only logged.
        try {
            super.port.interruptPhysicalLayer();
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Driver-interruptTransportLayer Exception :" + ex.getMessage() + "\n");
        }
        catch (Error er) {
            this.debugTime("[IFPinPad7505Driver-interruptTransportLayer] Error :" + er.getMessage() + "\n");
        }
    }
    
    @Override
    public byte[] powerOff() {
        return this.exchangeAPDU(STSSerialSmartCardReader.POWER_OFF, super.globalTimeout);
    }
    
    /**
     * Clears synced first, then closes, waits 1 s and reopens, so the next exchange starts with a
     * link setup. Failures are only logged, which can leave the port closed. transportLayer calls
     * it while holding its own lock.
     */
    public void portReboot() {
        try {
            this.synced = false;
            this.debugTime("[IFPinPad7505Drive-portReboot] - Doing Close\n");
            this.close();
            Thread.sleep(1000L);
            this.debugTime("[IFPinPad7505Drive-portReboot] - Doing Open\n");
            this.open();
        }
        catch (Exception ex) {
            this.debugTime("[IFPinPad7505Drive-portReboot] Exception :" + ex.getMessage() + "\n");
        }
        catch (Error e) {
            this.debugTime("[IFPinPad7505Drive-portRebboot] Error:" + e.getMessage() + "\n");
        }
    }
    
    static {
        // NO_DATA means both "nothing to send" and the result of an empty read. ACK_DATA0 is byte
        // 6 and ACK_DATA1 is byte 5, as used by sendMessage and receiveMessage. CANCEL is the
        // payload transportLayer sends when PIN cancel control is set.
        NO_DATA = new byte[0];
        ACK_DATA0 = new byte[] { 6 };
        ACK_DATA1 = new byte[] { 5 };
        LINKSETUP_OK = new byte[] { -91, -61, -106 };
        CANCEL = new byte[] { -1, 11, 0, 0, 0 };
    }
}
