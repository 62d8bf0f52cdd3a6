package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sts.applicationlogic.STSAccountSelectionException;
import sts.applicationlogic.STSCardHolderAccountSelection;

/**
 * Account selection: the project holds no account selection (the point of sale names its own
 * class), so the test supplies one. The terminal creates it from CardHolderAccountSelectionClass;
 * the transaction asks it before application selection, or after it when DF38 says so, and a
 * refusal cancels the transaction.
 */
class AccountSelectionTest {

    static final Vector events = new Vector();
    static boolean refuse;

    SaleFixture sale;

    /** Records when the transaction asks for the account. */
    public static class Account implements STSCardHolderAccountSelection {
        public void setParent(STSTerminal terminal) {}
        public void open() {}
        public void close() {}
        public void doAccountSelection() throws STSAccountSelectionException {
            events.addElement("account");
            if (refuse) {throw new STSAccountSelectionException("no account");}
        }
    }

    @AfterEach
    void close() throws Exception {
        if (sale != null) {sale.close();}
    }

    /** A sale with DF38; returns DF07. */
    private int sale(String df38) throws Exception {
        events.removeAllElements();
        sale = new SaleFixture("two-apps");
        sale.pad.setProperty("keys", "enter");
        sale.pad.setProperty("pin", "4321");
        sale.parameters.setProperty("CardHolderAccountSelectionClass", Account.class.getName());
        sale.set("emvdata", "DF38", df38);
        sale.selectionProgress = new STSCardHolderSelectionProgress() {
            public Object cardHolderSelectionStarted(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeOut) {
                events.addElement("application");
                return null;
            }
            public Object cardHolderSelectionComplete(Object aid, Vector candidateList) {
                return aid;
            }
        };
        sale.open("config/terminal-basic.properties");
        int result = sale.sale(1000);
        sale.close();
        return result;
    }

    @Test
    @Timeout(60)
    void accountBeforeOrAfterApplicationSelection() throws Exception {
        refuse = false;
        assertEquals(1, sale("00000000"));
        assertEquals("[account, application]", events.toString());
        assertEquals(1, sale("00000800"));
        assertEquals("[application, account]", events.toString());

        refuse = true;
        assertEquals(0, sale("00000000"));
        assertEquals("[account]", events.toString());
        assertTrue(sale.shown().contains("CANCELLED"), sale.shown());
    }
}
