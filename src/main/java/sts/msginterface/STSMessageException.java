package sts.msginterface;

import sts.common.STSException;

/**
 * Raised when a message received by the message server cannot be read, e.g. a length field that
 * is not made of decimal digits.
 */
public class STSMessageException extends STSException {

  public STSMessageException(String message) {
    super(message);
  }//end constructor

}//end class
