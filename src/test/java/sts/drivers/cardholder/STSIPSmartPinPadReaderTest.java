package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.businesslogic.STSTerminal;

class STSIPSmartPinPadReaderTest {

    final PinPadFixture fixture = new PinPadFixture();

    @AfterEach
    void stop() throws Exception {
        fixture.stop();
    }

    @Test
    @Timeout(60)
    void cardDisplayAndPinOverTcp() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderIPPort", String.valueOf(fixture.startIPPad(PinPadFixture.padSettings("9999"))));
        STSTerminal terminal = fixture.openTerminal("config/reader-ip.properties", changes,
            STSIPSmartPinPadReader.class);

        assertTrue(terminal.smartCardReader instanceof STSIPSmartPinPadReader);
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
        assertTrue(PinPadFixture.hex(terminal.smartCardReader.exchangeAPDU(
            STSSerialSmartHybridPinPadReaderTest.SELECT_VISA, 10000)).endsWith("9000"));
        terminal.cardHolderDisplay.displayMessage(9);
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 1: " + terminal.registry.getLangString("en", "09")));
        assertEquals("63C2", PinPadFixture.hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
    }

    @Test
    @Timeout(30)
    void anInterruptedPinEntryIsCancelledAndTheLinkReconnects() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderIPPort", String.valueOf(fixture.startIPPad(PinPadFixture.padSettings(""))));
        final STSTerminal terminal = fixture.openTerminal("config/reader-ip.properties", changes,
            STSIPSmartPinPadReader.class);
        terminal.smartCardReader.cardOn();
        final byte[][] answer = new byte[1][];
        Thread pinEntry = new Thread() {
            public void run() {
                answer[0] = terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0);
            }
        };
        pinEntry.start();
        Thread.sleep(500);
        terminal.smartCardReader.interruptTransportLayer();
        pinEntry.join(5000);

        assertEquals("8E0B", PinPadFixture.hex(answer[0]));
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
    }
}
