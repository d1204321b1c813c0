/*
 * Base for a single element of a segment. It copies the segment's context into Info and adds the
 * element's text, repetition and field number. Error objects built from it carry the bad data, the
 * segment and loop ids of the segment's record, and the element number.
 */
package com.norsalor.bridgegate.validator.edi;

import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.db.validation.EDIErrorLevel;
import com.norsalor.bridgegate.domain.audit.EDIErrorObject;

public abstract class ElementInfo extends Info
{

    /**
     * Protected so that subclasses can fill it later; CompositeElementInfo caches its rebuilt text
     * here.
     */
    protected String data;

    private final int repetition;

    private final int fieldNumber;

    private final SegmentInfo segment;

    public ElementInfo(SegmentInfo segment, String data, int repetition, int fieldNumber)
    {
        // All shared context is read from the segment, so the segment must not be null at
        // construction.
        super(segment.getCodeDict(), segment.getLastFuncGrpCtrlNum(), segment.getLastTransSetCtrlNum(),
                segment.getSegmentCount(), segment.getGroupDelimiter(), segment.getRepetitionDelimiter());
        this.segment = segment;
        this.data = data;
        this.repetition = repetition;
        this.fieldNumber = fieldNumber;
    }

    public String getData()
    {
        return data;
    }

    public int getRepetition()
    {
        return repetition;
    }

    public int getFieldNumber()
    {
        return fieldNumber;
    }

    @Override
    public EDIErrorObject createEDIError(EDIErrorCode code, EDIErrorLevel level)
    {
        EDIErrorObject err = super.createEDIError(code, level);

        // Uses getData() rather than the field, so overriding classes report their own view of the
        // text.
        err.setBadData(getData());

        if (segment != null)
        {
            err.setSegId(segment.getRecord().getSegmentId());
            err.setLoopId(segment.getRecord().getLoopId());
        }

        err.setElementNum(String.valueOf(getFieldNumber()));

        return err;
    }

    public SegmentInfo getSegment()
    {
        return segment;
    }

}
