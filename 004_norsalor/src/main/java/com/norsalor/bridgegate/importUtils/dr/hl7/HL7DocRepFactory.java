/*
 * Serves HL7 repository accessors. A lazily created singleton lists the HL7 versions found among
 * the inherited docRepositories keys and hands out one shared HL7DocRepAccessor per JDBC URL.
 * getDocRepository asks setupPool for a version's connection properties, then, under the pool
 * lock, creates the accessor on first use and returns the cached one afterwards.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.importUtils.dr.AbstractRelease;
import com.norsalor.bridgegate.importUtils.dr.DocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HL7DocRepFactory extends DocRepFactory implements IDocRepFactory
{
	/**
	 * Prefix that marks HL7 entries among the docRepositories keys.
	 */
	protected static final String DB_FILE_PREFIX = "hl7";
	
	private static HL7DocRepFactory instance;
	
	
	/**
	 * Static; accessors are shared across all callers for the same URL, and getDocRepository locks
	 * on the map while reading and filling it.
	 */
	private static Map<String, HL7DocRepAccessor> dataAccessorPool = new HashMap<String, HL7DocRepAccessor>();

	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized HL7DocRepFactory getInstance()
	{
		if (instance != null)
		{
			return instance;
		}

		instance = new HL7DocRepFactory();
		return instance;
	}

	@Override
	public List<AbstractRelease> getReleases()
	{
		List<String> versions = getVersionStrings();
		List<AbstractRelease> releases = new ArrayList<AbstractRelease>();
		
		if (versions != null)
		{
			for (String v : versions)
			{
				HL7Versions release = new HL7Versions();
				
				release.setHl7Version(v);
				
				releases.add(release);
			}
		}
		
		return releases;
	}
	
	public List<String> getVersionStrings()
	{
		List<String> versions = new ArrayList<String>();
		
		for (String key : docRepositories.keySet()) 
		{
			if (key.startsWith(DB_FILE_PREFIX))
			{
				// The version is the second underscore-separated part, so the key hl7_251 yields
				// 251.
				versions.add(key.split("_")[1]) ;
				Log.debug(getClass(), "Found following HL7 versions: " + key.split("_")[1]);
			}
		}
		
		return versions;
	}
	
	@Override
	public List<String> getStandards()
	{
		// Returns null, not an empty list.
		return null;
	}
	
	@Override
	public DocRepAccessor getDocRepository(String version) throws RepositoryException
	{
		try
		{
			Map<?,?> props = setupPool(version, "hl7");
			String connUrl = (String)props.get("JDBCURL");
			// Check and insert run under one lock, so two threads with the same URL cannot create
			// two accessors. A later call with different properties for a known URL still gets the
			// first accessor.
			synchronized (dataAccessorPool)
			{
				checkClassPool(connUrl, props);
				return dataAccessorPool.get(connUrl);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RepositoryException(LocalizedText.encodeKey("ERR_ACCESS_HL7_SDR"), ex);
		}
	}
	
	private void checkClassPool(String connUrl, Map<?, ?> props) {
		if (dataAccessorPool.get(connUrl) == null) {
			Log.debug(getClass(), "Attempting to create pooled instance: " + connUrl);
			dataAccessorPool.put(connUrl, new HL7DocRepAccessor((HashMap)props));
		}
	}
}
