/*
 * Runs the SafePad TLP224 driver against a SafePadPinPad device opened through PinPadFixture,
 * which types a preset key sequence. The open helper builds a terminal with a chosen PIN
 * verification class. One test runs the fixture's common jobs with the basic dialogue. The other
 * powers the card, selects the Visa application and then calls checkPIN directly with the enhanced
 * dialogue.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.SELECT_VISA;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;
import stubs.devices.SafePadPinPad;

class SafePadTLP224DriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    /** The pad typing the given keys, and a terminal with the given PIN verification class. */
    STSTerminal open(String keys, String pinVerification) throws Exception {
        // The keys setting goes with the device constructor, and the PinVerificationClass setting
        // goes with the terminal's properties file, so each test picks both the typed keys and the
        // dialogue.
        return fixture.openSerialDevice(SafePadPinPad::new, settings("keys", keys), "config/SafePadTLP224Driver.properties",
            settings("PinVerificationClass", pinVerification));
    }

    @Test
    @Timeout(60)
    void cardDisplayAndHostPinDialogueThroughTheTlp224Link() throws Exception {
        STSTerminal terminal = open("1,2,3,4,enter", "sts.businesslogic.basicPinVerification");

        // the keys are read one by one and the host sends VERIFY with the PIN block
        fixture.jobs(terminal, SafePadTLP224Driver.class, HELLO);
        // The pad logs each key it hands out, so finding the enter key in the shown output means
        // the key loop ran through to the last key.
        assertTrue(fixture.shown().contains("KEY enter"));
    }

    @Test
    @Timeout(60)
    void theEnhancedDialogueTakesACorrection() throws Exception {
        // The clear key in the middle gives the enhanced dialogue a correction to handle before
        // enter ends the entry.
        STSTerminal terminal = open("1,2,9,clear,3,4,enter", "sts.businesslogic.enhancedPinVerification");
        terminal.smartCardReader.cardOn();
        // The card has to be powered and the application selected before checkPIN, because the PIN
        // is verified by the card.
        terminal.smartCardReader.exchangeAPDU(SELECT_VISA, 10000);

        assertEquals("9000", hex(terminal.cardHolderKeyPad.checkPIN(new byte[] {0, 0}, 0)));
    }
}
