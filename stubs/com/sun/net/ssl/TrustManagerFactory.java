/*
 * Stand-in for com.sun.net.ssl.TrustManagerFactory of the old JSSE 1.0.x API (gone from the JDK):
 * it hands on to javax.net.ssl.TrustManagerFactory (the JDK's providers; the old provider object
 * passed in is not asked for anything). The X.509 trust managers it gives answer the old boolean
 * questions from the javax.net.ssl checks.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {

  private final javax.net.ssl.TrustManagerFactory factory;

  private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
    this.factory = factory;
  }

  public static String getDefaultAlgorithm() {
    return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
  }

  public static TrustManagerFactory getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
  }

  public void init(KeyStore ks) throws KeyStoreException {
    factory.init(ks);
  }

  public TrustManager[] getTrustManagers() {
    javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
    TrustManager[] result = new TrustManager[managers.length];
    for (int i = 0; i < managers.length; i++) {
      if (managers[i] instanceof javax.net.ssl.X509TrustManager) {
        result[i] = new JavaxX509TrustManager((javax.net.ssl.X509TrustManager) managers[i]);
      } else {
        result[i] = new JavaxTrustManager(managers[i]);
      }
    }
    return result;
  }

  /** A trust manager of javax.net.ssl in the old type */
  static class JavaxTrustManager implements TrustManager {
    final javax.net.ssl.TrustManager manager;

    JavaxTrustManager(javax.net.ssl.TrustManager manager) {
      this.manager = manager;
    }
  }

  /** An X.509 trust manager of javax.net.ssl answering the old boolean questions */
  static class JavaxX509TrustManager extends JavaxTrustManager implements X509TrustManager {

    JavaxX509TrustManager(javax.net.ssl.X509TrustManager manager) {
      super(manager);
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
      try {
        ((javax.net.ssl.X509TrustManager) manager).checkClientTrusted(chain, authType(chain));
        return true;
      } catch (CertificateException e) {
        return false;
      } catch (IllegalArgumentException e) {
        return false;
      }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
      try {
        ((javax.net.ssl.X509TrustManager) manager).checkServerTrusted(chain, authType(chain));
        return true;
      } catch (CertificateException e) {
        return false;
      } catch (IllegalArgumentException e) {
        return false;
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return ((javax.net.ssl.X509TrustManager) manager).getAcceptedIssuers();
    }

    /** The old API has no authentication type: the key algorithm of the peer stands for it */
    private static String authType(X509Certificate[] chain) {
      if (chain == null || chain.length == 0) {
        return "UNKNOWN";
      }
      return chain[0].getPublicKey().getAlgorithm();
    }
  }
}
