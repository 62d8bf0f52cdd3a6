package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;

/**
 * The cardholder keypad. Replies end with the status word (90 00 OK).
 * PIN types: 0 offline plaintext, 1 offline enciphered, 2 online, 3 PPE.
 */
public interface STSCardHolderKeyPad {

	public void setParent(STSTerminal terminal);

	public void open() throws STSCardReaderException;

	public void close();

	public byte[] getKey();

	public byte[] getKey(int timeout);

	public byte[] checkPIN(byte[] pinData, int pinType);

	public byte[] executePINMacro(byte[] macro, int timeout);

	/** Shows a menu; the reply is the 1-based option chosen and the status word. */
	public byte[] getMenuOption(String title, int titleCodeTableIndex, String[] options, int[] codeTableIndices, int timeout);
}
