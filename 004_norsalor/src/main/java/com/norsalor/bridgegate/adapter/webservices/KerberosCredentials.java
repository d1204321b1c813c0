package com.norsalor.bridgegate.adapter.webservices;

/**
 * Kerberos sign-in: user name and password in a realm, used for SPNEGO.
 */
public class KerberosCredentials extends BasicCredentials
{
	private static final long serialVersionUID = 1L;
	private final String realm;

	public KerberosCredentials(String username, String password, String realm)
	{
		super(username, password);
		this.realm = realm;
	}

	public String getRealm() { return realm; }

	/** user@REALM, or the user name alone when it names its realm or none is given */
	public String getPrincipal()
	{
		// User "svc" with realm "R" gives "svc@R"; "svc@OTHER" stays as is, as does any user name
		// when the realm is null or empty.
		return realm == null || realm.isEmpty() || getUsername().contains("@") ? getUsername() : getUsername() + "@" + realm;
	}
}
