package sts.businesslogic;

import java.util.Hashtable;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;

/**
 * Typed access to the EMV ICC, issuer and terminal data sets of a transaction.
 * Absent data objects read as an empty array, a negative number or "" as each getter says.
 * @see STSEMVAPACSDataAccess1
 */
public class STSEMVDataAccess1 {

    private final static String version = "STS EMV Data Access #1 1.00 15/06/2009";

    protected Hashtable iccData;
    protected Hashtable issuerData;
    protected Hashtable terminalData;

    /**
     * Constuctor
     * @param iccData ICC dataset (tag, STSBerTlv dictionary)
     * @param issuerData Issuer dataset (tag, STSBerTlv dictionary)
     * @param terminalData Terminal dataset (tag, STSBerTlv dictionary)
     */
    public STSEMVDataAccess1 (Hashtable iccData,
                              Hashtable issuerData,
                              Hashtable terminalData) {
        this.iccData = iccData;
        this.issuerData = issuerData;
        this.terminalData = terminalData;
    }

    public String getVersion () {
        return version;
    }

    /**
     * Look a data object up.
     * @param data data set
     * @param tag tag as hex text
     * @param search true: try "tag.dataset" (dataset = DF00) before the bare tag
     * @return the data object, null when absent
     */
    protected STSBerTlv getData (Hashtable data, String tag, boolean search) {
        if ( data == null ) return null;
        if ( search && terminalData != null && terminalData.get("DF00") != null ) {
            String dataset = new String(
                ((STSBerTlv)terminalData.get("DF00")).getValue()).trim();
            if ( dataset.length() > 0 && data.get(tag + "." + dataset) != null )
                return (STSBerTlv) data.get(tag + "." + dataset);
        }
        return (STSBerTlv) data.get(tag);
    }

    /**
     * @return the value of the data object, empty when absent
     */
    protected byte[] getValue (Hashtable data, String tag, boolean search) {
        STSBerTlv tlv = getData(data, tag, search);
        if ( tlv == null || tlv.getValue() == null ) return new byte[0];
        return tlv.getValue();
    }

    /**
     * @return the BCD value as a number, -1 when absent; a pad nibble F ends it
     */
    protected long getNumeric (Hashtable data, String tag, boolean search) {
        byte[] value = getValue(data, tag, search);
        if ( value.length == 0 ) return -1;
        long result = 0;
        for ( int i = 0; i < value.length*2; i++ ) {
            int nibble = (i%2 == 0) ? (value[i/2]>>4)&0x0F : value[i/2]&0x0F;
            if ( nibble > 9 ) break;
            result = result*10 + nibble;
        }
        return result;
    }

    private long zeroIfAbsent (long value) {
        return value < 0 ? 0 : value;
    }

    /** 5F34, negative when absent */
    public int getApplPANSeqNo () {
        return (int) getNumeric(iccData, "5F34", false);
    }

    /** 57 */
    public byte[] getTrack2EquivalentData () {
        return getValue(iccData, "57", false);
    }

    /** 5F24 as YYMMDD */
    public long getApplExpirationDate () {
        return zeroIfAbsent(getNumeric(iccData, "5F24", false));
    }

    /** 5A as digits, without the pad */
    public String getApplPAN () {
        byte[] pan = getValue(iccData, "5A", false);
        StringBuffer result = new StringBuffer();
        for ( int i = 0; i < pan.length*2; i++ ) {
            int nibble = (i%2 == 0) ? (pan[i/2]>>4)&0x0F : pan[i/2]&0x0F;
            if ( nibble > 9 ) break;
            result.append((char)('0' + nibble));
        }
        return result.toString();
    }

    /** 9F02 */
    public long getAmount () {
        return zeroIfAbsent(getNumeric(terminalData, "9F02", false));
    }

    /** 9F03 */
    public long getAmountOther () {
        return zeroIfAbsent(getNumeric(terminalData, "9F03", false));
    }

    /** 9F35 read as decimal digits: 0x22 gives 22 */
    public int getTerminalType () {
        return (int) zeroIfAbsent(getNumeric(terminalData, "9F35", true));
    }

