package com.norsalor.bridgegate.services.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapAuthProvider extends BaseAuthProvider {

	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean authenticate(String pUsername, String pPassword) 
			throws AuthProviderException {
		boolean retVal = false;
		
		if(pPassword.isEmpty()) return false;
		
		try {

			Hashtable<String,String> ldapEnv = 
					createLdapEnvironment(pUsername, pPassword);
			DirContext dirCtx = new InitialDirContext(ldapEnv);
			//we're in, can access context - so there is a match!
			if(dirCtx != null) retVal = true;
			try { dirCtx.close(); } catch (NamingException ce) { }

		} catch (javax.naming.CommunicationException e) {
			
			throw new AuthProviderException("Unable to create connection", 
					e);		
		
		} catch(javax.naming.AuthenticationException ae) {
			
			// wrong credentials: not authenticated
		 
		} catch (NamingException ex) { 
			
			throw new AuthProviderException("Unable to create initial context", 
					ex);
		
		} catch (Exception e) {
			throw new AuthProviderException(e);
		}
		
		return retVal;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List<String> getGroupNamesForUser(String pUsername)
			throws AuthProviderException {
		
		List<String> groups = new ArrayList<String>();
		
		String dn = getUserDN(pUsername);
		
		if(dn != null) {
			
			boolean retVal = false;
			HashMap<String,String[]> resDetails = null;		
			NamingEnumeration result = null;
			DirContext dirCtx = null;

			try {

				Hashtable<String,String> ldapEnv = createLdapEnvironment(
						getAuthService().getParameters().get("LDAP_USER"), 
						getAuthService().getParameters().get("LDAP_PASS"));
				
				dirCtx = new InitialDirContext(ldapEnv);
				SearchControls ctls = new SearchControls();	
				ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);		
				ctls.setTimeLimit(0);
				
				String filter = "(objectClass=person)";
				
				result = dirCtx.search(getAuthService().getParameters().get("LDAP_BASE_DN"),  filter, ctls);

				if (result != null) {
					while (result.hasMoreElements()) {
						SearchResult sr = (SearchResult)result.next();
						
						//we have our entry match
						if(sr.getName().equals(dn) && sr.getAttributes().get("memberof") != null) {
						
						NamingEnumeration ne = sr.getAttributes().get("memberof").getAll();
						while( ne.hasMoreElements()) {
							String groupName = (String)ne.nextElement();
							
							String[] groupAttributes = groupName.split(",");
							
							// the group name is the first CN component of the group DN
							for(int i = 0; i < groupAttributes.length; i++) {
								if(groupAttributes[i].startsWith("CN=")) {
									groups.add(groupAttributes[i].replace("CN=", ""));
									break;
								}
							}
						}
						}	
					}
					result.close();
				}

			} catch (javax.naming.CommunicationException e) {

				throw new AuthProviderException("Unable to create connection", 
						e);

			} catch(javax.naming.AuthenticationException ae) {

				throw new AuthProviderException("Unable to authenticate", 
						ae);

			} catch (InvalidSearchFilterException ex) {

				throw new AuthProviderException("Invalid search filter", 
						ex);

			} catch (InvalidSearchControlsException ex) {

				throw new AuthProviderException("Invalid search controls", 
						ex);

			} catch (NamingException ex) { 

				throw new AuthProviderException("Unable to create initial context", 
						ex);

			} catch (Exception e) {				
				throw new AuthProviderException(e);
			} finally {
				if (dirCtx != null) {
					try { dirCtx.close(); } catch (NamingException ce) { }
				}
			}
		}
		
		return groups;
	}
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getUserDN(String pUsername) throws AuthProviderException {		
		boolean retVal = false;
		NamingEnumeration result = null;
		DirContext dirCtx = null;
		String userDN = null;

		try {

			Hashtable<String,String> ldapEnv = createLdapEnvironment(
					getAuthService().getParameters().get("LDAP_USER"), 
					getAuthService().getParameters().get("LDAP_PASS"));
			
			dirCtx = new InitialDirContext(ldapEnv);
			SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 0, null, false, false);	

			String filter = "(" + getAuthService().getParameters().get("LDAP_UID_ATTRIBUTE") + "=" + escapeLdapFilter(pUsername) + ")";		
			result = dirCtx.search(getAuthService().getParameters().get("LDAP_BASE_DN"),  filter, ctls);

			if (result != null) {
				while (result.hasMoreElements()) {
					SearchResult sr = (SearchResult)result.next();
					userDN = sr.getName();
				}
				result.close();
			}

		} catch (javax.naming.CommunicationException e) {

			throw new AuthProviderException("Unable to create connection", 
					e);

		} catch(javax.naming.AuthenticationException ae) {

			throw new AuthProviderException("Unable to authenticate", 
					ae);

		} catch (InvalidSearchFilterException ex) {

			throw new AuthProviderException("Invalid search filter", 
					ex);

		} catch (InvalidSearchControlsException ex) {

			throw new AuthProviderException("Invalid search controls", 
					ex);

		} catch (NamingException ex) { 

			throw new AuthProviderException("Unable to create initial context", 
					ex);

		} catch (Exception e) {				
			throw new AuthProviderException(e);
		} finally {
			if (dirCtx != null) {
				try { dirCtx.close(); } catch (NamingException ce) { }
			}
		}

		return userDN;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean doesExist(String pUsername) 
			throws AuthProviderException {

		boolean retVal = false;
		//don't need to store search results, just checking if something was found
		HashMap<String,String[]> resDetails = null;		
		NamingEnumeration result = null;
		DirContext dirCtx = null;

		try {

			Hashtable<String,String> ldapEnv = createLdapEnvironment(
					getAuthService().getParameters().get("LDAP_USER"), 
					getAuthService().getParameters().get("LDAP_PASS"));
			
			dirCtx = new InitialDirContext(ldapEnv);
			SearchControls ctls = new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 0, null, false, false);	

			String filter = "(" + getAuthService().getParameters().get("LDAP_UID_ATTRIBUTE") + "=" + escapeLdapFilter(pUsername) + ")";		
			result = dirCtx.search(getAuthService().getParameters().get("LDAP_BASE_DN"),  filter, ctls);

			if (result != null) {
				//pass the results,entry set to map attributes to fields
				while (result.hasMoreElements()) {
					SearchResult sr = (SearchResult)result.next();
					resDetails = mapAttributes(sr.getAttributes());
					retVal = true;
				}
				result.close();
			}

		} catch (javax.naming.CommunicationException e) {

			throw new AuthProviderException("Unable to create connection", 
					e);

		} catch(javax.naming.AuthenticationException ae) {

			throw new AuthProviderException("Unable to authenticate", 
					ae);

		} catch (InvalidSearchFilterException ex) {

			throw new AuthProviderException("Invalid search filter", 
					ex);

		} catch (InvalidSearchControlsException ex) {

			throw new AuthProviderException("Invalid search controls", 
					ex);

		} catch (NamingException ex) { 

			throw new AuthProviderException("Unable to create initial context", 
					ex);

		} catch (Exception e) {				
			throw new AuthProviderException(e);
		} finally {
			if (dirCtx != null) {
				try { dirCtx.close(); } catch (NamingException ce) { }
			}
		}

		return retVal;		
	}

	// escapes special characters of an LDAP search filter value (RFC 4515)
	private static String escapeLdapFilter(String pValue) {
		if (pValue == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pValue.length(); i++) {
			char c = pValue.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private Hashtable<String,String> createLdapEnvironment(String pUsername, String pPassword) {
		Hashtable<String,String > htEnv = new Hashtable<String,String>();

		String ldap_host = getAuthService().getParameters().get("LDAP_HOST");
		String ldap_user = getAuthService().getParameters().get("LDAP_USER_PREFIX") + pUsername +
				getAuthService().getParameters().get("LDAP_USER_POSTFIX");

		htEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		htEnv.put(Context.PROVIDER_URL, ldap_host);
		htEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		htEnv.put(Context.SECURITY_PRINCIPAL, ldap_user);
		htEnv.put(Context.SECURITY_CREDENTIALS, pPassword);

		return htEnv;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HashMap<String, String[]> mapAttributes(Attributes attrs) {
		HashMap<String, String[]> retVal = null;

		if (attrs != null) {
			try {
				int keys = 0;
				retVal = new HashMap<String, String[]>();
				NamingEnumeration ne1 = attrs.getAll();
				while (ne1.hasMore()){ //the keys in Attributes
					Attribute attrKey = (Attribute)ne1.next();
					keys ++;
					int vals = 0;
					String[] values = new String[attrKey.size()]; 
					NamingEnumeration ne2 = attrKey.getAll();
					while (ne2.hasMore()) { //the values for each key
						String strVal = (String)ne2.next();
						values[vals] = strVal;
					 	vals++;
					}
					retVal.put(attrKey.getID(), values);
				}

			} catch (NamingException e) {
				e.printStackTrace();
			} 
		}
		return retVal;
	}

	@Override
	public boolean authenticate() throws AuthProviderException {
		return false;
	}
}
