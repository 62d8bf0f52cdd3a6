/*
 * Runs whole sales through SaleFixture on the two-application card and checks which application
 * the cardholder ends up with. Each test scripts the PIN pad's keys or menu answers and picks a
 * parameter file, which decides the kind of selection. It then checks the transaction result, the
 * label, DF27 and the pad's display log. The pad consumes its scripted answers in order, so each
 * list must match the prompts in the order they appear. The fixture is closed after every test,
 * even one that failed.
 */
package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The cardholder application selection plug-ins (CardHolderSelectionClass) in sales with the
 * two-application card: CREDIT TWO comes first (priority 1), VISA CREDIT second. The label
 * chosen is kept in DF27.
 */
class CardHolderSelectionTest {

    /**
     * The hex value DF27 must hold once VISA CREDIT is chosen; tag() strips the first four hex
     * characters of the terminal tag before comparing.
     */
    static final String VISA_CREDIT = "5649534120435245444954";

    /**
     * Assigned by each test, so it stays null if a test fails before creating it; close() checks
     * for that.
     */
    SaleFixture sale;

    @AfterEach
    void close() throws Exception {
        if (sale != null) {sale.close();}
    }

    @Test
    @Timeout(60)
    void basicSelectionStepsThroughTheApplicationsWithThePinPadKeys() throws Exception {
        sale = new SaleFixture("two-apps");
        // The first key, cancel, rejects CREDIT TWO, which is offered first; enter then confirms
        // VISA CREDIT.
        sale.pad.setProperty("keys", "cancel,enter");
        sale.pad.setProperty("pin", "4321");
        // Must come after the pad settings, because open builds the PIN pad from them.
        sale.open("config/terminal-basic.properties");

        assertEquals(1, sale.sale(1000));
        assertEquals("VISA CREDIT", sale.emvelink.getApplLabel());
        assertEquals(VISA_CREDIT, sale.tag("DF27"));
        // The display log shows CREDIT TWO was asked about and cancelled before VISA CREDIT was
        // taken.
        assertTrue(sale.shown().contains("CREDIT TWO\n[PIN pad] DISPLAY cleared\n[PIN pad] DISPLAY row 1 col 1: CORRECT?\n[PIN pad] KEY cancel"), sale.shown());
    }

    @Test
    @Timeout(60)
    void basicConfirmationOfTheOnlyCandidateCancelled() throws Exception {
        // CREDIT TWO is dropped from the candidates while VISA CREDIT is there
        sale = new SaleFixture("two-apps");
        sale.pad.setProperty("keys", "cancel,cancel");
        // Asks for confirmation even when only one candidate is left.
        sale.set("emvdata", "AppselConfirm", "true");
        // A0000000041010 is removed whenever A0000000031010 is a candidate, so only VISA CREDIT
        // remains.
        sale.set("emvdata", "A0000000041010.removeIfAidPresent", "A0000000031010");
        sale.open("config/terminal-basic.properties");

        // Both cancels leave no application, so the result is 0 and DF27 is empty.
        assertEquals(0, sale.sale(1000));
        assertEquals("", sale.tag("DF27"));
        String shown = sale.shown();
        assertTrue(shown.contains("VISA CREDIT\n[PIN pad] DISPLAY cleared\n[PIN pad] DISPLAY row 1 col 1: CORRECT?\n[PIN pad] KEY cancel\n"), shown);
        // The second cancel, given at the TRY AGAIN prompt, ends selection with NOT ACCEPTED.
        assertTrue(shown.contains("TRY AGAIN\n[PIN pad] KEY cancel\n[PIN pad] DISPLAY cleared\n[PIN pad] DISPLAY row 1 col 1: NOT ACCEPTED"), shown);
        assertTrue(!shown.contains("CREDIT TWO"), shown);
    }

    @Test
    @Timeout(60)
    void menuSelectionFromThePinPadMenu() throws Exception {
        sale = new SaleFixture("two-apps");
        // Menu answer 2 picks the second entry, VISA CREDIT, under the menu parameter file.
        sale.pad.setProperty("menu", "2");
        sale.pad.setProperty("pin", "4321");
        sale.open("config/terminal-menu.properties");

        assertEquals(1, sale.sale(1000));
        assertEquals("VISA CREDIT", sale.emvelink.getApplLabel());
        assertEquals(VISA_CREDIT, sale.tag("DF27"));
        assertTrue(sale.shown().contains("MENU SELECT\n[PIN pad] MENU 1. CREDIT TWO\n[PIN pad] MENU 2. VISA CREDIT\n"), sale.shown());
    }

    @Test
    @Timeout(60)
    void bothApplicationsFoundUnderOnePartialAidAreOffered() throws Exception {
        // the card's two applications A0000000031010 and A0000000032010 under the terminal AID
        // A000000003, found by SELECT and SELECT next (no PSE)
        File card = File.createTempFile("card", ".properties");
        card.deleteOnExit();
        String profile = new String(Files.readAllBytes(Paths.get("config/cards/two-apps.properties")), "ISO-8859-1");
        // The second application's AID becomes A0000000032010, so both share the terminal's
        // partial AID A000000003. pse=false makes the card list be built by SELECT and SELECT
        // next. The CA file path is made absolute because the copy lives in the temp directory,
        // where "../" would not resolve.
        profile = profile.replace("app2.aid=A0000000041010", "app2.aid=A0000000032010").replace("pse=true", "pse=false")
            .replace("ca.file=../", "ca.file=" + new File("config").getAbsolutePath() + "/");
        Files.write(card.toPath(), profile.getBytes("ISO-8859-1"));
        sale = new SaleFixture("two-apps");
        sale.pad.setProperty("card", card.getPath());
        sale.pad.setProperty("menu", "1,1");   // the language, then the application
        sale.pad.setProperty("pin", "4321");
        // The terminal lists only the partial AID, so both card applications match it.
        sale.set("emvdata", "EmvApplicationList", "A000000003");
        sale.set("emvdata", "A000000003.dataset", "STANDARD");
        sale.open("config/terminal-menu.properties");

        assertEquals(1, sale.sale(1000));
        assertEquals("CREDIT TWO", sale.emvelink.getApplLabel());
        assertTrue(sale.shown().contains("MENU 1. CREDIT TWO\n[PIN pad] MENU 2. VISA CREDIT\n"), sale.shown());
    }

    @Test
    @Timeout(60)
    void advancedSelectionCancelledThenChosenFromTheReadersPage() throws Exception {
        sale = new SaleFixture("two-apps");
        // The first sale's menu is cancelled; the same scripted list then answers 2 in the second
        // sale.
        sale.pad.setProperty("menu", "cancel,2");
        sale.pad.setProperty("pin", "4321");
        sale.open("config/terminal-advanced.properties");

        assertEquals(0, sale.sale(1000));
        assertEquals("", sale.tag("DF27"));
        assertTrue(sale.shown().contains("SELECTION FAILED"), sale.shown());

        // A second sale on the same open fixture, without reopening.
        assertEquals(1, sale.sale(1000));
        assertEquals("VISA CREDIT", sale.emvelink.getApplLabel());
        assertEquals(VISA_CREDIT, sale.tag("DF27"));
        assertTrue(sale.shown().contains("MENU page 0 1. CREDIT TWO\n[PIN pad] MENU page 0 2. VISA CREDIT\n[PIN pad] MENU chosen 2"), sale.shown());
    }
}
