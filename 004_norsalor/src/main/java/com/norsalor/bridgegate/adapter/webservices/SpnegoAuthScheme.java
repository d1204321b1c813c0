/*
 * Turns Kerberos credentials into the base64 SPNEGO token for a Negotiate header. A JAAS login
 * obtains a Kerberos subject, and acting as that subject, a GSS context for HTTP@host yields the
 * first token. Once the login succeeds, the subject is logged out afterwards whether or not a
 * token was made.
 */
package com.norsalor.bridgegate.adapter.webservices;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.httpclient.auth.AuthenticationException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Makes the SPNEGO token of an HTTP "Authorization: Negotiate" header: signs in to Kerberos with
 * the credentials (JAAS entry com.sun.security.jgss.krb5.initiate of the login configuration) and
 * starts a security context for the service HTTP@host.
 */
public class SpnegoAuthScheme
{
	private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

	public String getAuthorization(final KerberosCredentials credentials, final String host)
			throws AuthenticationException, LoginException, GSSException
	{
		// The login module asks for the name and password through callbacks: the name is the
		// realm-qualified principal, and a null password becomes an empty char array.
		LoginContext lc = new LoginContext("com.sun.security.jgss.krb5.initiate", callbacks -> {
			for (javax.security.auth.callback.Callback c : callbacks)
				if (c instanceof NameCallback)
					((NameCallback) c).setName(credentials.getPrincipal());
				else if (c instanceof PasswordCallback)
					((PasswordCallback) c).setPassword(credentials.getPassword() == null ? new char[0] : credentials.getPassword().toCharArray());
		});
		lc.login();
		try
		{
			byte[] token = Subject.doAs(lc.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
				GSSManager m = GSSManager.getInstance();
				Oid spnego = new Oid(SPNEGO_OID);
				GSSName server = m.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
				GSSContext ctx = m.createContext(server, spnego, null, GSSContext.DEFAULT_LIFETIME);
				ctx.requestMutualAuth(true);
				// Only the first leg of the exchange is made: an empty input token starts it, and
				// no server reply is fed back before the context is disposed.
				byte[] t = ctx.initSecContext(new byte[0], 0, 0);
				ctx.dispose();
				return t;
			});
			if (token == null)
				throw new AuthenticationException("No SPNEGO token for " + host);
			return Base64.getEncoder().encodeToString(token);
		}
		catch (java.security.PrivilegedActionException e)
		{
			// Unwraps the action's checked exception so that GSS failures reach the caller as
			// GSSException; any other failure becomes an AuthenticationException carrying its
			// message.
			if (e.getException() instanceof GSSException)
				throw (GSSException) e.getException();
			throw new AuthenticationException(e.getException().getMessage());
		}
		finally
		{
			lc.logout();
		}
	}
}
