/*
 * Builds the key and trust material an SSL-capable adapter needs from JKS files and turns it into
 * a socket factory. getSocketFactory reads the keystore file and password from the
 * BridgeGateController singleton and hands them to getKeyManagers. getKeyManagers loads the store
 * through getKeystore and either returns the factory's key managers or, when an alias is given,
 * wraps them with customKeyManagers so handshakes name that one alias. getTrustManagers builds
 * trust managers from a separate JKS truststore the same way. The helpers are protected and keep
 * no instance state.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public abstract class AbstractSSLAdapter extends AdapterBase {

	protected final static TrustManager[] TRUST_ALL_CERTIFICATES = new X509TrustManager[] { new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	protected final static HostnameVerifier ALL_HOSTNAMES_VERIFIED = new HostnameVerifier() {
		public boolean verify(String urlHostName, SSLSession session) {
			return true;
		}
	};

	/**
	 * Gets the keystore, loads it up and provides for the caller.
	 */
	protected KeyStore getKeystore(final File keystoreFile, final String storePass, final String storeType)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		final KeyStore keystore = KeyStore.getInstance(storeType);
		// The stream is closed by try-with-resources whether load succeeds or throws; a null
		// storePass fails with NullPointerException at toCharArray before anything is loaded.
		try (final FileInputStream store = new FileInputStream(keystoreFile);) {
			keystore.load(store, storePass.toCharArray());
			return keystore;
		}
	}

	protected KeyManager[] getKeyManagers(final File keystoreFile, final String password, final String alias)
			throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, CertificateException,
			IOException {
		final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password opens both the JKS store and the private keys inside it, so a key
		// protected by a different password makes init throw UnrecoverableKeyException.
		factory.init(getKeystore(keystoreFile, password, "JKS"), password.toCharArray());

		KeyManager[] keyManagers = null;
		// A null, empty or whitespace-only alias keeps the factory's own alias selection; for
		// example "  " trims to empty and takes this branch.
		if (alias == null || alias.trim().isEmpty()) {
			keyManagers = factory.getKeyManagers();
		} else {
			keyManagers = customKeyManagers(factory, alias);
		}
		return keyManagers;
	}

	protected KeyManager[] customKeyManagers(final KeyManagerFactory factory, final String alias) {
		// The alias is expanded through session variables once, here, so every later handshake on
		// these managers uses the same resolved value.
		final String selectedAlias = this.expandWithSessionVars("", alias, "");
		// Only the first key manager from the factory is wrapped; the four lookup methods below
		// pass straight through to it.
		final KeyManager originalKm = factory.getKeyManagers()[0];
		final X509KeyManager km = new X509KeyManager() {
			public X509Certificate[] getCertificateChain(String alias) {
				return ((X509KeyManager) originalKm).getCertificateChain(alias);
			}

			public PrivateKey getPrivateKey(String alias) {
				return ((X509KeyManager) originalKm).getPrivateKey(alias);
			}

			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return ((X509KeyManager) originalKm).getClientAliases(keyType, issuers);
			}

			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return ((X509KeyManager) originalKm).getServerAliases(keyType, issuers);
			}

			// Matching ignores case, and a null alias list counts as no match.
			private boolean aliasExists(final String alias, final String[] availableAliases) {
				if (availableAliases != null) {
					for (String aliasX : availableAliases) {
						if (aliasX.equalsIgnoreCase(alias)) {
							return true;
						}
					}
				}

				return false;
			}

			// A missing alias is only reported as a status message for this workflow item; the
			// configured alias is still returned, so the handshake goes on with it.
			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				if (!this.aliasExists(selectedAlias, this.getServerAliases(keyType, issuers))) {
					AbstractSSLAdapter.this.getSession().appendStatusMessage(LocalizedText.getLocalizedString("ERR_PRIVATE_KEY_ALIAS_DOES_NOT_EXIST") + ": [" + selectedAlias + "]", AbstractSSLAdapter.this.getWorkFlowItem().getId());
				}
				return selectedAlias;
			}

			public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
				boolean exists = false;
				// Once one key type has matched, the later types are not queried; with types RSA
				// then EC and the alias listed under RSA, EC is skipped.
				for (String type: keyType){
					if (!exists)
						exists = this.aliasExists(selectedAlias, this.getClientAliases(type, issuers));
				}
				if (!exists) {
					AbstractSSLAdapter.this.getSession().appendStatusMessage(LocalizedText.getLocalizedString("ERR_PRIVATE_KEY_ALIAS_DOES_NOT_EXIST") + ": [" + selectedAlias + "]", AbstractSSLAdapter.this.getWorkFlowItem().getId());
				}
				return selectedAlias;
			}

		};

		return new KeyManager[] { km };
	}

	protected TrustManager[] getTrustManagers(final File truststoreFile, final String password)
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException,
			IOException {
		final TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust managers need no key password; the password here only opens the truststore file.
		factory.init(getKeystore(truststoreFile, password, "JKS"));
		return factory.getTrustManagers();
	}

	protected SocketFactory getSocketFactory(final String alias)
			throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException,
			KeyStoreException, CertificateException, IOException {
		// Server certificates are validated by the platform's default trust managers
		final SSLContext sslContext = SSLContext.getInstance("SSL");

		// Keystore location and password are read from the controller on each call, so every new
		// factory uses whatever the controller holds at that moment.
		final BridgeGateController controller = BridgeGateController.getInstance();
		sslContext.init(this.getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(), alias),
				null, new SecureRandom());

		return sslContext.getSocketFactory();
	}

}
