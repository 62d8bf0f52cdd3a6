package sts.common;

import java.nio.charset.Charset;

/**
 * Text to byte conversions for the cardholder devices, which show one byte per character in an
 * ISO 8859 code table.
 */
public class STSLanguageUtilities {

    /** The code table used for text that names none, and for tables this platform lacks. */
    private static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    /**
     * Returns the text as bytes in ISO 8859 part <code>codeTableIndex</code> (the EMV issuer code
     * table index, 1 to 10). An index outside that range, or a part the platform cannot encode,
     * gives ISO 8859-1.
     */
    public static byte[] getBytes(String text, int codeTableIndex) {
        Charset charset = DEFAULT_CHARSET;
        if (codeTableIndex >= 1 && codeTableIndex <= 10) {
            try {
                charset = Charset.forName("ISO-8859-" + codeTableIndex);
            } catch (Exception e) {
                charset = DEFAULT_CHARSET;
            }
        }
        return text.getBytes(charset);
    }

    /**
     * Returns the text as one byte per character (ISO 8859-1), without a checked exception.
     */
    public static byte[] getSafeBytes(String text) {
        return text.getBytes(DEFAULT_CHARSET);
    }

    /**
     * Returns the bytes as a String of one character per byte (ISO 8859-1).
     */
    public static String getByteString(byte[] data) {
        return new String(data, DEFAULT_CHARSET);
    }
}
