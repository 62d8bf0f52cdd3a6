package sts.common.stsapdu;

/**
 * Response to the printer status command (FF 0E 00 00): the default print justification, font and
 * format codes, one byte each, then 90 00.
 * Justification 0 left, 1 right, 2 centre; font 0 standard, 1 double width, 2 double height,
 * 3 double size, 4 quadruple size, 5 48 columns, 6 42 columns; format 0 normal, 1 bold.
 */
public class STSAPDUGetPrinterStatusResponse extends AbstractParseable {

	private int defaultPrintJustification = 0;
	private int defaultPrintFont = 0;
	private int defaultPrintFormat = 0;

	public void setDefaultPrintJustification(int justification) {
		defaultPrintJustification = justification;
	}

	public void setDefaultPrintFont(int font) {
		defaultPrintFont = font;
	}

	public void setDefaultPrintFormat(int format) {
		defaultPrintFormat = format;
	}

	public byte[] getByteArray() {
		return new byte[] { (byte) defaultPrintJustification, (byte) defaultPrintFont, (byte) defaultPrintFormat, (byte) 0x90, 0x00 };
	}
}
