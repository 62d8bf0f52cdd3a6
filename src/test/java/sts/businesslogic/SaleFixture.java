package sts.businesslogic;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import jpos.EMVELINK;
import stubs.pinpad.IPPinPad;
import stubs.pinpad.PinPad;
import stubs.pinpad.SerialPinPad;
import sts.drivers.cardholder.PinPadFixture;

/**
 * A sale through EMVELINK, opened from a parameter file of config/ with the IP reader pointed at
 * the PIN-pad stand-in on 127.0.0.1, and the property files copied to a temporary directory with
 * the settings a test changes.
 */
class SaleFixture {

    final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    final Properties pad = new Properties();
    final Properties parameters = new Properties();
    private final Hashtable changes = new Hashtable();   // property file name -> Properties
    private IPPinPad ipPad;
    /** Set before open: the pad on a serial line, the parameter file's serial reader on it. */
    PinPadFixture serialLine;
    EMVELINK emvelink;
    /** Follows the cardholder application selection when set before open. */
    STSCardHolderSelectionProgress selectionProgress;

    /** A pad holding the card of the profile (config/cards/NAME.properties). */
    SaleFixture(String card) {
        pad.setProperty("card", "config/cards/" + card + ".properties");
    }

    /** Changes a setting of one of the property files: common, language, emvdata, emvformat, acquirer. */
    SaleFixture set(String file, String key, String value) {
        Properties p = (Properties)changes.get(file);
        if (p == null) {
            p = new Properties();
            changes.put(file, p);
        }
        p.setProperty(key, value);
        return this;
    }

    /** Opens EMVELINK on the parameter file with the changes made; the pad starts answering. */
    EMVELINK open(String parameterFile) throws Exception {
        File dir = Files.createTempDirectory("sale").toFile();
        PinPad device = new PinPad(pad, null, new PrintStream(shown, true));

        Properties p = load(new File(parameterFile));
        // the account prompt only where a test names the class
        p.remove("CardHolderAccountSelectionClass");
        p.putAll(parameters);
        if (serialLine != null) {
            String[] line = serialLine.line();
            SerialPinPad serialPad = new SerialPinPad(device, line[1]);
            serialLine.start(serialPad, serialPad::stop);
            p.setProperty("SmartCardReaderPort0", line[0]);
        }
        else {
            ipPad = new IPPinPad(device, 0);
            Thread t = new Thread(ipPad, "PIN pad");
            t.setDaemon(true);
            t.start();
            String[] roles = {"SmartCardReaderClass", "CardHolderDisplayClass", "CardHolderKeyPadClass", "MagStripeReaderClass"};
            for (int i = 0; i < roles.length; i++) {
                p.setProperty(roles[i], "sts.drivers.cardholder.STSIPSmartHybridPinPadReader");
            }
            p.setProperty("SmartCardReaderIPAddress", "127.0.0.1");
            p.setProperty("SmartCardReaderIPPort", String.valueOf(ipPad.getPort()));
        }
        p.setProperty("PropertyFileDirectory", dir.getPath());
        Properties common = load(new File("config", p.getProperty("CommonProperties")));
        copy(p.getProperty("CommonProperties"), dir, "common");
        copy(p.getProperty("LanguageProperties"), dir, "language");
        copy(common.getProperty("EmvDataProperties"), dir, "emvdata");
        copy(common.getProperty("EmvFormatProperties"), dir, "emvformat");
        copy("acquirer.properties", dir, "acquirer");
        File parameterCopy = new File(dir, "terminal.properties");
        write(p, parameterCopy);

        emvelink = new EMVELINK();
        if (selectionProgress != null) {emvelink.setCardHolderSelectionProgress(selectionProgress);}
        emvelink.open(parameterCopy.getPath());
        emvelink.claim(1000);
        emvelink.setDeviceEnabled(true);
        return emvelink;
    }

    /** A goods sale of the amount (minor units) in pounds sterling; returns DF07. */
    int sale(long amount) throws Exception {
        return sale(amount, 0);
    }

    /** A transaction of the type (9C, e.g. 20 a refund) in pounds sterling; returns DF07. */
    int sale(long amount, int type) throws Exception {
        emvelink.setAmount(amount);
        emvelink.setTransactionType(type);
        emvelink.setTransactionCurrencyCode(826);
        emvelink.authorizeSales("1", 60000);
        return emvelink.getTransactionResult();
    }

    /** The value of a terminal tag, in hex. */
    String tag(String tag) throws Exception {
        return emvelink.getTerminalTags(tag).substring(4);
    }

    String shown() {
        return shown.toString();
    }

    void close() throws Exception {
        if (emvelink != null) {
            try {
                emvelink.close();
            }
            catch (Exception e) {
                // closed already
            }
        }
        if (ipPad != null) {ipPad.stop();}
        if (serialLine != null) {serialLine.stop();}
    }

    /** Copies config/NAME to the directory, with the changes asked for that file. */
    private void copy(String name, File dir, String file) throws IOException {
        Properties p = (Properties)changes.get(file);
        Properties done = new Properties();
        BufferedReader in = new BufferedReader(new FileReader(new File("config", name)));
        PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name)));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                String key = (eq > 0 && !line.startsWith("#")) ? line.substring(0, eq).trim() : null;
                if (p != null && key != null && p.containsKey(key)) {
                    line = key + "=" + p.getProperty(key);
                    done.setProperty(key, "");
                }
                out.println(line);
            }
            for (Enumeration e = (p == null) ? null : p.keys(); e != null && e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                if (!done.containsKey(key)) {out.println(key + "=" + p.getProperty(key));}
            }
        }
        finally {
            in.close();
            out.close();
        }
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        FileReader in = new FileReader(f);
        try {
            p.load(in);
        }
        finally {
            in.close();
        }
        return p;
    }

    private static void write(Properties p, File f) throws IOException {
        FileWriter out = new FileWriter(f);
        try {
            p.store(out, null);
        }
        finally {
            out.close();
        }
    }
}
