package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.freePort;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.DioneIPPinPad;

class DioneIPDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /**
     * Starts the pad, which connects to a free port of 127.0.0.1, and opens a terminal listening
     * there. A reader keeps the serial number it took for good, so each test's pad has its own.
     */
    private STSIPSmartCardReader open(Properties settings, String serial) throws Exception {
        int port = freePort();
        settings.setProperty("serial", serial);
        settings.setProperty("swipe", "true");
        final DioneIPPinPad device = new DioneIPPinPad(fixture.pad(settings), settings, new PrintStream(fixture.shown, true), port);
        fixture.start(device, device::stop);
        fixture.openTerminal("config/DioneIPDriver.properties", settings("SmartCardReaderIPPort", String.valueOf(port)));
        assertTrue(fixture.shown().contains("connected"));
        return (STSIPSmartCardReader)fixture.terminal.smartCardReader;
    }

    @Test
    @Timeout(60)
    void thePadConnectsInAndTakesCardPinAndKey() throws Exception {
        STSIPSmartCardReader reader = open(settings("pin", "9999,1234", "keys", "5"), "DIONE042");
        DioneDriverTest.saleData(fixture.terminal);

        // the first card status poll arms the card events
        assertTrue(reader.isCardIn());
        // this pad asks again after the wrong PIN itself
        fixture.jobs(fixture.terminal, DioneIPDriver.class, HELLO);
        assertTrue(fixture.shown().contains("INCORRECT PIN"));
        assertEquals("359000", hex(reader.exchangeAPDU(DioneDriverTest.KEY, 10000)));
    }

    @Test
    @Timeout(60)
    void aCardSwipedWithNoChipCardInGivesItsTrack() throws Exception {
        final STSIPSmartCardReader reader = open(settings("pin", "1234", "card.inserted", "false"), "DIONE043");

        assertEquals("8E0D", hex(reader.getBackgroundTracks(false)));
        assertTrue(reader.isCardOut());
        assertEquals(TRACK2 + "9000", DioneDriverTest.swipedTrack(reader, () -> reader.getBackgroundTracks(false)));
    }
}
