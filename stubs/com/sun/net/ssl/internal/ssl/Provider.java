/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the provider object of the old JSSE 1.0.x
 * (gone from the JDK). It offers no services of its own: the com.sun.net.ssl stand-ins hand on
 * to javax.net.ssl and the JDK's providers, so adding it with Security.addProvider changes
 * nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

  public Provider() {
    super("STSOldJSSE", "1.0", "Stand-in for the old JSSE provider; hands on to javax.net.ssl");
  }
}
