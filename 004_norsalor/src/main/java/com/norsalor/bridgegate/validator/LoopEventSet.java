/*
 * Holds bookkeeping for one loop: the loop itself, an error relation, a record number, an error
 * index, and string-keyed maps of loop counts and field counts.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Relation;

import java.util.HashMap;
import java.util.Map;

class LoopEventSet{

    final Loop loop;
    Relation errorRelation = new Relation();
    long loopRecNum;
    int aggFldRulesErrIdx;

    Map<String, Integer> loopCounts = new HashMap<>();

    public Map<String, Integer> getLoopCounts() {
        return loopCounts;
    }

    /**
     * Stores the given map reference itself, so later changes made through either reference are
     * shared.
     */
    public void setLoopCounts(Map<String,Integer> loopCounts) {
        this.loopCounts = loopCounts;
    }

    Map<String,Integer> fieldCounts = new HashMap<>();

    public LoopEventSet(Loop loop, long loopRecNum, int aggFldRulesErrIdx){
        this.loop = loop;
        this.loopRecNum = loopRecNum;
        this.aggFldRulesErrIdx = aggFldRulesErrIdx;
    }

}
