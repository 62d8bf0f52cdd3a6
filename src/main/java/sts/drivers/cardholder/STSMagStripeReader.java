package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;

/**
 * The magnetic stripe reader. getTrack answers the track data and 90 00, or 8E xx (8E 0D: no
 * data).
 */
public interface STSMagStripeReader {

	public void setParent(STSTerminal terminal);

	public void open() throws STSCardReaderException;

	public void close();

	public byte[] getTrack(int trackNo);

	public void openMsr() throws STSCardReaderException;

	public void closeMsr() throws STSCardReaderException;

	public boolean getMsrState() throws STSCardReaderException;
}
