/*
 * Holds validation state for one loop: the loop itself, its own error relation, a record number,
 * an error index, and loop and field counts keyed by name. Same-package code reads these
 * package-private fields directly.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Relation;

import java.util.HashMap;
import java.util.Map;

public class LoopEventSet { 
	final Loop loop;
	Relation errorRelation = new Relation();
	long loopRecNum;
	int aggFldRulesErrIdx;
	Map<String,Integer> loopCounts = new HashMap<String,Integer>();
	
	public Map<String, Integer> getLoopCounts() {
		return loopCounts;
	}
	public void setLoopCounts(Map<String, Integer> loopCounts) {
		this.loopCounts = loopCounts;
	}

	Map<String,Integer> fieldCounts = new HashMap<String,Integer>();

	public LoopEventSet(Loop loop, long loopRecNum, int aggFldRulesErrIdx) {
		super();
		this.loop = loop;
		this.loopRecNum = loopRecNum;	
		this.aggFldRulesErrIdx = aggFldRulesErrIdx;	
	}
}
