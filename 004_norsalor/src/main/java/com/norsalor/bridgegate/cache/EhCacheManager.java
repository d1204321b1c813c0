/*
 * Holds one lazily created instance that wraps the Ehcache singleton manager. It makes sure the
 * scheduler cache exists, added with default settings, before getScheduleCache reads it by name.
 */
package com.norsalor.bridgegate.cache;

import net.sf.ehcache.Cache;

public class EhCacheManager 
{ 
	public static final String SCHED_CACHE = "com.norsalor.bridgegate.scheduler.SCHED_CACHE";
	
	net.sf.ehcache.CacheManager cacheManager;
	private String configLocation;
	
	static EhCacheManager ehCacheManager;
	
	public static EhCacheManager getInstance()
	{
		if (ehCacheManager == null)
			ehCacheManager = new EhCacheManager();
		return ehCacheManager;
	} 
	
	public EhCacheManager()
	{
		// A new instance always starts with a null field, so this setup runs on every
		// construction.
		if (cacheManager == null)
		{
			cacheManager = net.sf.ehcache.CacheManager.getInstance(); 
			if (! cacheManager.cacheExists(SCHED_CACHE))
				cacheManager.addCache(SCHED_CACHE);
		}
	}
	
	public synchronized Cache getScheduleCache()
	{
		return cacheManager.getCache(SCHED_CACHE);
	}
	
	public void setConfigLocation(String configLocation) {
		this.configLocation = configLocation;
	}
	
	/**
	 * A manager set here skips the existence check, so getScheduleCache returns null if it lacks
	 * SCHED_CACHE.
	 */
	public void setCacheManager(net.sf.ehcache.CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

}
