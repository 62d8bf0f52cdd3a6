package sts.drivers.common;

import java.util.StringTokenizer;
import java.util.Vector;

import sts.businesslogic.STSTerminal;

/**
 * Message handler for a display of several lines: a message whose text holds line breaks is shown
 * one line a row, from row 1.
 */
public class STSDisplayMultiLineMessageLanguage extends STSDisplayMessageLanguage {

    private static final String version = "STS Display Multi Line Message Language 1.00 17/12/2026";

    public STSDisplayMultiLineMessageLanguage() {
    }

    public STSDisplayMultiLineMessageLanguage(STSTerminal terminal) {
        super(terminal);
    }

    public String getVersion() {return version;}

    /**
     * One row per line of the text
     */
    protected Vector getRows(String text) {
        Vector rows = new Vector();
        StringTokenizer lines = new StringTokenizer(text, "\n", true);
        String previous = "\n";
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            if (!line.equals("\n")) {
                rows.addElement(line);
            }
            else if (previous.equals("\n")) {
                rows.addElement("");
            }
            previous = line;
        }
        if (rows.size() == 0) {rows.addElement("");}
        return rows;
    }
}
