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

	public boolean isClearAll() {
		return clearAll;
	}

	public void addElementToRow(int row, DisplayMessageElement_text element) {
		Vector elements = (Vector)rows.get(Integer.valueOf(row));
		if (elements == null) {
			elements = new Vector();
			rows.put(Integer.valueOf(row), elements);
		}
		elements.addElement(element);
	}

	/** The elements of the row, in the order added; empty if the row has none. */
	public Vector getRowElements(int row) {
		Vector elements = (Vector)rows.get(Integer.valueOf(row));
		return (elements == null) ? new Vector() : elements;
	}

	public void setRowStartColumn(int row, int column) {
		rowStartColumns.put(Integer.valueOf(row), Integer.valueOf(column));
	}

	/** The start column of the row; 1 if none was set. */
	public int getRowStartColumn(int row) {
		Integer column = (Integer)rowStartColumns.get(Integer.valueOf(row));
		return (column == null) ? 1 : column.intValue();
	}

	public void addUnorderedElementContainer(DisplayMessageMenuImpl container) {
		unorderedElementContainers.addElement(container);
	}

	/** The menus (DisplayMessageMenuImpl), in the order added. */
	public Vector getUnorderedElementContainers() {
		return unorderedElementContainers;
	}
}
