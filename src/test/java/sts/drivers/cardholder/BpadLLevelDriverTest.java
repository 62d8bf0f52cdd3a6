/*
 * Drives BpadLLevelDriver with one simulated pad core behind two lines: one for the card and
 * display device, one for a serial stripe reader. It then checks a display call and a track read.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.BpadPinPad;
import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;
import sts.businesslogic.STSTerminal;

class BpadLLevelDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinThroughTheLLevelLinkAndTrackFromTheStripeReaderLine() throws Exception {
        PinPad core = fixture.pad(settings("pin", "1234"));
        // Each line is a pair of ends. The devices take index 1, and the stripe line's index 0 is
        // given to the terminal as SmartCardReaderPort1.
        String[] cardLine = fixture.line();
        String[] stripeLine = fixture.line();
        // Both devices share core, so the PIN 1234 and the swiped track come from the same pad
        // settings.
        final BpadPinPad device = new BpadPinPad(core, cardLine[1]);
        fixture.start(device, device::stop);
        final SerialPinPad stripeReader = new SerialPinPad(core, stripeLine[1]);
        fixture.start(stripeReader, stripeReader::stop);
        STSTerminal terminal = fixture.openTerminal("config/BpadLLevelDriver.properties", settings("SmartCardReaderPort1", stripeLine[0]));

        fixture.jobs(terminal, BpadLLevelDriver.class, HELLO);
        // a word of the blocked list that is no text of the language file is not shown
        assertEquals("8E04", hex(terminal.cardHolderDisplay.displayText(1, 2, "YOUR PIN", false)));

        terminal.magStripeReader.openMsr();
        assertEquals("000025" + TRACK2 + "9000", hex(terminal.magStripeReader.getTrack(2)));
    }
}
