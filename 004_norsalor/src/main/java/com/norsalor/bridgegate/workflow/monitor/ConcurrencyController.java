/*
 * Counts running workflows per key in one shared map so callers can cap concurrency: reachedMaxCnt
 * compares a key's count with a limit, while addCnt and remCnt raise and lower it.
 */
package com.norsalor.bridgegate.workflow.monitor;

import java.util.HashMap;
import java.util.Map;

public class ConcurrencyController {

	static ConcurrencyController clazz;
	static Map<String, Integer> runningWfCnt;
	final static String BGHTTP_TYPE = "bridgegate.http.adapter";

	public static synchronized ConcurrencyController getInstance() { 

		if (clazz == null) {
			clazz = new ConcurrencyController();
		}
		
		// The map is created here, so getInstance must run before any count method is called.
		if (runningWfCnt == null) {
			runningWfCnt = new HashMap<String, Integer>();
		}
		return clazz;
	}
	
	public synchronized boolean reachedMaxCnt(String key, Integer max) { 
		return ((runningWfCnt.get(key) != null) && runningWfCnt.get(key).intValue() >= max.intValue());
	}

	public synchronized void addCnt(String key) {
		Integer i = runningWfCnt.get(key) == null ? 1 : runningWfCnt.get(key)+1;
		runningWfCnt.put(key, i);
	}
	
	public synchronized void remCnt(String key) {
		if (runningWfCnt.get( key) != null) {
			// Dropping the key at a count of one keeps an absent key meaning zero.
			if (runningWfCnt.get( key) <= 1) {
				runningWfCnt.remove(key);	
			} else {
				runningWfCnt.put(key, runningWfCnt.get(key)-1);
			}
		}
	}
}
