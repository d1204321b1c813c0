/*
 * Keeps cached entries for one account, keyed by cache name, where each entry is either a plain
 * String or a map of String lookups. addKeyValue chooses the shape: a null or empty key stores the
 * value directly as a String, and any other key adds the pair to a map under that name. The
 * getters check the stored type and return null when the entry is missing or has the other shape.
 * Maps created here are LinkedHashMaps, so they keep insertion order.
 */
package com.norsalor.bridgegate.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountCache implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String MAP_TYPE = "MAP";
	public static final String STRING_TYPE = "STRING";

	protected String account = "";
	protected HashMap cache = new HashMap();
	
	public AccountCache(String accnt)
	{
		this.account = accnt;
	}

	public void setAccount(String accnt)
	{
		this.account = accnt;
	}
	
	public String getAccount()
	{
		return this.account;
	}
	
	public String getValue(String cachkey)
	{
		Object obj = cache.get(cachkey);
		if (obj != null)
			if (obj instanceof String)
				return (String)obj;
			
		return null;
	}
	
	public String lookUpValue(String cachkey, String lookUpKey)
	{
		Object obj = cache.get(cachkey);
		if (obj != null)
			if (obj instanceof Map)
			{
				Map mp = (Map)obj;
				return (String)mp.get(lookUpKey);
			}
		return null;
	}

	public String getCacheType(String cachkey)
	{
		Object obj = cache.get(cachkey);
		if (obj != null)
			if (obj instanceof Map)
				return MAP_TYPE; 
			else if (obj instanceof String)
				return STRING_TYPE;
		
		return null;
	}

	public Map getHashMapValue(String cachkey)
	{
		Object obj = cache.get(cachkey);
		if (obj != null)
			if (obj instanceof Map)
				return (Map)obj; 
		
		return null;
	}
	
	public void addKeyValue(String cachkey, String key, String value)
	{
		// A null or empty key replaces the whole entry with the plain value, even if a map was
		// stored there before.
		if (key == null || key.length() == 0)
			cache.put(cachkey, value);
		else
		{
			Object obj = cache.get(cachkey);
			Map mp;
			if (obj != null)
				if (obj instanceof Map)
				{
					mp = (Map)obj;
					mp.put(key, value);
				}
				else
				{
					// An existing String entry is dropped and replaced by a new map that holds
					// only this pair.
					mp = new LinkedHashMap();
					mp.put(key, value);
					cache.put(cachkey, mp);
				}
			else
			{
				mp = new LinkedHashMap();
				mp.put(key, value);
				cache.put(cachkey, mp);
			}
		}
	}

	public HashMap getCache() {
		// Returns the internal map itself, so changes made by callers act on this cache.
		return cache;
	}

	public String toString()
	{
		return "CacheData:"+"\n"+
			   "Account="+account+"\n"+
			   "Cache="+cache+"\n";
	}
}
