/*
 * Turns the EMV data held in three tag-keyed tables, passed up to the parent class, into APACS
 * message fields made of ASCII digits, uppercase hex and 0x1F separators, and parses an APACS
 * authorisation response back into issuer data. Four nibble helpers convert between packed bytes
 * and one-character-per-nibble text, and every field builder relies on them. The largest builder
 * fills a fixed 256-byte settlement record field by field and overwrites any field whose tag is
 * missing with an alternating "F0" filler. The four message-class methods only throw, and the
 * field `bArray` is reused as scratch by several builders.
 */
package sts.businesslogic;

import java.util.Hashtable;

import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;

/**
 * APACS formatting of the EMV ICC, issuer and terminal data sets.
 * @see STSEMVDataAccess1
 * @see STSEMVAPACSDataAccess
 */
public class STSEMVAPACSDataAccess1 extends STSEMVDataAccess1 implements STSEMVAPACSDataAccess, STSConstants{

    /**
     * Returned unchanged by getVersion.
     */
    private final static String version = "STS EMV APACS Data Access #1 2.60 04/07/2007";

    /**
     * ASCII unit separator byte placed between variable-length items in card details and ICC
     * request data, and searched for when splitting the response.
     */
    protected final static char US = 0x1F;
    /**
     * Scratch buffer overwritten by the ICC request and settlement builders, so its content only
     * means something during one of those calls.
     */
    protected byte[] bArray;

    /**
     *  ASCII characters "F0"
     */
    public static byte[] LOWVALUES = { (byte) 0x46, (byte) 0x30 };

    /**
     * Constuctor
     * @param iccData ICC dataset (tag, STSBerTlv dictionary)
     * @param issuerData Issuer dataset (tag, STSBerTlv array dictionary)
     * @param terminalData Terminal dataset (tag, STSBerTlv dictionary)
     */
    public STSEMVAPACSDataAccess1 (Hashtable iccData,
                                   Hashtable issuerData,
                                   Hashtable terminalData) {
        // The ICC and terminal tables stored here are later read directly by
        // checkSubsitituteLowValues and getCvmProcessingDecision.
        super( iccData, issuerData, terminalData );
    }

    /**
     * Compress 1 numeric are to nibbles (bcd)
     * @param array byte array
     * @return nibble (bcd) array
     */
    public byte[] compressArray (byte[] array) {
        // Null input gives an empty array rather than an exception.
        if ( array == null ) return new byte[0];
        // Two input characters share one output byte. An odd count rounds up and leaves the last
        // low nibble zero, so "123" gives {0x12, 0x30}.
        byte[] result = new byte[(array.length+1)/2];
        int inptr = 0;
        for ( int outptr = 0; outptr < result.length; outptr++ ) {
            // Shifting left by four and casting to byte keeps only the low nibble of the
            // character, so ASCII '1' (0x31) becomes high nibble 1.
            result[outptr] = (byte) (array[inptr++]<<4);
            // Stops before reading past the end when the input length is odd.
            if ( inptr >= array.length ) break;
            result[outptr] |= (byte) (array[inptr++]&0x0F);
        }
        return result;
    }

    /**
     * Expand nibbles (bcd) to 1 numeric byte (2x array size)
     * @param array byte array
     * @return numeric char array
     */
    public byte[] expandArray (byte[] array) {
        if ( array == null ) return new byte[0];
        // Each byte becomes two characters, high nibble first, so {0x12, 0x34} gives "1234".
        byte[] result = new byte[array.length<<1];
        int outptr = 0;
        for ( int inptr = 0; inptr < array.length; inptr++ ) {
            // The result is the character 0x30 plus the nibble, so nibbles above 9 give the
            // characters 0x3A to 0x3F. A pad nibble F gives '?' and a separator nibble D gives
            // '=', and the card-detail and settlement code test for both.
            result[outptr++] = (byte) (0x30 | ((array[inptr]>>4)&0x0F));
            result[outptr++] = (byte) (0x30 | (array[inptr]&0x0F));
        }
        return result;
    }

