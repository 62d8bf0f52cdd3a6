/*
 * Tests the candidate list's removeIfAidPresent rules directly, without a reader or a sale. A
 * candidate list is built from STSEMVRegistry, using settings held in memory and
 * config/emvformat.properties. STSCandidateListProcessing is run on it under a bare terminal. The
 * surviving AIDs are joined with commas for comparison.
 */
package sts.businesslogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import sts.common.STSAid;
import sts.common.STSEMVRegistry;
import sts.logging.STSLogging;

/**
 * The rules of the kernel's plug-ins: the candidate list's removeIfAidPresent rules.
 */
class PluginRulesTest {

    /** The applications of EmvApplicationList with the given settings (AID.key=value). */
    private static Vector applications(String list, String[] settings) throws Exception {
        Properties data = new Properties();
        data.setProperty("EmvApplicationList", list);
        // Settings come as key, value pairs, so the array must have an even length; an odd one
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            data.setProperty(settings[i], settings[i + 1]);
        }
        Properties formats = new Properties();
        FileInputStream in = new FileInputStream("config/emvformat.properties");
        try {
            formats.load(in);
        }
        finally {
            // Closed in finally, so the file is released even if load fails.
            in.close();
        }
        STSEMVRegistry registry = new STSEMVRegistry();
        registry.setEmvDataProperties(data);
        registry.setEmvFormatProperties(formats);
        // Both property sets are given before open, and the application list is read only after
        // it.
        registry.open();
        return registry.getEmvApplicationList();
    }

    private static STSEMVTerminal terminal() {
        // Logging and empty terminal and ICC tables are set by hand in place of open, which needs
        // a parameter file.
        STSEMVTerminal terminal = new STSEMVTerminal(null);
        terminal.logging = new STSLogging();
        terminal.terminalData = new Hashtable();
        terminal.iccData = new Hashtable();
        return terminal;
    }

    private static String remaining(String list, String[] rules) throws Exception {
        Vector candidates = applications(list, rules);
        STSCandidateListProcessing clp = new STSCandidateListProcessing();
        clp.setParent(terminal());
        // Works on the vector in place, so afterwards it holds only the survivors.
        clp.doRemoveIfAidPresent(candidates);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < candidates.size(); i++) {
            // For example, two survivors give "A0000000031010,A0000000041010".
            s.append(i == 0 ? "" : ",").append(((STSAid)candidates.elementAt(i)).getAidString());
        }
        return s.toString();
    }

    @Test
    void removeIfAidPresentRules() throws Exception {
        String two = "A0000000031010,A0000000041010";
        // an AID goes when one its list names is a candidate, stays when none is
        assertEquals("A0000000031010", remaining(two, new String[] {"A0000000041010.removeIfAidPresent", "A0000000099999, A0000000031010"}));
        assertEquals(two, remaining(two, new String[] {"A0000000041010.removeIfAidPresent", "A0000000099999"}));
        // P_ matches a prefix
        assertEquals("A0000000041010", remaining(two, new String[] {"A0000000031010.removeIfAidPresent", "p_A00000000410"}));
        // The prefix matches only A0000000031010 itself, and a match on the AID itself does not
        // count.
        assertEquals(two, remaining(two, new String[] {"A0000000031010.removeIfAidPresent", "P_A000000003"}));   // not the AID itself
        // AID:value applies only to that AID
        assertEquals(two, remaining(two, new String[] {"A0000000031010.removeIfAidPresent", "A0000000041010:A0000000031010"}));
        assertEquals("A0000000041010", remaining(two, new String[] {"A0000000031010.removeIfAidPresent", "A0000000031010:P_A000000004"}));
        // two AIDs naming each other: the earlier goes, the later stays
        assertEquals("A0000000041010", remaining(two, new String[] {
            "A0000000031010.removeIfAidPresent", "A0000000041010", "A0000000041010.removeIfAidPresent", "A0000000031010"}));
    }
}
