package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Account selection: basicCardHolderAccountSelection, named in the parameter file, asks the
 * cardholder for the account before application selection, or after it when DF38 says so, and
 * writes the Account Type (5F57); a cancel cancels the transaction.
 */
class AccountSelectionTest {

    SaleFixture sale;

    @AfterEach
    void close() throws Exception {
        if (sale != null) {sale.close();}
    }

    /** A sale with DF38 and the keys pressed; returns DF07. */
    private int sale(String df38, String keys) throws Exception {
        sale = new SaleFixture("two-apps");
        sale.pad.setProperty("keys", keys);
        sale.pad.setProperty("pin", "4321");
        sale.parameters.setProperty("CardHolderAccountSelectionClass", "sts.businesslogic.basicCardHolderAccountSelection");
        sale.set("emvdata", "DF38", df38);
        sale.open("config/terminal-basic.properties");
        return sale.sale(1000);
    }

    @Test
    @Timeout(60)
    void accountBeforeApplicationSelection() throws Exception {
        assertEquals(1, sale("00000000", "2,enter"));
        assertEquals("20", sale.tag("5F57"));
        String shown = sale.shown();
        assertTrue(shown.indexOf("ACCOUNT?") >= 0 && shown.indexOf("ACCOUNT?") < shown.indexOf("CORRECT?"), shown);
    }

    @Test
    @Timeout(60)
    void accountAfterApplicationSelection() throws Exception {
        assertEquals(1, sale("00000800", "enter,3"));
        assertEquals("30", sale.tag("5F57"));
        String shown = sale.shown();
        assertTrue(shown.indexOf("ACCOUNT?") > shown.indexOf("CORRECT?"), shown);
    }

    @Test
    @Timeout(60)
    void aCancelledAccountSelectionCancelsTheSale() throws Exception {
        assertEquals(0, sale("00000000", "cancel"));
        String shown = sale.shown();
        assertTrue(shown.contains("KEY cancel") && shown.contains("CANCELLED") && !shown.contains("CORRECT?"), shown);
    }
}
