package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.drivers.cardholder.PinPadFixture;

/**
 * The PIN verification plug-ins as PinVerificationClass, in sales with the two-application card
 * taking its first application (PIN 4321; CVM list: plaintext PIN, else online PIN, signature,
 * no CVM). TVR byte 3: 0x20 PIN try limit exceeded, 0x08 PIN not entered, 0x04 online PIN entered.
 */
class PinVerificationTest {

    SaleFixture sale;

    @AfterEach
    void close() throws Exception {
        if (sale != null) {sale.close();}
    }

    private void open(String pinVerificationClass, String pins) throws Exception {
        open(pinVerificationClass, pins, null);
    }

    /** The same, the pad on a serial line of serialLine when it is given. */
    private void open(String pinVerificationClass, String pins, PinPadFixture serialLine) throws Exception {
        sale = new SaleFixture("two-apps");
        sale.serialLine = serialLine;
        if (pins != null) {sale.pad.setProperty("pin", pins);}
        sale.parameters.setProperty("PinVerificationClass", "sts.businesslogic." + pinVerificationClass);
        sale.parameters.setProperty("CardHolderSelectionClass", "");
        sale.open("config/terminal-basic.properties");
    }

    /** The point of sale calls authorizeVoidPin when the pad waits for the PIN (offline, then online, unless cancelled). */
    private void voidPinWhenAsked(final boolean cancelTransaction) {
        Thread pos = new Thread() {
            public void run() {
                try {
                    for (int asked = 1; asked <= (cancelTransaction ? 1 : 2); asked++) {
                        while (sale.shown().split("waiting for PIN", -1).length <= asked) {Thread.sleep(20);}
                        sale.emvelink.authorizeVoidPin("1", 1000, cancelTransaction);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        pos.setDaemon(true);
        pos.start();
    }

    private int tvr3() throws Exception {
        return Integer.parseInt(sale.tag("95").substring(4, 6), 16);
    }

    @Test
    @Timeout(60)
    void basicAWrongPinThenTheRightOne() throws Exception {
        open("basicPinVerification", "1111,4321");
        assertEquals(1, sale.sale(1000));
        assertEquals("410302", sale.tag("9F34"));
        assertEquals("02", sale.tag("DF30"));         // tries left after the wrong one
        assertEquals(0, tvr3());
    }

    @Test
    @Timeout(60)
    void basicCancelKeyLeavesThePinNotEntered() throws Exception {
        open("basicPinVerification", "cancel,4321");
        assertEquals(1, sale.sale(1000));
        assertEquals("420300", sale.tag("9F34"));       // on to the online PIN, entered
        assertEquals(0x08 | 0x04, tvr3() & 0x2C);
    }

    @Test
    @Timeout(60)
    void noPinTryCounterThreeWrongPins() throws Exception {
        open("basicPinVerificationNoPinTryCnt", "1111,2222,3333,4321");
        sale.sale(1000);
        assertEquals(0x20, tvr3() & 0x28);
        assertEquals(3 + 1, sale.shown().split("DISPLAY ENTER PIN").length - 1);   // then the online PIN
    }

    @Test
    @Timeout(60)
    void enhancedPinBypassedByThePointOfSale() throws Exception {
        open("enhancedPinVerification", null);
        voidPinWhenAsked(false);
        assertEquals(8, sale.sale(1000));
        assertEquals("1E0300", sale.tag("9F34"));       // offline and online PIN bypassed: signature
        assertEquals(0x08, tvr3() & 0x2C);
    }

    @Test
    @Timeout(60)
    void enhancedPinBypassedOnTheSerialReader() throws Exception {
        open("enhancedPinVerification", null, new PinPadFixture());
        voidPinWhenAsked(false);
        assertEquals(8, sale.sale(1000));
        assertEquals(0x08, tvr3() & 0x18);            // PIN not entered, not "PIN pad not working"
    }

    @Test
    @Timeout(60)
    void enhancedNoPinTryCounterTransactionCancelledByThePointOfSale() throws Exception {
        open("enhancedPinVerificationNoPinTryCnt", null);
        voidPinWhenAsked(true);
        assertEquals(9, sale.sale(1000));
        assertTrue(sale.shown().contains("CANCELLED"), sale.shown());
    }
}