    /**
     * Compress APACS hex array to nibbles (bcd)
     * @param array byte array
     * @return nibble (bcd) array
     */
    public byte[] compressAPACSArray (byte[] array) {
        // Reverses expandAPACSArray. It modifies the caller's array in place while converting
        // letters.
        if ( array == null ) return new byte[0];
        byte[] result = new byte[(array.length+1)/2];
        int inptr = 0;
        for ( int outptr = 0; outptr < result.length; outptr++ ) {
            // Subtracting 7 moves 'A' to 'F' (0x41 to 0x46) down to 0x3A to 0x3F, so the low
            // nibble carries the value 10 to 15. "9F" therefore packs to 0x9F. Only uppercase
            // letters map this way.
            if ( array[inptr] > 0x39 ) array[inptr] -= 0x07;
            result[outptr] = (byte) (array[inptr++]<<4);
            if ( inptr >= array.length ) break;
            if ( array[inptr] > 0x39 ) array[inptr] -= 0x07;
            result[outptr] |= (byte) (array[inptr++]&0x0F);
        }
        return result;
    }

    /**
     * Expand nibbles (bcd) to APACS hex array (2x array size)
     * @param array byte array
     * @return APACS hex array
     */
    public byte[] expandAPACSArray (byte[] array) {
        if ( array == null ) return new byte[0];
        byte[] result = new byte[array.length<<1];
        int outptr = 0;
        for ( int inptr = 0; inptr < array.length; inptr++ ) {
            result[outptr] = (byte) (0x30 | ((array[inptr]>>4)&0x0F));
            // Adds 7 to move 0x3A to 0x3F up to 'A' to 'F', so {0x9F, 0x0A} gives "9F0A".
            if ( result[outptr] > 0x39 ) result[outptr] += 0x07;
            outptr++;
            result[outptr] = (byte) (0x30 | (array[inptr]&0x0F));
            if ( result[outptr] > 0x39 ) result[outptr] += 0x07;
            outptr++;
        }
        return result;
    }

    public String getVersion () {
        return version;
    }

    public byte[] getApacsMessageClass6_001 (String transactionNumber)
    throws STSBusinessLogicException {
        throw new STSBusinessLogicException(
            "getApacsMessageClass6_001(): not implemented in this version");
    }

    public byte[] getApacsMessageClass9_001 (String transactionNumber)
    throws STSBusinessLogicException {
        throw new STSBusinessLogicException(
            "getApacsMessageClass9_001(): not implemented in this version");
    }

    public byte[] getApacsMessageSubClass6_001 (String transactionNumber)
    throws STSBusinessLogicException {
        throw new STSBusinessLogicException(
            "getApacsMessageSubClass6_001(): not implemented in this version");
    }

    public byte[] getApacsMessageSubClass9_001 (String transactionNumber)
    throws STSBusinessLogicException {
        throw new STSBusinessLogicException(
            "getApacsMessageSubClass9_001(): not implemented in this version");
    }

    public byte[] getApacsCardDetails ()
    throws STSBusinessLogicException {
        try {
            // A negative sequence number means there is none, and the two trailing digits and
            // their space are then left out.
            int seqno = getApplPANSeqNo();
            byte[] track2 = getTrack2EquivalentData();
            byte[] result;
            // Track 2 data is preferred. PAN, separator and expiry are only used when it is empty.
            if ( track2.length > 0 ) {
                track2 = expandArray( track2 );
                // An odd-length track ends in a pad nibble F, which expanded to '?'. That last
                // character is dropped.
                if ( (track2[track2.length-1]&0x0F) == 0x0F ) {
                    byte[] temp = track2;
                    track2 = new byte[temp.length - 1];
                    System.arraycopy( temp, 0, track2, 0, track2.length );
                }
                // The track text is cut to its first 37 characters.
                if ( track2.length > 37 ) {
                    byte[] temp = track2;
                    track2 = new byte[37];
                    System.arraycopy( temp, 0, track2, 0, track2.length );
                }
                if ( seqno >= 0 ) {
                    // Layout is track, US, then two sequence digits at the last two positions.
                    // Without a sequence number it is track followed by US.
                    result = new byte[track2.length+3];
                    System.arraycopy(
                        expandArray(STSPacking.longToNumericByteArray(
                            seqno,1)),0,result,result.length-2,2);
                }
                else result = new byte[track2.length+1];
                System.arraycopy( track2, 0, result, 0, track2.length );
                result[track2.length] = US;
            } else {
                byte[] expiry = expandArray(STSPacking.longToNumericByteArray(
                    getApplExpirationDate(),3));
                byte[] pan = STSLanguageUtilities.getSafeBytes(getApplPAN());
                if ( seqno >= 0 ) {
                    // Layout for a PAN of length p: PAN, US at p, four expiry digits at p+1 to
                    // p+4, US at p+5, sequence digits at p+6 and p+7. Without a sequence number
                    // the buffer stops after the expiry.
                    result = new byte[pan.length+8];
                    System.arraycopy(
                        expandArray(STSPacking.longToNumericByteArray(
                            seqno,1)),0,result,result.length-2,2);
                    result[result.length-3] = US;
                }
                else result = new byte[pan.length+5];
                System.arraycopy( pan, 0, result, 0, pan.length );
                result[pan.length] = US;
                System.arraycopy( expiry, 0, result, pan.length+1, 4 );
            }
            return result;
        } catch (Exception e) {
            // Any failure, including a too-short expansion, is wrapped with the method name.
            throw new STSBusinessLogicException(
                "getApacsCardDetails(): " + e.toString());
        }
    }

