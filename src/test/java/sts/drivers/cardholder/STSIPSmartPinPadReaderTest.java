/*
 * Tests the IP smart PIN pad reader, forced as the class of each role it plays, against the pad on
 * TCP. It covers a session with a wrong PIN, a PIN entry interrupted from another thread, a
 * command given up before the pad answers, and closing during a PIN entry. After each, the test
 * checks that the link works again or is gone.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.interruptedPin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class STSIPSmartPinPadReaderTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayAndPinOverTcp() throws Exception {
        // The pad types 9999 while the card's PIN is 1234, so checkPIN expects 63C2, the ISO 7816
        // status for a failed verification with two tries left.
        STSTerminal terminal = fixture.openIPReader("9999", STSIPSmartPinPadReader.class);

        assertTrue(terminal.smartCardReader instanceof STSIPSmartPinPadReader);
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
        assertTrue(hex(terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000)).endsWith("9000"));
        terminal.cardHolderDisplay.displayMessage(9);
        // Message 9 is looked up in the registry's English strings under key "09" and appears on
        // row 1 col 1.
        assertTrue(fixture.shown().contains("DISPLAY row 1 col 1: " + terminal.registry.getLangString("en", "09")));
        assertEquals("63C2", hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
    }

    @Test
    @Timeout(30)
    void anInterruptedPinEntryIsCancelledAndTheLinkReconnects() throws Exception {
        // With an empty PIN list the pad types nothing, so the PIN entry waits until
        // interruptedPin interrupts the transport layer.
        STSTerminal terminal = fixture.openIPReader("", STSIPSmartPinPadReader.class);

        assertEquals("8E0B", hex(interruptedPin(terminal, 500)));
        // An ATR after the cancelled entry shows that the link is usable again.
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
    }

    @Test
    @Timeout(30)
    void anAnswerTooLateIsNotTakenForTheNextCommands() throws Exception {
        STSTerminal terminal = fixture.openIPReader("", STSIPSmartPinPadReader.class);
        // a key wait of 1 s on the pad, given up by the reader after 0.3 s
        byte[] getKey = {(byte)0xFF, 0x09, 0x00, 0x00, 0x02, 0x03, (byte)0xE8, 0x00};

        // The key wait data 03 E8 asks for 1000 ms, but the reader gives up at 300 ms with 8E00.
        assertEquals("8E00", hex(terminal.smartCardReader.exchangeAPDU(getKey, 300)));
        // The pad's late key answer must not be read as the reply to cardOn, so the ATR with 9000
        // shows the stale answer was skipped.
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
    }

    @Test
    @Timeout(30)
    void closingDuringAPinEntryLeavesNoLinkOpen() throws Exception {
        final STSTerminal terminal = fixture.openIPReader("", STSIPSmartPinPadReader.class);
        terminal.smartCardReader.cardOn();
        // checkPIN blocks on its own thread because the pad types nothing, which leaves the test
        // thread free to close the reader.
        Thread pinEntry = new Thread(() -> terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0));
        pinEntry.start();
        Thread.sleep(500);
        terminal.smartCardReader.close();
        // The join is capped at 5 s, so a PIN entry that never returns cannot hang the test.
        pinEntry.join(5000);

        // A null soc after close means the waiting PIN entry did not reopen the link.
        assertNull(((STSIPSmartCardReader)terminal.smartCardReader).soc);
    }
}
