/*
 * Reuses the static jobs helper of VerifoneMX870DriverTest, including its non-ASCII display check,
 * with the DLE-framed device, properties file and driver class.
 */
package sts.drivers.cardholder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.VerifoneMX870DLEPinPad;

class VerifoneMX870DLEDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheDLEFraming() throws Exception {
        VerifoneMX870DriverTest.jobs(fixture, VerifoneMX870DLEPinPad::new, "config/VerifoneMX870DLEDriver.properties",
            VerifoneMX870DLEDriver.class);
    }
}
