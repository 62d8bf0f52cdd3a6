package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.businesslogic.STSTerminal;
import sts.common.STSEvent;
import sts.common.STSEventListener;

class STSSerialSmartHybridPinPadReaderTest {

    static final byte[] SELECT_VISA = {0x00, (byte)0xA4, 0x04, 0x00, 0x07,
        (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x00};
    static final String TRACK2 = PinPadFixture.hex("4000123456789017=28122010000000000000".getBytes());

    final PinPadFixture fixture = new PinPadFixture();

    @AfterEach
    void stop() throws Exception {
        fixture.stop();
    }

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackOverTheSerialLine() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("9999,1234")));
        STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes, null);

        assertTrue(terminal.smartCardReader instanceof STSSerialSmartHybridPinPadReader);
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
        assertEquals("3B600000", PinPadFixture.hex(terminal.smartCardReader.getAtr()));
        byte[] fci = terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000);
        assertEquals("6F", PinPadFixture.hex(new byte[] {fci[0]}));
        assertTrue(PinPadFixture.hex(fci).endsWith("9000"));

        assertEquals("9000", PinPadFixture.hex(terminal.cardHolderDisplay.displayText(1, 2, "HELLO", true)));
        assertTrue(fixture.shown().contains("DISPLAY row 2 col 1: HELLO"));
        terminal.cardHolderDisplay.displayMessage(2);
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 1: " + terminal.registry.getLangString("en", "02")));

        // the pad types a wrong PIN, then the right one
        assertEquals("63C2", PinPadFixture.hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
        assertEquals("9000", PinPadFixture.hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));

        assertEquals("000025" + TRACK2 + "9000", PinPadFixture.hex(terminal.magStripeReader.getTrack(2)));
    }

    @Test
    @Timeout(30)
    void anEventListenerHearsTheCardThatIsIn() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("1234")));
        STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes, null);
        final LinkedBlockingQueue statuses = new LinkedBlockingQueue();
        STSEventListener listener = new STSEventListener() {
            public void eventOccurred(STSEvent e) {
                statuses.add(Integer.valueOf(e.getStatus()));
            }
        };
        terminal.smartCardReader.addEventListener(listener);

        assertEquals(Integer.valueOf(2), statuses.poll(5, TimeUnit.SECONDS));
        terminal.smartCardReader.removeEventListener(listener);
    }

    @Test
    @Timeout(30)
    void aSilentReaderIsReportedNotResponding() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("1234")));
        changes.setProperty("SmartCardReaderTimeout", "300");
        STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes, null);
        fixture.stopPad();

        assertEquals("8E00", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
    }
}
