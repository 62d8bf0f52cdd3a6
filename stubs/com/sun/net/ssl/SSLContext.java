/*
 * Stand-in for com.sun.net.ssl.SSLContext of the old JSSE 1.0.x API (gone from the JDK): it hands
 * on to javax.net.ssl.SSLContext (the JDK's providers; the old provider object passed in is not
 * asked for anything). Key and trust managers of the old types are handed on as javax.net.ssl
 * ones; an old-style X509TrustManager decides through its boolean methods.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

  private final javax.net.ssl.SSLContext context;

  private SSLContext(javax.net.ssl.SSLContext context) {
    this.context = context;
  }

  public static SSLContext getInstance(String protocol, Provider provider) throws NoSuchAlgorithmException {
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
  }

  public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
    javax.net.ssl.KeyManager[] keyManagers = null;
    if (km != null) {
      Vector v = new Vector();
      for (int i = 0; i < km.length; i++) {
        if (km[i] instanceof KeyManagerFactory.JavaxKeyManager) {
          v.addElement(((KeyManagerFactory.JavaxKeyManager) km[i]).manager);
        }
      }
      keyManagers = new javax.net.ssl.KeyManager[v.size()];
      v.copyInto(keyManagers);
    }
    javax.net.ssl.TrustManager[] trustManagers = null;
    if (tm != null) {
      Vector v = new Vector();
      for (int i = 0; i < tm.length; i++) {
        if (tm[i] instanceof TrustManagerFactory.JavaxTrustManager) {
          v.addElement(((TrustManagerFactory.JavaxTrustManager) tm[i]).manager);
        } else if (tm[i] instanceof X509TrustManager) {
          v.addElement(new OldX509TrustManager((X509TrustManager) tm[i]));
        }
      }
      trustManagers = new javax.net.ssl.TrustManager[v.size()];
      v.copyInto(trustManagers);
    }
    context.init(keyManagers, trustManagers, random);
  }

  public SSLServerSocketFactory getServerSocketFactory() {
    return context.getServerSocketFactory();
  }

  public SSLSocketFactory getSocketFactory() {
    return context.getSocketFactory();
  }

  /** An old-style X509TrustManager as a javax.net.ssl one */
  private static class OldX509TrustManager implements javax.net.ssl.X509TrustManager {
    private final X509TrustManager manager;

    OldX509TrustManager(X509TrustManager manager) {
      this.manager = manager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!manager.isClientTrusted(chain)) {
        throw new CertificateException("Client certificate not trusted");
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!manager.isServerTrusted(chain)) {
        throw new CertificateException("Server certificate not trusted");
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return manager.getAcceptedIssuers();
    }
  }
}
