/*
 * Tests the Hypercom serial drivers with HypercomPinPad. The jobs helper, also used for the P2100,
 * builds the configuration path from the model name. It runs the shared jobs with a wrong PIN and
 * then the right one, and checks the ATR and the amount on the pad's display. Further tests check
 * that an extra frame after each reply is tolerated, and that choosing an application on the pad
 * reaches EMVELINK.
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

import jpos.EMVELINK;
import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import stubs.devices.HypercomPinPad;
import stubs.pinpad.PinPad;

class HypercomH2100DriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /** The pad of the model: card, display, and the PIN prompt, which shows the amount. */
    static STSTerminal jobs(PinPadFixture fixture, final String model, Class driver) throws Exception {
        final Properties settings = settings("pin", "9999,1234");
        // For model H2100 the path is config/HypercomH2100Driver.properties.
        STSTerminal terminal = fixture.openSerialDevice((pad, line) -> new HypercomPinPad(pad, settings, line, model), settings,
            "config/Hypercom" + model + "Driver.properties");
        // The six BCD bytes read 1000, which the PIN prompt shows as 10.00.
        terminal.getTerminalData().put("9F02", new STSBerTlv("9F02", 6, new byte[] {0, 0, 0, 0, 0x10, 0}));
        // the pad takes a wrong PIN, then the right one
        fixture.jobs(terminal, driver, HELLO, "63C2", "9000");

        assertEquals("3B600000", hex(terminal.smartCardReader.getAtr()));
        assertTrue(fixture.shown().contains("10.00"));
        return terminal;
    }

    @Test
    @Timeout(60)
    void cardDisplayAndPinThroughTheNativeCommands() throws Exception {
        STSTerminal terminal = jobs(fixture, "H2100", HypercomH2100Driver.class);

        // The track is the ASCII text as hex, followed by a 00 byte and the status 90 00.
        assertEquals(hex(";4000123456789017=28122010000000000000?".getBytes()) + "009000",
            hex(terminal.magStripeReader.getTrack(2)));
    }

    /** The pad writes each reply with an END frame after it, which answers no request: the reply is still taken. */
    @Test
    @Timeout(60)
    void aReplyFollowedByAnUnpairedFrameIsTaken() throws Exception {
        final Properties settings = settings("pin", "1234");
        // STX "END0EPOS0100" ETX LRC
        final byte[] end = {0x02, 'E', 'N', 'D', '0', 'E', 'P', 'O', 'S', '0', '1', '0', '0', 0x03, 0x77};
        // The anonymous subclass appends the END frame to every write, so each reply reaches the
        // driver with an unrequested frame after it.
        STSTerminal terminal = fixture.openSerialDevice((pad, line) -> new HypercomPinPad(pad, settings, line, "H2100") {
            protected synchronized void write(byte[] bytes) {
                super.write(PinPad.concat(bytes, end));
            }
        }, settings, "config/HypercomH2100Driver.properties");

        // cardOn returns the ATR with 9000 appended.
        assertEquals("3B6000009000", hex(terminal.smartCardReader.cardOn()));
    }

    /** A sale with the two-application card: the cardholder picks the second on the pad's menu. */
    @Test
    @Timeout(60)
    void theApplicationIsSelectedOnThePad() throws Exception {
        // The card file holds two applications, menu choice 2 selects the second, and 4321 is
        // typed as the PIN.
        final Properties settings = settings("card", "config/cards/two-apps.properties", "pin", "4321", "menu", "2");
        HypercomPinPad pad = new HypercomPinPad(fixture.pad(settings), settings, fixture.line()[1], "H2100");
        fixture.start(pad, pad::stop);
        // The sale runs through an EMVELINK control opened on the H2100 configuration.
        EMVELINK emvelink = fixture.openControl("config/HypercomH2100Driver.properties", new Properties());
        emvelink.setAmount(1000);
        emvelink.setTransactionType(0);
        emvelink.setTransactionCurrencyCode(826);
        emvelink.authorizeSales("1", 60000);

        assertEquals(1, emvelink.getTransactionResult());
        assertEquals("VISA CREDIT", emvelink.getApplLabel());
        // On failure the assertion message is the whole displayed text.
        assertTrue(fixture.shown().contains("MENU 2. VISA CREDIT"), fixture.shown());
    }
}
