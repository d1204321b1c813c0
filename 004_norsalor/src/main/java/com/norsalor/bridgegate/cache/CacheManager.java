package com.norsalor.bridgegate.cache;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This class handles the in-memory caching of the
 * per-account caches used by the BridgeGate
 */
public class CacheManager implements Serializable 
{
	private static final long serialVersionUID = 1L;

	protected HashMap cache = new HashMap();

	private static CacheManager cacheMgr = null;
	
	private CacheManager()
	{
		
	}

	/**
	 * The instance is created lazily without locking, so concurrent first calls can create
	 * separate instances.
	 */
	public static CacheManager getInstance()
	{
		if (cacheMgr == null)
		{
			cacheMgr = new CacheManager();
			return cacheMgr;
		}
		else
			return cacheMgr;
	}
	
	
	/**
	 * Test sessions read only what is already in memory and never load from the persister. An
	 * account whose cache is empty is reported as null, the same as a missing one.
	 */
	public AccountCache getAccountCache(java.lang.String account, WFSession wfSession) throws BridgeGateException
	{
		AccountCache getcache = null;
		AccountCache retcache = null;

		if (wfSession.isTestWorkflow() || wfSession.isTestDBAccess())
		{
			try {
				getcache = (AccountCache)cache.get(account);
			} catch (Exception e) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_GET_CACHE_FOR_ACC_")+account+e.getMessage(), e);
			}
		}
		else
			getcache = getAccountCache(account);
		if (getcache != null)
			if (! getcache.getCache().isEmpty())
				retcache = getcache;
		return retcache;
	}
	
	/**
	 * Returns the cache for the account, loading it from the persister
	 * if it is not yet held in memory.
	 * @param account
	 * @return the cache for the account
	 * @throws BridgeGateException
	 */
	public AccountCache getAccountCache(String account) throws BridgeGateException
	{
		AccountCache acctCache = null;

		try {
			// On a miss the loaded cache is stored even if it is null, so the lookup repeats until
			// something non-null is stored.
			acctCache = (AccountCache)cache.get(account);
			if (acctCache == null)
			{
				acctCache = BridgegatePersister.getInstance().getAccountCache(account);
				cache.put(account, acctCache);
			}

		} catch (Exception e) {
			// Any failure during lookup or loading is wrapped, and the account name is added to
			// the message.
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_GET_CACHE_FOR_ACC_")+account+e.getMessage(), e);
		}
		
		return acctCache;
	}
	
	/**
	 * Method to clear the cache for an account
	 * @param accountName
	 */
	public void resetCacheForAccount(String accountName)
	{
		if (cache.containsKey(accountName))
			cache.remove(accountName);
	}
	
	/**
	 * @return Returns the accountCache.
	 */
	public HashMap getAccountCache() 
	{
		return cache;
	}
	
	/**
	 * @param acctCache The AccountCache to add.
	 */
	public void setAccountCache(AccountCache acctCache) 
	{
		// Caches with a null or empty account name are logged and not stored.
		if (acctCache != null && acctCache.getAccount() != null && acctCache.getAccount().length() != 0)
			cache.put(acctCache.getAccount(), acctCache);
		else
			Log.debug(getClass(),LocalizedText.getLocalizedString("ERR_ADD_ACCCACHE_TO_MGRCACHE_")+acctCache);
	}	
}
