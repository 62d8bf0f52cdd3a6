/*
 * Stand-in for com.sun.net.ssl.KeyManagerFactory of the old JSSE 1.0.x API (gone from the JDK):
 * it hands on to javax.net.ssl.KeyManagerFactory (the JDK's providers; the old provider object
 * passed in is not asked for anything).
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

public class KeyManagerFactory {

  private final javax.net.ssl.KeyManagerFactory factory;

  private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
    this.factory = factory;
  }

  public static String getDefaultAlgorithm() {
    return javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm();
  }

  public static KeyManagerFactory getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
  }

  public void init(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    factory.init(ks, password);
  }

  public KeyManager[] getKeyManagers() {
    javax.net.ssl.KeyManager[] managers = factory.getKeyManagers();
    KeyManager[] result = new KeyManager[managers.length];
    for (int i = 0; i < managers.length; i++) {
      result[i] = new JavaxKeyManager(managers[i]);
    }
    return result;
  }

  /** A key manager of javax.net.ssl in the old type */
  static class JavaxKeyManager implements KeyManager {
    final javax.net.ssl.KeyManager manager;

    JavaxKeyManager(javax.net.ssl.KeyManager manager) {
      this.manager = manager;
    }
  }
}
