/*
 * Checks the Trintech 01 driver by running the fixture's shared card, display, PIN and track jobs
 * against a TrintechPinPad device with the TrintechDriver01 properties file.
 */
package sts.drivers.cardholder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.TrintechPinPad;

class TrintechDriver01Test {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheTrintechFraming() throws Exception {
        fixture.jobsAndTrack(TrintechPinPad::new, "config/TrintechDriver01.properties", TrintechDriver01.class);
    }
}
