/*
 * Drives a terminal's built-in printer by building commands with class byte CLA_PRINT and sending
 * each through the wrapped driver, framed by driver.addNAD with NAD and PCB, via
 * driver.transportLayer. printText converts justification to spaces, wraps each model line to a
 * per-font width and prefixes the font bytes. It then packs the result into payloads of at most
 * 249 bytes and sends them in order, stopping at the first response that does not end with
 * RESP_OK_IBA. The stored default justification, font and format are only reported by getStatus;
 * printText does not read them.
 */
package sts.drivers.cardholder;

import static sts.drivers.common.STSSerialPortConstants.RESP_OK_IBA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.common.STSLanguageUtilities;
import sts.common.STSRuntimeException;
import sts.common.stsapdu.STSAPDUGetPrinterStatusResponse;
import sts.common.stsapdu.printtext.Element;
import sts.common.stsapdu.printtext.Font;
import sts.common.stsapdu.printtext.Line;
import sts.common.stsapdu.printtext.LineEnd;
import sts.common.stsapdu.printtext.PrintTextModel;
import sts.common.stsapdu.printtext.PrintTextModelJustificationToSpacesConverter;
import sts.common.stsapdu.printtext.Text;

public class VerifoneVx7816InternalPrinterDriver {

	private static final int TIMEOUT = 30000;
	/**
	 * Checked both before a whole model line is appended to a payload and before each wrapped
	 * segment of an oversized line.
	 */
	private static final int MAX_PRINT_TEXT_DATA_LENGTH = 249;

	public static final byte CLA_PRINT = (byte) 0xD2;

	public static final byte INS_PRINT_DATA = (byte) 0xA1;
	public static final byte INS_PRINT_BITMAP = (byte) 0xA2;
	public static final byte INS_PRINT_BARCODE = (byte) 0xA3;

	public static final byte P1_DO_NOT_WAIT = 0x00;
	public static final byte P1_WAIT = 0x01;

	public static final byte P2 = 0x00;

	public static final byte PRINT_ESCAPE = 0x1B;
	public static final byte PRINT_FEED_PAPER = 0x42;

	public static final byte[] PRINT_FONT_STANDARD = { 0x14 };
	public static final byte[] PRINT_FONT_DOUBLE_WIDTH = { 0x1B, 0x44 };
	public static final byte[] PRINT_FONT_DOUBLE_HEIGHT = { 0x1B, 0x43 };
	public static final byte[] PRINT_FONT_DOUBLE_SIZE = { 0x1B, 0x44, 0x1B, 0x43 };
	/**
	 * Quadruple size sends the same bytes as double size, and both column fonts send the standard
	 * byte, so the printer cannot tell these fonts apart.
	 */
	public static final byte[] PRINT_FONT_QUADRUPLE_SIZE = PRINT_FONT_DOUBLE_SIZE;
	public static final byte[] PRINT_FONT_48_COLUMN = PRINT_FONT_STANDARD;
	public static final byte[] PRINT_FONT_42_COLUMN = PRINT_FONT_STANDARD;

	public static final byte[] PRINT_CARRIAGE_RETURN = { 0x0D };
	public static final byte[] PRINT_LINE_FEED = { 0x1B, 0x42, 0x01 };

	public static final byte NAD = 0x01;
	public static final byte PCB = 0x00;

	/**
	 * Passed to feedPaper as half-lines, so 14 becomes a feed count of 7.
	 */
	private byte linesToFeedBeforeGuillotine;
	private int defaultLineLength;
	/**
	 * Fonts missing from this map, including DOUBLE_HEIGHT and STANDARD, wrap at defaultLineLength
	 * (42).
	 */
	private Hashtable<Font, Integer> fontToLineLengthMap;
	private VerifoneVx7816Driver driver;
	private int defaultJustification;
	private int defaultFont;
	private int defaultFormat;

	public VerifoneVx7816InternalPrinterDriver(VerifoneVx7816Driver pDriver) {
		driver = pDriver;
		linesToFeedBeforeGuillotine = 14;
		defaultLineLength = 42;
		fontToLineLengthMap = new Hashtable<Font, Integer>();
		fontToLineLengthMap.put(Font.DOUBLE_WIDTH, new Integer(21));
		fontToLineLengthMap.put(Font.DOUBLE_SIZE, new Integer(21));
		fontToLineLengthMap.put(Font.QUADRUPLE_SIZE, new Integer(21));

		defaultJustification = 0;
		defaultFont = 0;
		defaultFormat = 0;
	}

	/**
	 * Built from the stored defaults only; the printer is not contacted.
	 */
	public ImmutableByteArray getStatus() {

		STSAPDUGetPrinterStatusResponse resp = new STSAPDUGetPrinterStatusResponse();
		resp.setDefaultPrintJustification(defaultJustification);
		resp.setDefaultPrintFont(defaultFont);
		resp.setDefaultPrintFormat(defaultFormat);

		return resp.getImmutableByteArray();

	}