    public byte[] getApacsCashAmount ()
    throws STSBusinessLogicException {
        // A one-digit amount is left-padded to two digits: 5 gives "05".
        byte[] result = {0x30,0x30};
        String amount = Long.toString(getAmountOther());
        if ( amount.length() == 0 ) return result;
        if ( amount.length() == 1 ) {
            result[1] = (byte) amount.charAt(0);
            return result;
        }
        // Amounts of 2 to 11 digits are returned as they are. Longer ones keep their last 11
        // digits, so 123456789012 gives "23456789012".
        if ( amount.length() < 12 )
            return STSLanguageUtilities.getSafeBytes(amount);
        return STSLanguageUtilities.getSafeBytes(
            amount.substring(amount.length()-11));
    }

    public byte[] getApacsEmvTerminalType ()
    throws STSBusinessLogicException {
        // Packs the terminal type into one byte and expands it into two digits.
        return expandArray(STSPacking.longToNumericByteArray(
            getTerminalType(),1));
    }

    public byte[] getApacsIccAuthRequestData001 ()
    throws STSBusinessLogicException {
        StringBuffer result = new StringBuffer( 160 );
        // The fields follow each other with no separator in a fixed order, each as uppercase hex,
        // so their lengths have to match what the receiver expects.
        result.append( new String(expandAPACSArray(getAC())) );
        result.append( new String(expandAPACSArray(
            getApplInterchangeProfile())) );
        result.append( new String(expandAPACSArray(
            getApplTransactionCounter())) );
        result.append( new String(expandAPACSArray(
            getUnpredictableNumber())) );
        result.append( new String(expandAPACSArray(
            getTerminalVerificationResults())) );
        result.append( new String(expandAPACSArray(
            STSPacking.longToNumericByteArray(getTransactionType(),1))) );
        bArray = getIssuerApplData();
        // An empty issuer data value is sent as "0000" so that the following US separator still
        // has something in front of it.
        if ( bArray.length == 0 ) result.append( "0000" );
        else result.append( new String(
            expandAPACSArray(getIssuerApplData())) );
        // From here on the variable-length items are separated by US, with nothing after the last
        // one.
        result.append( US );
        result.append( new String(expandAPACSArray(getApplID())) );
        result.append( US );
        result.append( new String(expandAPACSArray(
            getApplVersionNoTerminal())) );
        result.append( US );
        result.append( new String(expandAPACSArray(getCryptoInfoData())) );
        result.append( US );
        result.append( new String(expandAPACSArray(getCvmResults())) );
        // Converted with the platform default charset. The content is plain ASCII hex, digits and
        // US.
        return result.toString().getBytes();
    }

