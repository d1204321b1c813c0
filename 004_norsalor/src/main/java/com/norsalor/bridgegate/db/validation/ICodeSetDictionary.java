package com.norsalor.bridgegate.db.validation;

import java.util.Map;

/**
 * Defines an object that provides lookup codes for segment and field error
 * values.
 */
public interface ICodeSetDictionary {

   /**
    * Returns a map of code values for the given lookup code.
    */
   public abstract Map<String, String> lookupSegmentErrCode(String lookupCode);

   /**
    * Returns a map of code values for the given field lookup code.
    */
   public abstract Map<String, String> lookupFieldErrCode(String lookupCode);

}
