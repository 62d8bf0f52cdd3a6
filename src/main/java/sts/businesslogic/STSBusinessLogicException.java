package sts.businesslogic;

import sts.common.STSException;

/**
 * Raised by the business logic plug-ins (card payment system, cardholder selection, PIN
 * verification, ...).
 */
public class STSBusinessLogicException extends STSException {

	public STSBusinessLogicException(String message) {
		super(message);
	}
}
