package sts.msginterface;

import java.awt.Toolkit;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import sts.businesslogic.STSTerminal;
import sts.businesslogic.STSTerminalException;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.cardholder.STSSmartCardReader;

/**
 * The Smart NS manager: the command processor behind the message server. It opens the local
 * terminal from the default terminal properties (its reader, usually a PIN pad, is what the
 * clients reach) and answers the C commands:
 * <ul>
 * <li>93 exchange APDU: parameter 0 is the APDU in hex, parameter 1 (optional) the timeout in ms;
 * without it the timeout of the message (1/100 s) is used. The reply parameter is the response
 * APDU in hex, status words included.</li>
 * <li>17 init local: (re)opens the local terminal and its reader and polls the reader for card
 * insertion and removal; 18 does the same without polling.</li>
 * <li>13 extended version: parameter "5" asks for the version of the local reader, returned as
 * text.</li>
 * </ul>
 * A C message is
 * <pre>
 *   C LLLL srcID(4) command(2) timeout(4) txnRefLen(2) txnRef paramCount(1) {paramLen(3) param}*
 * </pre>
 * and the reply an R message (see STSMsgUtils). Any other command, a message that cannot be read
 * or a command the local reader cannot serve gets an error reply.
 * <p>
 * While polling in asynchronous mode, card events go to the client as R messages with source ID
 * EVNT, command 00 and as parameter the card status of the reader: 01 card removed, 02 card
 * inserted.
 */
public class STSSmartNSManager implements STSEventListener {

  // Commands
  public static final String EXTENDED_VERSION_CMD = "13";
  public static final String INITLOCAL_CMD = "17";
  public static final String INITLOCAL_CMD_NO_POLLING = "18";
  public static final String EXCHANGEAPDU_CMD = "93";

  // The extended version item of the local reader's version
  private static final String EXTENDED_VERSION_READER = "5";

  // Source ID and command of card events
  public static final String EVENT_SRCID = "EVNT";
  public static final String EVENT_CMD = "00";

  // Error codes of C replies
  public static final int ERROR_INVALID_MESSAGE = 3;
  public static final int ERROR_UNSUPPORTED_COMMAND = 4;
  public static final int ERROR_NO_LOCAL_READER = 5;
  public static final int ERROR_LOCAL_READER = 6;

  // Field positions in a C message
  private static final int SRCID_IDX = 5;
  private static final int COMMAND_IDX = 9;
  private static final int TIMEOUT_IDX = 11;
  private static final int TXNREF_LEN_IDX = 15;
  private static final int TXNREF_IDX = 17;

  // The text shown on the local display when a client connection ends
  private static final String LOST_COMMS_TEXT = "LOST COMMS";

  // The server
  private STSMsgServer server;

  // The local terminal, null until initialised
  private STSTerminal terminal = null;

  // The parameter file of the local terminal
  private String terminalProperties = null;

  // True while the local reader is polled for card events
  private boolean polling = false;

  /**
   * @param server The server whose clients are served
   */
  public STSSmartNSManager(STSMsgServer server) {
    this.server = server;
  }//end constructor

  /**
   * Starts the manager
   *
   * @param autoInitLocal True to open the local terminal and its reader now
   * @param defaultTerminalProperties The parameter file of the local terminal
   * @param cardReaderPolling True to poll the local reader for card events
   */
  public void init(boolean autoInitLocal, String defaultTerminalProperties, boolean cardReaderPolling) {
    this.terminalProperties = defaultTerminalProperties;
    if (autoInitLocal) {
      try {
        initLocal(cardReaderPolling);
      } catch (STSTerminalException e) {
        server.debugTime("[STSSmartNSManager-init] " + e.getMessage() + "\n");
        server.updateSplashError("LOCAL READER: " + e.getMessage());
      }//end try catch
    }//end if
  }//end method

