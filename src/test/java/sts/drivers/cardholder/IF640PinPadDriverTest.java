/*
 * Tests IF640PinPadDriver over a serial line with a pad on which the PIN is typed key by key.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;
import stubs.devices.IF640PinPad;

class IF640PinPadDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayAndPinTypedKeyByKey() throws Exception {
        // The keys setting presses 1, 2, 3, 4 and enter one at a time.
        STSTerminal terminal = fixture.openSerialDevice(IF640PinPad::new, settings("keys", "1,2,3,4,enter"),
            "config/IF640PinPadDriver.properties");

        // No stripe reader is created for this configuration.
        assertNull(terminal.magStripeReader);
        fixture.jobs(terminal, IF640PinPadDriver.class, HELLO);
        assertTrue(fixture.shown().contains("PIN OK"));
    }
}
