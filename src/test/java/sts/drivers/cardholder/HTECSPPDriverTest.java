/*
 * Opens a serial IF7505PinPad under the driver and configuration the caller names. After the
 * shared jobs it checks the ATR and track 2. IFPinPad7505DriverTest reuses the helper with its own
 * configuration and property changes.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;
import stubs.devices.IF7505PinPad;

class HTECSPPDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /**
     * The 7505 link protocol: the jobs, the ATR, and the stripe's 4-bit characters, which come back
     * as ASCII between the sentinels, with the LRC.
     */
    static void jobs(PinPadFixture fixture, String config, Properties changes, Class driver) throws Exception {
        STSTerminal terminal = fixture.openSerialDevice(IF7505PinPad::new, settings("pin", "1234"), config, changes);
        fixture.jobs(terminal, driver, HELLO);

        assertEquals("3B600000", hex(terminal.smartCardReader.getAtr()));
        // ISO-8859-1 maps each byte to one character, so the sentinels and digits can be compared
        // as text.
        String track = new String(terminal.magStripeReader.getTrack(2), "ISO-8859-1");
        assertTrue(track.startsWith(";4000123456789017=28122010000000000000?"), track);
        // The same bytes, taken as hex, end with the status 90 00.
        assertTrue(hex(terminal.magStripeReader.getTrack(2)).endsWith("9000"));
    }

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheLinkProtocol() throws Exception {
        jobs(fixture, "config/HTECSPPDriver.properties", new Properties(), HTECSPPDriver.class);
    }
}
