package sts.drivers.common.displaymessage;

import sts.common.STSRegistry;

/**
 * Receives a device independent description of what is shown to the cardholder.
 */
public interface DisplayMessageListener {

	/**
	 * @param message the message shown
	 * @param registry resolves the prompts of the message (language strings)
	 */
	public void displayMessage(DisplayMessageImpl message, STSRegistry registry);
}
