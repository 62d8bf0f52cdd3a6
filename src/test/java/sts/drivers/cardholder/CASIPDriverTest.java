/*
 * Opens CASIPDriver against a CASPinPad device through the fixture's IP setup, runs the shared
 * jobs with PIN 1234, then reads track 2.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.CASPinPad;
import sts.businesslogic.STSTerminal;

class CASIPDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTracksThroughTheSequencedFrames() throws Exception {
        STSTerminal terminal = fixture.openIPDevice(CASPinPad::new, settings("pin", "1234"), "config/CASIPDriver.properties");
        fixture.jobs(terminal, CASIPDriver.class, HELLO);

        // the track with the LRC the driver works out
        String track2 = hex(terminal.magStripeReader.getTrack(2));
        assertTrue(track2.startsWith(TRACK2));
        // The six extra hex digits are three bytes: one LRC byte between the track and the status
        // bytes 90 00.
        assertEquals(TRACK2.length() + 6, track2.length());
        assertTrue(track2.endsWith("9000"));
    }
}
