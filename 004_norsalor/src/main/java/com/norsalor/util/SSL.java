package com.norsalor.util;

import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Utils that make dealing with SSL easier.
 */
public class SSL
{
	/**
	 * Defaults to a JKS keystore and private key entries only.
	 */
	public static List<String> getKeyAliases(InputStream keystore, String password)
	{
		return getKeyAliases(keystore, "JKS", password, true);
	}

	/**
	 * Returns an empty list for a null stream or password. With privateKeyOnly false, certificate
	 * entries are listed too. Read failures are logged, and the aliases gathered before the
	 * failure are returned.
	 */
	public static List<String> getKeyAliases(InputStream keystore, String keystoreType, String password, boolean privateKeyOnly)
	{
		List<String> aliases = new ArrayList<>();
		// was the keystore passed in?
		if ((keystore != null) && (password != null))
		{
			GeneralUtil.getOrElse(privateKeyOnly, true);

			// let's visit each of the aliases within the keystore
			try
			{
				KeyStore ks = KeyStore.getInstance(keystoreType);

				ks.load(keystore, password.toCharArray());

				Enumeration<String> keystoreAliases = ks.aliases();

				while (keystoreAliases.hasMoreElements())
				{
					String alias = keystoreAliases.nextElement();

					// did we find a non-empty alias?
					if ((alias != null) && (alias.length() > 0))
					{
						// did we request all entries or is this a private key?
						if (!privateKeyOnly ||
							((privateKeyOnly) && (ks.isKeyEntry(alias))) )
						{
							// we found something that matches
							aliases.add(alias);
						}
					}
				}
			}
			catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e)
			{
				Log.warn(GeneralUtil.class, "Could not read the configured keystore!:  " + e.getMessage());
				Log.debug(GeneralUtil.class.getClass(), e);
			}
		}

		return(aliases);
	}
}
