/*
 * Checks the ITOS serial driver against a simulated ITOS pad on a socat pty pair. jobsAndTrack
 * opens it typing PIN 1234, runs the shared card, APDU, display and PIN checks, and reads track 2.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sts.drivers.cardholder.PinPadFixture.hex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;
import stubs.devices.ITOSPinPad;

class ITOSSerialDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinAndTrackThroughTheITOSFraming() throws Exception {
        // ITOSPinPad::new matches SerialDevice.open(PinPad, String): it is given the shared core
        // and the device end of the line.
        STSTerminal terminal = fixture.jobsAndTrack(ITOSPinPad::new, "config/ITOSSerialDriver.properties", ITOSSerialDriver.class);

        // getAtr returns the ATR alone, without the 9000 status that cardOn appends.
        assertEquals("3B600000", hex(terminal.smartCardReader.getAtr()));
    }
}
