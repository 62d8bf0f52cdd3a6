package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSRegistryException;
import sts.drivers.common.STSSerialPort;
import sts.drivers.common.STSSerialPortConstants;

/**
 * B-PAD L-Level Magnetic Stripe Reader Driver.<br><br>
 *
 * The stripe reader of the B-PAD, created by {@link BpadLLevelDriver} in its setParent. It has a
 * serial line of its own, serial port 1 of the reader (registry SmartCardReaderPort1 and
 * SmartCardReaderBaudrateInitial1), over which it sends the stripe STS-APDUs in the framing of
 * {@link STSSerialSmartCardReader}. Like the card side it is woken and put to sleep with DTR.<br><br>
 *
 * <i><b>openMsr: </b></i>Opens the stripe reader's port.<br>
 * <i><b>getTrack: </b></i>Reads a track now (FF 03 02 00).<br>
 * <i><b>getBackgroundTracks: </b></i>Reads the tracks swiped since background reading was enabled
 * (FF 03 02 02); they are kept until a call that clears the buffer.<br>
 * <i><b>apdu...BackgroundTracks: </b></i>The background reading STS-APDUs (codes 25, 26, 27) of
 * the card side, carried out here.
 */
public class BpadLLevelMsrDriver
    extends STSSerialSmartCardReader {

    private static final String version = "B-PAD L-Level MSR Driver 1.00 17/12/2026";

    private static final byte[] ENABLE_BACKGROUND = {(byte)0xFF, 0x03, 0x02, 0x01, 0x00};
    private static final byte[] READ_BACKGROUND = {(byte)0xFF, 0x03, 0x02, 0x02, 0x00};
    private static final byte[] DISABLE_BACKGROUND = {(byte)0xFF, 0x03, 0x02, 0x03, 0x00};

    //The card side's insertion poller; while it runs it fetches the background tracks.
    private final CardInsertionStatusPolling cardSidePolling;

    //true while background reading is enabled
    private boolean background = false;

    //Tracks read in the background and not yet cleared
    private byte[] tracks = null;

    /**
     * @param terminal the STS terminal
     * @param cardSidePolling the card insertion poller of the card side
     */
    public BpadLLevelMsrDriver(STSTerminal terminal, CardInsertionStatusPolling cardSidePolling) {
        setParent(terminal);
        this.cardSidePolling = cardSidePolling;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Opens serial port 1 of the reader.
     * @throws STSCardReaderException the port cannot be opened or is not configured
     */
    public synchronized void openMsr() throws STSCardReaderException {
        if (state) {
            return;
        }
        String portName;
        int baudRate;
        try {
            globalTimeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
            portName = terminal.registry.getSmartCardReaderPort(1);
            baudRate = Integer.parseInt(terminal.registry.getSmartCardReaderBaudrateInitial(1));
        }
        catch (NumberFormatException e) {
            throw new STSCardReaderException("unable to get MSR port parameters: " + e.toString());
        }
        catch (STSRegistryException e) {
            throw new STSCardReaderException("unable to get MSR port parameters: " + e.toString());
        }
        connection = new STSSerialPort.Connection(portName, baudRate);
        port = new STSSerialPort();
        port.setConnection(connection);
        try {
            port.open(this);
        }
        catch (Exception e) {
            port = null;
            throw new STSCardReaderException("unable to open MSR port: " + e.getMessage(), e);
        }
        background = false;
        tracks = null;
        state = true;
    }

    public void closeMsr() {
        close();
    }

    /**
     * Resets the stripe reader: background reading stops and the buffered tracks are dropped.
     * @return 90 00, or INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER when the port is not open
     */
    public synchronized byte[] resetReader() {
        if (!state) {
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
        tracks = null;
        return apduDisableBackgroundTracks(globalTimeout);
    }

    public synchronized byte[] apduEnableBackgroundTracks(int timeout) {
        byte[] response = exchangeAPDU(ENABLE_BACKGROUND, timeout);
        if (isOK(response)) {
            background = true;
        }
        return response;
    }

    public synchronized byte[] apduReadBackgroundTracks(int timeout) {
        return readBackground(timeout, true);
    }

    public synchronized byte[] apduDisableBackgroundTracks(int timeout) {
        byte[] response = exchangeAPDU(DISABLE_BACKGROUND, timeout);
        if (isOK(response)) {
            background = false;
        }
        return response;
    }

    /**
     * Reads a track now.
     * @param trackNo the track number
     * @return the track data (00 LH LL data) and 90 00, or an error status
     */
    public byte[] getTrack(int trackNo) {
        byte[] command = new byte[]{(byte)0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte)trackNo, 0x00};
        return exchangeAPDU(command, globalTimeout);
    }

    /**
     * The tracks swiped since background reading was enabled. Tracks read by the card side's
     * poller are kept here until a caller clears them.
     * @param clearBuffer drop the tracks once returned
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
        if (!state) {
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }
        return readBackground(globalTimeout, clearBuffer);
    }

    private byte[] readBackground(int timeout, boolean clearBuffer) {
        byte[] response = exchangeAPDU(READ_BACKGROUND, timeout);
        if (isOK(response) && response.length > 2) {
            tracks = response;
        }
        byte[] result = (tracks != null) ? tracks : response;
        if (clearBuffer) {
            tracks = null;
        }
        return result;
    }

    /**
     * @return 1 (background) while background reading is enabled and the card side's poller
     *      runs to fetch the tracks, else 0 (on request)
     */
    public int getReadMode() {
        return (background && cardSidePolling != null && cardSidePolling.isEnabled()) ? 1 : 0;
    }

    /**
     * Toggles DTR, if it is low, to bring the stripe controller out of sleep.
     */
    public void wakeUp() {
        if (port != null && !port.isDTR()) {
            port.setDTR(false);
            port.setDTR(true);
        }
    }

    /**
     * Toggles DTR to put the stripe controller to sleep.
     */
    public void goToSleep() {
        if (port != null) {
            port.setDTR(true);
            port.setDTR(false);
        }
    }
}
