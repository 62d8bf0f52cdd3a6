package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sts.drivers.cardholder.PinPadFixture.assertSentinels;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.interruptedPin;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.ProvencoPinPad;
import sts.businesslogic.STSTerminal;

class ProvencoIPDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinTrackAndCancelThroughTheHexTextFrames() throws Exception {
        STSTerminal terminal = fixture.openIPDevice(ProvencoPinPad::new, settings("pin", "1234"), "config/ProvencoIPDriver.properties");
        // the whole ten-line screen goes each time, from row 1
        fixture.jobs(terminal, ProvencoIPDriver.class, "DISPLAY row 1 col 1: \nHELLO\n");

        // not a stripe reader of the terminal, but the driver reads track 2 on request
        assertSentinels(((ProvencoIPDriver)terminal.smartCardReader).getTrack(2));

        // with no PIN left to type, an interrupted PIN entry is cancelled on the pad
        assertEquals("8E0B", hex(interruptedPin(terminal, 3000)));
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
    }

    /** A wait for the card longer than the frame's five timeout digits hold is answered at once with the card in. */
    @Test
    @Timeout(30)
    void aLongWaitForTheCardGetsTheCardStatus() throws Exception {
        STSTerminal terminal = fixture.openIPDevice(ProvencoPinPad::new, settings(), "config/ProvencoIPDriver.properties");
        assertEquals("9000", hex(terminal.smartCardReader.exchangeAPDU(new byte[] {(byte)0xFF, 0x07, 0x00, 0x01, 0x00}, 120000)));
    }
}
