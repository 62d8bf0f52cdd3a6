package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSEventListener;

/**
 * The terminal's smart card reader. Every reply ends with the status word: 90 00 OK,
 * 8E xx reader error, 82 xx card power fault.
 */
public interface STSSmartCardReader {

	public void setParent(STSTerminal terminal);

	public void open() throws STSCardReaderException;

	public void close();

	public void addEventListener(STSEventListener listener);

	public void removeEventListener(STSEventListener listener);

	public void addIOEventListener(STSEventListener listener);

	public void removeIOEventListener(STSEventListener listener);

	public byte[] getAtr();

	public int getCardStatus();

	public boolean isCardIn();

	public boolean isCardOut();

	/** Tells the reader the card may now be ejected or removed. */
	public void setDoneWithSmartCard(boolean done);

	/** Waits for a card and powers it; returns the ATR. */
	public byte[] insertCard(boolean testExtended);

	public byte[] ejectCard();

	public byte[] retainCard();

	public byte[] cardOn();

	public byte[] cardOff();

	public byte[] powerOn();

	public byte[] powerOff();

	/** Sends a card APDU, or a reader command (CLA FF); returns data and status word. */
	public byte[] exchangeAPDU(byte[] command, int timeout);

	/** The timeout (ms) of an APDU exchange. */
	public int getTimeout();

	/** Sends a raw transport layer frame. */
	public byte[] transportLayer(byte[] request, int timeout);

	/** Breaks off the exchange in progress. */
	public void interruptTransportLayer();

	public byte[] executeMacro(byte[] macro, int timeout);

	public byte[] getFirmwareVersion();

	public byte[] getEMVFirmwareVersion();

	public String getSerialNumber();
}
