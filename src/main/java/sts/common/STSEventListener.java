package sts.common;

/**
 * Receives the events of a terminal component, e.g. card insertion and removal from a reader.
 */
public interface STSEventListener extends java.util.EventListener {

	void eventOccurred(STSEvent e);
}
