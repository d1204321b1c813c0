package com.norsalor.bridgegate.web4.repository;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.db.DataConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides a wrapper class for a data connection and its account details
 */
public class PDCWrapper implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	static final long serialVersionUID = -2431381343825982148L;
	
	private String accountId = null;
    private String accountName = null;
    private String connName = null;
    private String direction = null;
    private DataConnection dataConnection = null;
    private String adapterType = null;
    /**
     * Not set by the full constructor; getUserAccounts returns an empty list until setActiveUser
     * is called.
     */
    private User activeUser = null;
    private String details = null;
    
    

    /**
	 * Provide a default constructor
	 */
	public PDCWrapper() {
		super();
	}

	/**
     * Provide a constructor initializing all connection fields
     */
    public PDCWrapper(String accountId, String accountName,
    		String connName, String direction, DataConnection dataConn, String adapterType) {
        super();
        this.accountId = accountId;
        this.accountName = accountName;
        this.connName = connName;
        this.direction = direction;
        this.dataConnection = dataConn;
        this.adapterType = adapterType;
    }
    
    /**
     * Provide an accessor for accountId
     * @return String
     */
    public String getAccountId() {
    	return this.accountId;
    }
    
    /**
     * Provide an accessor for accountName
     * @return String
     */
    public String getAccountName() {
    	return this.accountName;
    }
    
    /**
     * Provide an accessor for account connName
     * @return String
     */
    public String getConnName() {
    	return this.connName;
    }
    
    /**
     * Provide an accessor for direction
     * @return String
     */
    public String getDirection() {
    	return this.direction;
    }
    
    /**
     * Provide an accessor for data connection
     * @return DataConnection
     */
    public DataConnection getDataConnection() {
    	return this.dataConnection;
    }
    
    /**
     * Provide an accessor for adapter type
     * @return String
     */
    public String getAdapterType() {
    	return this.adapterType;
    }
    
    /**
     * Provide an accessor for the activeUser
     * @return User
     */
    public User getActiveUser() {
    	return this.activeUser;
    }
    
    /**
     * Provide a mutator for accountId
     */
    public void setAccountId(String accountId) {
    	this.accountId = accountId;
    }
    
    /**
     * Provide a mutator for accountName
     */
    public void setAccountName(String accountName) {
    	this.accountName = accountName;
    }
    
    /**
     * Provide a mutator for connName
     */
    public void setConnName(String connName) {
    	this.connName = connName;
    }
    
    /**
     * Provide a mutator for direction
     */
    public void setDirection(String direction) {
    	this.direction = direction;
    }
    
    /**
     * Provide a mutator for data connection
     */
    public void setDataConnection(DataConnection dataConn) {
    	this.dataConnection = dataConn;
    }
    
    /**
     * Provide a mutator for adapter type
     */
    public void setAdapterType(String adapterType) {
    	this.adapterType = adapterType;
    }
    
    /**
     * Provide a mutator for the activeUser
     */
    public void setActiveUser(User activeUser) {
    	this.activeUser = activeUser;
    }
    
    /**
     * List the active user's accounts
     * @return List of account Names
     */
    public List<String> getUserAccounts() {
    	// Returns a new list on every call, empty when no active user is set, so callers never
    	// receive null.
    	List<String> retVal = new ArrayList<String>();
		if (getActiveUser() != null) {
			// collect the User's accounts
			retVal.addAll(getActiveUser().getAccountNames());
		}
    	
    	return retVal;
    }
    
	/**
	 * Provide an accessor for the adapter of this adapter type
	 * @return IAdapter
	 */
	public IAdapter getAdapter() {
		// Resolved again on each call from the current adapter type rather than cached.
		return AdapterFactory.getAdapter(getAdapterType());
	}
	
	
	/**
	 * Provide accessor for adapter argument names
	 * @return List<String> list of argument names
	 */
	public List<String> getPDCAdapterKeyList() {
		List<String> retVal = new ArrayList<String>();
		
		// The first entry is always "ADAPTER_TYPE", even when no adapter or connection is
		// available, so the list is never empty.
		retVal.add("ADAPTER_TYPE");
		
		List<AdapterArg> argsList = null;
		// Argument names depend on the connection's direction, so without a connection or
		// direction only the fixed entry is returned.
		if ((getAdapter() != null) && (getDataConnection() != null) && (getDataConnection().getDirection() != null)) {
			argsList = getAdapter().getArgumentNames(getDataConnection().getDirection());
			if (argsList != null) {
				for(AdapterArg arg : argsList) {
					String idName = arg.getIdName();
					
					// The "arg_" prefix is removed, so for example "arg_host" is listed as "host".
					// This matches the key form that getPDCArgumentForKey expects.
					if ((idName != null) && (idName.startsWith("arg_"))) {
						idName = idName.substring("arg_".length());
					}
					
					if (idName != null) {
						retVal.add(idName);
					}
				} 
			}
		}
		
		return retVal;
	}
	
	/**
	 * Return the AdapterArg for the requested key
	 * @param Key
	 * @return AdapterArg corresponding to requested key
	 */
	public AdapterArg getPDCArgumentForKey(String Key) {
		// Returns null when no adapter, connection or direction is available, or when no argument
		// matches.
		AdapterArg retVal = null;
		
		List<AdapterArg> argsList = null;
		if ((getAdapter() != null) && (getDataConnection() != null) && (getDataConnection().getDirection() != null)) {
			argsList = getAdapter().getArgumentNames(getDataConnection().getDirection());
			if (argsList != null) {
				for(AdapterArg arg : argsList) {
					String idName = arg.getIdName();
					
					// The key is given without its prefix and compared to the full id, so "host"
					// matches "arg_host". The first match wins.
					if ((idName != null) && (idName.equals("arg_" + Key))) {
						retVal = arg;
						break;
					}
				} 
			}
		}
		
		return retVal;
	}
	
	/**
	  * Add the passed value to properties using the passed key 
	  * @param props Map of key, value pairs
	  * @param key String key used to index the passed value
	  * @param value String value to store; null or empty removes the key
	  * @param request current request
	  * @return Map containing updated properties
	  */
	public Map<String, String> setPDCProperty(Map<String, String> props, String key, String value, HttpServletRequest request) {
		
		// retrieve Adapter Arg Name
		AdapterArg arg = getPDCArgumentForKey(key);
		
		// Simple field types are stored directly in the map. Any other type, or an unknown key, is
		// passed to the adapter for handling.
		if ((arg != null) && ("TEXT".equals(arg.getType()) || "SELECT".equals(arg.getType()) ||
				"PASSWORD".equals(arg.getType()) || "TEXTAREA".equals(arg.getType()))
				) {
			// A non-empty value is stored; a null or empty value removes the key, so blank fields
			// clear earlier settings.
			if ((key != null) && (value != null) && (!value.isEmpty())) {
				// persist this value
				props.put(key, value);
			}
			else if ((value == null) || (value.isEmpty())) {
				// remove this value - assume deletion
				props.remove(key);
			}
			
			
		}
		else if ((getAdapter() != null) && (getDataConnection() != null) && (getDataConnection().getDirection() != null)) {
			// The adapter may return a different map, so callers must use the return value rather
			// than the map they passed in.
			props = getAdapter().setPDCProperty(props, getDataConnection().getDirection(), key, value, request);
		}
		
		return props;
	}

	/**
	 * @return the details
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * @param details the details to set
	 */
	public void setDetails(String details) {
		this.details = details;
	}
	
	
}