    public byte[] getApacsIccSettleRecordData001 ()
    throws STSBusinessLogicException {
        // The field sizes below add up to exactly 256, so the last field ends at the end of the
        // buffer.
        byte[] result = new byte[256];
        int offset = 0, size;
        int idx;
        // Prefilled with '0' so that a field skipped by the copy, such as a sequence number of -1,
        // reads as zeros.
        for ( idx = 0; idx < result.length; idx++ ) result[ idx ] = 0x30;
        try {
            size = 2;
            int seqno = getApplPANSeqNo();
            if ( seqno >= 0 )
                System.arraycopy(
                    expandArray(STSPacking.longToNumericByteArray(
                        seqno,(size+1)/2)),0,result,offset,size);
            // Each field is copied first and then replaced by "F0" filler when its tag is missing,
            // so the filler always wins for absent data.
            checkSubsitituteLowValues( iccData, "5F34", false, result, offset,
                size);
            offset += size;

            size = 2;
            // Takes the first two bytes of the response code. A shorter code makes arraycopy
            // throw, which is wrapped below.
            System.arraycopy(getAuthRespCode().getBytes(),0,result,offset,size);
            // A blank code of two spaces is sent as the "F0" filler.
            if ( result[ offset ] == ' ' && result[ offset+1 ] == ' ' ) {
                result[ offset ] = LOWVALUES[ 0 ];
                result[ offset+1 ] = LOWVALUES[ 1 ]; }
            offset += size;

            size = 11;
            // Six packed bytes expand to 12 digits, and skipping the first one leaves the 11 that
            // fit.
            System.arraycopy(
                expandArray(STSPacking.longToNumericByteArray(
                    getAmount(),(size+1)/2)),1,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "81", false, result, offset, size);
            offset += size;

            size = 2;
            System.arraycopy(
                expandArray(STSPacking.longToNumericByteArray(
                    getTransactionType(),(size+1)/2)),0,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9C", false, result, offset, size);
            offset += size;

            size = 6;
            System.arraycopy(
                expandArray(STSPacking.longToNumericByteArray(
                    getTransactionDate(),(size+1)/2)),0,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9A", false, result, offset, size);
            offset += size;

            size = 3;
            // Two packed bytes expand to four digits, and the leading one is dropped to fit three.
            System.arraycopy(
                expandArray(STSPacking.longToNumericByteArray(
                    getTransactionCurrencyCode(),
                        (size+1)/2)),1,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "5F2A", false, result, offset, size);
            offset += size;

            size = 3;
            System.arraycopy(
                expandArray(STSPacking.longToNumericByteArray(
                    getTerminalCountryCode(),
                        (size+1)/2)),1,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9F1A", true, result, offset, size);
            offset += size;

            size = 16;
            System.arraycopy( expandAPACSArray(getAC()),0,result,offset,size );
            checkSubsitituteLowValues( iccData, "9F26", false, result, offset,
                size);
            offset += size;

            size = 4;
            System.arraycopy( expandAPACSArray(getApplInterchangeProfile()),0,
                result,offset,size);
            checkSubsitituteLowValues( iccData, "82", false, result, offset,
                size);
            offset += size;

            size = 4;
            System.arraycopy( expandAPACSArray(getApplTransactionCounter()),0,
                result,offset,size);
            checkSubsitituteLowValues( iccData, "9F36", false, result, offset,
                size);
            offset += size;

            size = 8;
            System.arraycopy( expandAPACSArray(getUnpredictableNumber()),0,
                result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9F37", false, result, offset, size);
            offset += size;

            size = 10;
            System.arraycopy(expandAPACSArray(getTerminalVerificationResults()),
                0,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "95", false, result, offset, size);
            offset += size;

            // Issuer application data fills the first part of its 64-character field and the rest
            // is padded with spaces.
            size = 64;
            bArray = expandAPACSArray(getIssuerApplData());
            System.arraycopy( bArray, 0, result, offset, bArray.length );
            for ( idx = offset +bArray.length; idx < offset +size; idx++)
                result[idx] = 0x20;
            checkSubsitituteLowValues( iccData, "9F10", false, result, offset,
                size);
            offset += size;

            size = 4;
            System.arraycopy(expandAPACSArray(getApplUsageControl()),0,
                result,offset,size);
            checkSubsitituteLowValues( iccData, "9F07", false, result, offset,
                size);
            offset += size;

            size = 2;
            System.arraycopy(expandAPACSArray(getCryptoInfoData()),0,
                result,offset,size);
            checkSubsitituteLowValues( iccData, "9F27", false, result, offset,
                size);
            offset += size;

            size = 6;
            System.arraycopy(expandAPACSArray(getCvmResults()),0,
                result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9F34", false, result, offset, size);
            offset += size;

            size = 32;
            // The application identifier as hex, padded with spaces to 32 characters.
            bArray = expandAPACSArray(getApplID());
            System.arraycopy( bArray, 0, result, offset, bArray.length );
            for ( idx = offset+bArray.length; idx < offset+size; idx++)
                result[idx] = 0x20;
            checkSubsitituteLowValues(
                terminalData, "9F06", false, result, offset, size);
            offset += size;

            size = 4;
            System.arraycopy(expandAPACSArray(getApplVersionNoTerminal()),0,
                result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9F09", false, result, offset, size);
            offset += size;

            size = 4;
            System.arraycopy(expandAPACSArray(getTransactStatusInformation()),0,
                result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9B", false, result, offset, size);
            offset += size;

            size = 2;
            // Terminal type as two digits. Decimal digits come out the same under the APACS hex
            // expansion.
            System.arraycopy(expandAPACSArray(STSPacking.longToNumericByteArray(
                getTerminalType(),(size+1)/2)),0,result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9F35", true, result, offset, size);
            offset += size;

            size = 6;
            System.arraycopy(expandAPACSArray(getTerminalCap()),0,
                result,offset,size);
            checkSubsitituteLowValues(
                terminalData, "9F33", true, result, offset, size);
            offset += size;

            size = 2;
            // The one-byte result is an ASCII digit, and expanding it gives two characters: 0x31
            // becomes "31". No missing-tag check is applied here.
            System.arraycopy(expandArray(getPOSEntryMode()),0,result,offset,
                size);
            offset += size;

            size = 26;
            bArray = expandArray(getTrack2EquivalentData());
            // keep the track 2 data from the separator onwards
            for ( idx = 0; idx < bArray.length; idx++ )
                if ( bArray[idx]=='=' ) break;
            byte[] temp = bArray;
            bArray = new byte[temp.length-idx];
            System.arraycopy( temp, idx, bArray, 0, bArray.length );
            System.arraycopy( bArray, 0, result, offset, bArray.length );
            // The rest of the 26-character track field is padded with spaces.
            for ( idx = offset +bArray.length; idx < offset +size; idx++)
                result[idx] = 0x20;
            offset += size;

            size = 33;
            // The last 33 bytes are always spaces.
            for ( idx = offset; idx < offset +size; idx++) result[idx] = 0x20;

            return result;
        } catch (Exception e) {
            throw new STSBusinessLogicException(
                "getApacsIccSettleRecordData001(): " + e.toString());
        }
    }

    public byte[] getApacsReasonOnLineCode ()
    throws STSBusinessLogicException {
        byte[] result = new byte[1];
        byte[] tvr = getTerminalVerificationResults();
        // The bit tests below index all five bytes, so any other length is refused.
        if ( tvr.length != 5 ) throw new STSBusinessLogicException(
            "getApacsReasonOnLineCode(): TVR length incorrect: " +
                tvr.length + "<>5");
        // The tests run in priority order and the first match sets the code. For example a TVR
        // with byte 1 bit 0x20 set gives 0x06 even if other bits are set. An all-zero TVR gives
        // 0x05, and 0x08 is the fallback.
        if ( (tvr[1] & 0x20) == 0x20 ) result[0] = 0x06;
        else if ( (tvr[3] & 0x10) == 0x10 ) result[0] = 0x03;
        else if ( (tvr[0] == 0) && (tvr[1] == 0) && (tvr[2] == 0) &&
            (tvr[3] == 0) && (tvr[4] == 0) ) result[0] = 0x05;
        else if ( ((tvr[1] & 0x40) == 0x40) || ((tvr[1] & 0x08) == 0x08) ||
            ((tvr[0] & 0x10) == 0x10) ) result[0] = 0x09;
        else if ( ((tvr[3] & 0x80) == 0x80) ) result[0] = 0x10;
        else if ( ((tvr[3] & 0x08) == 0x08) ) result[0] = 0x11;
        else result[0] = 0x08;
        // The code byte is sent as two characters: 0x06 gives "06" and 0x10 gives "10".
        return expandAPACSArray(result);
    }

    public byte[] getApacsTerminalCountryCode ()
    throws STSBusinessLogicException {
        String codeText = Integer.toString(getTerminalCountryCode());
        byte[] result = new byte[3];
        // Copies digits right to left into three bytes. 826 gives "826" and a four-digit value
        // keeps its last three. A shorter value leaves the leading bytes as 0x00 instead of '0',
        // so 56 gives {0x00, '5', '6'}.
        int outptr = result.length-1, inptr = codeText.length()-1;
        for ( ; outptr >= 0 && inptr >= 0; outptr--, inptr-- )
            result[outptr] = (byte) (codeText.charAt(inptr));
        return result;
    }

    public byte[] getApacsTransactionAmount ()
    throws STSBusinessLogicException {
        // Same rules as getApacsCashAmount, but the conversion uses the platform charset through
        // String.getBytes.
        byte[] result = {0x30,0x30};
        String amount = Long.toString(getAmount());
        if (amount.length() == 0) return result;
        if ( amount.length() == 1 ) {
            result[1] = (byte) amount.charAt(0);
            return result;
        }
        if ( amount.length() < 12 )
            return amount.getBytes();
        return amount.substring(amount.length()-11).getBytes();
    }

    public byte[] getApacsTransactionCurrencyCode ()
    throws STSBusinessLogicException {
        String codeText = Integer.toString(getTransactionCurrencyCode());
        byte[] result = new byte[3];
        int outptr = result.length-1, inptr = codeText.length()-1;
        for (  ; outptr >= 0 && inptr >= 0; outptr--, inptr-- )
            result[outptr] = (byte) (codeText.charAt(inptr));
        return result;
    }

    public byte[] getApacsTransactionDateAndTime ()
    throws STSBusinessLogicException {
        try {
            byte[] result = new byte[10];
            // Six date digits followed by the first four of six time digits, giving ten
            // characters.
            System.arraycopy(expandArray(STSPacking.longToNumericByteArray(
                getTransactionDate(),3)),0,result,0,6);
            System.arraycopy(expandArray(STSPacking.longToNumericByteArray(
                getTransactionTime(),3)),0,result,6,4);
            return result;
        } catch (Exception e) {
            throw new STSBusinessLogicException(
                "getApacsTransactionDateAndTime(): " + e.toString());
        }
    }

    public void setApacsIccAuthResponseData001 (byte[] iccResponseData)
    throws STSBusinessLogicException {
        // Expected form is authentication data in hex, then optionally US and script data in hex.
        String data = new String(iccResponseData);
        int ix = data.indexOf(US);
        // Without a separator the whole text is authentication data. ix then goes past the end
        // after the increment, so no script is set.
        if ( ix < 0 ) ix = data.length();
        // A leading US (ix of 0) leaves the authentication data unset.
        if ( ix > 0 ) setIssuerAuthenticationData(
            compressAPACSArray(data.substring(0,ix).getBytes()) );
        ix++;
        // A trailing US with nothing after it also sets no script.
        if ( data.length() > ix ) {
            byte[] scriptData = compressAPACSArray(
                data.substring(ix).getBytes());
            setIssuerScriptPre( scriptData );
        }
    }

    private int getCvmProcessingDecision () {
        if ( terminalData != null && terminalData.containsKey("DF28") ) {
            // Returns the first byte of the "DF28" value as 0 to 255. When the table or tag is
            // missing it returns 0, which getPOSEntryMode treats like any value other than 1.
            return ((STSBerTlv)terminalData.get("DF28")).getValue()[0] & 0x0FF;
        }
        return 0;
    }

    public byte[] getPOSEntryMode ()
    throws STSBusinessLogicException {
        byte[] result = new byte[1];
        // Terminal types ending in 1, 2 or 3 use the first mapping and all others use the second.
        // For example, 22 leaves 2 and selects the first.
        switch ( getTerminalType() % 10 ) {
        case 1: case 2: case 3:
            // CVM code: low six bits of the first CVM results byte
            switch ( getCvmResults()[0] & 0x3F ) {
            case 0x00:
            case 0x1F:
            case 0x3F:
                // For these codes, decision byte 0x01 gives '1' and any other value gives '8'.
                if ( getCvmProcessingDecision() == 0x01 )
                    result[0] = 0x31;
                else result[0] = 0x38;
                break;
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
                 // For example, a CVM byte of 0x41 masks to 0x01 and gives '2'.
                 result[0] = 0x32;
                 break;
            case 0x1E:
                 result[0] = 0x31;
                 break;
            default:
                result[0] = 0x33;
                break;
            }
            break;
        default:
            // In this branch 0x00 and 0x3F fall to the default '6', and only 0x1F gives '4'.
            switch ( getCvmResults()[0] & 0x3F ) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
                result[0] = 0x35;
                break;
            case 0x1F:
                result[0] = 0x34;
                break;
            default:
                result[0] = 0x36;
                break;
            }
            break;
        }
        return result;
    }

    protected void checkSubsitituteLowValues (Hashtable data, String tag,
    boolean search, byte[] record, int ptr, int size) {
        // Fills only when the lookup gives null. The search flag is passed to getData as it is.
        if ( getData(data,tag,search) == null ) {
            int count = 0;
            for ( int ix = ptr; ix < ptr+size; ix++ ) {
                // The filler starts at 'F' at the field's first byte and alternates, so a
                // three-byte field becomes "F0F" and a two-byte field "F0".
                record[ix] = LOWVALUES[ count++%2 ];
            }
        }
    }

}
