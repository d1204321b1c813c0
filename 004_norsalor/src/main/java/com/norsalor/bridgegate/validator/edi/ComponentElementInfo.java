/*
 * Describes one component inside a composite EDI element. It keeps the component's position and a
 * link to its composite, so errors can report both the component number and the composite's
 * repetition.
 */
package com.norsalor.bridgegate.validator.edi;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.db.validation.EDIErrorLevel;
import com.norsalor.bridgegate.domain.audit.EDIErrorObject;

public class ComponentElementInfo extends SimpleElementInfo
{

    /**
     * One-based position of this component within its composite. ComponentElementIterator starts
     * its counter at 1, and CompositeElementInfo.getElement passes the field index plus one.
     */
    private final int componentNumber;

    private final CompositeElementInfo composite;

    public ComponentElementInfo(SegmentInfo segment, CompositeElementInfo composite, String data, int repetition,
            int fieldNumber, Field field, int component)
    {
        super(segment, data, repetition, fieldNumber, field);
        this.componentNumber = component;
        this.composite = composite;
    }

    public int getComponent()
    {
        return componentNumber;
    }

    @Override
    public EDIErrorObject createEDIError(EDIErrorCode code, EDIErrorLevel level)
    {
        EDIErrorObject err = super.createEDIError(code, level);

        // The composite's repetition is added only when its field group repeats and the repetition
        // is positive, so a lone occurrence numbered 0 is never written here.
        if (composite.getFieldGroup().isRepeatingField()
                && composite.getRepetition() > 0)
        {
            err.setRepetitionNum(Integer.toString(composite.getRepetition()));
        }

        err.setComponentNum(Integer.toString(getComponent()));

        return err;
    }
}
