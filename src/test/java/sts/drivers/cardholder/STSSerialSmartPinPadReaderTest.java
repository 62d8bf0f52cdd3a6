/*
 * Tests the serial smart PIN pad reader on a pty pair, forced into its roles. It runs a session
 * with card, display and PIN. It also checks what a closed reader answers, and that the line still
 * serves cardOn after an interrupted PIN entry.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.interruptedPin;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class STSSerialSmartPinPadReaderTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayAndPinOverTheSerialLine() throws Exception {
        STSTerminal terminal = fixture.openSerialReader("1234", STSSerialSmartPinPadReader.class, settings());

        assertTrue(terminal.smartCardReader instanceof STSSerialSmartPinPadReader);
        // parameterFile names noMagStripeReader for the stripe role, and the terminal ends up with
        // no magStripeReader.
        assertNull(terminal.magStripeReader);
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
        assertTrue(hex(terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000)).endsWith("9000"));
        assertEquals("9000", hex(terminal.cardHolderDisplay.displayText(3, 1, "PIN PAD", false)));
        // displayText takes the column first, so (3, 1) shows as row 1 col 3.
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 3: PIN PAD"));
        assertEquals("9000", hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
    }

    @Test
    @Timeout(30)
    void aClosedReaderAnswersTheGeneralErrorWithoutSending() throws Exception {
        STSTerminal terminal = fixture.openSerialReader("1234", STSSerialSmartPinPadReader.class, settings());
        // The reader is kept before terminal.close so it can still be called afterwards.
        STSSmartCardReader reader = terminal.smartCardReader;
        terminal.close();

        // A closed reader answers 8E81 both to cardOn and to checkPIN.
        assertEquals("8E81", hex(reader.cardOn()));
        assertEquals("8E81", hex(((STSCardHolderKeyPad)reader).checkPIN(new byte[] {0, 0}, 0)));
        // ENTER PIN missing from the pad's output is how the test checks that no PIN request was
        // sent.
        assertTrue(!fixture.shown().contains("ENTER PIN"));
    }

    @Test
    @Timeout(30)
    void anInterruptedPinEntryIsCancelledAndTheLineStaysInStep() throws Exception {
        // With an empty PIN list the pad never answers the PIN entry, so it is cut off by the
        // interrupt after 500 ms.
        STSTerminal terminal = fixture.openSerialReader("", STSSerialSmartPinPadReader.class, settings());

        assertEquals("8E0B", hex(interruptedPin(terminal, 500)));
        // An ATR after the cancel shows the serial line is still in step for the next command.
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
    }
}
