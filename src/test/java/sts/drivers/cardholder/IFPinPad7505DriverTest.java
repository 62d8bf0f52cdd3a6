package sts.drivers.cardholder;

import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

class IFPinPad7505DriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheLinkProtocol() throws Exception {
        // no reset: its 5 s wait is the HTEC SPP test's; the link is set up all the same
        HTECSPPDriverTest.jobs(fixture, "config/IFPinPad7505Driver.properties", settings("TerminalSupressReset", "true"),
            IFPinPad7505Driver.class);
    }
}
