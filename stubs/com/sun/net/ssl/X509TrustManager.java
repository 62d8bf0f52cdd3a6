/*
 * Stand-in for com.sun.net.ssl.X509TrustManager of the old JSSE 1.0.x API (gone from the JDK):
 * the boolean form of the X.509 trust decision. SSLContext turns an implementation of it into a
 * javax.net.ssl.X509TrustManager.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {

  /** @return true when the client's certificate chain is trusted */
  public boolean isClientTrusted(X509Certificate[] chain);

  /** @return true when the server's certificate chain is trusted */
  public boolean isServerTrusted(X509Certificate[] chain);

  /** @return the certificate authorities trusted for peers */
  public X509Certificate[] getAcceptedIssuers();
}
