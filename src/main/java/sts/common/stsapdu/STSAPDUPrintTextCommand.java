package sts.common.stsapdu;

import java.util.Vector;

import sts.common.STSLanguageUtilities;
import sts.common.stsapdu.printtext.Font;
import sts.common.stsapdu.printtext.Line;
import sts.common.stsapdu.printtext.LineEnd;
import sts.common.stsapdu.printtext.PrintTextModel;
import sts.common.stsapdu.printtext.Text;

/**
 * The print text command: FF 0E 10 00 Lc text [Le].
 * <p>
 * The text is printed a line at a time. A carriage return (0D) ends a line, a line feed (0A), or
 * a carriage return followed by a line feed, ends a line and feeds the paper; text left at the
 * end is a line of its own. ESC (1B) and a code set the font or the justification of the line it
 * is on and of the lines after it:
 * FF standard, 1C double width, 1D double height, 1E double size, 1F quadruple size, 20 48
 * columns, 21 42 columns; 16 left, 17 centre, 18 right. Other codes are ignored.
 */
public class STSAPDUPrintTextCommand {

	private static final byte CR = 0x0D;
	private static final byte LF = 0x0A;
	private static final byte ESCAPE = 0x1B;

	private final PrintTextModel printTextModel;

	/**
	 * @param command the whole STS-APDU
	 * @exception IllegalArgumentException when the command is shorter than its Lc says
	 */
	public STSAPDUPrintTextCommand(byte[] command) {
		if (command.length < 5 || command.length < 5 + (command[4] & 0xFF))
			throw new IllegalArgumentException("print text command too short");
		int end = 5 + (command[4] & 0xFF);

		Vector lines = new Vector();
		Font font = Font.STANDARD;
		int justification = Line.LEFT;
		StringBuffer text = new StringBuffer();
		for (int i = 5; i < end; i++) {
			byte b = command[i];
			if (b == CR || b == LF) {
				LineEnd lineEnd = LineEnd.CARRIAGE_RETURN;
				if (b == LF)
					lineEnd = LineEnd.LINE_FEED;
				else if (i + 1 < end && command[i + 1] == LF) {
					lineEnd = LineEnd.LINE_FEED;
					i++;
				}
				lines.addElement(line(text, font, justification, lineEnd));
				text = new StringBuffer();
			} else if (b == ESCAPE) {
				if (++i >= end)
					break;
				switch (command[i] & 0xFF) {
					case 0xFF: font = Font.STANDARD; break;
					case 0x1C: font = Font.DOUBLE_WIDTH; break;
					case 0x1D: font = Font.DOUBLE_HEIGHT; break;
					case 0x1E: font = Font.DOUBLE_SIZE; break;
					case 0x1F: font = Font.QUADRUPLE_SIZE; break;
					case 0x20: font = Font.COLUMNS_48; break;
					case 0x21: font = Font.COLUMNS_42; break;
					case 0x16: justification = Line.LEFT; break;
					case 0x17: justification = Line.CENTRE; break;
					case 0x18: justification = Line.RIGHT; break;
				}
			} else {
				text.append(STSLanguageUtilities.getByteString(new byte[] { b }));
			}
		}
		if (text.length() > 0)
			lines.addElement(line(text, font, justification, LineEnd.CARRIAGE_RETURN));
		printTextModel = new PrintTextModel(lines);
	}

	private static Line line(StringBuffer text, Font font, int justification, LineEnd lineEnd) {
		Vector elements = new Vector();
		if (text.length() > 0)
			elements.addElement(new Text(text.toString()));
		return new Line(elements, font, justification, lineEnd);
	}

	public PrintTextModel getPrintTextModel() {
		return printTextModel;
	}
}
