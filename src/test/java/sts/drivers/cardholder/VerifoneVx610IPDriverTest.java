package sts.drivers.cardholder;

import static sts.drivers.cardholder.PinPadFixture.assertSentinels;
import static sts.drivers.cardholder.PinPadFixture.freePort;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.VerifoneVxPinPad;
import sts.businesslogic.STSTerminal;

class VerifoneVx610IPDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /**
     * The terminal listens on a free port of its own and the device stand-in connects in, plain or
     * in TLS with the key store given; ATR, APDU, text, PIN and a swiped track go through the RQ/RP
     * messages.
     */
    static void jobs(PinPadFixture fixture, String config, Properties changes, String keyStore, Class driver) throws Exception {
        int port = freePort();
        Properties settings = settings("pin", "1234", "serial", "12345678");
        final VerifoneVxPinPad device = new VerifoneVxPinPad(fixture.pad(settings), settings, port, keyStore, "secret");
        fixture.start(device, device::stop);
        changes.setProperty("SmartCardReaderIPPort", String.valueOf(port));
        STSTerminal terminal = fixture.openTerminal(config, changes);

        fixture.jobs(terminal, driver, ": HELLO");
        // ; data ? LRC
        assertSentinels(terminal.magStripeReader.getTrack(2));
    }

    @Test
    @Timeout(60)
    void theReaderConnectsInAndIsTakenByItsSerialNumber() throws Exception {
        jobs(fixture, "config/VerifoneVx610IPDriver.properties", new Properties(), null, VerifoneVx610IPDriver.class);
    }
}
