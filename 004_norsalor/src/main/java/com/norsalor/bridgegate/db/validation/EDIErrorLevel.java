package com.norsalor.bridgegate.db.validation;

/**
 * Define where error was generated. Possibilities include element, segment,
 * functional group and transaction set levels.
 */
public enum EDIErrorLevel {
   /**
    * Each constant's name matches a valType string that EDIErrorContainer.getEdiErrors accepts for
    * the same error bucket.
    */
   ELEMENT,
   SEGMENT,
   FUNCGRP,
   TRANSSET,
}
