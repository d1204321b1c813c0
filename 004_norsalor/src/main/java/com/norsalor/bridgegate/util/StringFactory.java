package com.norsalor.bridgegate.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * This class contains some logic to create Strings. After a newString
 * method is called, the input String is checked against the threadsafe cache to see if
 * it can be replaced with an already existing string. If a String cannot be found
 * the original string is added to the cache. Strings in the cache expire after an amount
 * of time set in the cache.
 */
public class StringFactory {
	
	/**
	 * Holder class: the instance is created when intern or newString is first called, and class
	 * loading makes that creation thread safe.
	 */
	private static class StringFactoryInstance {
		protected static final StringFactory instance = new StringFactory();
	}
	
	/**
	 * The loader returns its key, so the first string seen for a given value becomes the canonical
	 * one until it goes 5 minutes without access.
	 */
	private LoadingCache<String, String> concurrentInternMap = CacheBuilder.newBuilder()
			.expireAfterAccess(5, TimeUnit.MINUTES)
			.build(
			   new CacheLoader<String, String>() {
					public String load(String key){
					   return key;
					}});

	/**
	 * Intern the given String. If the given String can be found to have an
	 * equivalent representation, the prior one is returned, otherwise the original
	 * is returned.
	 *
	 * @param val  the String to add/intern.
	 * @return The interned String.
	 */
	public static String intern(final String val) {
		if (val == null) {
			return null;
		} else {
			return StringFactoryInstance.instance.internInternal(val);
		}
	}

	private String internInternal(final String val) {
		try {
			return concurrentInternMap.get(val);
		} catch (ExecutionException e) {
			Log.warn(getClass(), "A problem was encountered while loading the intern map");
			Log.debug(getClass(), e);
		}
		// Reached only when loading fails, in which case intern returns null rather than the
		// input.
		return null;
	}

	public static final String newString(String val) {
		return StringFactoryInstance.instance.newStringInternal(val);
	}

	/**
	 * Returns the interned String when string caching is enabled, otherwise
	 * the given String.
	 *
	 * @param val the String to add/attach.
	 * @return The String.
	 */
	private final String newStringInternal(String val) {
		// if Cached return interned string otherwise an original string (as is)
		String in = val;
		// Interns only when the controller enables string caching; otherwise the input is returned
		// as is.
		if (val == null) {
			return null;
		} else if (BridgeGateController.getInstance().isStringsCached()) {
			in = StringFactory.intern(val);
		}
		return in;
	}
}
