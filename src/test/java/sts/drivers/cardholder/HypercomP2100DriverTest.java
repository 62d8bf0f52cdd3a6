/*
 * Runs the Hypercom jobs helper for model P2100, so the driver reads
 * config/HypercomP2100Driver.properties.
 */
package sts.drivers.cardholder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

class HypercomP2100DriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayAndPinThroughTheNativeCommands() throws Exception {
        HypercomH2100DriverTest.jobs(fixture, "P2100", HypercomP2100Driver.class);
    }
}
