/*
 * Runs the fixture's shared card, display, PIN and track sequence for ArgonDriver against an
 * ArgonPinPad device, configured by config/ArgonDriver.properties.
 */
package sts.drivers.cardholder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.ArgonPinPad;

class ArgonDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheArgonFraming() throws Exception {
        fixture.jobsAndTrack(ArgonPinPad::new, "config/ArgonDriver.properties", ArgonDriver.class);
    }
}
