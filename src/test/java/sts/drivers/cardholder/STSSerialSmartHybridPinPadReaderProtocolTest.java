/*
 * Tests the protocol reader class from reader-serial-protocol.properties against the pad on a pty
 * pair. The pad's host end is passed as SmartCardReaderPort1. Because it is the first line,
 * parameterFile also writes it as SmartCardReaderPort0.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.padSettings;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class STSSerialSmartHybridPinPadReaderProtocolTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    static final byte[] RESET = {(byte)0xFF, 0x00, 0x00, 0x00, 0x00};

    @Test
    @Timeout(60)
    void cardPinAndBackgroundTrackThroughTheProtocolClass() throws Exception {
        String port = fixture.startSerialPad(padSettings("1234"));
        STSTerminal terminal = fixture.openTerminal("config/reader-serial-protocol.properties", settings("SmartCardReaderPort1", port), null);
        // The cast holds because the null class keeps the configuration's SmartCardReaderClass.
        STSSerialSmartHybridPinPadReaderProtocol reader = (STSSerialSmartHybridPinPadReaderProtocol)terminal.smartCardReader;

        // a reset that the pad accepts turns on background stripe reading, and the pad swipes
        assertEquals("9000", hex(reader.exchangeAPDU(RESET, 10000)));
        // Read mode 1 is what the reader reports once the pad has accepted the reset.
        assertEquals(1, reader.getReadMode());
        assertEquals("3B6000009000", hex(reader.cardOn()));
        assertTrue(hex(reader.exchangeAPDU(SELECT_VISA, 10000)).endsWith("9000"));
        // The reader also plays the keypad role, so the PIN is checked on the reader object
        // itself.
        assertEquals("9000", hex(reader.checkPIN(new byte[] {0, 0}, 0)));
        // Unlike the hybrid readers, this class returns track 2 without a prefix, only the track
        // data and 9000.
        assertEquals(TRACK2 + "9000", hex(reader.getTrack(2)));
    }
}
