/*
 * Supplies the AS2 server's keys and certificates from a JKS file. init loads the file at once, so
 * a bad file or password fails session creation. Every accessor goes through getKeyStore, which
 * compares the file's timestamp with the loaded one at most once per interval. The same password
 * opens the store and every private key in it.
 */
package com.norsalor.as2.cert;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.Session;
import com.norsalor.as2.WrappedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The AS2 server's certificates and keys: the Java key store named by filename (password), read
 * again when the file has changed and interval seconds have passed since the last look.
 */
public class JKSCertificateFactory implements Component
{
	private Session session;
	private Map<String, String> parameters;
	private KeyStore keyStore;
	/**
	 * lastCheck starts at 0, so the first getKeyStore call always checks the file.
	 */
	private long loadedModified, lastCheck;

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
		load();
	}

	public String getName() { return "JKSCertificateFactory[" + parameters.get("filename") + "]"; }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }

	private char[] password()
	{
		// A missing password becomes an empty char array.
		return parameters.get("password") == null ? new char[0] : parameters.get("password").toCharArray();
	}

	private synchronized void load() throws BridgeGateAS2Exception
	{
		File f = new File(parameters.get("filename"));
		try (InputStream in = new FileInputStream(f))
		{
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, password());
			// The field is replaced only after a successful load, so a failed reload keeps the
			// previous store.
			keyStore = ks;
			// The timestamps are compared for inequality, so a file restored with an older time
			// also triggers a reload.
			loadedModified = f.lastModified();
		}
		catch (Exception e)
		{
			throw new WrappedException("Unable to load key store " + f + ": " + e.getMessage(), e);
		}
	}

	/** the key store, read again when its file changed (at most every interval seconds) */
	public synchronized KeyStore getKeyStore() throws BridgeGateAS2Exception
	{
		// The interval is parsed on every call: "300" gives 300000 ms, and a value that is not a
		// number throws NumberFormatException.
		long interval = 1000L * Long.parseLong(parameters.getOrDefault("interval", "300"));
		if (System.currentTimeMillis() - lastCheck >= interval)
		{
			// lastCheck is updated before the load, so a reload that fails is not tried again
			// until the next interval has passed.
			lastCheck = System.currentTimeMillis();
			if (new File(parameters.get("filename")).lastModified() != loadedModified)
				load();
		}
		return keyStore;
	}

	public X509Certificate getCertificate(String alias) throws BridgeGateAS2Exception
	{
		try
		{
			// A null alias and an alias with no certificate both end in the same "not found"
			// exception.
			X509Certificate c = alias == null ? null : (X509Certificate) getKeyStore().getCertificate(alias);
			if (c == null)
				throw new BridgeGateAS2Exception("Certificate not found: " + alias);
			return c;
		}
		catch (java.security.KeyStoreException e)
		{
			throw new WrappedException(e);
		}
	}

	public PrivateKey getPrivateKey(String alias) throws BridgeGateAS2Exception
	{
		try
		{
			// getKey returns null for an alias that holds only a certificate, which also ends as
			// "not found".
			PrivateKey k = alias == null ? null : (PrivateKey) getKeyStore().getKey(alias, password());
			if (k == null)
				throw new BridgeGateAS2Exception("Private key not found: " + alias);
			return k;
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new WrappedException(e);
		}
	}

	/** a TLS context whose server keys are the key store's */
	public SSLContext getSSLContext() throws BridgeGateAS2Exception
	{
		try
		{
			// Each call builds a new context from the current store, so a reloaded key store is
			// used for new connections.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(getKeyStore(), password());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new WrappedException(e);
		}
	}
}
