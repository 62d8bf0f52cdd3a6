package sts.common;

import java.util.Vector;

/**
 * A first-in first-out list that can also take elements at its head. Callers synchronize on the
 * queue itself and wait on it for elements.
 */
public class Queue {

	private final Vector elements = new Vector();

	public synchronized int size() {
		return elements.size();
	}

	/** Returns the element at <code>index</code> (0 is the head). */
	public synchronized Object get(int index) {
		return elements.elementAt(index);
	}

	/** Appends the element at the tail. */
	public synchronized void push(Object o) {
		elements.addElement(o);
	}

	/** Removes and returns the head element, or null when the queue is empty. */
	public synchronized Object shift() {
		if (elements.isEmpty()) {
			return null;
		}
		Object o = elements.elementAt(0);
		elements.removeElementAt(0);
		return o;
	}

	/** Inserts the element at the head. */
	public synchronized void unshift(Object o) {
		elements.insertElementAt(o, 0);
	}
}
