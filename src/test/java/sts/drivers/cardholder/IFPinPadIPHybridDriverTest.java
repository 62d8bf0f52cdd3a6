/*
 * Runs IFPinPadIPHybridDriver against an IF7505IPPinPad device through the fixture's IP setup,
 * then passes track 2 to the fixture's assertSentinels.
 */
package sts.drivers.cardholder;

import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.assertSentinels;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.IF7505IPPinPad;
import sts.businesslogic.STSTerminal;

class IFPinPadIPHybridDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheLengthFraming() throws Exception {
        // The pad takes PIN 1234 from its settings.
        STSTerminal terminal = fixture.openIPDevice(IF7505IPPinPad::new, settings("pin", "1234"),
            "config/IFPinPadIPHybridDriver.properties");
        fixture.jobs(terminal, IFPinPadIPHybridDriver.class, HELLO);

        assertSentinels(terminal.magStripeReader.getTrack(2));
    }
}
