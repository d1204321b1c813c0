/*
 * Maps EDI validation error types to the numeric code and message text reported for them, keeping
 * one static table for each level: data element, segment, transaction set and functional group.
 * Each entry is a small map with "code" and "errStr" keys. lookup picks the table from the level.
 * The String overloads first turn a constant name into an EDIErrorCode. getErrCode then fetches
 * the entry and adds a "valType" key naming the level. Unknown names or types produce a map whose
 * code and errStr are empty strings.
 */
package com.norsalor.bridgegate.db.validation;

import com.norsalor.bridgegate.exception.UnSupportedVersionException;

import java.util.HashMap;
import java.util.Map;

public final class EDICodeSetDictionary implements ICodeSetDictionary 
{	    
    private String version;
    
    /**
     * Element-level table, filled by the first static block. REGULAR_EXPRESSION, NUMERIC,
     * RANGE_MAX and RANGE_MIN all map to code 6 with the same text, so the code alone does not
     * tell these four apart.
     */
    protected static final HashMap<EDIErrorCode, Map<String, String>> fieldErrCodes = new HashMap<>();
    
    /**
     * Segment-level table. REQUIRED is also a key in fieldErrCodes, so the level decides whether
     * it reports code 1 or code 3.
     */
    protected static final Map<EDIErrorCode, Map<String, String>> segmentErrCodes;
    
    /**
     * Transaction-set table; its codes run from 1 to 7, then 18 and 23.
     */
    protected static final Map<EDIErrorCode, Map<String, String>> transSetErrCodes;
    
    /**
     * Functional-group table, with codes 1 to 6.
     */
    protected static final Map<EDIErrorCode, Map<String, String>> funcGrpErrCodes;
    
    /**
     * Static blocks run in textual order when the class is initialized, so all four tables are
     * filled before any constructor runs.
     */
    static 
    {
        Map<String, String> codeMap = new HashMap<String, String>();
        codeMap.put("code", "1");
        codeMap.put("errStr", "Mandatory data element missing");
        // codeMap is pointed at a new HashMap before each put, so no two entries share a map
        // instance, even when their contents are equal.
        fieldErrCodes.put(EDIErrorCode.REQUIRED, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "2");
        codeMap.put("errStr", "Conditional required data element missing");
        fieldErrCodes.put(EDIErrorCode.CONDITIONAL, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "3");
        codeMap.put("errStr", "Too many data elements");
        fieldErrCodes.put(EDIErrorCode.ORPHAN, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "4");
        codeMap.put("errStr", "Data element too short");
        fieldErrCodes.put(EDIErrorCode.MIN_LENGTH, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "5");
        codeMap.put("errStr", "Data element too long");
        fieldErrCodes.put(EDIErrorCode.MAX_LENGTH, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "6");
        codeMap.put("errStr", "Invalid character in data element");
        fieldErrCodes.put(EDIErrorCode.REGULAR_EXPRESSION, codeMap);
    
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "6");
        codeMap.put("errStr", "Invalid character in data element");
        fieldErrCodes.put(EDIErrorCode.NUMERIC, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "6");
        codeMap.put("errStr", "Invalid character in data element");
        fieldErrCodes.put(EDIErrorCode.RANGE_MAX, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "6");
        codeMap.put("errStr", "Invalid character in data element");
        fieldErrCodes.put(EDIErrorCode.RANGE_MIN, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "7");
        codeMap.put("errStr", "Invalid code value");
        fieldErrCodes.put(EDIErrorCode.INV_CODE_VAL, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "8");
        codeMap.put("errStr", "Invalid date");
        fieldErrCodes.put(EDIErrorCode.DATE, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "9");
        codeMap.put("errStr", "Invalid time");
        fieldErrCodes.put(EDIErrorCode.TIME, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "10");
        codeMap.put("errStr", "Exclusion condition violated");
        fieldErrCodes.put(EDIErrorCode.EXCLUSION, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "12");
        codeMap.put("errStr", "Too Many Repetitions");
        fieldErrCodes.put(EDIErrorCode.MAX_REPETITION, codeMap);
        
