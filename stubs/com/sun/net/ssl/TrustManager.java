/*
 * Stand-in for com.sun.net.ssl.TrustManager of the old JSSE 1.0.x API (gone from the JDK): the
 * marker interface of the trust managers.
 */
package com.sun.net.ssl;

public interface TrustManager {
}
