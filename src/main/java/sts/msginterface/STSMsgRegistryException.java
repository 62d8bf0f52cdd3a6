package sts.msginterface;

import sts.common.STSException;

/**
 * Raised by the message server registry when a setting the server needs is missing or cannot be
 * read.
 */
public class STSMsgRegistryException extends STSException {

  public STSMsgRegistryException(String message) {
    super(message);
  }//end constructor

  public STSMsgRegistryException(String message, Throwable cause) {
    super(message, cause);
  }//end constructor

}//end class
