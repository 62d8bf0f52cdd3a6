package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.drivers.common.displaymessage.DisplayMessageListener;

/**
 * The cardholder display. Messages are numbered entries of the language properties; the
 * parameters set with setParameter are put into the next message shown.
 */
public interface STSCardHolderDisplay {

	public void setParent(STSTerminal terminal);

	public void open() throws STSCardReaderException;

	public void close();

	public byte[] displayText(int column, int row, String text, boolean clear);

	public byte[] displayText(int codeTable, int column, int row, String text, boolean clear);

	public void displayMessage(int messageId);

	public void setParameter(int codeTable, String parameter, int index);

	public void setParameter(String parameter, int index);

	/** The current 2-letter language code. */
	public String getLanguage();

	public int getCurrentCodeTable();

	public void addDisplayMessageListener(DisplayMessageListener listener);

	public void removeDisplayMessageListener(DisplayMessageListener listener);
}
