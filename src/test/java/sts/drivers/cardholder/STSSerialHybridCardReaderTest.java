/*
 * Tests the serial hybrid card reader on a socat pty pair, forced into the roles it implements. It
 * reads the card, an APDU and track 2.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class STSSerialHybridCardReaderTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardAndTrackOverTheSerialLine() throws Exception {
        STSTerminal terminal = fixture.openSerialReader("1234", STSSerialHybridCardReader.class, settings());

        assertTrue(terminal.smartCardReader instanceof STSSerialHybridCardReader);
        // role removes CardHolderKeyPadClass when the class is not an STSCardHolderKeyPad, so the
        // terminal opens without a keypad.
        assertNull(terminal.cardHolderKeyPad);
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
        assertTrue(hex(terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000)).endsWith("9000"));
        // Track 2 comes back with the same 00 00 25 prefix as the IP hybrid reader.
        assertEquals("000025" + TRACK2 + "9000", hex(terminal.magStripeReader.getTrack(2)));
    }
}
