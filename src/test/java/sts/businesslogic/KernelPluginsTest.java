package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The plug-ins the kernel creates itself, in sales: the CVM processing, the Visa Easy Entry
 * application logic, the MasterCard refund handling; and DF26 as the control derives it.
 */
class KernelPluginsTest {

    SaleFixture sale;

    @AfterEach
    void close() throws Exception {
        if (sale != null) {sale.close();}
    }

    @Test
    @Timeout(60)
    void cvmProcessingForcesASignatureWhenNoCvmWasPerformedForACvmRequiredAid() throws Exception {
        // a terminal with no CVM but "no CVM": the card's list ends on 1F
        sale = new SaleFixture("two-apps");
        sale.parameters.setProperty("CardHolderSelectionClass", "");
        sale.set("emvdata", "9F33", "E008C8");
        sale.set("emvdata", "A0000000041010.cvmRequired", "true");
        sale.open("config/terminal-basic.properties");

        assertEquals(8, sale.sale(1000));               // CVM (signature) required
        assertEquals("1F0002", sale.tag("9F34"));
        assertEquals("01", sale.tag("DF28"));
    }

    @Test
    @Timeout(60)
    void aCardAnsweringGetProcessingOptionsWith6D00RunsVisaEasyEntry() throws Exception {
        sale = new SaleFixture("visa-easy-entry");
        sale.pad.setProperty("keys", "enter");           // the language: the card has no preference
        sale.open("config/terminal-basic.properties");

        assertEquals(8, sale.sale(1000));               // approved offline, signature to check
        assertEquals("Y1", sale.emvelink.getAuthRespCode());
    }

    @Test
    @Timeout(60)
    void aRefundOnAMasterCardApplicationIsDeclinedByTheCardAndCompletedOffline() throws Exception {
        sale = new SaleFixture("two-apps");                // A0000000041010 first in priority
        sale.parameters.setProperty("CardHolderSelectionClass", "");
        sale.set("emvdata", "DF0A", "00000100");           // MasterCard refund handling on
        sale.set("emvdata", "A0000000041010.refundOffline", "true");
        sale.open("config/terminal-basic.properties");

        assertEquals(2, sale.sale(1000, 20));              // AAC at once, then approved offline
        assertEquals("Y1", sale.emvelink.getAuthRespCode());
        assertTrue(!sale.shown().contains("ENTER PIN"), sale.shown());
    }

    @Test
    @Timeout(60)
    void df26IsDerivedFromTheTvrByTheApacsDataAccess() throws Exception {
        sale = new SaleFixture("two-apps");
        sale.parameters.setProperty("CardHolderSelectionClass", "");
        sale.pad.setProperty("pin", "4321");
        sale.open("config/terminal-basic.properties");

        assertEquals(1, sale.sale(1000));                 // online: the card's data was not authenticated
        assertEquals("8000000000", sale.tag("95"));
        assertEquals("00023038", sale.emvelink.getTags("DF26"));   // reason "08"
    }
}
