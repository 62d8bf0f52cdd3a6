package sts.msginterface;

import com.sun.net.ssl.KeyManager;
import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sts.common.STSRegistryException;

/**
 * This is the STS server that starts up the Smart NS application, and then
 * receives messages from interested parties
 */
public class STSIPMsgServer extends STSMsgServer {

  // Version string
  private static final String version = "STSIPMsgServer  1.80 25/06/2009";

  // Members
  // Port number to listen on
  private int port = 0;

  // ServerSocketListening thread
  private ServerSocket serverSocket = null;

  // Reference to this server
  private STSIPMsgServer ipMsgServer = null;

  // Most recent connection thread
  private STSIPMsgServerThread currentServerThread = null;

  // Receive buffer size
  private int BIG_BUFFER_SIZE = 5000;

  /**
   * Set a reference to this object - Used by the shutdown timer thread
   */
  public STSIPMsgServer() {
    ipMsgServer = this;
  }//end constructor

  /**
   * Read in properties and start the splash screen
   * <p>
   *
   * @param propertyFilename Name of the resource property file
   * @param application The name of the application that is displayed on the
   * splashscreen eg "SMART NS CONTROLLER"
   * @param startupMsg The startup text that is initially displayed on the
   * splashscreen eg "STARTING"
   * @exception STSMsgRegistryException If any of the `essential' registry
   * entries are missing
   */
  public void open(String propertyFilename, String application, String startupMsg) throws STSMsgRegistryException {
    super.open(propertyFilename, application, startupMsg);

  }//end method

  /**
   * A method that creates the SSLServerSocket based upon the supplied JSSE
   * properties and port number
   *
   * @param port STS Message Server port number
   * @return A SSLServerSocket; the application exits in the event of an error
   */
  private ServerSocket createSSLServerSocket(int port) throws STSMsgRegistryException {
    try {
      // Setup SSLServerSocketFactory etc for certificate based authentication
      String serverKeyStore = super.registry.getServerJavaxNetSSLKeyStore();
      String serverKeyPassword = super.registry.getServerJavaxNetSSLKeyStorePassword();

      String serverTrustStore = super.registry.getServerJavaxNetSSLTrustStore();
      String serverTrustPassword = super.registry.getServerJavaxNetSSLTrustStorePassword();

      Provider certProvider = new com.sun.net.ssl.internal.ssl.Provider();
      Security.addProvider(certProvider);

      // Create and use keystore and keystore factory for key manager
      KeyStore ks = KeyStore.getInstance("JKS");
      FileInputStream ksIn = new FileInputStream(serverKeyStore);
      try {
        ks.load(ksIn, null);
      } finally {
        ksIn.close();
      }//end try finally
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), certProvider);
      kmf.init(ks, serverKeyPassword.toCharArray());

