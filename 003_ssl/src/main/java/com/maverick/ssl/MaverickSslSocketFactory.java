/*
 * Builds client TLS sockets from one shared instance whose delegate factory comes from an
 * SSLContext set up with SSLTransportTrustManager. Both supported createSocket overloads send each
 * new socket through configureSSLSocket, which sets client mode, narrows the enabled protocols and
 * cipher suites, and completes the handshake before returning the socket. The fipsMode flag and
 * the disallowed protocol list are read each time a socket is configured, so changes affect only
 * sockets created afterwards. The other creation overloads and the cipher suite queries throw
 * UnsupportedOperationException.
 */
package com.maverick.ssl;

import com.maverick.http.HttpConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Client SSL socket factory backed by an <code>SSLContext</code> using
 * <code>SSLTransportTrustManager</code>. When FIPS mode is enabled (the
 * default), the enabled protocols and cipher suites are restricted to a
 * FIPS compliant subset.</p>
 * <p>Protocols can be excluded further with
 * {@link MaverickSslSocketFactory#setDisallowedProtocols(Collection)}.</p>
 */
public class MaverickSslSocketFactory extends SSLSocketFactory {

    /**
     * Log entries appear under HttpConnection's logger name, not this class's.
     */
    private static final Log LOG = LogFactory.getLog(HttpConnection.class);

    /**
     * Created eagerly when the class loads, so the constructor runs once and every caller shares
     * the same delegate, FIPS flag and disallowed list.
     */
    private static MaverickSslSocketFactory INSTANCE = new MaverickSslSocketFactory();

    /**
     * Stays null if building the SSLContext failed, until setSSLSocketFactory supplies a
     * replacement.
     */
    private SSLSocketFactory sslSocketFactory;

    private boolean fipsMode = true;

    private final Collection<String> disallowedProtocols = new ArrayList<>();

    /**
     * Cipher suites are matched by exact name, so a suite is kept in FIPS mode only if its name
     * appears in this set.
     */
    private static final Set<String> FIPS_COMPLIANT_CIPHER_SUITES;
    static
    {
    	Set<String> suites = new HashSet<>();
    	suites.addAll(Arrays.asList(
    			"TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
    			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
    			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
    			"TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
    			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
    			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
    			"TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
    			"TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
    			"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
    			"TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
    			"TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
    			"TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
    			"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
    			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
    			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
    			"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
    			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
    			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
    			"TLS_RSA_WITH_3DES_EDE_CBC_SHA",
    			"TLS_RSA_WITH_AES_128_CBC_SHA",
    			"TLS_RSA_WITH_AES_256_CBC_SHA"));
    	FIPS_COMPLIANT_CIPHER_SUITES = Collections.unmodifiableSet(suites);
    }

    /**
     * <p>Create a new instance. Any problems with initialising the object is
     * logged, but we will not prevent it being returned to the caller. Just
     * expect it to fail later when a socket is created if there
     * is a problem!</p>
     */
    private MaverickSslSocketFactory() {
        try {

            SSLContext sslContext = getSSLContext();
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception ex) {
            LOG.error("Failed to create SSLSocketFactory", ex);
        }
    }

    public static MaverickSslSocketFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Sockets from a replacement delegate are still filtered and handshaken by configureSSLSocket.
     */
    public synchronized void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    private synchronized SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public synchronized void setFipsModeEnabled(boolean fipsMode) {
        this.fipsMode = fipsMode;
    }

    /**
     * Protocols that are removed from the enabled protocols of every created
     * socket, whether FIPS mode is enabled or not.
     */
    public void setDisallowedProtocols(Collection<String> disallowedProtocols) {
    	// Replaces the whole list rather than adding to it; a null argument throws from addAll
    	// after the clear, leaving the list empty.
    	this.disallowedProtocols.clear();
        this.disallowedProtocols.addAll(disallowedProtocols);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The delegate must return an SSLSocket here, or the cast throws ClassCastException.
        SSLSocket sslSocket = (SSLSocket) getSSLSocketFactory().createSocket(socket, host, port, autoClose);
        configureSSLSocket(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) getSSLSocketFactory().createSocket(host, port);
        configureSSLSocket(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // Only the layered and host-and-port overloads are supported, since they are the only ones
        // that apply configureSSLSocket.
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        throw new UnsupportedOperationException();
    }

    private SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the platform pick its default source.
        sslContext.init(null, new TrustManager[]{new SSLTransportTrustManager()},  null);
        return sslContext;
    }

    private void configureSSLSocket(SSLSocket sslSocket) throws IOException {
        // Protocols and suites must be set before startHandshake, because the handshake negotiates
        // from the enabled lists; a failed handshake throws IOException out of createSocket, so
        // the caller never receives the socket.
        sslSocket.setUseClientMode(true);
        setEnabledProtocols(sslSocket);
        setEnabledCiphers(sslSocket);
        sslSocket.startHandshake();
    }

    private void setEnabledProtocols(SSLSocket sslSocket)
    {
    	String[] supportedProtocols = sslSocket.getSupportedProtocols();

    	// With no supported list, the provider's own enabled protocols are left untouched.
    	if(supportedProtocols == null)
    		return;

    	// We want to keep the supported list order, but only include
    	// TLSv1.1 and later protocols when FIPS mode is enabled
        Collection<String> enabledProtocols = new ArrayList<>(Arrays.asList(supportedProtocols));
        if (fipsMode) {
        	filterProtocols(enabledProtocols);
        }

        // Applied after the FIPS filter and in both modes, so this list can remove protocols the
        // filter would have kept.
        enabledProtocols.removeAll(disallowedProtocols);

        // List the remaining protocols
        sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
    }

    private void filterProtocols(Collection<String> enabledProtocols) {
        Iterator<String> itr = enabledProtocols.iterator();
        while (itr.hasNext()) {
            String protocol = itr.next();
            // For example, [TLSv1.3, TLSv1.2, TLSv1.1, TLSv1, SSLv3] becomes [TLSv1.3, TLSv1.2,
            // TLSv1.1]: "TLSv1" lacks the trailing dot and "SSLv3" lacks the prefix.
            if (!protocol.startsWith("TLSv1.") || protocol.equals("TLSv1.0")) {
                itr.remove();
            }
        }
    }

    private void setEnabledCiphers(SSLSocket sslSocket) {
    	String[] supportedSuites = sslSocket.getSupportedCipherSuites();

    	// A null list leaves the provider's default suites enabled.
    	if(supportedSuites == null)
    	{
    		return;
    	}

        // Copying into a list keeps the provider's preference order while letting filterCiphers
        // remove entries through the iterator.
        Collection<String> enabledSuites = new ArrayList<>(Arrays.asList(supportedSuites));
        if (fipsMode) {
            filterCiphers(enabledSuites);
        }

        // List the remaining cipher suites
        sslSocket.setEnabledCipherSuites(enabledSuites.toArray(new String[enabledSuites.size()]));
    }

    private void filterCiphers(Collection<String> enabledSuites) {
        Iterator<String> itr = enabledSuites.iterator();
        while (itr.hasNext()) {
            String sf = itr.next();
            // For example, a supported suite such as TLS_AES_128_GCM_SHA256 is not in the set and
            // is removed, while TLS_RSA_WITH_AES_128_CBC_SHA is kept.
            if (!FIPS_COMPLIANT_CIPHER_SUITES.contains(sf)) {
                itr.remove();
            }
        }
    }

}
