package sts.drivers.cardholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sts.drivers.cardholder.PinPadFixture.TRACK2;
import static sts.drivers.cardholder.PinPadFixture.assertSentinels;
import static sts.drivers.cardholder.PinPadFixture.freePort;
import static sts.drivers.cardholder.PinPadFixture.hex;
import static sts.drivers.cardholder.PinPadFixture.settings;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.RegisterExtension;

import jpos.EMVELINK;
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
        assertSentinels(swiped(() -> terminal.magStripeReader.getTrack(2), 2));
    }

    /** What the read gives once the card is swiped, a second after the reader's first card status. */
    static byte[] swiped(Callable<byte[]> read, int emptyLength) throws Exception {
        byte[] track = read.call();
        for (int i = 0; i < 50 && track.length == emptyLength; i++) {
            Thread.sleep(100);
            track = read.call();
        }
        return track;
    }

    @Test
    @Timeout(60)
    void theReaderConnectsInAndIsTakenByItsSerialNumber() throws Exception {
        jobs(fixture, "config/VerifoneVx610IPDriver.properties", new Properties(), null, VerifoneVx610IPDriver.class);
    }

    /** The control as a POS joins it: a key, keys entered, and the track swiped while it polls the reader. */
    @Test
    @Timeout(60)
    void keysAndTheSwipedTrackThroughTheControl() throws Exception {
        int port = freePort();
        Properties settings = settings("keys", "7,1,2,clear,3,enter");
        VerifoneVxPinPad device = new VerifoneVxPinPad(fixture.pad(settings), settings, port, null, null);
        fixture.start(device, device::stop);
        EMVELINK emvelink = fixture.openControl("config/VerifoneVx610IPDriver.properties",
            settings("SmartCardReaderIPPort", String.valueOf(port)));
        assertEquals("37" + "9000", hex(emvelink.getKey()));
        // keypad entry: one prompt "P", no text, echo on line 1
        assertEquals("3133" + "9000", hex(emvelink.exchangeAPDU(new byte[] {(byte)0xFF, 0x09, 0x00, 0x01, 0x05, 1, 1, 'P', 0, 1}, 5000)));
        String track = hex(swiped(() -> emvelink.getTrackData(2), 0));
        assertTrue(track.startsWith("3B" + TRACK2 + "3F"), track);
    }
}
