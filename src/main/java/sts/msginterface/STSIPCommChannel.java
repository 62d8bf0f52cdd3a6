package sts.msginterface;

/**
 * The state of one client connection of the message server: it reads the I (initialise) and T
 * (terminate) requests and builds the replies, with the error code and message set for them.
 * <p>
 * Both requests are a type letter, the 4 digit length and an 11 character body:
 * <pre>
 *   I LLLL srcID(4) command(2) timeout(4) operationMode(1)   A asynchronous, S synchronous
 *   T LLLL srcID(4) command(2) timeout(4) actionCode(1)      R stop, A reboot, G goodbye
 * </pre>
 * e.g. the stop message T0011INTS990500R. The reply is an R message (see STSMsgUtils) with the
 * request's source ID and command; the reply to I carries the operation mode now in force.
 */
public class STSIPCommChannel {

  // Length of the I and T bodies
  private static final int REQUEST_BODY_LEN = 11;

  // Field positions in a request
  private static final int SRCID_IDX = 5;
  private static final int COMMAND_IDX = 9;
  private static final int TIMEOUT_IDX = 11;
  private static final int CODE_IDX = 15;

  // Error code of a request that is not valid
  public static final int ERROR_INVALID_REQUEST = 3;

  // The server of the connection
  private STSMsgServer server;

  // The last request
  private char requestType = ' ';
  private String srcID = STSMsgUtils.NO_SRCID;
  private String command = STSMsgUtils.NO_COMMAND;
  private int timeout = 0;
  private char operationMode = 'S';
  private char actionCode = ' ';

  // The error reported by the next reply
  private int errorCode = 0;
  private String errorMessage = "";

  /**
   * @param server The server of the connection
   */
  public STSIPCommChannel(STSMsgServer server) {
    this.server = server;
  }//end constructor

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }//end method

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }//end method

  /**
   * Reads an I request: the operation mode is A (asynchronous: card events are sent to the
   * client) or S (synchronous)
   *
   * @param request The whole message
   * @exception STSIPCommChannelException If the request is not valid
   */
  public void parseRequestI(String request) throws STSIPCommChannelException {
    parseRequest(request);
    char mode = request.charAt(CODE_IDX);
    if ((mode != 'A') && (mode != 'S')) {
      throw new STSIPCommChannelException("Invalid operation mode:" + mode, ERROR_INVALID_REQUEST, false);
    }//end if
    operationMode = mode;
  }//end method

  /**
   * Reads a T request: the action code is R (stop the application), A (reboot the computer) or G
   * (goodbye: close this connection)
   *
   * @param request The whole message
   * @exception STSIPCommChannelException If the request is not valid
   */
  public void parseRequestT(String request) throws STSIPCommChannelException {
    parseRequest(request);
    char code = request.charAt(CODE_IDX);
    if ((code != 'R') && (code != 'A') && (code != 'G')) {
      throw new STSIPCommChannelException("Invalid action code:" + code, ERROR_INVALID_REQUEST, false);
    }//end if
    actionCode = code;
  }//end method

  private void parseRequest(String request) throws STSIPCommChannelException {
    requestType = request.charAt(0);
    srcID = STSMsgUtils.NO_SRCID;
    command = STSMsgUtils.NO_COMMAND;
    actionCode = ' ';
    if (request.length() >= COMMAND_IDX) {
      srcID = request.substring(SRCID_IDX, COMMAND_IDX);
    }//end if
    if (request.length() >= TIMEOUT_IDX) {
      command = request.substring(COMMAND_IDX, TIMEOUT_IDX);
    }//end if
    if (request.length() != STSMsgUtils.HEADER_LEN + REQUEST_BODY_LEN) {
      throw new STSIPCommChannelException("Invalid " + requestType + " message length:" + request, ERROR_INVALID_REQUEST, false);
    }//end if
    try {
      STSMsgUtils.asciiToInt(command);
      timeout = STSMsgUtils.asciiToInt(request.substring(TIMEOUT_IDX, CODE_IDX));
    } catch (STSMessageException e) {
      throw new STSIPCommChannelException("Invalid " + requestType + " message:" + e.getMessage(), ERROR_INVALID_REQUEST, false);
    }//end try catch
  }//end method

  /**
   * @return The operation mode of the last I request: 'A' asynchronous, 'S' synchronous
   */
  public char getOperationMode() {
    return operationMode;
  }//end method

  /**
   * @return The action code of the last T request
   */
  public char getActionCode() {
    return actionCode;
  }//end method

  /**
   * @return The reply to the last request, carrying the error code and message set
   */
  public String createResponse() {
    String param = "";
    if ((errorCode == 0) && (requestType == 'I')) {
      param = String.valueOf(operationMode);
    }//end if
    return STSMsgUtils.createResponse(srcID, command, "", param, errorCode, errorMessage);
  }//end method

  /**
   * @return The state of the channel, for the trace
   */
  public String debugChannel() {
    return "[STSIPCommChannel request:" + requestType + " srcID:" + srcID + " command:" + command + " timeout:" + timeout
            + " mode:" + operationMode + " action:" + actionCode + " error:" + errorCode + " '" + errorMessage + "']";
  }//end method

  /**
   * Releases the channel
   */
  public void close() {
    server = null;
  }//end method

}//end class
