package sts.msginterface;

import sts.common.STSException;

/**
 * Raised when a request on a message server connection is not valid. It carries the error code
 * returned to the client and whether the connection is to be dropped without a reply.
 */
public class STSIPCommChannelException extends STSException {

  // Error code returned to the client
  private int errorCode;

  // True to close the connection instead of replying
  private boolean dropSocket;

  /**
   * @param message The error message returned to the client
   * @param errorCode The error code returned to the client
   * @param dropSocket True if the connection is closed without a reply
   */
  public STSIPCommChannelException(String message, int errorCode, boolean dropSocket) {
    super(message);
    this.errorCode = errorCode;
    this.dropSocket = dropSocket;
  }//end constructor

  public int getErrorCode() {
    return errorCode;
  }//end method

  public boolean getDropSocket() {
    return dropSocket;
  }//end method

}//end class
