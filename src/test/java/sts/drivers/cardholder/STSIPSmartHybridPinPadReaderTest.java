package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.businesslogic.STSTerminal;

class STSIPSmartHybridPinPadReaderTest {

    final PinPadFixture fixture = new PinPadFixture();

    @AfterEach
    void stop() throws Exception {
        fixture.stop();
    }

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackOverTcp() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderIPPort", String.valueOf(fixture.startIPPad(PinPadFixture.padSettings("1234"))));
        STSTerminal terminal = fixture.openTerminal("config/reader-ip.properties", changes, null);

        assertTrue(terminal.smartCardReader instanceof STSIPSmartHybridPinPadReader);
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
        assertTrue(PinPadFixture.hex(terminal.smartCardReader.exchangeAPDU(
            STSSerialSmartHybridPinPadReaderTest.SELECT_VISA, 10000)).endsWith("9000"));
        assertEquals("9000", PinPadFixture.hex(terminal.cardHolderDisplay.displayText(1, 1, "HELLO IP", true)));
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 1: HELLO IP"));
        assertEquals("9000", PinPadFixture.hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
        assertEquals("000025" + STSSerialSmartHybridPinPadReaderTest.TRACK2 + "9000",
            PinPadFixture.hex(terminal.magStripeReader.getTrack(2)));
    }

    @Test
    @Timeout(30)
    void aDroppedLinkIsReconnectedOnTheNextExchange() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderIPPort", String.valueOf(fixture.startIPPad(PinPadFixture.padSettings("1234"))));
        STSTerminal terminal = fixture.openTerminal("config/reader-ip.properties", changes, null);
        ((STSIPSmartCardReader)terminal.smartCardReader).soc.close();

        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
    }
}
