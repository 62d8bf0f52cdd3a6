/*
 * Tests the IP hybrid reader against the PIN pad on a free TCP port of 127.0.0.1. The null class
 * keeps the configuration's classes. One test runs a full session; the other closes the socket
 * under the reader and expects the next command to work.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class STSIPSmartHybridPinPadReaderTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackOverTcp() throws Exception {
        STSTerminal terminal = fixture.openIPReader("1234", null);

        assertTrue(terminal.smartCardReader instanceof STSIPSmartHybridPinPadReader);
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
        assertTrue(hex(terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000)).endsWith("9000"));
        // displayText takes the column first and then the row, so (1, 1) shows in the pad's log as
        // row 1 col 1.
        assertEquals("9000", hex(terminal.cardHolderDisplay.displayText(1, 1, "HELLO IP", true)));
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 1: HELLO IP"));
        assertEquals("9000", hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
        // This driver puts the bytes 00 00 25 ahead of the track data and 9000.
        assertEquals("000025" + TRACK2 + "9000", hex(terminal.magStripeReader.getTrack(2)));
    }

    @Test
    @Timeout(30)
    void aDroppedLinkIsReconnectedOnTheNextExchange() throws Exception {
        STSTerminal terminal = fixture.openIPReader("1234", null);
        ((STSIPSmartCardReader)terminal.smartCardReader).soc.close();

        // soc was closed behind the reader's back, so an ATR here shows the reader opened the link
        // again on its own.
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
    }
}
