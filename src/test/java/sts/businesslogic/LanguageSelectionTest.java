package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * EMV language selection in a sale: the card prefers German (5F2D), the terminal has English
 * and French (DF33), so the cardholder chooses through CardHolderLanguageSelectionClass and the
 * choice goes to DF31.
 */
class LanguageSelectionTest {

    static final String FRENCH = "6672";

    SaleFixture sale;

    @AfterEach
    void close() throws Exception {
        if (sale != null) {sale.close();}
    }

    @Test
    @Timeout(60)
    void basicLanguageSelectionWithThePinPadKeys() throws Exception {
        sale = new SaleFixture("two-apps-de");
        sale.pad.setProperty("keys", "cancel,enter,enter");
        sale.pad.setProperty("pin", "4321");
        sale.open("config/terminal-basic.properties");

        assertEquals(1, sale.sale(1000));
        assertEquals(FRENCH, sale.tag("DF31"));
        assertTrue(sale.shown().contains("LANGUAGE en?\n[PIN pad] KEY cancel\n[PIN pad] DISPLAY cleared\n[PIN pad] DISPLAY row 1 col 1: LANGUAGE fr?\n[PIN pad] KEY enter"), sale.shown());
        assertTrue(sale.shown().contains("TRAITEMENT"), sale.shown());     // then the texts in French
    }

    @Test
    @Timeout(60)
    void menuLanguageSelectionFromThePinPadMenu() throws Exception {
        sale = new SaleFixture("two-apps-de");
        sale.pad.setProperty("menu", "2,1");
        sale.pad.setProperty("pin", "4321");
        sale.open("config/terminal-menu.properties");

        assertEquals(1, sale.sale(1000));
        assertEquals(FRENCH, sale.tag("DF31"));
        assertTrue(sale.shown().contains("MENU 1. ENGLISH\n[PIN pad] MENU 2. FRANCAIS\n[PIN pad] MENU chosen 2"), sale.shown());
    }
}
