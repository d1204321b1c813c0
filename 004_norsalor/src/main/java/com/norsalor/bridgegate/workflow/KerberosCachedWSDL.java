/*
 * Fetches a cached WSDL over HTTP with SPNEGO/Kerberos authentication. reload() checks that the
 * Kerberos and JAAS login configuration files exist under the controller's root directory, points
 * JVM system properties at them, and then lets CachedWSDL reload. On each request, addHeaders adds
 * an Authorization header with a Negotiate token built from the stored credentials for that
 * request's host.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.adapter.webservices.KerberosCredentials;
import com.norsalor.bridgegate.adapter.webservices.SpnegoAuthScheme;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.security.auth.login.LoginException;
import javax.wsdl.WSDLException;

import org.apache.commons.httpclient.auth.AuthenticationException;
import org.ietf.jgss.GSSException;

public class KerberosCachedWSDL extends CachedWSDL {
	/**
	 * Held for the object's lifetime and used for each request in addHeaders.
	 */
	private final KerberosCredentials credentials;
	
	public KerberosCachedWSDL(KerberosCredentials credentials, String originalPath) throws IOException, WSDLException {
		super(originalPath);
		this.credentials = credentials;
	}
	
	public KerberosCachedWSDL(KerberosCredentials credentials, String originalPath, String zippedWSDL) throws IOException, WSDLException {
		super(originalPath, zippedWSDL);
		this.credentials = credentials;
	}

	@Override
	public void reload() throws IOException, WSDLException {
        File root = new File(BridgeGateController.getRootDir());
        File krbConf = new File(root, BridgeGateController.getKerberosConfFile());
        File loginConf = new File(root, BridgeGateController.getKerberosLoginFile());
        // Both files must exist; otherwise a WSDLException is thrown before any system property is
        // changed.
        if (!krbConf.exists() || !loginConf.exists()) {
        	throw new WSDLException(WSDLException.OTHER_ERROR, "The system is not properly configured for SPNEGO/Kerberos");        	
        }
        
		// These system properties apply to the whole JVM, so every Kerberos or JAAS user in the
		// process sees these files. They are set before super.reload() so the base reload runs
		// with them in place.
		System.setProperty("java.security.krb5.conf", krbConf.getAbsolutePath());

		System.setProperty("java.security.auth.login.config", loginConf.getAbsolutePath());
		
		super.reload();
	}

	@Override
	protected void addHeaders(HttpURLConnection connection) throws BridgeGateException
	{
		try {
			// Base headers go on first. A fresh token is then requested on every call for the host
			// of the connection's URL.
			super.addHeaders(connection);

			SpnegoAuthScheme authenticator = new SpnegoAuthScheme();
			String cert = authenticator.getAuthorization(credentials, connection.getURL().getHost());

			connection.addRequestProperty("Authorization", "Negotiate "+cert);
			
		} catch (AuthenticationException e) {
			// Each of the three authentication failures is wrapped in BridgeGateException with the
			// same message and the original exception as cause.
			throw new BridgeGateException(e.getMessage(), e);
		}
		 catch (LoginException e) {
				throw new BridgeGateException(e.getMessage(), e);
		}
		 catch (GSSException e) {
				throw new BridgeGateException(e.getMessage(), e);
		}
	}
}
