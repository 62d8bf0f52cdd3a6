/*
 * Serves a VerifoneVx7816PinPad through DioneDriverTest's helpers and checks card, display, PIN,
 * key, track and receipt printer commands. All of these go through the smart card reader's APDU
 * path. The device prints its display and printer lines to the fixture's shown stream, and the
 * printer assertions read that stream back.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import stubs.devices.VerifoneVx7816PinPad;
import sts.businesslogic.STSTerminal;

class VerifoneVx7816DriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void cardDisplayPinKeyTrackAndPrinter() throws Exception {
        // The pad enters the two PINs in turn, 9999 and then 1234; the jobs call below expects the
        // status 63C2 and then 9000.
        Properties settings = settings("pin", "9999,1234", "keys", "7", "swipe", "true");
        DioneDriverTest.serve(fixture, new VerifoneVx7816PinPad(fixture.pad(settings), settings, new PrintStream(fixture.shown, true)));
        STSTerminal terminal = fixture.openTerminal("config/VerifoneVx7816Driver.properties", settings());
        DioneDriverTest.saleData(terminal);
        // The cast is needed because getBackgroundTracks exists on the serial reader class, not on
        // the terminal's reader type.
        STSSerialSmartCardReader reader = (STSSerialSmartCardReader)terminal.smartCardReader;

        assertEquals("8E0D", hex(reader.getBackgroundTracks(false)));
        assertTrue(terminal.smartCardReader.isCardIn());
        fixture.jobs(terminal, VerifoneVx7816Driver.class, HELLO, "63C2", "9000");
        assertEquals("379000", hex(terminal.smartCardReader.exchangeAPDU(DioneDriverTest.KEY, 10000)));
        assertEquals(TRACK2 + "9000", DioneDriverTest.swipedTrack(reader));

        // centred in the line length of each font: standard, double width, standard; then a paper
        // feed of 4 half lines
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write(new byte[] {0x1B, 0x17});
        text.write("RECEIPT\n".getBytes());
        text.write(new byte[] {0x1B, 0x1C});
        text.write("TOTAL 10.00\n".getBytes());
        text.write(new byte[] {0x1B, (byte)0xFF});
        text.write("THANK YOU".getBytes());
        // The print APDU is five header bytes, then the text, then a trailing zero byte, hence the
        // size plus 6. The length byte is the text size cast to a byte, so the text has to stay
        // within 255 bytes.
        byte[] print = new byte[text.size() + 6];
        System.arraycopy(new byte[] {(byte)0xFF, 0x0E, 0x10, 0x00, (byte)text.size()}, 0, print, 0, 5);
        System.arraycopy(text.toByteArray(), 0, print, 5, text.size());
        assertEquals("9000", hex(terminal.smartCardReader.exchangeAPDU(print, 10000)));
        // This command has P1 0x20 and P2 4, and it appears in the printer output below as feed 2.
        assertEquals("9000", hex(terminal.smartCardReader.exchangeAPDU(
            new byte[] {(byte)0xFF, 0x0E, 0x20, 0x04, 0x00}, 10000)));
        String shown = fixture.shown();
        // The expected lines carry the centring as leading spaces, so changing a font's line
        // length changes these strings.
        assertTrue(shown.contains("[printer] standard:                  RECEIPT\n"
            + "[printer] double width:      TOTAL 10.00\n"
            + "[printer] standard:                 THANK YOU\n"
            + "[printer] feed 2\n"), shown);

        // an unknown justification is refused and leaves the default font as it was
        assertEquals("8E04", hex(terminal.smartCardReader.exchangeAPDU(
            new byte[] {(byte)0xFF, 0x0E, 0x01, 0x03, 0x00}, 10000)));
        // Reading back with P1 and P2 zero returns three zero bytes and 9000, which is the state
        // the refused command must have left alone.
        assertEquals("0000009000", hex(terminal.smartCardReader.exchangeAPDU(
            new byte[] {(byte)0xFF, 0x0E, 0x00, 0x00, 0x00}, 10000)));
    }
}
