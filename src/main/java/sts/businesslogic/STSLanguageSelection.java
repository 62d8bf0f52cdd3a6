/*
 * Chooses the cardholder language for an EMV transaction and stores it as tag DF31 in the
 * terminal's data map. The three public entry points run before application selection, before
 * amount confirmation and after application selection. Each one calls doChooseLanguage with a flag
 * saying whether the cardholder may be asked at that point. A language is taken automatically when
 * the card's preference list names one the terminal supports; otherwise the cardholder is prompted
 * or the default language is written. The customerLanguageSelectionPerformed flag persists across
 * calls, so the cardholder is prompted at most once until resetLanguageSelection clears it.
 */
package sts.businesslogic;

import java.util.Vector;

import sts.applicationlogic.STSApplicationSelectionException;
import sts.applicationlogic.STSEMVTransaction;
import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSRegistry;
import sts.common.Versioned;
import sts.logging.STSLogging;

/**
 * Customer-facing component which selects a language on behalf of the STSEMVTerminal.
 */
public class STSLanguageSelection implements STSConstants, STSEMVConstants, Versioned {

    private static final String VERSION = "STS EMV Language Selection 1.10 17/10/2006";
    public String getVersion() { return VERSION; }

    private STSTerminal terminal;
    private STSEMVRegistry registry;
    private STSLogging log;
    
    /**
     * Set once a cardholder choice or the default language has been written. While set, no further
     * prompt happens, and a call with no card preference returns at once.
     */
    private boolean customerLanguageSelectionPerformed = false;
    
    @SuppressWarnings("unused")
	private STSLanguageSelection() {}
    
    /**
     * Terminal, registry and logger all come from the transaction's terminal, so
     * transaction.terminal must be non-null when this is built.
     */
    public STSLanguageSelection(STSEMVTransaction transaction) {
        this.terminal = transaction.terminal;
        this.registry = transaction.terminal.emvRegistry;
        this.log = transaction.terminal.logging;
        resetLanguageSelection();
    }
    
    /** Re-sets the language selection.  This is used to ensure that a customer language re-selection
	* is not missed by the sequence which notices if the customer has performed a language selection
	* already and does not perform it if it has.
	*/
    public void resetLanguageSelection() {
        log.log(this, 0, 2, "Reset language selection");
        customerLanguageSelectionPerformed = false;
    }
    
    /**
     * This method is invoked immediately before application selection, to choose a cardholder language.
     */
    public void chooseLanguageBeforeAppSel(byte[] languagePreference, int issuerCodeTableIndex)
    throws STSApplicationSelectionException {
        doChooseLanguage(languagePreference, issuerCodeTableIndex, true);
    }
    
    /**
     * This method is invoked immediately before confirming the amount,
     * to choose a cardholder language.
     * The cardholder is only asked if the registry allows language selection
     * before confirmation.
     */
    public void chooseLanguageBeforeConfirmation(byte[] languagePreference, int issuerCodeTableIndex)
    throws STSApplicationSelectionException {
        // The cardholder may be asked only when the registry enables selection before
        // confirmation; an automatic match on the card preference still applies either way.
        doChooseLanguage(languagePreference, issuerCodeTableIndex, ((STSRegistry)registry).isCardholderLanguageSelectionBeforeConfirm());
    }
    
    /**
     * This method is invoked after application selection,
     * to choose a cardholder language.
     */
    public void chooseLanguageAfterAppSel(Vector applicationCandidateList, STSAid selectedApplication,
    byte[] languagePreference, int issuerCodeTableIndex)
    throws STSApplicationSelectionException {
        // Without a selected application the cardholder is asked only when the registry allows
        // selection with no AID.
        boolean askCardholder = (selectedApplication != null || ((STSRegistry)registry).isCardholderLanguageSelectionWithNoAID());
        doChooseLanguage(languagePreference, issuerCodeTableIndex, askCardholder);
    }
    