	/**
	 * The default setters only record a code (justification 0-2, font 0-6, format 0-1) and always
	 * answer OK.
	 */
	public ImmutableByteArray setDefaultJustificationLeft() {
		defaultJustification = 0;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultJustificationRight() {
		defaultJustification = 1;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultJustificationCentre() {
		defaultJustification = 2;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFontStandard() {
		defaultFont = 0;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFontDoubleWidth() {
		defaultFont = 1;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFontDoubleHeight() {
		defaultFont = 2;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFontDoubleSize() {
		defaultFont = 3;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFontQuadrupleSize() {
		defaultFont = 4;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFont48Column() {
		defaultFont = 5;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFont42Column() {
		defaultFont = 6;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFormatNormal() {
		defaultFormat = 0;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray setDefaultFormatBold() {
		defaultFormat = 1;
		return RESP_OK_IBA;
	}

	public ImmutableByteArray printText(PrintTextModel model) {
		try {
			PrintTextModelJustificationToSpacesConverter justificationConverter = new PrintTextModelJustificationToSpacesConverter();
			// Uses the same widths as getFontLineLength, so padded lines line up with the wrapping
			// below.
			model = justificationConverter.convertJustificationToSpaces(model, defaultLineLength, fontToLineLengthMap);

			ByteArrayOutputStream currentData = new ByteArrayOutputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Holds the payload buffers in send order; data always refers to the last one, which
			// is the one being filled.
			Vector commands = new Vector();
			commands.addElement(data);
			Vector lines = model.getLines();

			for (int i = 0; i < lines.size(); i++) {
				Line line = (Line) lines.elementAt(i);
				Font font = line.getFont();
				// elementsData collects the finished printer lines of one model line, lineData the
				// printer line being built, and lineBreaks the offset in elementsData just after
				// each wrapped line.
				ByteArrayOutputStream elementsData = new ByteArrayOutputStream();
				ByteArrayOutputStream lineData = new ByteArrayOutputStream();
				Vector elements = line.getElements();
				Vector lineBreaks = new Vector();

				for (int j = 0; j < elements.size(); j++) {
					Element element = (Element) elements.elementAt(j);

					if (element instanceof Text) {
						String text = ((Text) element).getText();
						// Returning the spaces as tokens keeps the spacing the justification step
						// inserted.
						StringTokenizer tokens = new StringTokenizer(text, " ", true);
						while (tokens.hasMoreTokens()) {
							String token = tokens.nextToken();

							// Wrap onto new printer lines, splitting tokens longer than a whole line
							int lineLength = getFontLineLength(font);
							// With width 21 and 15 bytes pending, a 10-character token does not
							// fit and moves whole to the next line. A 30-character token after 5
							// bytes instead writes 16 characters, carries 14 over and then fits.
							while ((lineData.size() + token.length()) > lineLength) {
								if (token.length() > lineLength) {
									int textIndex = lineLength - lineData.size();
									lineData.write(STSLanguageUtilities.getSafeBytes(token.substring(0, textIndex)));
									token = token.substring(textIndex, token.length());
								}
								// Each wrapped line ends with a carriage return and is stored
								// behind its own font bytes, so every printer line restates the
								// font.
								lineData.write(PRINT_CARRIAGE_RETURN);
								writeFontToOutputStream(font, elementsData);
								elementsData.write(lineData.toByteArray());
								// Recorded after the carriage return so a split in writeToCommands
								// never separates a wrapped line from its font bytes or its line
								// end.
								lineBreaks.addElement(Integer.valueOf(elementsData.size()));

								lineData = new ByteArrayOutputStream();
							}

							lineData.write(STSLanguageUtilities.getSafeBytes(token));
						}
					}
				}

				// The last partial line gets no carriage return here; the model line's LineEnd
				// decides how it ends.
				writeFontToOutputStream(font, elementsData);
				elementsData.write(lineData.toByteArray());

				currentData.write(elementsData.toByteArray());

				LineEnd lineEnd = line.getLineEnd();
				// Any other LineEnd adds no bytes.
				if (lineEnd.equals(LineEnd.CARRIAGE_RETURN)) {
					currentData.write(PRINT_CARRIAGE_RETURN);
				} else if (lineEnd.equals(LineEnd.LINE_FEED)) {
					currentData.write(PRINT_LINE_FEED);
				}

				// Each command's payload is capped at 249 bytes so its length fits the single
				// length byte written below. A model line that would overflow starts a new command;
				// a line longer than the cap by itself is split at its wrapped printer-line ends.
				if (currentData.size() > MAX_PRINT_TEXT_DATA_LENGTH) {
					// The lineBreaks offsets are valid here because currentData was empty before
					// elementsData was copied into it; the final chunk carries the LineEnd bytes.
					byte[] lineBytes = currentData.toByteArray();
					int start = 0;
					for (int k = 0; k < lineBreaks.size(); k++) {
						int end = ((Integer) lineBreaks.elementAt(k)).intValue();
						data = writeToCommands(commands, data, lineBytes, start, end - start);
						start = end;
					}
					data = writeToCommands(commands, data, lineBytes, start, lineBytes.length - start);
				} else {
					// A line that fits is never split across commands: with 230 bytes in data, a
					// 30-byte line (260 > 249) opens a new payload.
					if (data.size() + currentData.size() > MAX_PRINT_TEXT_DATA_LENGTH) {
						data = new ByteArrayOutputStream();
						commands.addElement(data);
					}
					data.write(currentData.toByteArray());
				}
				currentData = new ByteArrayOutputStream();
			}

			// commands starts with one buffer, so at least one command is always sent, even an
			// empty one when the model has no lines, and resp is never null on return.
			ImmutableByteArray resp = null;
			for (int i = 0; i < commands.size(); i++) {
				currentData = (ByteArrayOutputStream) commands.elementAt(i);
				ByteArrayOutputStream currentCommand = new ByteArrayOutputStream();
				// The fifth header byte is the payload length, which the 249-byte cap keeps within
				// one byte.
				currentCommand.write(new byte[] { CLA_PRINT, INS_PRINT_DATA, P1_WAIT, P2, (byte) currentData.size() });
				currentCommand.write(currentData.toByteArray());

				resp = ImmutableByteArray.getInstance(driver.transportLayer(driver.addNAD(NAD, PCB, currentCommand.toByteArray()), TIMEOUT));
				// The last response received is returned, whether it is the failing one or the
				// reply to the final command.
				if (!resp.endsWith(RESP_OK_IBA))
					break;
			}

			return resp;
		} catch (IOException neverThrown) {
			throw new STSRuntimeException(neverThrown);
		}
	}

	/**
	 * A new payload is opened only when the current one already holds bytes and would overflow, so
	 * a chunk above the cap goes alone into one payload instead of being cut further.
	 */
	private ByteArrayOutputStream writeToCommands(Vector commands, ByteArrayOutputStream data, byte[] bytes, int offset, int length) {
		if (data.size() > 0 && data.size() + length > MAX_PRINT_TEXT_DATA_LENGTH) {
			data = new ByteArrayOutputStream();
			commands.addElement(data);
		}
		data.write(bytes, offset, length);
		return data;
	}

	private void writeFontToOutputStream(Font font, ByteArrayOutputStream outputStream) {
		try {
			// A null font selects standard; a font matching none of these branches writes nothing
			// and leaves the printer's current font in effect.
			if (font == null || font.equals(Font.STANDARD)) {
				outputStream.write(PRINT_FONT_STANDARD);
			} else if (font.equals(Font.DOUBLE_WIDTH)) {
				outputStream.write(PRINT_FONT_DOUBLE_WIDTH);
			} else if (font.equals(Font.DOUBLE_HEIGHT)) {
				outputStream.write(PRINT_FONT_DOUBLE_HEIGHT);
			} else if (font.equals(Font.DOUBLE_SIZE)) {
				outputStream.write(PRINT_FONT_DOUBLE_SIZE);
			} else if (font.equals(Font.QUADRUPLE_SIZE)) {
				outputStream.write(PRINT_FONT_QUADRUPLE_SIZE);
			} else if (font.equals(Font.COLUMNS_48)) {
				outputStream.write(PRINT_FONT_48_COLUMN);
			} else if (font.equals(Font.COLUMNS_42)) {
				outputStream.write(PRINT_FONT_42_COLUMN);
			}
		} catch (IOException neverThrown) {
			throw new STSRuntimeException(neverThrown);
		}
	}

	public ImmutableByteArray feedPaper(int numberOfHalfLines) {
		// The length byte 0x03 covers the escape, feed code and count; the count is halved with
		// truncation, so 5 half-lines feed 2.
		byte[] command = new byte[] { CLA_PRINT, INS_PRINT_DATA, P1_WAIT, P2, 0x03, PRINT_ESCAPE, PRINT_FEED_PAPER, (byte) (numberOfHalfLines / 2) };
		ImmutableByteArray resp = ImmutableByteArray.getInstance(driver.transportLayer(driver.addNAD(NAD, PCB, command), TIMEOUT));
		return resp;
	}

	public ImmutableByteArray ejectPaper() {
		return feedPaper(linesToFeedBeforeGuillotine);
	}

	/**
	 * Returns the mapped width or the default, e.g. DOUBLE_WIDTH gives 21 and DOUBLE_HEIGHT or
	 * null gives 42.
	 */
	private int getFontLineLength(Font font) {
		int lineLength = defaultLineLength;

		if (font != null) {
			Integer fontLineLength = fontToLineLengthMap.get(font);
			if (fontLineLength != null) {
				lineLength = fontLineLength.intValue();
			}
		}

		return lineLength;
	}
}
