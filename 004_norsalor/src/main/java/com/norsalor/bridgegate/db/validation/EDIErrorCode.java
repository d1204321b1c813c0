/*
 * Lists the validation error types that EDICodeSetDictionary uses as keys for its code tables,
 * grouped by level. The dictionary's String lookups resolve names with valueOf, so renaming a
 * constant changes which names they accept.
 */
package com.norsalor.bridgegate.db.validation;

public enum EDIErrorCode 
{
    /*
     * Element error types
     */
    REQUIRED,
    CONDITIONAL,
    ORPHAN,
    MIN_LENGTH,
    MAX_LENGTH,
    REGULAR_EXPRESSION,
    NUMERIC,
    RANGE_MAX,
    RANGE_MIN,
    INV_CODE_VAL,
    DATE,
    TIME,
    EXCLUSION,
    MAX_REPETITION,
    MAX_COMPONENTS,
    
    /*
     * Segment error types
     */
    BAD_SEG_ID,
    UNEXPECTED_SEG,
    MAX_LOOPS,
    MAX_USE,
    /**
     * The dictionary's segment lookup reports this type and SEG_SEQUENCE as UNEXPECTED_SEG.
     */
    SEG_NOT_IN_TRNSET,
    SEG_SEQUENCE,
    ELEMENT_ERRS,
    
    /*
     * Transaction Set error types
     */
    TRNSET_NOT_SUPPORTED,
    TRNSET_TRAILER_MISSING,
    TRNSET_CNTRL_NUM_MISMATCH,
    SEG_CNT_MISMATCH,
    SEGMENT_ERRS,
    TRNSET_BAD_ID,
    TRNSET_CNTRL_NUM_MISSING,
    TRNSET_NOT_IN_FGRP,
    TRNSET_CNTRL_NUM_DUPE,
    
    /*
     * Functional Group error types
     */
    FUNCGRP_NOT_SUPPRTD,
    FUNCGRP_VER_NOT_SUPPRTD,
    FUNCGRP_TRAILER_MISSING,
    FUNCGRP_CNTRL_NUM_MISMATCH,
    TRNSET_CNT_MISMATCH,
    FUNCGRP_BAD_SYNTX
    
}
