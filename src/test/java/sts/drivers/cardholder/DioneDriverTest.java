package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.io.PrintStream;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.DionePinPad;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;

class DioneDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /** Takes a key within 5 s. */
    static final byte[] KEY = {(byte)0xFF, 0x09, 0x00, 0x00, 0x02, 0x13, (byte)0x88, 0x00};

    /** The Dione stand-in on a line of the fixture, its pad typing the PINs and keys given. */
    static void startDione(PinPadFixture fixture, String pins, String keys, Properties settings) throws Exception {
        settings.setProperty("pin", pins);
        settings.setProperty("keys", keys);
        settings.setProperty("swipe", "true");
        serve(fixture, new DionePinPad(fixture.pad(settings), settings, new PrintStream(fixture.shown, true)));
    }

    /** Serves a Dione block device on a line of the fixture. */
    static void serve(PinPadFixture fixture, final DionePinPad device) throws Exception {
        final String line = fixture.line()[1];
        fixture.start(() -> {
            try {
                device.serveSerial(line);
            }
            catch (Exception e) {
                // the line is gone
            }
        }, device::stop);
    }

    /** The transaction data the PIN entry shows: amount, currency, label, type. */
    static void saleData(STSTerminal terminal) throws Exception {
        terminal.terminalData.put("9F02", new STSBerTlv("9F02", 6, new byte[] {0, 0, 0, 0, 0x10, 0}));
        terminal.terminalData.put("5F2A", new STSBerTlv("5F2A", 2, new byte[] {0x08, 0x26}));
        terminal.terminalData.put("DF27", new STSBerTlv("DF27", 4, "VISA".getBytes()));
        terminal.terminalData.put("9C", new STSBerTlv("9C", 1, new byte[] {0}));
    }

    /** Polls the card status (which takes in the events) until the swipe's track 2 is read. */
    static String swipedTrack(STSSmartCardReader reader, Supplier<byte[]> backgroundTracks) throws Exception {
        String track = "";
        long deadline = System.currentTimeMillis() + 5000;
        while (!track.endsWith("9000") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            reader.getCardStatus();
            track = hex(backgroundTracks.get());
        }
        return track;
    }

    static String swipedTrack(STSSerialSmartCardReader reader) throws Exception {
        return swipedTrack(reader, () -> reader.getBackgroundTracks(false));
    }

    @Test
    @Timeout(60)
    void aKeyIsTakenWithinAShortWait() throws Exception {
        startDione(fixture, "", "5", settings());
        STSTerminal terminal = fixture.openTerminal("config/DioneDriver.properties", settings());
        // takes a key within 500 ms
        byte[] key = {(byte)0xFF, 0x09, 0x00, 0x00, 0x02, 0x01, (byte)0xF4, 0x00};
        assertEquals("359000", hex(terminal.smartCardReader.exchangeAPDU(key, 10000)));
    }

    @Test
    @Timeout(60)
    void cardDisplayPinKeyAndTrackThroughTheDioneBlocks() throws Exception {
        startDione(fixture, "9999,1234", "5", settings());
        STSTerminal terminal = fixture.openTerminal("config/DioneDriver.properties", settings());
        saleData(terminal);

        // background stripe reading on; the card status arms the events, and the card and its ATR
        // come as an event (the swipe follows a second later)
        STSSerialSmartCardReader reader = (STSSerialSmartCardReader)terminal.smartCardReader;
        assertEquals("8E0D", hex(reader.getBackgroundTracks(false)));
        assertTrue(terminal.smartCardReader.isCardIn());
        // a wrong PIN is reported with the card's status, then the right one is taken
        fixture.jobs(terminal, DioneDriver.class, HELLO, "63C2", "9000");
        assertEquals("359000", hex(terminal.smartCardReader.exchangeAPDU(KEY, 10000)));

        assertEquals(TRACK2 + "9000", swipedTrack(reader));
    }
}
