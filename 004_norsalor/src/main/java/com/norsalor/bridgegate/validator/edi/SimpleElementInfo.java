/*
 * Wraps one simple EDI element value with its Field definition so that errors raised against it
 * carry element-level detail. createEDIError takes the error object built by the parent class,
 * then adds the Field's element ID and, for repeating fields, the repetition number.
 */
package com.norsalor.bridgegate.validator.edi;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.db.validation.EDIErrorLevel;
import com.norsalor.bridgegate.domain.audit.EDIErrorObject;
import com.norsalor.bridgegate.parser.EDIParser;

public class SimpleElementInfo extends ElementInfo {
    
    public final Field field;

    public Field getField() {
        return field;
    }    

    public SimpleElementInfo(SegmentInfo segment, String data, int repetition, int fieldNumber, Field field) {
        super(segment, data, repetition, fieldNumber);
        this.field = field;
    }

    @Override
    public EDIErrorObject createEDIError(EDIErrorCode code, EDIErrorLevel level) {

        EDIErrorObject err = super.createEDIError(code, level);
         // The repetition number is recorded only for a repeating field that is not named
         // EDIParser.EXCESS_FIELDS and whose repetition is above zero; otherwise this method does
         // not set it.
         if(this.getField().isRepeatingField() && EDIParser.EXCESS_FIELDS != this.getField().getName() && this.getRepetition() > 0) {
            err.setRepetitionNum(Integer.toString(this.getRepetition()));
        }
        err.setElementId(this.getField().getElementID());
        return err;
    } 
}
