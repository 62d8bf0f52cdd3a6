/*
 * Tests DioneBOMDriver against the Dione device that DioneDriverTest serves on a fixture line. The
 * first test runs a sale in which the pad rejects one PIN and takes the next, then reads a key.
 * The second swipes a card while no chip card is inserted and reads the track from the background
 * stripe reading.
 */
package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.HELLO;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import sts.businesslogic.STSTerminal;

class DioneBOMDriverTest {

    @RegisterExtension
    final PinPadFixture fixture = new PinPadFixture();

    @Test
    @Timeout(60)
    void switchedOnThroughTheBoardItTakesCardPinAndKey() throws Exception {
        // The PIN list "9999,1234" gives one wrong PIN and then 1234. Key 5 is what the KEY
        // command later receives.
        DioneDriverTest.startDione(fixture, "9999,1234", "5", settings());
        // the terminal's reset switches the pad on: the port is let go and taken again
        STSTerminal terminal = fixture.openTerminal("config/DioneBOMDriver.properties", settings());
        // saleData puts the amount, currency, label and transaction type into the terminal data
        // before the PIN prompt shows them.
        DioneDriverTest.saleData(terminal);
        assertTrue(fixture.shown().contains("RESET"));
        assertTrue(new String(terminal.smartCardReader.getFirmwareVersion(), "ISO-8859-1").contains("pinverify"));

        assertTrue(terminal.smartCardReader.isCardIn());
        // this pad asks again after the wrong PIN itself
        fixture.jobs(terminal, DioneBOMDriver.class, HELLO);
        assertTrue(fixture.shown().contains("INCORRECT PIN"));
        // The pressed key 5 comes back as ASCII 0x35, followed by the status 90 00.
        assertEquals("359000", hex(terminal.smartCardReader.exchangeAPDU(DioneDriverTest.KEY, 10000)));
    }

    @Test
    @Timeout(60)
    void aCardSwipedWithNoChipCardInGivesItsTrack() throws Exception {
        DioneDriverTest.startDione(fixture, "1234", "", settings("card.inserted", "false"));
        STSTerminal terminal = fixture.openTerminal("config/DioneBOMDriver.properties", settings());
        STSSerialSmartCardReader reader = (STSSerialSmartCardReader)terminal.smartCardReader;

        assertEquals("8E0D", hex(reader.getBackgroundTracks(false)));
        assertTrue(terminal.smartCardReader.isCardOut());
        // swipedTrack polls the card status for up to 5 s, until the track ends in 9000.
        assertEquals(TRACK2 + "9000", DioneDriverTest.swipedTrack(reader));
    }
}
