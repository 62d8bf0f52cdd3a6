/*
 * Stand-in for com.sun.net.ssl.KeyManager of the old JSSE 1.0.x API (gone from the JDK): the
 * marker interface of the key managers. The ones KeyManagerFactory gives each hold a
 * javax.net.ssl.KeyManager, which SSLContext hands on to javax.net.ssl.
 */
package com.sun.net.ssl;

public interface KeyManager {
}
