/*
 * Tests the Omron V2XF driver with a card reader on a pty and a PIN pad on TCP, both simulated
 * over one PinPad core, so both act on the same card. open builds this set-up and is reused by the
 * V4BF test. One test runs the shared jobs, then reads track 2 with its sentinels. The other
 * ejects the card and expects the reader to see it out.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.assertSentinels;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.OmronReader;
import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;
import sts.businesslogic.STSTerminal;

class OmronV2XFDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /** The reader on a pty with the PIN pad beside it on TCP, both over one device core. */
    static STSTerminal open(PinPadFixture fixture, String config) throws Exception {
        // One core typing PIN 1234 backs both devices, so the card in the reader is the one the
        // pad verifies PINs against.
        PinPad core = fixture.pad(settings("pin", "1234"));
        // This is the first line, so parameterFile writes its host end as SmartCardReaderPort0,
        // which is where the terminal finds the reader.
        final OmronReader reader = new OmronReader(core, fixture.line()[1]);
        fixture.start(reader, reader::stop);
        final IPPinPad pinPad = new IPPinPad(core, 0);
        fixture.start(pinPad, pinPad::stop);
        // The pad binds port 0, so its real port is known only after this call and is handed to
        // the configuration as a setting change.
        return fixture.openTerminal(config, settings("SmartCardReaderIPPort", String.valueOf(pinPad.getPort())));
    }

    @Test
    @Timeout(60)
    void cardStripeThroughTheOmronLinkDisplayAndPinOnThePad() throws Exception {
        STSTerminal terminal = open(fixture, "config/OmronV2XFDriver.properties");
        fixture.jobs(terminal, OmronV2XFDriver.class, HELLO);

        // read at insertion, handed out as ; data ? LRC
        assertSentinels(terminal.magStripeReader.getTrack(2));
    }

    @Test
    @Timeout(60)
    void aCardReturnedToTheCardholderIsOut() throws Exception {
        STSTerminal terminal = open(fixture, "config/OmronV2XFDriver.properties");
        // The card is in from the start, so the eject below has a card to return.
        assertTrue(terminal.smartCardReader.isCardIn());
        // eject front
        assertEquals("9000", hex(terminal.smartCardReader.exchangeAPDU(new byte[] {(byte)0xFF, 0x07, 0x01, 0x00, 0x00}, 10000)));
        assertTrue(terminal.smartCardReader.isCardOut());
    }
}