  /**
   * (Re)opens the local terminal and its reader
   *
   * @param cardReaderPolling True to poll the reader for card events
   */
  private synchronized void initLocal(boolean cardReaderPolling) throws STSTerminalException {
    closeLocal();
    server.debugTime("[STSSmartNSManager-initLocal] Opening " + terminalProperties + " (polling:" + cardReaderPolling + ")\n");
    STSTerminal newTerminal = new STSTerminal(null);
    newTerminal.open(terminalProperties);
    if (newTerminal.getSmartCardReader() == null) {
      newTerminal.close();
      throw new STSTerminalException("no smart card reader in " + terminalProperties);
    }//end if
    terminal = newTerminal;
    polling = cardReaderPolling;
    if (polling) {
      terminal.getSmartCardReader().addEventListener(this);
    }//end if
  }//end method

  private synchronized void closeLocal() {
    if (terminal != null) {
      if (polling && (terminal.getSmartCardReader() != null)) {
        terminal.getSmartCardReader().removeEventListener(this);
      }//end if
      terminal.close();
      terminal = null;
      polling = false;
    }//end if
  }//end method

  /**
   * Closes the local terminal
   */
  public void close() {
    closeLocal();
  }//end method

  /**
   * Carries out a C command
   *
   * @param command The whole C message
   * @return The whole R reply
   */
  public String doCommand(String command) {
    String srcID = STSMsgUtils.NO_SRCID;
    String cmd = STSMsgUtils.NO_COMMAND;
    String txnRef = "";
    int timeout;
    Vector params = new Vector();

    // Read the message
    try {
      if (command.length() >= COMMAND_IDX) {
        srcID = command.substring(SRCID_IDX, COMMAND_IDX);
      }//end if
      if (command.length() >= TIMEOUT_IDX) {
        cmd = command.substring(COMMAND_IDX, TIMEOUT_IDX);
      }//end if
      STSMsgUtils.asciiToInt(cmd);
      timeout = STSMsgUtils.asciiToInt(command.substring(TIMEOUT_IDX, TXNREF_LEN_IDX)) * 10;
      int txnRefLen = STSMsgUtils.asciiToInt(command.substring(TXNREF_LEN_IDX, TXNREF_IDX));
      txnRef = command.substring(TXNREF_IDX, TXNREF_IDX + txnRefLen);
      int pos = TXNREF_IDX + txnRefLen;
      if (pos < command.length()) {
        int count = STSMsgUtils.asciiToInt(command.substring(pos, pos + 1));
        pos++;
        for (int i = 0; i < count; i++) {
          int len = STSMsgUtils.asciiToInt(command.substring(pos, pos + 3));
          pos += 3;
          params.addElement(command.substring(pos, pos + len));
          pos += len;
        }//end for
      }//end if
      if (pos != command.length()) {
        throw new STSMessageException("characters after the parameters");
      }//end if
    } catch (STSMessageException e) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_INVALID_MESSAGE, "Invalid command message:" + e.getMessage());
    } catch (IndexOutOfBoundsException e) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_INVALID_MESSAGE, "Invalid command message: too short");
    }//end try catch

    server.debugTime("[STSSmartNSManager-doCommand] srcID:" + srcID + " command:" + cmd + " timeout:" + timeout + " txnRef:" + txnRef + " params:" + params + "\n");

    if (cmd.equals(EXCHANGEAPDU_CMD)) {
      return exchangeAPDU(srcID, cmd, txnRef, timeout, params);
    }//end if
    if (cmd.equals(INITLOCAL_CMD) || cmd.equals(INITLOCAL_CMD_NO_POLLING)) {
      try {
        initLocal(cmd.equals(INITLOCAL_CMD));
        return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", 0, "");
      } catch (STSTerminalException e) {
        return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_LOCAL_READER, "Init local failed:" + e.getMessage());
      }//end try catch
    }//end if
    if (cmd.equals(EXTENDED_VERSION_CMD)) {
      return extendedVersion(srcID, cmd, txnRef, params);
    }//end if
    return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_UNSUPPORTED_COMMAND, "Unsupported command:" + cmd);
  }//end method

  private String exchangeAPDU(String srcID, String cmd, String txnRef, int timeout, Vector params) {
    if (params.size() < 1) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_INVALID_MESSAGE, "Invalid command message: no APDU");
    }//end if
    String hex = (String) params.elementAt(0);
    byte[] apdu = new byte[hex.length() / 2];
    try {
      if ((hex.length() % 2) != 0) {
        throw new STSPackingException("odd number of hex digits");
      }//end if
      STSPacking.toPackedByte(apdu, 0, hex, 0, hex.length());
      if (params.size() > 1) {
        timeout = STSMsgUtils.asciiToInt((String) params.elementAt(1));
      }//end if
    } catch (Exception e) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_INVALID_MESSAGE, "Invalid command message:" + e.getMessage());
    }//end try catch

    STSSmartCardReader reader = getLocalReader();
    if (reader == null) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_NO_LOCAL_READER, "Local reader not initialised");
    }//end if
    byte[] response = reader.exchangeAPDU(apdu, timeout);
    return STSMsgUtils.createResponse(srcID, cmd, txnRef, STSPacking.fromPackedByte(response, 0, response.length), 0, "");
  }//end method

  private String extendedVersion(String srcID, String cmd, String txnRef, Vector params) {
    if ((params.size() < 1) || !EXTENDED_VERSION_READER.equals(params.elementAt(0))) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_UNSUPPORTED_COMMAND, "Unsupported version request:" + params);
    }//end if
    STSSmartCardReader reader = getLocalReader();
    if (reader == null) {
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_NO_LOCAL_READER, "Local reader not initialised");
    }//end if
    byte[] reply = reader.getFirmwareVersion();
    if ((reply == null) || (reply.length < 2) || (reply[reply.length - 2] != (byte) 0x90) || (reply[reply.length - 1] != 0x00)) {
      String status = (reply == null) ? "none" : STSPacking.fromPackedByte(reply, 0, reply.length);
      return STSMsgUtils.createResponse(srcID, cmd, txnRef, "", ERROR_LOCAL_READER, "Local reader version not available:" + status);
    }//end if
    return STSMsgUtils.createResponse(srcID, cmd, txnRef, new String(reply, 0, reply.length - 2, StandardCharsets.ISO_8859_1), 0, "");
  }//end method

  private synchronized STSSmartCardReader getLocalReader() {
    return (terminal == null) ? null : terminal.getSmartCardReader();
  }//end method

  /**
   * A card event of the local reader: sent to the client in asynchronous mode
   */
  public void eventOccurred(STSEvent e) {
    server.debugTime("[STSSmartNSManager-eventOccurred] Card status:" + e.getStatus() + "\n");
    if (server.isAsyncMode()) {
      try {
        server.sendEvent(STSMsgUtils.createResponse(EVENT_SRCID, EVENT_CMD, "", STSMsgUtils.intToAscii(e.getStatus(), 2), 0, ""));
      } catch (RuntimeException ex) {
        server.debugTime("[STSSmartNSManager-eventOccurred] Event not sent:" + ex + "\n");
      }//end try catch
    }//end if
  }//end method

  /**
   * A client connection has ended: beep and show it on the local display
   *
   * @param beeps The number of beeps
   * @param interval The time between two beeps, ms
   */
  public void displayLostComms(int beeps, int interval) {
    server.debugTime("[STSSmartNSManager-displayLostComms]\n");
    beep(beeps, interval);
    STSTerminal local = terminal;
    if ((local != null) && (local.getCardHolderDisplay() != null)) {
      try {
        local.getCardHolderDisplay().displayText(0, 0, LOST_COMMS_TEXT, true);
      } catch (RuntimeException e) {
        server.debugTime("[STSSmartNSManager-displayLostComms] " + e + "\n");
      }//end try catch
    }//end if
  }//end method

  /**
   * Beeps the computer
   *
   * @param beeps The number of beeps
   * @param interval The time between two beeps, ms
   */
  public static void beep(int beeps, int interval) {
    for (int i = 0; i < beeps; i++) {
      if (i > 0) {
        try {
          Thread.sleep(interval);
        } catch (InterruptedException e) {
          return;
        }//end try catch
      }//end if
      try {
        Toolkit.getDefaultToolkit().beep();
      } catch (Throwable t) {
        // No sound device
      }//end try catch
    }//end for
  }//end method

}//end class
