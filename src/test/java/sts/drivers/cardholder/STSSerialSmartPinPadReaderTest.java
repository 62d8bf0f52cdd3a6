package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.businesslogic.STSTerminal;

class STSSerialSmartPinPadReaderTest {

    final PinPadFixture fixture = new PinPadFixture();

    @AfterEach
    void stop() throws Exception {
        fixture.stop();
    }

    @Test
    @Timeout(60)
    void cardDisplayAndPinOverTheSerialLine() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("1234")));
        STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes,
            STSSerialSmartPinPadReader.class);

        assertTrue(terminal.smartCardReader instanceof STSSerialSmartPinPadReader);
        assertNull(terminal.magStripeReader);
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
        assertTrue(PinPadFixture.hex(terminal.smartCardReader.exchangeAPDU(
            STSSerialSmartHybridPinPadReaderTest.SELECT_VISA, 10000)).endsWith("9000"));
        assertEquals("9000", PinPadFixture.hex(terminal.cardHolderDisplay.displayText(3, 1, "PIN PAD", false)));
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 3: PIN PAD"));
        assertEquals("9000", PinPadFixture.hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
    }

    @Test
    @Timeout(30)
    void aClosedReaderAnswersTheGeneralErrorWithoutSending() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("1234")));
        STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes,
            STSSerialSmartPinPadReader.class);
        STSSmartCardReader reader = terminal.smartCardReader;
        terminal.close();

        assertEquals("8E81", PinPadFixture.hex(reader.cardOn()));
        assertEquals("8E81", PinPadFixture.hex(((STSCardHolderKeyPad)reader).checkPIN(new byte[] {0, 0}, 0)));
        assertTrue(!fixture.shown().contains("ENTER PIN"));
    }

    @Test
    @Timeout(30)
    void anInterruptedPinEntryReturnsAndTheLineStaysInStep() throws Exception {
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", fixture.startSerialPad(PinPadFixture.padSettings("")));
        final STSTerminal terminal = fixture.openTerminal("config/reader-serial.properties", changes,
            STSSerialSmartPinPadReader.class);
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

        assertEquals("8E00", PinPadFixture.hex(answer[0]));
        assertEquals("3B6000009000", PinPadFixture.hex(terminal.smartCardReader.cardOn()));
    }
}
