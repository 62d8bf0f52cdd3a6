package sts.businesslogic;

import sts.common.STSException;

/**
 * Raised by <code>STSTerminal</code> when the terminal or one of its components cannot be
 * opened, set or enabled. The text of a cause is kept in the message, so toString() names it.
 */
public class STSTerminalException extends STSException {

	public STSTerminalException(String message) {
		super(message);
	}

	public STSTerminalException(String message, Throwable cause) {
		super(message + ": " + cause.toString(), cause);
	}
}