    /** 9F26 */
    public byte[] getAC () {
        return getValue(iccData, "9F26", false);
    }

    /** 82 */
    public byte[] getApplInterchangeProfile () {
        return getValue(iccData, "82", false);
    }

    /** 9F36 */
    public byte[] getApplTransactionCounter () {
        return getValue(iccData, "9F36", false);
    }

    /** 9F37 */
    public byte[] getUnpredictableNumber () {
        return getValue(terminalData, "9F37", false);
    }

    /** 95 */
    public byte[] getTerminalVerificationResults () {
        return getValue(terminalData, "95", false);
    }

    /** 9C read as decimal digits: 0x20 gives 20 */
    public long getTransactionType () {
        return zeroIfAbsent(getNumeric(terminalData, "9C", false));
    }

    /** 9F10 */
    public byte[] getIssuerApplData () {
        return getValue(iccData, "9F10", false);
    }

    /** 9F06 */
    public byte[] getApplID () {
        return getValue(terminalData, "9F06", true);
    }

    /** 9F09 */
    public byte[] getApplVersionNoTerminal () {
        return getValue(terminalData, "9F09", true);
    }

    /** 9F27 */
    public byte[] getCryptoInfoData () {
        return getValue(iccData, "9F27", false);
    }

    /** 9F34 */
    public byte[] getCvmResults () {
        return getValue(terminalData, "9F34", false);
    }

    /** 8A of the transaction, else of the issuer; two spaces when absent */
    public String getAuthRespCode () {
        byte[] arc = getValue(terminalData, "8A", false);
        if ( arc.length < 2 ) arc = getValue(issuerData, "8A", false);
        if ( arc.length < 2 ) return "  ";
        return new String(arc);
    }

    /** 9A as YYMMDD */
    public long getTransactionDate () {
        return zeroIfAbsent(getNumeric(terminalData, "9A", false));
    }

    /** 9F21 as HHMMSS */
    public long getTransactionTime () {
        return zeroIfAbsent(getNumeric(terminalData, "9F21", false));
    }

    /** 5F2A */
    public int getTransactionCurrencyCode () {
        return (int) zeroIfAbsent(getNumeric(terminalData, "5F2A", true));
    }

    /** 9F1A */
    public int getTerminalCountryCode () {
        return (int) zeroIfAbsent(getNumeric(terminalData, "9F1A", true));
    }

    /** 9F07 */
    public byte[] getApplUsageControl () {
        return getValue(iccData, "9F07", false);
    }

    /** 9B */
    public byte[] getTransactStatusInformation () {
        return getValue(terminalData, "9B", false);
    }

    /** 9F33 */
    public byte[] getTerminalCap () {
        return getValue(terminalData, "9F33", true);
    }

    /**
     * Store the issuer authentication data (91).
     */
    public void setIssuerAuthenticationData (byte[] data)
    throws STSBusinessLogicException {
        try {
            issuerData.put("91", new STSBerTlv("91", data.length, data));
        } catch (STSBerTlvException e) {
            throw new STSBusinessLogicException(
                "setIssuerAuthenticationData(): " + e.toString());
        }
    }

    /**
     * Store issuer script templates (71, 72) for the second GENERATE AC, numbered as
     * EMVELINK.setTags does: "710", "711", ..., "720", ...
     */
    public void setIssuerScriptPre (byte[] data)
    throws STSBusinessLogicException {
        try {
            STSBerTlv scripts = new STSBerTlv("20", data.length, data);
            int countPre = 0, countPost = 0;
            for ( STSBerTlv script = scripts.getFirstSTSBerTLV(); script != null;
                  script = scripts.getNextSTSBerTLV() ) {
                if ( script.getTag().equals("71") )
                    issuerData.put("71" + countPre++, script);
                else if ( script.getTag().equals("72") )
                    issuerData.put("72" + countPost++, script);
            }
        } catch (STSBerTlvException e) {
            throw new STSBusinessLogicException(
                "setIssuerScriptPre(): " + e.toString());
        }
    }
}
