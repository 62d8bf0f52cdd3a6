package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.businesslogic.STSTerminal;

class STSSerialHybridCardReaderTest {

    final PinPadFixture fixture = new PinPadFixture();

    @AfterEach
    void stop() throws Exception {
        fixture.stop();
    }

    @Test
    @Timeout(60)
    void cardAndTrackOverTheSerialLine() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("1234")));
        STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes,
            STSSerialHybridCardReader.class);

        assertTrue(terminal.smartCardReader instanceof STSSerialHybridCardReader);
        assertNull(terminal.cardHolderKeyPad);
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
        assertTrue(PinPadFixture.hex(terminal.smartCardReader.exchangeAPDU(
            STSSerialSmartHybridPinPadReaderTest.SELECT_VISA, 10000)).endsWith("9000"));
        assertEquals("000025" + STSSerialSmartHybridPinPadReaderTest.TRACK2 + "9000",
            PinPadFixture.hex(terminal.magStripeReader.getTrack(2)));
    }
}
