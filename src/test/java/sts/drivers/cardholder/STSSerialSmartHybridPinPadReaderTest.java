/*
 * Tests the serial smart hybrid reader from reader-serial.properties against the pad on a pty
 * pair. It runs a full session with a wrong PIN and then the right one. It also covers an event
 * listener told of the inserted card, and a short timeout once the pad stops answering.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;
import sts.common.STSEvent;
import sts.common.STSEventListener;

class STSSerialSmartHybridPinPadReaderTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackOverTheSerialLine() throws Exception {
        // The null class keeps the configuration's classes, and settings() with no pairs changes
        // nothing.
        STSTerminal terminal = fixture.openSerialReader("9999,1234", null, settings());

        assertTrue(terminal.smartCardReader instanceof STSSerialSmartHybridPinPadReader);
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
        // The ATR here is cardOn's answer without its trailing 9000.
        assertEquals("3B600000", hex(terminal.smartCardReader.getAtr()));
        byte[] fci = terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000);
        assertEquals("6F", hex(new byte[] {fci[0]}));
        assertTrue(hex(fci).endsWith("9000"));

        assertEquals("9000", hex(terminal.cardHolderDisplay.displayText(1, 2, "HELLO", true)));
        assertTrue(fixture.shown().contains("DISPLAY row 2 col 1: HELLO"));
        terminal.cardHolderDisplay.displayMessage(2);
        // Message 2 is looked up under key "02" and is always shown from row 1 col 1.
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 1: " + terminal.registry.getLangString("en", "02")));

        // the pad types a wrong PIN, then the right one
        assertEquals("63C2", hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
        // The second checkPIN takes the next PIN in the list, 1234, which is the card's PIN.
        assertEquals("9000", hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));

        assertEquals("000025" + TRACK2 + "9000", hex(terminal.magStripeReader.getTrack(2)));
    }

    @Test
    @Timeout(30)
    void anEventListenerHearsTheCardThatIsIn() throws Exception {
        STSTerminal terminal = fixture.openSerialReader("1234", null, settings());
        // Events arrive on the reader's thread, so a blocking queue hands them to the test, and
        // poll waits at most 5 s.
        final LinkedBlockingQueue statuses = new LinkedBlockingQueue();
        STSEventListener listener = new STSEventListener() {
            public void eventOccurred(STSEvent e) {
                statuses.add(Integer.valueOf(e.getStatus()));
            }
        };
        terminal.smartCardReader.addEventListener(listener);

        // The first status heard must be 2, the value this test takes for a card that is in.
        assertEquals(Integer.valueOf(2), statuses.poll(5, TimeUnit.SECONDS));
        // Removing the listener stops later events from reaching a finished test.
        terminal.smartCardReader.removeEventListener(listener);
    }

    @Test
    @Timeout(30)
    void aSilentReaderIsReportedNotResponding() throws Exception {
        // A 300 ms timeout keeps the wait short. stopPad stops the pad from answering and pauses
        // 400 ms, but leaves the pty lines open.
        STSTerminal terminal = fixture.openSerialReader("1234", null, settings("SmartCardReaderTimeout", "300"));
        fixture.stopPad();

        // With no reply before the timeout, cardOn returns 8E00 instead of blocking.
        assertEquals("8E00", hex(terminal.smartCardReader.cardOn()));
    }
}
