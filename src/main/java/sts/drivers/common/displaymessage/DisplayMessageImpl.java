package sts.drivers.common.displaymessage;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A device independent description of a display: elements placed on numbered rows, each row
 * from a start column, and menus that have no fixed place.
 */
public class DisplayMessageImpl {

	private boolean clearAll = false;
	private final Hashtable rows = new Hashtable();			// Integer row -> Vector of elements
	private final Hashtable rowStartColumns = new Hashtable();	// Integer row -> Integer column
	private final Vector unorderedElementContainers = new Vector();

	/** Whether the display is cleared before the message is shown. */
	public void setClearAll(boolean clearAll) {
		this.clearAll = clearAll;
	}

	public void addElementToRow(int row, DisplayMessageElement_text element) {
		Vector elements = (Vector)rows.get(Integer.valueOf(row));
		if (elements == null) {
			elements = new Vector();
			rows.put(Integer.valueOf(row), elements);
		}
		elements.addElement(element);
	}

	public void setRowStartColumn(int row, int column) {
		rowStartColumns.put(Integer.valueOf(row), Integer.valueOf(column));
	}

	public void addUnorderedElementContainer(DisplayMessageMenuImpl container) {
		unorderedElementContainers.addElement(container);
	}
}