      TrustManager trustManagers[];
      if (super.registry.getServerSSLAuthenticateClient() == true) {
        debugTime("[STSIPMsgServer-open] Performing client authentication\n");
        // Create and use trust keystore and keystore factory for trust manager
        KeyStore ts = KeyStore.getInstance("JKS");
        FileInputStream tsIn = new FileInputStream(serverTrustStore);
        try {
          ts.load(tsIn, null);
        } finally {
          tsIn.close();
        }//end try finally
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), certProvider);
        tmf.init(ts);
        trustManagers = tmf.getTrustManagers();
        trustManagers[0] = new CRLTrustManager(
                super.registry.getServerSSLRevokedCertificates(),
                super.registry.getServerSSLAuthenticateClientDNList(),
                ks,
                (X509TrustManager) trustManagers[0]);
      } else {
        // Permits all connections.
        debugTime("[STSIPMsgServer-open] NOT Performing client authentication\n");
        trustManagers = new TrustManager[]{
                  new AlwaysApproveTrustManager()
                };
      }//end if else

      for (int i = 0; i < trustManagers.length; i++) {
        debugTime("Trust manager " + i + ": " + trustManagers[i].toString() + "\n");
      }//end for

      SSLContext sc = SSLContext.getInstance("SSL", certProvider);
      sc.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());

      SSLServerSocketFactory sf = sc.getServerSocketFactory();

      String[] supportedCipherSuites = sf.getSupportedCipherSuites();
      // Cipher suites the user wants
      StringTokenizer allowedCipherSuites = new StringTokenizer(super.registry.getServerlSSLCipherSuitesSupported(), ",", false);

      // The cipher suites we can actually use that match what the user
      // wants
      Vector enabledCipherSuites = new Vector();

      debugTime("Supported suites: \n");
      for (int i = 0; i < supportedCipherSuites.length; i++) {
        debugTime("   " + supportedCipherSuites[i] + "\n");
      }//end for

      debugTime("Allowed suites: \n");
      while (allowedCipherSuites.hasMoreTokens()) {
        String cipherSuite = allowedCipherSuites.nextToken().trim();
        debugTime("   " + cipherSuite + "\n");
        for (int i = 0; i < supportedCipherSuites.length; i++) {
          if (cipherSuite.equals(supportedCipherSuites[i])) {
            enabledCipherSuites.addElement(cipherSuite);
          }//end if
        }//end for
      }//end while

      debugTime("Enabled suites: \n");
      String[] theEnabledCipherSuites = new String[enabledCipherSuites.size()];
      for (int i = 0; i < enabledCipherSuites.size(); i++) {
        theEnabledCipherSuites[i] = (String) enabledCipherSuites.elementAt(i);
        debugTime("   " + enabledCipherSuites.elementAt(i) + "\n");
      }//end for

      SSLServerSocket ss = (SSLServerSocket) sf.createServerSocket(port);
      ss.setEnabledCipherSuites(theEnabledCipherSuites);

      ss.setNeedClientAuth(super.registry.getServerSSLAuthenticateClient());

      return ss;
    } catch (UnrecoverableKeyException e) {
      debugTime(e.getMessage() + " (password incorrect?)" + "\n");
      e.printStackTrace();
      updateSplashError(e.getMessage());
      beep(super.registry.getSplashbeepError());

      try {
        Thread.sleep(super.registry.getSplashscreenErrorTimeout());
      } catch (Exception thread) {
      }//end try

      System.exit(0);
    } catch (Exception e) {
      debugTime("Error Setting SSL Properties :" + e.getMessage() + "\n");
      e.printStackTrace();
      updateSplashError(e.getMessage());
      beep(super.registry.getSplashbeepError());

      try {
        Thread.sleep(super.registry.getSplashscreenErrorTimeout());
      } catch (Exception thread) {
      }//end try

      System.exit(0);
    }//end try catch

    return null;
  }//end method

  /**
    * This method starts up the Smart NS application and listens on the
    * configured port number
    *
    * @param propertyFileName the name of the properties file that contains
    * all the necessary Socket configuration information
   */
  public void start(String propertyFileName) throws IOException, STSMsgRegistryException {
    open(propertyFileName, "STS IP Msg Server", "STARTING");

    debugTime("[STSIPMsgServer-start] Started....\n");

    port = super.registry.getServerPortNumber();

    // Kick off the SmartNS application
    super.smartNS.init(super.registry.isAutoInitLocal(), super.registry.getDefaultTerminalProperties(), super.registry.isCardReaderPolling());

    debugTime("[STSIPMsgServer-start] Listening on port:" + port + "\n");

    if (super.registry.hasServerSSL() == true) {
      serverSocket = createSSLServerSocket(port);
    } else {
      serverSocket = new ServerSocket(port);
    }//end if else

    updateSplashLabel("STARTED");
    beep(super.registry.getSplashbeepStarted());
    startSplashTimerExit();

    int threadNo = 0;
    while (true) {
      threadNo++;
      Socket socket;
      try {
        socket = serverSocket.accept();
      } catch (IOException e) {
        // stop() has closed the listening socket: the server is ending, it did not fail to start
        if (serverSocket.isClosed()) {
          return;
        }//end if
        throw e;
      }//end try catch
      currentServerThread = new STSIPMsgServerThread(this, socket, threadNo);
      currentServerThread.start();
    }//end while

  }//end method


  /**
   * Send a message to a running Smart NS System to bring it to a stopped state
   * note the action code is R to just stop the application and A to reboot the computer.
   * @param propertyFilename The properties file
   * @param forReboot true if we should reboot the computer else false if we should just close the application
   */
  public void sendShutDownMessage(String propertyFilename, boolean forReboot) {
    try {
      String add = "127.0.0.1";     // Address of local host
      String shutDownMsgNoReboot = "T0011INTS990500R";
      String shutDownMsgWithReboot = "T0011INTS990500A";
      //
      // Read in properties.
      //
      debugTime("SmartNS IP Message Server - Shutdown (Filename:" + propertyFilename + " Reboot:" + (forReboot ? "y" : "n") + ")");

      if (forReboot) {
        open(propertyFilename, "STS IP Msg Server", "SEND REBOOT MSG");
      } else {
        open(propertyFilename, "STS IP Msg Server", "SEND STOP MSG");
      }//end if else

      int port = super.registry.getServerPortNumber();
      debugTime("Sending command to Add:" + add + " Port :" + port);
      //
      // Setup SSLSocket
      //
      Socket socket = null;
      if (super.registry.hasServerSSL() == true) {
        Provider certProvider = new com.sun.net.ssl.internal.ssl.Provider();
        KeyManager[] km;
        File keyStoreFile = new File(super.registry.getServerJavaxNetSSLKeyStore());
        if (keyStoreFile.isFile() == true) {
          // Create and use keystore and keystore factory for key manager
          KeyStore ks = KeyStore.getInstance("JKS");
          FileInputStream ksIn = new FileInputStream(keyStoreFile);
          try {
            ks.load(ksIn, null);
          } finally {
            ksIn.close();
          }//end try finally
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), certProvider);
          kmf.init(ks, super.registry.getServerJavaxNetSSLKeyStorePassword().toCharArray());
          km = kmf.getKeyManagers();
        } else {
          km = null;
        }//end if else


        TrustManager[] trustAllCerts = {
                  new AlwaysApproveTrustManager()
                };

        Security.addProvider(certProvider);

        SSLContext sc = SSLContext.getInstance("SSL", certProvider);
        sc.init(km, trustAllCerts, new java.security.SecureRandom());

        SSLSocketFactory sf = sc.getSocketFactory();
        socket = (SSLSocket) sf.createSocket(add, port);
      } else {
        socket = new Socket(add, port);
      }//end if else

      OutputStream out = socket.getOutputStream();

      if (forReboot) {
        out.write(shutDownMsgWithReboot.getBytes());
      } else {
        out.write(shutDownMsgNoReboot.getBytes());
      }//end if else

      out.flush();
      out.close();
      socket.close();

      debugTime("Shutdown message sent...");

      updateSplashLabel("MSG SENT");
      beep(super.registry.getSplashbeepStarted());
      try {
        Thread.sleep(1000);
      } catch (Exception app) {
      }//end try

      System.exit(0);
    } catch (Exception e) {
      debugTime("[Exception shutting down server] :" + e.getMessage());
      updateSplashLabel("ERROR SENDING MSG");
      beep(super.registry.getSplashbeepError());
      updateSplashError(e.getMessage());
      e.printStackTrace();
      //
      // Sleep for a while to show the error
      //
      try {
        Thread.sleep(super.registry.getSplashscreenErrorTimeout());
      } catch (Exception app) {
      }//end try

      System.exit(0);
    }//end try catch
  }//end method

  /**
   * Method called from the shutdown timer to stop the system
   * @param reboot true if we should reboot the entire computer else false
   */
  public void stop(boolean reboot) {
    //
    //Close listening socket
    //
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (Exception e) {
        debugTime("[STSMsgServer-stop] Exception stopping:" + e.getMessage() + "\n");
      }//end try catch
    }//end if

    // Call superclass to do the rest of the work
    super.stop(reboot);
  }//end method

  /**
   * Main method that is used to run an STS Message Server and a Smart NS
   * system
   * @param args The first argument is the filename of the properties file.
   * An optional second argument starting with S or R sends a stop or reboot
   * message to a running server instead
   */
  public static void main(String[] args) {
    //
    // Print the version number to the screen
    //
    STSIPMsgServer server = null;

    System.out.println("Version:" + version);
    try {
      if ((args == null) || (args.length < 1) || (args[0].length() == 0)) {
        System.out.println("Use : STSIPMsgServer <Msg Server properties file>\n");
        System.exit(0);
      }//end if

      server = new STSIPMsgServer();
      if ((args.length == 2) && (args[1].length() > 0)) {
        char actionCode = args[1].charAt(0);
        if ((actionCode == 'S') || (actionCode == 's')) {
          server.sendShutDownMessage(args[0], false);
          System.exit(0);
        }//end if
        if ((actionCode == 'R') || (actionCode == 'r')) {
          server.sendShutDownMessage(args[0], true);
          System.exit(0);
        }//end if
      }//end if
      System.out.println("Using properties file:" + args[0] + "\n");
      //
      //Start the server
      //
      server.start(args[0]);
    } catch (Exception e) {
      System.out.println("Error starting STSIPMsgServer :" + e.getMessage());
      e.printStackTrace();
      //
      // Sleep for a while to show the error
      //
      try {
        server.updateSplashError(e.getMessage());
        server.beep(server.registry.getSplashbeepError());
        Thread.sleep(server.registry.getSplashscreenErrorTimeout());
      } catch (Exception app) {
      } catch (Error app1) {
      }//end try
    } catch (Error er) {
      System.out.println("Error starting STSIPMsgServer :" + er.getMessage());
      er.printStackTrace();
      //
      // Sleep for a while to show the error
      //
      try {
        server.updateSplashError(er.getMessage());
        server.beep(server.registry.getSplashbeepError());
        Thread.sleep(server.registry.getSplashscreenErrorTimeout());
      } catch (Exception app) {
      } catch (Error app1) {
      }//end try
    }//end try catch
  }//end main

  /*
    * This method sends an event to the most recently connected client
   */
  public void sendEvent(String data) {
    currentServerThread.sendData(data.getBytes());
  }//end method

  /**
   * This thread does the actual processing for each connection
   */
  static class STSIPMsgServerThread extends Thread {
    // Member variables
    boolean firstConnection;
    DataOutputStream dataOut;
    InputStream dataIn;
    Socket theSocket;
    STSIPCommChannel commChannel;
    Thread currentThread;
    String threadID;
    boolean isAlive;
    private final STSIPMsgServer server;

    /**
     * Constructor
     *
     * @param server The message server that accepted the connection
     * @param socket Newly accepted socket connection
     * @param threadNo unique number for the thread to serve as an ID
     */
    STSIPMsgServerThread(STSIPMsgServer server, Socket socket, int threadNo) {
      super("Thread ID:" + threadNo);
      this.server = server;
      firstConnection = true;
      dataOut = null;
      dataIn = null;
      theSocket = null;
      this.commChannel = new STSIPCommChannel(server.ipMsgServer);
      this.currentThread = Thread.currentThread();
      this.threadID = getName();
      this.isAlive = true;
      this.theSocket = socket;
    }//end constructor

    /**
     * Method that sends the raw bytes of data to the currently connected
     * client
     *
     * @param data The bytes of the data to send
     */
    public void sendData(byte[] data) {
      try {
        if ((data == null) || (data.length == 0)) {
          server.debugTime("[STSIPMsgServerThread-sendData]-" + threadID + " Error - Trying to send null / 0 length data\n");
        }//end if
        server.debugTime("[STSIPMsgServerThread-sendData]-" + threadID + " Sending " + new String(data) + "\n");
        // Send the data
        dataOut.write(data);
        dataOut.flush();
      } catch (Exception e) {
        server.debugTime("[STSIPMsgServerThread-sendData]-" + threadID + " Exception :" + e.getMessage() + "\n");
        isAlive = false;
        try {
          if (theSocket != null) {
            theSocket.close();
          }//end if
        } catch (Exception ioe) {
          server.debugTime("[STSIPMsgServerThread-sendData]-" + threadID + " Exception closing socket:" + ioe.getMessage() + "\n");
        }//end try catch
      }//end try catch
    }//end method

    /**
     * This method runs all the time and takes new incoming messages from the
     * socket connection and messages back responses
     */
    public void run() {
      String response = null;

      try {
        server.debugTime("[STSIPMsgServerThread-run]-" + threadID + " Run()\n");

        dataIn = theSocket.getInputStream();
        dataOut = new DataOutputStream(theSocket.getOutputStream());

        byte bigBuffer[] = new byte[server.BIG_BUFFER_SIZE];

        int expectedLength = 0;
        boolean haveReceivedHeader = false;

        int numRead = 0;
        StringBuffer totalRead = new StringBuffer();

        boolean loopMore = true;

        while (isAlive) {
          numRead = 0;
          String readThisLoop;

          if (loopMore) {
            numRead = dataIn.read(bigBuffer, 0, bigBuffer.length);
            if (numRead == -1) {
              //
              // There is no more input.
              // The client has stopped.
              closeConnection();
              break;
            }//end if

            readThisLoop = new String(bigBuffer, 0, numRead);
            totalRead.append(readThisLoop);
          }//end if

          //
          // See if we've got the message header
          //
          if ((!haveReceivedHeader) && (totalRead.toString().length() >= 5)) {
            // Store the header
            server.debugTime("[STSIPMsgServerThread-run()]-" + threadID + " Received HEADER:" + totalRead.toString().substring(0, 1) + " COMBINED_LENGTH:" + totalRead.toString().substring(1, 5) + "\n");
            haveReceivedHeader = true;
            expectedLength = STSMsgUtils.asciiToInt(totalRead.toString().substring(1, 5));
          }//end if

          //
          // See if we have the entire message in the buffer
          //
          if (haveReceivedHeader && (totalRead.toString().length() >= (expectedLength + 1 + 4))) {
            String thisCommand = totalRead.toString().substring(0, (expectedLength + 1 + 4));
            // Process the data
            if (firstConnection == true) {
              firstConnection = false;
              //
              // Let the user know we have comms up
              //
              STSSmartNSManager.beep(server.registry.getGotCommsBeep(), server.registry.getSplashbeepInterval());
            }//end if

            processCommand(thisCommand);
            // Reset so we can read more in
            haveReceivedHeader = false;

            // Get rid of the message we just processed.
            if (totalRead.length() > thisCommand.length()) {
              //
              // Take off the message we've used and continue round the loop
              // but dont get any more input data - just so this loop
              // executes again
              //
              totalRead = new StringBuffer(totalRead.toString().substring(thisCommand.length()));
              loopMore = false;
            } else {
              //
              // Throw away the string we've used
              //
              totalRead = new StringBuffer();
              //
              // Get more input
              //
              loopMore = true;
            }//end if else
          } else {
            loopMore = true;
          }//end if else
        }//end while

        server.debugTime("[STSIPMsgServerThread-run()]-" + threadID + " Closing down thread...\n");
      } catch (STSMessageException e) {
        // An exception occurred in processing
        processException(e.getMessage(), 1, true);
      } catch (Exception e) {
        // An exception occurred in processing
        processException(e.getMessage(), 1, true);
      } finally {
        //Display lost connection
        server.smartNS.displayLostComms(server.registry.getLostCommsBeep(), server.registry.getSplashbeepInterval());
      }//end try catch
    }//end method

    /**
     * Close the currently connected socket
     */
    public void closeConnection() {
      try {
        if (dataOut != null) {
          dataOut.close();
          dataOut = null;
        }//end if

        if (dataIn != null) {
          dataIn.close();
          dataIn = null;
        }//end if

        if (theSocket != null) {
          theSocket.close();
          theSocket = null;
        }//end if

        if (this.commChannel != null) {
          this.commChannel.close();
          this.commChannel = null;
        }//end if
      } catch (Exception e) {
        server.debugTime("[STSIPMsgServer-closeConnection] Exception while trying to close connection :" + e.getMessage() + "\n");
      }//end try catch
    }//end method

    /**
     * Process exceptions that occur during the processing of the data
     * <p>
     *
     * @param errorMsg The error message to be returned to the calling
     * application
     * @param errorCode The error code to be returned to the calling
     * application
     * @param closeSocket If TRUE then the socket is closed immediately and the
     * error message will NOT be sent back to the calling application
     */
    private void processException(String errorMsg, int errorCode, boolean closeSocket) {
      server.debugTime("[STSIPMsgServerThread-processException]-" + threadID + " Entered with errorMsg:'" + errorMsg + "' errorCode:" + errorCode + " closeSocket:" + closeSocket + "\n");
      this.commChannel.setErrorCode(errorCode);
      this.commChannel.setErrorMessage(errorMsg);
      String response = null;
      try {
        if (closeSocket) {
          server.debugTime("[STSIPMsgServerThread-processException]-closing socket\n");
          closeConnection();
          isAlive = false;
        } else
          {
          response = this.commChannel.createResponse();
          server.debugTime("[STSIPMsgServerThread-processException]-" + threadID + " response: " + this.commChannel.debugChannel() + "\n");
          sendData(response.getBytes());
        }//end if else
      } catch (Exception newE) {
        server.debugTime("[STSIPMsgServerThread-processException] " + newE.getMessage() + "\n");
      }//end try catch
    }//end method

    // ------------------------ Private methods -----------------------------
    /**
     * Process a message received on the socket
     * <p>
     *
     * @param  command The String command received from the calling client
     */
    private void processCommand(String command) {
      this.commChannel.setErrorCode(0);
      this.commChannel.setErrorMessage("");

      server.debugTime("[STSIPMsgServerThread-processCommand]-" + threadID + " processCommand:" + command + "\n");

      try {
        // The first char in the string is the message type
        if (command.charAt(0) == 'I') {
          // Request/Respose - I Message
          server.debugTime("[STSIPMsgServerThread-processCommand]-" + threadID + " I COMMAND\n");
          this.commChannel.parseRequestI(command);
          server.setAsyncMode(this.commChannel.getOperationMode() == 'A');
          sendData(this.commChannel.createResponse().getBytes());
        } else if (command.charAt(0) == 'T') {
          // Request/Respose - Stop Message
          server.debugTime("[STSIPMsgServerThread-processCommand]-" + threadID + " T COMMAND\n");
          this.commChannel.parseRequestT(command);

          if (this.commChannel.getActionCode() == 'A') {
            sendData(this.commChannel.createResponse().getBytes());
            server.ipMsgServer.stop(true); // With reboot
          }//end if

          if (this.commChannel.getActionCode() == 'R') {
            sendData(this.commChannel.createResponse().getBytes());
            server.ipMsgServer.stop(false); // NO reboot
          }//end if

          if (this.commChannel.getActionCode() == 'G') {
            sendData(this.commChannel.createResponse().getBytes());
            closeConnection();
            isAlive = false;
          }//end if

        } else if (command.charAt(0) == 'C') {
          // Request/Respose - Command Message
          server.debugTime("[STSIPMsgServerThread-processCommand]-" + threadID + " C COMMAND\n");

          String nsResponse = server.smartNS.doCommand(command);
          // Send the response back
          sendData(nsResponse.getBytes());
        } else {
          this.commChannel.setErrorCode(2);
          this.commChannel.setErrorMessage("Invalid message:" + command);
          // Send the error response back
          sendData(this.commChannel.createResponse().getBytes());
          // And that's all we'll communicate with them for
          theSocket.close();
        }//end if else
      } catch (STSIPCommChannelException ipcE) {
        processException(ipcE.getMessage(), ipcE.getErrorCode(), ipcE.getDropSocket());
      } catch (Exception e) {
        server.debugTime("[STSIPMsgServerThread-processCommand] " + e.getMessage() + "\n");
      }//end try catch
    }//end method

  }//end class

  // ----------------------------------------------------------------------
  /**
   * A trust manager that approves every certificate.
   */
  class AlwaysApproveTrustManager implements X509TrustManager {
    public X509Certificate[] getAcceptedIssuers() {
      return (new X509Certificate[]{
      });
    }//end method

    public boolean isClientTrusted(X509Certificate[] c) {
      // Always trust
      return (true);
    }//end method

    public boolean isServerTrusted(X509Certificate[] c) {
      // Always trust
      return (true);
    }//end method
  }//end class

  // ----------------------------------------------------------------------

  /**
 * This class is an X509TrustManager that rejects certificate chains
 * containing a serial number (in hex form) from a revocation list,
 * optionally only allows certificates whose subject DN is in a list of
 * allowed DNs, and then delegates to the next trust manager.
 */
  class CRLTrustManager implements X509TrustManager {
    // Member variables
    private Vector crl;
    private Vector dnl;
    private X509TrustManager next;

    /**
     * Initialize the trust manager using the specified certificate
     * revocation list, a comma separated list of hex serial numbers of
     * revoked certificates, and a semicolon separated list of allowed DNs.
     * <p>
     * @param crl
     *                A comma separated list of revoked serial numbers
     *                in hex form
     * @param dnl
     *                A semicolon separated list of allowed DNs, or empty
     *                to allow all DNs
     * @param ks
     *                The server's keystore
     * @param next
     *                Subsequent trust manager used for checking
     */
    public CRLTrustManager(String crl, String dnl, KeyStore ks, X509TrustManager next) throws STSRegistryException {
      this.next = next;

      // Parse CRL
      this.crl = new Vector();
      debugTime("[CRLTrustManager-<init>] Parsing revoked certificates\n");
      for (StringTokenizer st = new StringTokenizer(crl, ",", false); st.hasMoreTokens();) {
        // Parse the ID
        String id = st.nextToken().trim();
        debugTime("[CRLTrustManager-<init>] Revoked ID: " + id + "\n");
        this.crl.addElement(id);
      }//end for

      // Parse DN list
      if ((dnl != null) && !dnl.equals("")) {
        try {
          this.dnl = new Vector();
          debugTime("[CRLTrustManager-<init>] Parsing allowed DNs\n");

          int offset = 0;
          while ((offset >= 0) && (offset < dnl.length())) {
            String tokenString = "";

            while (true) {
              // Find the next token
              int tokenIndex = dnl.indexOf(';', offset + 1);
              if (tokenIndex >= 0) {
                // Found another token
                tokenString += dnl.substring(offset, tokenIndex);
              } else {
                // Last token on the line
                tokenString += dnl.substring(offset);
              }//end if else

              // Skip over the token delimeter and check whether are
              // continuing
              offset = (tokenIndex >= 0) ? tokenIndex + 1 : -1;
              if ((offset >= 0) && (offset < dnl.length()) && (dnl.charAt(offset) == ';')) {
                // The token is continued, continue loop
              } else {
                // Done
                break;
              }//end if else
            }//end while

            // Trim the token
            tokenString = tokenString.trim();
            debugTime("[CRLTrustManager-<init>] Extracted DN " + tokenString + "\n");

            // Parse the DN
            Vector dn = parseDN(tokenString);

            // Extract it
            this.dnl.addElement(dn);
          }//end while
        } catch (Exception e) {
          throw new STSRegistryException("Invalid allowed DN format: " + e.getMessage());
        }//end try catch

        // If allowed DNs are defined then explicitly allow the
        // certificates in the server's keystore
        try {
          debugTime("[CRLTrustManager-<init>] Adding server's certificates\n");
          for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
            // Get certificate
            String alias = (String) aliases.nextElement();
            Certificate c = ks.getCertificate(alias);

            // Ensure X509
            if (X509Certificate.class.isAssignableFrom(c.getClass())) {
              X509Certificate x509 = (X509Certificate) c;
              String dn = x509.getSubjectDN().getName();
              debugTime("[CRLTrustManager-<init>] Adding X509 certificate: " + dn + "\n");
              this.dnl.addElement(parseDN(dn));
            } else {
              debugTime("[CRLTrustManager-<init>] Non-X509 certificate in keystore!\n");
            }//end if else
          }//end for
        } catch (Exception e) {
          throw new STSRegistryException(
                  "Error while adding server's certificates: " + e.getMessage() + "\n");
        }//end try catch
      } else {
        debugTime("[CRLTrustManager-<init>] All DNs allowed\n");
        this.dnl = null;
      }//end if else
    }//end constructor

    /**
     * Returns the acceptable certificate issuers of the next trust
     * manager, or none if there is no next trust manager.
     */
    public X509Certificate[] getAcceptedIssuers() {
      debugTime("[CRLTrustManager-getAcceptedIssuers]\n");
      if (next != null) {
        return (next.getAcceptedIssuers());
      } else {
        // Return nothing
        return (new X509Certificate[]{
        });
      }//end if else
    }//end method

    /*
     * Compares two vectors containing distinguished names. They match
     * if they have the same number of components, the types are equal
     * ignoring case and the values are equal.
     */
    private boolean compareDN(Vector a, Vector b) {
      if (a.size() != b.size()) {
        return (false);
      }//end if

      for (int i = 0; i < a.size(); i++) {
        String ap[] = (String[]) a.elementAt(i);
        String bp[] = (String[]) b.elementAt(i);

        if (!(ap[0]).equalsIgnoreCase(bp[0])) {
          return (false);
        }//end if

        if (!ap[1].equals(bp[1])) {
          return (false);
        }//end if
      }//end for

      return (true);
    }//end method

    /*
     * Simplified handling of escape characters. A character is said
     * to be escaped if it comes after another unescaped escape
     * character.
     */
    private boolean isEscaped(String string, int i) {
      if (i <= 0) {
        // Can't have a non-existent character before. This could be
        // tested for before, but this clause localizes the test.
        return (false);
      }//end if
      if (string.charAt(i - 1) == '\\') {
        // The previous character is an escape. It may or may not be
        // escaped itself.
        return (!isEscaped(string, i - 1));
      }//end if
      return (false);
    }//end method

    /*
     * Parses a Distinguished Name into a vector of type/value pairs.
     */
    private Vector parseDN(String string) throws Exception {
      Vector dn = new Vector();
      int start = 0;

      debugTime("[CRLTrustManager-parseDn] Called with [" + string + "]\n");

      while ((start != -1) && (start < string.length())) {
        // Find the type
        int equals = string.indexOf('=', start);
        if (equals <= 0) {
          throw new Exception("Not a valid DN: no value assignment for final type");
        }//end if
        int typeEnd = equals;

        // Discount whitespace before type here
        String type;
        for (; start > 0 && string.charAt(start) == ' '; start++) {
        }//end for

        // Discount whitespace after type here
        for (; string.charAt(typeEnd - 1) == ' '; typeEnd--) {
        }//end for

        type = string.substring(start, typeEnd);

        // Find value
        int valueStart = equals + 1;
        int valueEnd;
        int comma;
        String rawValue;

        while ((valueStart < string.length()) && (string.charAt(valueStart) == ' ')) {
          valueStart++;
        }//end while

        // Check for quoted value
        if (valueStart >= string.length()) {
          // Implied zero-length value
          rawValue = "";
          comma = valueStart;
        } else if (string.charAt(valueStart) == '"') {
          for (valueEnd = valueStart + 1; string.charAt(valueEnd) != '"' || isEscaped(string, valueEnd); valueEnd++) {
          }//end for

          // Handle zero-length quoted value
          if (valueStart + 1 == valueEnd) {
            rawValue = "";
          } else {
            rawValue = string.substring(valueStart + 1, valueEnd);
          }//end if else

          // After a quoted value, expect either whitespace, comma or end
          // of string
          comma = valueEnd + 1;
          while (true) {
            if (comma >= string.length() || string.charAt(comma) == ',') {
              break;
            }//end if

            if (string.charAt(comma) != ' ') {
              throw new Exception("Not a valid DN: value elements after quoted value");
            }//end if

            comma++;
          }//end while
        } else {
          for (comma = valueStart + 1; (comma < string.length()) && ((string.charAt(comma) != ',') || (isEscaped(string, comma))); comma++) {
          }//end for

          // Remove whitespace from end of value
          for (valueEnd = comma; (valueEnd < string.length()) && string.charAt(valueEnd - 1) == ' '; valueEnd--) {
          }//end for

          rawValue = string.substring(valueStart, valueEnd);
        }//end if else
        // Firstly remove escape characters. Here, only one level of
        // escape is removed, multiple escape characters decode to a
        // single escape character.
        String value = "";
        boolean escape = false;
        for (int i = 0; i < rawValue.length(); i++) {
          if (escape || rawValue.charAt(i) != '\\') {
            // Not an escape or escaped, just add the character
            escape = false;
            value += rawValue.substring(i, i + 1);
          } else {
            escape = true;
          }//end if else
        }//end for

        // This is a syntax error
        if (escape) {
          throw new Exception("Not a valid DN: escape character not followed by another character");
        }//end if

        // Store the type/value pair
        dn.addElement(new String[]{
                  type, value
                });

        // Move past the comma to the next component
        start = comma + 1;
      }//end while

      debugTime("[CRLTrustManager-parseDn] Parsed as ");
      for (int i = 0; i < dn.size(); i++) {
        String p[] = (String[]) dn.elementAt(i);
        debug("[" + p[0] + "]=[" + p[1] + "] ");
      }//end for

      debug("\n");

      return (dn);
    }//end method

    /*
     * Returns false if any certificate in the chain has a serial number
     * (in hex form) that is in the revocation list.
     */
    private boolean isChainNotRevoked(X509Certificate[] certificateChain) {
      // Enumerate the certificate chain
      for (int i = 0; i < certificateChain.length; i++) {
        // Fetch the serial number
        BigInteger serialBi = certificateChain[i].getSerialNumber();
        debugTime("[CRLTrustManager-isChainNotRevoked] Checking for revocation: " + serialBi.toString(16) + "\n");

        // Linear search of the revocation list
        for (int j = 0; j < this.crl.size(); j++) {
          String unauthorized = (String) this.crl.elementAt(j);
          debugTime("[CRLTrustManager-isChainNotRevoked] Revoked certificate: " + unauthorized + "\n");

          if (unauthorized.equalsIgnoreCase(serialBi.toString(16))) {
            debugTime("[CRLTrustManager-isChainNotRevoked] Serial has been revoked\n");
            return (false);
          }//end if
        }//end for

      }//end for

      return (true);
    }//end method

    /*
     * Returns true if the certificate's subject DN is allowed.
     */
    private boolean isCertificateAllowed(X509Certificate certificate) {
      if (this.dnl == null) {
        debugTime("[CRLTrustManager-isCertificateAllowed] All certificates allowed: Allowing " + certificate.getSubjectDN().getName() + "\n");
        return (true);
      }//end if

      // Fetch the certificate DN
      Vector dn1;
      try {
        dn1 = parseDN(certificate.getSubjectDN().getName());
      } catch (Exception e) {
        // If the DN cannot be extracted then be conservative and
        // reject
        debugTime("[CRLTrustManager-isCertificateAllowed] DN could not be parsed: Disallowing " + certificate.getSubjectDN().getName() + "\n");
        return (false);
      }//end try catch

      for (int i = 0; i < this.dnl.size(); i++) {
        // Fetch the allowed DN
        Vector dn2 = (Vector) this.dnl.elementAt(i);

        // Compare the DNs
        if (compareDN(dn1, dn2)) {
          debugTime("[CRLTrustManager-isCertificateAllowed] DN match: Allowing " + certificate.getSubjectDN().getName() + "\n");
          return (true);
        }//end if
      }//end for

      debugTime("[CRLTrustManager-isCertificateAllowed] No DN match: Disallowing " + certificate.getSubjectDN().getName() + "\n");
      return (false);
    }//end method

    /**
     * @param certificateChain
     *                The peer certificate chain
     * @return
     *         Whether the chain is trusted: the first certificate's DN
     *         must be allowed, no certificate in the chain may be
     *         revoked, and the next trust manager (if any) must trust it
     */
    public boolean isClientTrusted(X509Certificate[] certificateChain) {
      debugTime("[CRLTrustManager-isClientTrusted]\n");

      // Short-circuit on DN failure
      if (!isCertificateAllowed(certificateChain[0])) {
        return (false);
      }//end if

      // Short-circuit on chain revocation
      if (!isChainNotRevoked(certificateChain)) {
        return (false);
      }//end if

      // Delegate to the next trust manager
      if (next != null) {
        return (next.isClientTrusted(certificateChain));
      } else {
        // Return success
        return (true);
      }//end if else
    }//end method

    /**
     * @param certificateChain
     *                The peer certificate chain
     * @return
     *         Whether the chain is trusted: the first certificate's DN
     *         must be allowed, no certificate in the chain may be
     *         revoked, and the next trust manager (if any) must trust it
     */
    public boolean isServerTrusted(X509Certificate[] certificateChain) {
      debugTime("[CRLTrustManager-isServerTrusted]\n");

      // Short-circuit on DN failure
      if (!isCertificateAllowed(certificateChain[0])) {
        return (false);
      }//end if

      // Short-circuit on chain revocation
      if (!isChainNotRevoked(certificateChain)) {
        return (false);
      }//end if

      // Delegate to the next trust manager
      if (next != null) {
        return (next.isServerTrusted(certificateChain));
      } else {
        // Return success
        return (true);
      }//end if else
    }//end method

  }//end class

}//end class