        codeMap = new HashMap<String, String>();
        codeMap.put("code", "13");
        codeMap.put("errStr", "Too Many Components");
        fieldErrCodes.put(EDIErrorCode.MAX_COMPONENTS, codeMap);
    }
    
    static {
    	// The field is static final, so it must be assigned exactly once in a static initializer,
    	// which is done here.
    	segmentErrCodes = new HashMap<EDIErrorCode, Map<String,String>>();
    	Map<String, String> codeMap = new HashMap<String, String>();
    	codeMap.put("code", "1");
    	codeMap.put("errStr", "Unrecognized segment ID");
    	segmentErrCodes.put(EDIErrorCode.BAD_SEG_ID, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "2");
    	codeMap.put("errStr", "Unexpected segment");
    	segmentErrCodes.put(EDIErrorCode.UNEXPECTED_SEG, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "3");
    	codeMap.put("errStr", "Mandatory segment missing");
    	segmentErrCodes.put(EDIErrorCode.REQUIRED, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "4");
    	codeMap.put("errStr", "Loop Occurs Over Maximum Times");
    	segmentErrCodes.put(EDIErrorCode.MAX_LOOPS, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "5");
    	codeMap.put("errStr", "Segment Exceeds Maximum Use");
    	segmentErrCodes.put(EDIErrorCode.MAX_USE, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "6");
    	codeMap.put("errStr", "Segment Not in Defined Transaction Set");
    	segmentErrCodes.put(EDIErrorCode.SEG_NOT_IN_TRNSET, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "7");
    	codeMap.put("errStr", "Segment Not in Proper Sequence");
    	segmentErrCodes.put(EDIErrorCode.SEG_SEQUENCE, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "8");
    	codeMap.put("errStr", "Segment Has Data Element Errors");
    	segmentErrCodes.put(EDIErrorCode.ELEMENT_ERRS, codeMap);
    }
    
    static {
    	transSetErrCodes = new HashMap<EDIErrorCode, Map<String,String>>();
    	Map<String, String> codeMap = new HashMap<String, String>();
    	codeMap.put("code", "1");
    	codeMap.put("errStr", "Transaction Set Not Supported");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_NOT_SUPPORTED, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "2");
    	codeMap.put("errStr", "Transaction Set Trailer Missing");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_TRAILER_MISSING, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "3");
    	codeMap.put("errStr", "Transaction Set Control Number in Header and Trailer Do Not Match");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_CNTRL_NUM_MISMATCH, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "4");
    	codeMap.put("errStr", "Number of Included Segments Does Not Match Actual Count");
    	transSetErrCodes.put(EDIErrorCode.SEG_CNT_MISMATCH, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "5");
    	codeMap.put("errStr", "One or More Segments in Error");
    	transSetErrCodes.put(EDIErrorCode.SEGMENT_ERRS, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "6");
    	codeMap.put("errStr", "Missing or Invalid Transaction Set Identifier");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_BAD_ID, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "7");
    	codeMap.put("errStr", "Missing or Invalid Transaction Set Control Number");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_CNTRL_NUM_MISSING, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "18");
    	codeMap.put("errStr", "Transaction Set Not in Functional Group");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_NOT_IN_FGRP, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "23");
    	codeMap.put("errStr", "Transaction Set Control Number Not Unique within the Functional Group");
    	transSetErrCodes.put(EDIErrorCode.TRNSET_CNTRL_NUM_DUPE, codeMap);
    }
    
    static {
    	funcGrpErrCodes = new HashMap<EDIErrorCode, Map<String,String>>();
    	Map<String, String> codeMap = new HashMap<String, String>();
    	codeMap.put("code", "1");
    	codeMap.put("errStr", "Functional Group Not Supported");
    	funcGrpErrCodes.put(EDIErrorCode.FUNCGRP_NOT_SUPPRTD, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "2");
    	codeMap.put("errStr", "Functional Group Version Not Supported");
    	funcGrpErrCodes.put(EDIErrorCode.FUNCGRP_VER_NOT_SUPPRTD, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "3");
    	codeMap.put("errStr", "Functional Group Trailer Missing");
    	funcGrpErrCodes.put(EDIErrorCode.FUNCGRP_TRAILER_MISSING, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "4");
    	codeMap.put("errStr", "Group Control Number in the Functional Group Header and Trailer Do Not Agree");
    	funcGrpErrCodes.put(EDIErrorCode.FUNCGRP_CNTRL_NUM_MISMATCH, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "5");
    	codeMap.put("errStr", "Number of Included Transaction Sets Does Not Match Actual Count");
    	funcGrpErrCodes.put(EDIErrorCode.TRNSET_CNT_MISMATCH, codeMap);
    	
    	codeMap = new HashMap<String, String>();
    	codeMap.put("code", "6");
    	codeMap.put("errStr", "Group Control Number Violates Syntax");
    	funcGrpErrCodes.put(EDIErrorCode.FUNCGRP_BAD_SYNTX, codeMap);
    }
    
    /**
     * Only stores the version. Every lookup reads the static tables, so results do not depend on
     * it.
     */
    public EDICodeSetDictionary(String version) throws UnSupportedVersionException 
    {
        this.version = version;
    }
       
    /**
     * The level chooses the table. Levels other than the four handled get the empty map with no
     * valType key, and a null level throws NullPointerException from the enum switch. For example,
     * REQUIRED gives code 1 at ELEMENT and code 3 at SEGMENT.
     */
    public Map<String, String> lookup(EDIErrorCode errType, EDIErrorLevel level)
    {
    	switch (level)
    	{
    	    case ELEMENT:
    	        return lookupFieldErrCode(errType);
    	        
    	    case SEGMENT:
    	    	return lookupSegmentErrCode(errType);
    	    	
    	    case FUNCGRP:
    	    	return lookupFuncGrpErrCode(errType);
    	    	
    	    case TRANSSET:
    	    	return lookupTransSetErrCode(errType);
    	        
    	    default:
    	        return createEmptyErrorCodeMap();
    	}
    }
    
    /**
     * Returns the stored entry itself rather than a copy, so the "valType" put here is written
     * into the shared static map and stays there for later lookups. A type absent from errMap,
     * including null, gets a new empty map instead. Example: MAX_USE with segmentErrCodes and
     * "SEGMENT" gives code 5, "Segment Exceeds Maximum Use", valType SEGMENT.
     */
    public Map<String, String> getErrCode(EDIErrorCode errType, Map<EDIErrorCode, 
    		Map<String, String>> errMap, String type) {
    	
        Map<String, String> retVal = errMap.get(errType);
        if(retVal == null)
        {
            retVal = createEmptyErrorCodeMap();
        }
        retVal.put("valType", type);
        return retVal;
    }
    
    /**
     * valueOf needs the exact constant name. An unknown name throws IllegalArgumentException and
     * null throws NullPointerException, and both return the empty map with no valType key. So
     * "BAD_SEG_ID" gives code 1, while "bad_seg_id" gives empty strings.
     */
    @Override
    public Map<String, String> lookupSegmentErrCode(String bgConst) 
    {
    	try
    	{
    		return lookupSegmentErrCode(EDIErrorCode.valueOf(bgConst));
    	}
    	catch(IllegalArgumentException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    	catch(NullPointerException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    }
    
    public Map<String, String> lookupSegmentErrCode(EDIErrorCode errType) 
    {
    	// Sequence errors and segments outside the transaction set are both reported as
    	// UNEXPECTED_SEG. This method therefore returns code 2 for them, and it never returns the
    	// code 6 and code 7 entries.
    	if(errType == EDIErrorCode.SEG_SEQUENCE || errType == EDIErrorCode.SEG_NOT_IN_TRNSET)
    	{
    		errType = EDIErrorCode.UNEXPECTED_SEG;
    	}
    	return getErrCode(errType, segmentErrCodes, "SEGMENT");
    }
    
    /**
     * Converts the name with the same fallbacks as the segment String overload, then reads the
     * element table.
     */
    @Override
    public Map<String, String> lookupFieldErrCode(String bgConst) 
    {
    	try
    	{
    		return lookupFieldErrCode(EDIErrorCode.valueOf(bgConst));
    	}
    	catch(IllegalArgumentException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    	catch(NullPointerException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    }
    
    /**
     * A type with no element entry, such as BAD_SEG_ID, or a null type, comes back with empty code
     * and errStr but with valType ELEMENT. This differs from the empty map the String overloads
     * return.
     */
    public Map<String, String> lookupFieldErrCode(EDIErrorCode errType) 
    {
    	try
    	{
    		return getErrCode(errType, fieldErrCodes,"ELEMENT");
    	}
    	catch(IllegalArgumentException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    	catch(NullPointerException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    }
    
    /**
     * Converts the name with the same rules as the other String overloads, then reads the
     * transaction-set table; "SEG_CNT_MISMATCH" gives code 4.
     */
    public Map<String, String> lookupTransSetErrCode(String bgConst) 
    {
    	try
    	{
    		return lookupTransSetErrCode(EDIErrorCode.valueOf(bgConst));
    	}
    	catch(IllegalArgumentException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    	catch(NullPointerException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    }
    
    /**
     * TRNSET_NOT_IN_FGRP gives code 18. Element or segment types find no entry here and return
     * empty strings with valType TRANSSET.
     */
    public Map<String, String> lookupTransSetErrCode(EDIErrorCode errType) 
    {
    	try
    	{
    		return getErrCode(errType, transSetErrCodes,"TRANSSET");
    	}
    	catch(IllegalArgumentException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    	catch(NullPointerException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    }
    
    /**
     * Converts the name as the other String overloads do; "FUNCGRP_BAD_SYNTX" gives code 6 with
     * valType FUNCGRP.
     */
    public Map<String, String> lookupFuncGrpErrCode(String bgConst) 
    {
    	try
    	{
    		return lookupFuncGrpErrCode(EDIErrorCode.valueOf(bgConst));
    	}
    	catch(IllegalArgumentException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    	catch(NullPointerException e)
    	{
    		return createEmptyErrorCodeMap();
    	}
    }
    
    /**
     * A null type, or one not in this table such as REQUIRED, returns empty strings with valType
     * FUNCGRP.
     */
    public Map<String, String> lookupFuncGrpErrCode(EDIErrorCode errType) 
    {
    	return getErrCode(errType, funcGrpErrCodes, "FUNCGRP");
    }
    
    /**
     * Builds a new map on each call, so a caller can change it without affecting others. It has no
     * valType until getErrCode adds one.
     */
    private Map<String, String> createEmptyErrorCodeMap() 
    {
        Map<String, String> retVal = new HashMap<String, String>();
        retVal.put("code", "");
        retVal.put("errStr", "");
        return retVal;
    }
    
    
}