    protected void doChooseLanguage(byte[] languagePreference, int issuerCodeTableIndex, boolean allowUserChoice)
    throws STSApplicationSelectionException {
        
        // The early return needs both conditions. A non-null card preference is still matched even
        // after the cardholder has chosen, and a match then overwrites DF31.
        if (languagePreference == null && customerLanguageSelectionPerformed) {
            log.log(this, 0, 2, "No Language Preference, and customer language selection already complete");
            return; // the customer has performed the language selection already
        }
        STSBerTlv localLanguageTlv = (STSBerTlv)terminal.terminalData.get("DF32");
        // Fallbacks: a missing DF32 gives "en" as the local language, and a missing DF33 makes the
        // local language the only supported one.
        byte[] localLanguageBytes = localLanguageTlv != null ? ((STSBerTlv)terminal.terminalData.get("DF32")).getValue() : "en".getBytes();
        
        STSBerTlv supportedLanguageTlv = (STSBerTlv)terminal.terminalData.get("DF33");
        byte[] supportedLanguageBytes = supportedLanguageTlv != null ? ((STSBerTlv)terminal.terminalData.get("DF33")).getValue() : localLanguageBytes;
        // Splits the supported bytes into 2-character codes, e.g. "enfrde" gives [en, fr, de].
        Vector supportedLanguages = buildSupportedLanguageVector(supportedLanguageBytes);
        log.log(this, 0, 2, "Choosing language: "
                + (languagePreference == null ? "No Language Preference" : "Language Preference='"+new String(languagePreference)+"'")
                + " Issuer Code Table Index=" + issuerCodeTableIndex
                + " Supported Languages='" + new String(supportedLanguageBytes) + "'"
                + " " + (((STSRegistry)registry).isCardholderLanguageSelection()
                ? allowUserChoice
                ? (customerLanguageSelectionPerformed ? "Cardholder has made selection" : "Cardholder yet to make selection")
                : "Cardholder selection delayed" : "No cardholder language selection"));
        
        String languageChoice;
        
        if (languagePreference != null) {
            languageChoice = selectSupportedLanguage(supportedLanguages, languagePreference, issuerCodeTableIndex);
            if (languageChoice != null) {
                log.log(this, 0, 2, "Language chosen automatically: "+languageChoice);
                writeLanguageChoice(languageChoice);
                return; // language selected!
            }
        }
        
        // Reached when there is no card preference or none of its codes matched. If the registry
        // disables selection, or the prompt returns null or empty, the code falls through to DF39,
        // or to the local language when DF39 is absent. Both outcomes set the performed flag.
        if (allowUserChoice && !customerLanguageSelectionPerformed) {
            if (((STSRegistry)registry).isCardholderLanguageSelection()) {
                languageChoice = terminal.cardHolderLanguageSelection.getCardholderLanguageChoice(supportedLanguages, languagePreference, issuerCodeTableIndex, ((STSRegistry)registry).getCardHolderSelectionTimeout());
                if (languageChoice != null && languageChoice.length() > 0) {
                    log.log(this, 0, 2, "Language chosen by cardholder: "+languageChoice);
                    writeLanguageChoice(languageChoice);
                    customerLanguageSelectionPerformed = true;
                    return; // language selected!
                } else { // cardholder language selection failed
                    log.log(this, 0, 2, "Cardholder language selection returned null");
                }
            }
            STSBerTlv defaultLanguageTlv = (STSBerTlv)terminal.terminalData.get("DF39");
            byte[] defaultLanguageBytes = defaultLanguageTlv != null ? ((STSBerTlv)terminal.terminalData.get("DF39")).getValue() : localLanguageBytes;
            log.log(this, 0, 2, "Cardholder language selection not enabled: using default language '"+new String(defaultLanguageBytes)+"'");
            writeLanguageChoice(defaultLanguageBytes);
            customerLanguageSelectionPerformed = true;
        }
        
        log.log(this, 0, 2, "No language chosen: keeping default");
    }
    
    private void writeLanguageChoice(String languageCode)
    throws STSApplicationSelectionException {
        writeLanguageChoice(languageCode.getBytes());
    }
    
    private void writeLanguageChoice(byte[] languageCode)
    throws STSApplicationSelectionException {
        try {
            // Any earlier DF31 is removed before the new value is put. Any exception while
            // building or storing the TLV is rethrown as STSApplicationSelectionException,
            // prefixed with the exception's class name.
            terminal.terminalData.remove("DF31");
            STSBerTlv languageTlv = new STSBerTlv("DF31", 2, languageCode);
            terminal.terminalData.put("DF31", languageTlv);
        }
        catch (Exception e) {
            throw new STSApplicationSelectionException(e.getClass().getName()+" while writing language choice: "+e.getMessage());
        }
    }
    
    /**
     * The card's order wins. The outer loop walks the card's 2-byte codes in order, and the first
     * one found in the supported list is returned. For example, preference "defr" with supported
     * [en, fr, de] returns "de". A trailing odd byte is ignored, and null means no code matched.
     */
    private String selectSupportedLanguage(Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex) {
        if (supportedLanguages != null && languagePreference != null) {
            for (int cardPreference = 0; cardPreference <= languagePreference.length-2; cardPreference += 2) {
                for (int chosenLanguage = 0; chosenLanguage < supportedLanguages.size(); chosenLanguage ++) {
                    String language = ((String)supportedLanguages.elementAt(chosenLanguage));
                    if (language.equals(new String(languagePreference, cardPreference, 2))) {
                        return language;
                    }
                }
            }
        }
        return null;
    }
    
    private Vector buildSupportedLanguageVector(byte[] supportedLanguageBytes) {
        Vector supportedLanguages = new Vector();
        // Stepping two bytes while i <= length-2 drops an odd trailing byte, so 5 bytes give two
        // codes. An empty array gives an empty vector.
        for (int i = 0; i <= supportedLanguageBytes.length-2; i += 2) {
            supportedLanguages.addElement(new String(supportedLanguageBytes, i, 2));
        }
        return supportedLanguages;
    }

}
