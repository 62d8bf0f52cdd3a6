package sts.common.stsapdu.printtext;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the right and centre justification of lines into leading spaces, for printers that only
 * print from the left margin.
 */
public class PrintTextModelJustificationToSpacesConverter {

	/**
	 * Returns a copy of the model in which every right or centre justified line starts with the
	 * spaces that justify it within the line length of its font, and is left justified. A line
	 * as long as its line length, or longer, gets no spaces.
	 *
	 * @param defaultLineLength the line length of fonts not in fontLineLengths
	 * @param fontLineLengths characters per line of a font
	 */
	public PrintTextModel convertJustificationToSpaces(PrintTextModel model, int defaultLineLength, Hashtable<Font, Integer> fontLineLengths) {
		Vector lines = new Vector();
		Vector modelLines = model.getLines();
		for (int i = 0; i < modelLines.size(); i++) {
			Line line = (Line) modelLines.elementAt(i);
			int lineLength = defaultLineLength;
			if (line.getFont() != null && fontLineLengths.get(line.getFont()) != null)
				lineLength = fontLineLengths.get(line.getFont()).intValue();

			int textLength = 0;
			Vector elements = line.getElements();
			for (int j = 0; j < elements.size(); j++) {
				if (elements.elementAt(j) instanceof Text)
					textLength += ((Text) elements.elementAt(j)).getText().length();
			}

			int spaces = 0;
			if (textLength < lineLength) {
				if (line.getJustification() == Line.RIGHT)
					spaces = lineLength - textLength;
				else if (line.getJustification() == Line.CENTRE)
					spaces = (lineLength - textLength) / 2;
			}

			Vector newElements = new Vector();
			if (spaces > 0) {
				StringBuffer padding = new StringBuffer();
				for (int j = 0; j < spaces; j++)
					padding.append(' ');
				newElements.addElement(new Text(padding.toString()));
			}
			newElements.addAll(elements);
			lines.addElement(new Line(newElements, line.getFont(), Line.LEFT, line.getLineEnd()));
		}
		return new PrintTextModel(lines);
	}
}
