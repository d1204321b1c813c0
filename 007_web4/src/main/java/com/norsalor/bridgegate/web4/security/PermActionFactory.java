/*
 * Caches one PermActionMapping per Locale behind a lazily created singleton. getInstance creates
 * both the instance and the cache map, so it has to run at least once before getLocalizedMapping
 * reads that map.
 */
package com.norsalor.bridgegate.web4.security;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Controller Action Factory
 * 
 */
public class PermActionFactory {
	
	/** Singleton */
	private static PermActionFactory permActionFactory;
	
	private static Map<Locale,PermActionMapping> permActionMappings;

	/**
	 * Return a singleton instance of PermActionFactory
	 * 
	 * @return instance of PermActionFactory.
	 */
	 public synchronized static PermActionFactory getInstance() {
		 if (permActionFactory == null) {
			 permActionMappings = new HashMap<Locale,PermActionMapping>();
			 permActionFactory = new PermActionFactory();
		 }
		 return permActionFactory;
	 }
	 
	 
	 public synchronized static PermActionMapping getLocalizedMapping(Locale currentLocale) {
		 // A hit is found by comparing each cached mapping's own getCurrentLocale with the
		 // argument, not by looking up the key.
		 for (Map.Entry<Locale, PermActionMapping> entry	: permActionMappings.entrySet()) {
			 if (currentLocale.equals(entry.getValue().getCurrentLocale()))
				 return entry.getValue();

		 }
		 // On a miss the new mapping builds its global maps before it is cached, so later calls
		 // for the same locale get the filled instance.
		 PermActionMapping pam = new PermActionMapping(currentLocale);
		 pam.createGlobalMaps();
		 permActionMappings.put(currentLocale, pam);
		 return pam;
	 }	

}
