/*
 * Describes one configured authentication service: an id, display name, type string and a table of
 * connection parameters whose required keys depend on the type. The four-argument constructor
 * cleans the table and runs validateParameters, so an instance built that way has passed its
 * type's checks, while the no-argument constructor and the setters apply none. toString renders
 * the service for logs.
 */
package com.norsalor.bridgegate.services.auth;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class AuthService implements Serializable {

	/**
	 * Type values are compared with equals against type, so matching is exact and case sensitive;
	 * TYPE_BG marks users whose password AdminPersister checks instead of a provider.
	 */
	public static final String TYPE_BG = "BRIDGEGATE";

	public static final String TYPE_LDAP = "LDAP";
	public static final String TYPE_DB = "DATABASE";
	public static final String TYPE_FILE = "FILE";
	public static final String TYPE_SAML = "SAML";

	/**
	 * BRIDGEGATE must have exactly zero parameters, LDAP and SAML at least their count;
	 * validateParameters never consults the DATABASE count.
	 */
	public static final int COUNT_BG_PARAM = 0;
	public static final int COUNT_LDAP_PARAM = 7;

	/**
	 * All seven LDAP keys must be present for an LDAP service to validate, on top of the size
	 * check.
	 */
	public static final String PARAM_LDAP_HOST = "LDAP_HOST";
	public static final String PARAM_LDAP_USER = "LDAP_USER";
	public static final String PARAM_LDAP_PASS = "LDAP_PASS";
	public static final String PARAM_LDAP_BASE_DN = "LDAP_BASE_DN";
	public static final String PARAM_LDAP_UID_ATTRIBUTE = "LDAP_UID_ATTRIBUTE";
	public static final String PARAM_LDAP_USER_PREFIX = "LDAP_USER_PREFIX";
	public static final String PARAM_LDAP_USER_POSTFIX = "LDAP_USER_POSTFIX";

	public static final int COUNT_DB_PARAM = 3;

	public static final String PARAM_DB_HOST = "DB_HOST";
	public static final String PARAM_DB_USER = "DB_USER";
	public static final String PARAM_DB_PASS = "DB_PASS";

	public static final int COUNT_SAML_PARAM = 5;
	/**
	 * The constructor strips these five keys from non-SAML tables, but only when SAML_URL is among
	 * them.
	 */
	public static final String PARAM_SAML_URL = "SAML_URL";
	public static final String PARAM_SAML_ISSUER_ID = "ISSUER_ID";
	public static final String PARAM_SAML_CERT = "CERT";
	public static final String PARAM_SAML_GROUP = "GROUP";
	public static final String PARAM_SAML_DESTINATION = "DESTINATION";

	private static final long serialVersionUID = -8202629330519279724L;

	private int id;
	private String name;
	/**
	 * Keyed by the PARAM_ constants; being a Hashtable, it can hold neither null keys nor null
	 * values.
	 */
	private Hashtable<String, String> parameters;
	private String type;
	private int usersCount;
	private boolean confirm;

	public AuthService() {
		super();
	}

	/**
	 * Rejects a null name or type but accepts any type string; the type is checked only later, by
	 * validateParameters or the factory.
	 */
	public AuthService(int pId, String pName, String pType) throws AuthServiceException {
		super();
		if ((pName == null)
				|| (pType == null)) {
			throw new AuthServiceException("AuthService instantiation arguments are null!");
		}
		this.id = pId;
		this.name = pName;
		this.type = pType;
	}

	/**
	 * Stores the caller's own table, not a copy; pParams must not be null, since it is read before
	 * validation.
	 */
	public AuthService(int pId, String pName, String pType, Hashtable<String, String> pParams) throws AuthServiceException {
		this(pId, pName, pType);
		if (AuthService.TYPE_SAML.equals(pType)) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put(AuthService.PARAM_SAML_URL, pParams.get(AuthService.PARAM_SAML_URL));
			parameters.put(AuthService.PARAM_SAML_ISSUER_ID, pParams.get(AuthService.PARAM_SAML_ISSUER_ID));
			parameters.put(AuthService.PARAM_SAML_CERT, pParams.get(AuthService.PARAM_SAML_CERT));
			parameters.put(AuthService.PARAM_SAML_GROUP, pParams.get(AuthService.PARAM_SAML_GROUP));
			parameters.put(AuthService.PARAM_SAML_DESTINATION, pParams.get(AuthService.PARAM_SAML_DESTINATION));
			this.setParameters(pParams);
		} else {
			// Removal edits the caller's table in place. Example: an LDAP table with its seven
			// keys plus SAML_URL and CERT loses both and validates with seven; a BRIDGEGATE table
			// holding only CERT keeps it, since SAML_URL is absent, and fails the zero-count
			// check.
			if (pParams.containsKey(AuthService.PARAM_SAML_URL)) {
				pParams.remove(AuthService.PARAM_SAML_URL);
				pParams.remove(AuthService.PARAM_SAML_ISSUER_ID);
				pParams.remove(AuthService.PARAM_SAML_CERT);
				pParams.remove(AuthService.PARAM_SAML_GROUP);
				pParams.remove(AuthService.PARAM_SAML_DESTINATION);
			}
			this.setParameters(pParams);
		}

		// Runs after the cleanup above, so counts reflect removed keys; on failure the constructor
		// throws and no instance is returned.
		if (!AuthService.validateParameters(pParams, pType)) {
			throw new AuthServiceException("AuthService parameters are invalid for the service type!");
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUsersCount() {
		return usersCount;
	}

	public void setUsersCount(int usersCount) {
		this.usersCount = usersCount;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Header first, then one bracketed entry per parameter in Hashtable iteration order, which
		// is unspecified; id 3, name corp, type LDAP begins "[id=3, name=corp, type=LDAP] [ ".
		sb.append("[id=" + this.getId() + ", name=" + this.getName() + ", type=" + this.getType() + "] [ ");
		// Only the LDAP and database password values are masked; every other parameter is printed as is.
		if ((this.parameters != null)
				&& (this.parameters.size() != 0)) {
			for (String key : this.parameters.keySet()) {
				if (AuthService.PARAM_LDAP_PASS.equals(key) || AuthService.PARAM_DB_PASS.equals(key)) {
					sb.append(" [" + key + "=**********]");
				} else {
					sb.append(" [" + key + "=" + this.parameters.get(key) + "]");
				}
			}
		} else {
			// Printed for a null table as well as an empty one.
			sb.append(" - no parameters found - ");
		}
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Returns false instead of throwing and logs the first problem found; each type's checks stop
	 * at the first missing key.
	 */
	public static boolean validateParameters(Hashtable<String, String> pParams, String pType) {
		if ((pParams == null)
				|| (pType == null)) {
			Log.error(AuthService.class, "Method arguments are null!");
			return false;
		} else {
			// Any key at all fails BRIDGEGATE, even an extra one.
			if (AuthService.TYPE_BG.equals(pType)) {
				if (pParams.size() != 0) {
					Log.error(AuthService.class, "Incorrect number of BRIDGEGATE parameters! Expected "
							+ AuthService.COUNT_BG_PARAM + ", Got: " + pParams.size());
					return false;
				}
			} else if (AuthService.TYPE_LDAP.equals(pType)) {
				// Size is a lower bound, so extra keys pass; seven keys with an unrelated one in
				// place of LDAP_USER_PREFIX pass this test but fail the prefix check below.
				if (pParams.size() < AuthService.COUNT_LDAP_PARAM) {
					Log.error(AuthService.class, "Incorrect number of LDAP parameters! Expected "
							+ AuthService.COUNT_LDAP_PARAM + ", Got: " + pParams.size());
					return false;
				}
				// Presence only: the values are never inspected.
				if (!pParams.containsKey(AuthService.PARAM_LDAP_BASE_DN)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_BASE_DN);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_LDAP_HOST)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_HOST);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_LDAP_PASS)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_PASS);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_LDAP_UID_ATTRIBUTE)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_UID_ATTRIBUTE);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_LDAP_USER)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_USER);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_LDAP_USER_POSTFIX)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_USER_POSTFIX);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_LDAP_USER_PREFIX)) {
					Log.error(AuthService.class, "Missing required LDAP parameter: " + AuthService.PARAM_LDAP_USER_PREFIX);
					return false;
				}
			} else if (AuthService.TYPE_SAML.equals(pType)) {
				// Same lower-bound rule as LDAP, with five required keys.
				if (pParams.size() < AuthService.COUNT_SAML_PARAM) {
					Log.error(AuthService.class, "Incorrect number of SAML parameters! Expected "
							+ AuthService.COUNT_SAML_PARAM + ", Got: " + pParams.size());
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_SAML_URL)) {
					Log.error(AuthService.class, "Missing required SAML url: " + AuthService.PARAM_SAML_URL);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_SAML_ISSUER_ID)) {
					Log.error(AuthService.class, "Missing required SAML Issue ID: " + AuthService.PARAM_SAML_ISSUER_ID);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_SAML_CERT)) {
					Log.error(AuthService.class, "Missing required SAML Certificate: " + AuthService.PARAM_SAML_CERT);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_SAML_GROUP)) {
					Log.error(AuthService.class, "Missing required SAML Group: " + AuthService.PARAM_SAML_GROUP);
					return false;
				}
				if (!pParams.containsKey(AuthService.PARAM_SAML_DESTINATION)) {
					Log.error(AuthService.class, "Missing required SAML Destination: " + AuthService.PARAM_SAML_DESTINATION);
					return false;
				}
			} else if (AuthService.TYPE_DB.equals(pType)) {
				// no parameter checks for this type
			} else if (AuthService.TYPE_FILE.equals(pType)) {
				// no parameter checks for this type
			} else {
				// Unknown types, lowercase spellings of the constants included, are rejected here.
				Log.error(AuthService.class, "Invalid auth service type");
				return false;
			}
			// Reached by BRIDGEGATE, LDAP and SAML tables that passed their checks, and by
			// DATABASE and FILE with any table.
			return true;
		}
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

}
