package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.businesslogic.STSTerminal;

class STSSerialSmartHybridPinPadReaderProtocolTest {

    static final byte[] RESET = {(byte)0xFF, 0x00, 0x00, 0x00, 0x00};

    final PinPadFixture fixture = new PinPadFixture();

    @AfterEach
    void stop() throws Exception {
        fixture.stop();
    }

    @Test
    @Timeout(60)
    void cardPinAndBackgroundTrackThroughTheProtocolClass() throws Exception {
        String port = fixture.startSerialPad(PinPadFixture.padSettings("1234"));
        Properties changes = new Properties();
        changes.setProperty("SmartCardReaderPort0", port);
        changes.setProperty("SmartCardReaderPort1", port);
        STSTerminal terminal = fixture.openTerminal("config/reader-serial-protocol.properties", changes, null);
        STSSerialSmartHybridPinPadReaderProtocol reader = (STSSerialSmartHybridPinPadReaderProtocol)terminal.smartCardReader;

        // a reset that the pad accepts turns on background stripe reading, and the pad swipes
        assertEquals("9000", PinPadFixture.hex(reader.exchangeAPDU(RESET, 10000)));
        assertEquals(1, reader.getReadMode());
        assertEquals("3B6000009000", PinPadFixture.hex(reader.cardOn()));
        assertTrue(PinPadFixture.hex(reader.exchangeAPDU(STSSerialSmartHybridPinPadReaderTest.SELECT_VISA, 10000)).endsWith("9000"));
        assertEquals("9000", PinPadFixture.hex(reader.checkPIN(new byte[] {0, 0}, 0)));
        assertEquals(STSSerialSmartHybridPinPadReaderTest.TRACK2 + "9000", PinPadFixture.hex(reader.getTrack(2)));
    }
}
