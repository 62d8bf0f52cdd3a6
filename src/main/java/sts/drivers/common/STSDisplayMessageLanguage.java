package sts.drivers.common;

import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSRegistry;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.common.displaymessage.DisplayMessageElement_text;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListener;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;

/**
 * Message handler of a cardholder display: shows the message of an identifier in the current
 * language.
 * <p>
 * The text of message <code>n</code> is the language string whose key is <code>n</code> as two
 * upper case hex digits ("01", "1A") in the current language (registry getLangString). A
 * parameter set with setParameter(text, i) replaces <code>%i</code> in the text. The current
 * language is the selected one (terminal data DF31), else the terminal's local language (DF32),
 * else "en"; its code table is the registry's LangCodeTableIndex of the language.
 * <p>
 * This handler shows the whole message from column 1 of row 1, after clearing the display.
 * Every message shown also goes to the display message listeners.
 */
public class STSDisplayMessageLanguage {

    private static final String version = "STS Display Message Language 1.00 17/12/2026";

    /** The language used when the terminal names none */
    protected static final String DEFAULT_LANGUAGE = "en";

    protected STSTerminal terminal = null;
    protected DisplayMessageListenersManager listenersManager = new DisplayMessageListenersManager();

    /** Parameter texts by index */
    private Hashtable parameters = new Hashtable();

    public STSDisplayMessageLanguage() {
    }

    public STSDisplayMessageLanguage(STSTerminal terminal) {
        setTerminal(terminal);
        setParent(terminal);
    }

    public String getVersion() {return version;}

    /**
     * Set the terminal whose registry and data give the language
     */
    public void setTerminal(STSTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Set the terminal this handler belongs to: its display message listeners then receive the
     * messages shown
     */
    public void setParent(STSTerminal terminal) {
        this.terminal = terminal;
        if (terminal != null) {terminal.addDisplayMessageSource(listenersManager);}
    }

    /**
     * Set a parameter of the next message
     * @param codeTableIndex the code table of the parameter; the message's code table is used
     * @param parameter the text
     * @param index the index of the parameter in the message
     */
    public void setParameter(int codeTableIndex, String parameter, int index) {
        setParameter(parameter, index);
    }

    /**
     * Set a parameter of the next message
     * @param parameter the text
     * @param index the index of the parameter in the message
     */
    public void setParameter(String parameter, int index) {
        if (parameter == null) {
            parameters.remove(Integer.valueOf(index));
        }
        else {
            parameters.put(Integer.valueOf(index), parameter);
        }
    }

    /**
     * @return the current language, two letters
     */
    public String getLanguage() {
        String language = tagText("DF31");
        if (language == null) {language = tagText("DF32");}
        return language != null ? language.toLowerCase() : DEFAULT_LANGUAGE;
    }

    /**
     * @return the code table of the current language, 0 when the registry gives none
     */
    public int getCurrentCodeTable() {
        if (terminal == null || terminal.registry == null) {return 0;}
        return terminal.registry.getLangCodeTableIndex(getLanguage());
    }

    /**
     * @return the transaction currency code (terminal data 5F2A) as decimal digits, "" when none
     */
    public String getCurrentCurrencyCodeStr() {
        try {
            STSBerTlv currency = tag("5F2A");
            return currency == null ? "" : String.valueOf(currency.getValueAsLong());
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Show a message on the display
     * @param messageId the message identifier
     * @param registry the registry holding the language strings
     * @param display the display to show it on
     */
    public void displayMessage(int messageId, STSRegistry registry, STSCardHolderDisplay display) {
        String language = getLanguage();
        String key = Integer.toHexString(messageId & 0xff).toUpperCase();
        if (key.length() < 2) {key = "0" + key;}
        String text = registry.getLangString(language, key);
        if (text == null) {return;}
        text = substitute(text);
        parameters.clear();
        int codeTable = registry.getLangCodeTableIndex(language);
        Vector rows = getRows(text);
        DisplayMessageImpl message = new DisplayMessageImpl();
        message.setClearAll(true);
        for (int row = 0; row < rows.size(); row++) {
            String line = (String)rows.elementAt(row);
            if (registry.isCardHolderDisplaySupportCodeTables()) {
                display.displayText(codeTable, 1, row + 1, line, row == 0);
            }
            else {
                display.displayText(1, row + 1, line, row == 0);
            }
            message.addElementToRow(row + 1, new DisplayMessageElement_text(line));
            message.setRowStartColumn(row + 1, 1);
        }
        listenersManager.displayMessage(message, registry);
    }

    /**
     * The rows the text is shown on: here all of it on the first row
     */
    protected Vector getRows(String text) {
        Vector rows = new Vector();
        rows.addElement(text.replace('\n', ' '));
        return rows;
    }

    public void addDisplayMessageListener(DisplayMessageListener listener) {
        listenersManager.addDisplayMessageListener(listener);
    }

    public void removeDisplayMessageListener(DisplayMessageListener listener) {
        listenersManager.removeDisplayMessageListener(listener);
    }

    /** Replace each %i by parameter i; the highest indexes first, so %1 does not eat %10 */
    private String substitute(String text) {
        Vector indexes = new Vector(parameters.keySet());
        java.util.Collections.sort(indexes, java.util.Collections.reverseOrder());
        for (int i = 0; i < indexes.size(); i++) {
            Integer index = (Integer)indexes.elementAt(i);
            text = text.replace("%" + index, (String)parameters.get(index));
        }
        return text;
    }

    private STSBerTlv tag(String name) {
        if (terminal == null) {return null;}
        Hashtable data = terminal.getTerminalData();
        if (data == null) {return null;}
        Object value = data.get(name);
        return value instanceof STSBerTlv ? (STSBerTlv)value : null;
    }

    private String tagText(String name) {
        STSBerTlv value = tag(name);
        if (value == null || value.getValue() == null || value.getValue().length < 2) {return null;}
        return new String(value.getValue(), 0, 2, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
