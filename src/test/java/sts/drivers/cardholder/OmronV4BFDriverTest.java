/*
 * Runs the shared jobs against the Omron V4BF driver. It uses the V2XF test's reader-and-pad
 * set-up with the V4BF configuration.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class OmronV4BFDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardThroughTheOmronLinkDisplayAndPinOnThePad() throws Exception {
        STSTerminal terminal = OmronV2XFDriverTest.open(fixture, "config/OmronV4BFDriver.properties");

        // Checks that the card is already inserted before jobs powers it on.
        assertTrue(terminal.smartCardReader.isCardIn());
        fixture.jobs(terminal, OmronV4BFDriver.class, HELLO);
    }
}
