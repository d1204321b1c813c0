package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.Loop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EDI-specific loop event data: the segment count of the loop and the
 * repeated field values collected for it.
 */
public class EDILoopEventSet extends LoopEventSet {

    /**
     * Segment count passed along with the loop event.
     */
    private long segmentCount;
    /**
     * Accumulates repeated field values.
     * Maps UIDs to the list of values belonging to that UID.
     */
    private Map<String,List<String>> repeatedFieldValues = new HashMap<String,List<String>>();

    /**
     * Build an EDI event set instance.
     */
    public EDILoopEventSet(Loop loop, long loopRecNum, int consistRuleIdx, long sgCount) {
        // sgCount is the segment count for this loop event.
        super(loop, loopRecNum, consistRuleIdx);
        segmentCount = sgCount;
    }


    public long getSegmentCount() {
        return segmentCount;
    }

    /**
     * Adds a repeated field value for the given UID
     * @param uid field UID
     * @param fieldValue The value for this field.
     */
    public void addRepeatedFieldValue (String uid, String fieldValue) {
        // A list is created for a UID on first use. Values keep their insertion order, and
        // duplicates are kept.
        List<String> internalList = repeatedFieldValues.get(uid);
        if (internalList==null) {
            internalList = new ArrayList<String>();
            repeatedFieldValues.put(uid, internalList);
        }
        internalList.add(fieldValue);
    }

    /**
     * Retrieves repeated field values for a given UID.
     * @return the list of previously added repeated field values, or null if there are none
     */
    public List<String> getRepeatedFieldValuesByUID(String uid) {
        // Returns the stored list itself, so changes made by the caller show up in this set.
        return repeatedFieldValues.get(uid);
    }
}
