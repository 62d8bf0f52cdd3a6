package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Base of the STS-APDU responses: a response is its data followed by the status word SW1 SW2.
 */
public abstract class AbstractParseable {

	/**
	 * Returns the response as sent: data, SW1, SW2.
	 */
	public abstract byte[] getByteArray();

	/**
	 * Returns the response as sent, unchangeable.
	 */
	public ImmutableByteArray getImmutableByteArray() {
		return ImmutableByteArray.getInstance(getByteArray());
	}
}
