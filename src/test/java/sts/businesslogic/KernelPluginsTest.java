package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The plug-ins the kernel creates itself, in sales: the CVM processing and the Visa Easy Entry
 * application logic.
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
}
