package sts.drivers.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes TLS sockets over sockets already connected to a reader.
 * The key store holds this end's key and certificate; the trust store the certificates the
 * reader's must chain to; the CRL file, if given, the revoked certificates. When authentication is
 * on, the reader must present a certificate, and when a list of distinguished names is given
 * (separated by ';') the reader's certificate must carry one of them.
 */
public class STSSecureSocketFactory {

    /** Factories by their settings */
    private static final Hashtable instances = new Hashtable();

    private final SSLContext context;
    private final boolean authenticate;
    private final Vector authorisedDNs = new Vector();
    private final String[] cipherSuites;

    private STSSecureSocketFactory(String keyStore, String keyStorePassword, String trustStore,
        String trustStorePassword, boolean authenticate, String crl, String authorisedDNList,
        String cipherSuites) throws IOException {
        this.authenticate = authenticate;
        try {
            KeyManagerFactory kmf = null;
            if (keyStore != null && keyStore.length() > 0) {
                char[] password = keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray();
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(loadKeyStore(keyStore, password), password);
            }
            TrustManagerFactory tmf = null;
            if (trustStore != null && trustStore.length() > 0) {
                char[] password = trustStorePassword == null ? null : trustStorePassword.toCharArray();
                KeyStore trusted = loadKeyStore(trustStore, password);
                tmf = TrustManagerFactory.getInstance("PKIX");
                if (crl != null && crl.length() > 0) {
                    PKIXBuilderParameters parameters = new PKIXBuilderParameters(trusted, new X509CertSelector());
                    InputStream in = new FileInputStream(crl);
                    try {
                        parameters.addCertStore(CertStore.getInstance("Collection",
                            new CollectionCertStoreParameters(
                                CertificateFactory.getInstance("X.509").generateCRLs(in))));
                    }
                    finally {
                        in.close();
                    }
                    parameters.setRevocationEnabled(true);
                    tmf.init(new CertPathTrustManagerParameters(parameters));
                }
                else {
                    tmf.init(trusted);
                }
            }
            context = SSLContext.getInstance("TLS");
            context.init(kmf == null ? null : kmf.getKeyManagers(),
                tmf == null ? null : tmf.getTrustManagers(), null);
        }
        catch (GeneralSecurityException e) {
            throw new IOException("unable to set up TLS: " + e.getMessage(), e);
        }
        if (authorisedDNList != null) {
            StringTokenizer names = new StringTokenizer(authorisedDNList, ";");
            while (names.hasMoreTokens()) {
                String name = names.nextToken().trim();
                if (name.length() > 0) {authorisedDNs.addElement(name);}
            }
        }
        if (cipherSuites != null && cipherSuites.trim().length() > 0) {
            StringTokenizer suites = new StringTokenizer(cipherSuites, ", ");
            this.cipherSuites = new String[suites.countTokens()];
            for (int i = 0; i < this.cipherSuites.length; i++) {this.cipherSuites[i] = suites.nextToken();}
        }
        else {
            this.cipherSuites = null;
        }
    }

    /**
     * The factory for these settings, made once
     */
    public static synchronized STSSecureSocketFactory getInstance(String keyStore, String keyStorePassword,
        String trustStore, String trustStorePassword, boolean authenticate, String crl,
        String authorisedDNList, String cipherSuites) throws IOException {
        String key = keyStore + "\n" + keyStorePassword + "\n" + trustStore + "\n" + trustStorePassword
            + "\n" + authenticate + "\n" + crl + "\n" + authorisedDNList + "\n" + cipherSuites;
        STSSecureSocketFactory factory = (STSSecureSocketFactory)instances.get(key);
        if (factory == null) {
            factory = new STSSecureSocketFactory(keyStore, keyStorePassword, trustStore,
                trustStorePassword, authenticate, crl, authorisedDNList, cipherSuites);
            instances.put(key, factory);
        }
        return factory;
    }

    /**
     * Put TLS over a connected socket and complete the handshake
     * @param plain the connected socket
     * @param host the reader's host name
     * @param port the reader's port
     * @param autoClose close the plain socket with the TLS one
     * @param clientMode true when this end is the TLS client
     * @return the TLS socket
     * @exception IOException if the handshake fails or the reader's certificate is not authorised
     */
    public Socket createSocket(Socket plain, String host, int port, boolean autoClose, boolean clientMode)
    throws IOException {
        SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(plain, host, port, autoClose);
        socket.setUseClientMode(clientMode);
        if (!clientMode) {socket.setNeedClientAuth(authenticate);}
        if (cipherSuites != null) {socket.setEnabledCipherSuites(cipherSuites);}
        socket.startHandshake();
        if (authorisedDNs.size() > 0) {
            String peer = socket.getSession().getPeerPrincipal().getName();
            if (!authorisedDNs.contains(peer)) {
                socket.close();
                throw new SSLPeerUnverifiedException("reader " + peer + " is not authorised");
            }
        }
        return socket;
    }

    private static KeyStore loadKeyStore(String file, char[] password)
    throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password);
        }
        finally {
            in.close();
        }
        return store;
    }
}
