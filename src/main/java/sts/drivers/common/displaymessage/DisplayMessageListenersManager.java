package sts.drivers.common.displaymessage;

import java.util.Vector;

import sts.common.STSRegistry;

/**
 * Holds the display message listeners of one source and hands each message to all of them.
 */
public class DisplayMessageListenersManager {

	private final Vector listeners = new Vector();

	public void addDisplayMessageListener(DisplayMessageListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeDisplayMessageListener(DisplayMessageListener listener) {
		listeners.removeElement(listener);
	}

	public void displayMessage(DisplayMessageImpl message, STSRegistry registry) {
		// A copy, so a listener may add or remove listeners while it is called.
		Vector current = (Vector)listeners.clone();
		for (int i = 0; i < current.size(); i++)
			((DisplayMessageListener)current.elementAt(i)).displayMessage(message, registry);
	}
}
