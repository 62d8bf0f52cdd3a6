package sts.msginterface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for the text messages of the message server.
 * <p>
 * Every message is a type letter, a 4 digit length of the rest of the message and the body:
 * <pre>
 *   C LLLL srcID(4) command(2) timeout(4) txnRefLen(2) txnRef paramCount {paramLen(3) param}*
 *   I LLLL srcID(4) command(2) timeout(4) operationMode(1)      (A asynchronous, S synchronous)
 *   T LLLL srcID(4) command(2) timeout(4) actionCode(1)         (R stop, A reboot, G goodbye)
 * </pre>
 * Every reply is an R message:
 * <pre>
 *   R LLLL srcID(4) command(2) txnRefLen(2) txnRef result(2) status(2) paramLen(4) param
 * </pre>
 * Result and status are 00 on success and 50 on error; an error reply then carries, after the
 * parameter, the error code (4), the time (17, yyyyMMddHHmmssSSS), the length of the error text
 * (4) and the error text, so the text starts 25 characters after the parameter.
 */
public class STSMsgUtils {

  /** The length of the type letter and the length field */
  public static final int HEADER_LEN = 5;

  /** Result and status of a successful reply */
  public static final String RESULT_OK = "00";

  /** Result and status of an error reply */
  public static final String RESULT_ERROR = "50";

  /** Source ID used when the request gave none */
  public static final String NO_SRCID = "0000";

  /** Command used when the request gave none */
  public static final String NO_COMMAND = "00";

  private STSMsgUtils() {
  }//end constructor

  /**
   * Converts a field of decimal digits to an int
   *
   * @param ascii The digits, e.g. "0011"
   * @return The value
   * @exception STSMessageException If the field is empty or holds anything but digits
   */
  public static int asciiToInt(String ascii) throws STSMessageException {
    if ((ascii == null) || (ascii.length() == 0)) {
      throw new STSMessageException("Invalid number: empty field");
    }//end if
    int value = 0;
    for (int i = 0; i < ascii.length(); i++) {
      char c = ascii.charAt(i);
      if ((c < '0') || (c > '9')) {
        throw new STSMessageException("Invalid number:" + ascii);
      }//end if
      value = (value * 10) + (c - '0');
    }//end for
    return value;
  }//end method

  /**
   * Converts an int to a field of decimal digits, zero padded on the left
   *
   * @param number The value
   * @param size The width of the field
   * @return The digits; a number wider than the field is not cut
   */
  public static String intToAscii(int number, int size) {
    StringBuffer buf = new StringBuffer(Integer.toString(number));
    while (buf.length() < size) {
      buf.insert(0, '0');
    }//end while
    return buf.toString();
  }//end method

  /**
   * Builds a reply message
   *
   * @param srcID The source ID of the request (4 characters)
   * @param command The command of the request (2 digits)
   * @param txnRef The transaction reference of the request
   * @param param The parameter of the reply
   * @param errorCode 0 for success, otherwise the error code
   * @param errorMessage The error text of an error reply
   * @return The whole R message
   */
  public static String createResponse(String srcID, String command, String txnRef, String param, int errorCode, String errorMessage) {
    if (txnRef == null) {
      txnRef = "";
    }//end if
    if (param == null) {
      param = "";
    }//end if
    StringBuffer body = new StringBuffer();
    body.append(srcID);
    body.append(command);
    body.append(intToAscii(txnRef.length(), 2));
    body.append(txnRef);
    if (errorCode == 0) {
      body.append(RESULT_OK);
      body.append(RESULT_OK);
    } else {
      body.append(RESULT_ERROR);
      body.append(RESULT_ERROR);
    }//end if else
    body.append(intToAscii(param.length(), 4));
    body.append(param);
    if (errorCode != 0) {
      if (errorMessage == null) {
        errorMessage = "";
      }//end if
      body.append(intToAscii(errorCode, 4));
      body.append(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
      body.append(intToAscii(errorMessage.length(), 4));
      body.append(errorMessage);
    }//end if
    return "R" + intToAscii(body.length(), 4) + body.toString();
  }//end method

}//end class
