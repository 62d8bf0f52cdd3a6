/*
 * Tests the Verifone MX870 driver through the fixture's shared jobs and track read, then checks a
 * non-ASCII display text. The static jobs helper is also called by the DLE variant's test, so a
 * change to it applies to both drivers.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.hex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;
import stubs.devices.VerifoneMX870PinPad;

class VerifoneMX870DriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /** The jobs and track, and text in a code table, which goes to the pad as UTF-8 (its table 0). */
    static void jobs(PinPadFixture fixture, PinPadFixture.SerialDevice device, String config, Class driver) throws Exception {
        STSTerminal terminal = fixture.jobsAndTrack(device, config, driver);

        // É lies outside ASCII, so if the driver and the pad disagree on the encoding, the pad
        // shows a different character and the next check fails.
        assertEquals("9000", hex(terminal.cardHolderDisplay.displayText(1, 1, 3, "CAF\u00c9", false)));
        assertTrue(fixture.shown().contains("DISPLAY row 3 col 1: CAF\u00c9"));
    }

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheAcknowledgedFraming() throws Exception {
        jobs(fixture, VerifoneMX870PinPad::new, "config/VerifoneMX870Driver.properties", VerifoneMX870Driver.class);
    }
}
