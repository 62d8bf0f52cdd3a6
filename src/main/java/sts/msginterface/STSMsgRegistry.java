package sts.msginterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the message server, read from its properties file. Each getter reads the key
 * named after it: <code>getServerPortNumber()</code> reads <code>ServerPortNumber</code>,
 * <code>isCardReaderPolling()</code> reads <code>CardReaderPolling</code> and
 * <code>hasServerSSL()</code> reads <code>ServerSSL</code>.
 * <p>
 * The beep settings are numbers of beeps, the times are in milliseconds.
 */
public class STSMsgRegistry {

  // The settings
  private Properties properties = null;

  // The name of the properties file
  private String propertyFilename = null;

  public STSMsgRegistry() {
  }//end constructor

  /**
   * Reads the properties file
   *
   * @param propertyFilename The name of the properties file
   * @exception STSMsgRegistryException If the file cannot be read or the essential setting
   * ServerPortNumber is missing
   */
  public void open(String propertyFilename) throws STSMsgRegistryException {
    Properties p = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(propertyFilename);
      p.load(in);
    } catch (IOException e) {
      throw new STSMsgRegistryException("Unable to read " + propertyFilename + ": " + e.getMessage(), e);
    } finally {
      try {
        if (in != null) {
          in.close();
        }//end if
      } catch (IOException e) {
      }//end try catch
    }//end try catch finally
    this.properties = p;
    this.propertyFilename = propertyFilename;
    // Essential
    getServerPortNumber();
  }//end method

  /**
   * @return The setting, trimmed, or null when it is missing or empty
   */
  public String getProperty(String key) {
    if (properties == null) {
      return null;
    }//end if
    String value = properties.getProperty(key);
    if (value == null) {
      return null;
    }//end if
    value = value.trim();
    return (value.length() == 0) ? null : value;
  }//end method

  private String getRequired(String key) throws STSMsgRegistryException {
    String value = getProperty(key);
    if (value == null) {
      throw new STSMsgRegistryException("Missing setting " + key + " in " + propertyFilename);
    }//end if
    return value;
  }//end method

  private String getString(String key, String defaultValue) {
    String value = getProperty(key);
    return (value == null) ? defaultValue : value;
  }//end method

  private boolean getFlag(String key) {
    return "true".equalsIgnoreCase(getProperty(key));
  }//end method

  private int getInt(String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }//end if
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }//end try catch
  }//end method

  // ------------------------------------------------------------ server

  public int getServerPortNumber() throws STSMsgRegistryException {
    String value = getRequired("ServerPortNumber");
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new STSMsgRegistryException("Invalid ServerPortNumber: " + value);
    }//end try catch
  }//end method

  /** @return True to trace the server on the console */
  public boolean isDebug() {
    return getFlag("Debug");
  }//end method

  /** @return The command that reboots the computer, or null when none is set */
  public String getRebootCommand() {
    return getProperty("RebootCommand");
  }//end method

  // ------------------------------------------------------------ local reader

  /** @return True to open the local terminal and its reader at start up */
  public boolean isAutoInitLocal() {
    return getFlag("AutoInitLocal");
  }//end method

  /** @return The parameter file of the local terminal (its reader), or null when none is set */
  public String getDefaultTerminalProperties() {
    return getProperty("DefaultTerminalProperties");
  }//end method

  /** @return True to poll the local reader for card insertion and removal */
  public boolean isCardReaderPolling() {
    return getFlag("CardReaderPolling");
  }//end method

  // ------------------------------------------------------------ SSL

  /** @return True to listen with SSL */
  public boolean hasServerSSL() {
    return getFlag("ServerSSL");
  }//end method

  public String getServerJavaxNetSSLKeyStore() throws STSMsgRegistryException {
    return getRequired("ServerJavaxNetSSLKeyStore");
  }//end method

  public String getServerJavaxNetSSLKeyStorePassword() throws STSMsgRegistryException {
    return getRequired("ServerJavaxNetSSLKeyStorePassword");
  }//end method

  public String getServerJavaxNetSSLTrustStore() {
    return getString("ServerJavaxNetSSLTrustStore", "");
  }//end method

  public String getServerJavaxNetSSLTrustStorePassword() {
    return getString("ServerJavaxNetSSLTrustStorePassword", "");
  }//end method

  /** @return True when clients must present a certificate the server trusts */
  public boolean getServerSSLAuthenticateClient() {
    return getFlag("ServerSSLAuthenticateClient");
  }//end method

  /** @return The revoked certificate serial numbers, in hex, comma separated */
  public String getServerSSLRevokedCertificates() {
    return getString("ServerSSLRevokedCertificates", "");
  }//end method

  /** @return The client DNs allowed, semicolon separated (;; for a ;), empty for all */
  public String getServerSSLAuthenticateClientDNList() {
    return getString("ServerSSLAuthenticateClientDNList", "");
  }//end method

  /** @return The cipher suites allowed, comma separated */
  public String getServerlSSLCipherSuitesSupported() throws STSMsgRegistryException {
    return getRequired("ServerlSSLCipherSuitesSupported");
  }//end method

  // ------------------------------------------------------------ splash and beeps

  /** @return The time the splash stays up after the server has started, ms */
  public int getSplashscreenTimeout() {
    return getInt("SplashscreenTimeout", 3000);
  }//end method

  /** @return The time an error is shown before the program ends, ms */
  public int getSplashscreenErrorTimeout() {
    return getInt("SplashscreenErrorTimeout", 5000);
  }//end method

  /** @return The time between two beeps, ms */
  public int getSplashbeepInterval() {
    return getInt("SplashbeepInterval", 200);
  }//end method

  /** @return The number of beeps when the server has started */
  public int getSplashbeepStarted() {
    return getInt("SplashbeepStarted", 1);
  }//end method

  /** @return The number of beeps on an error */
  public int getSplashbeepError() {
    return getInt("SplashbeepError", 3);
  }//end method

  /** @return The number of beeps when a client's first message arrives */
  public int getGotCommsBeep() {
    return getInt("GotCommsBeep", 1);
  }//end method

  /** @return The number of beeps when a client connection ends */
  public int getLostCommsBeep() {
    return getInt("LostCommsBeep", 2);
  }//end method

}//end class
