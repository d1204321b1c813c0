/*
 * Iterates a segment's elements in template order. Text values become SimpleElementInfo objects
 * and sub-relations become CompositeElementInfo objects, with repetition numbers derived from each
 * value's position among its item's values.
 */
package com.norsalor.bridgegate.validator.edi;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Relation;

public class ElementInfoIterator extends ElementIterator<ElementInfo>
{

    public ElementInfoIterator(Relation relation, SegmentInfo segment)
    {
        super(relation, segment);
    }

    @Override
    protected ElementInfo getNextRepetition()
    {
        ElementInfo nextElement = null;
        // Consumes one value of the current template item. Any other value type, or an exhausted
        // item, yields null, so the base iterator advances to the next item.
        if (getCurrentRelationItemIterator().hasNext())
        {
            currentRepetition++;
            Object data = getCurrentRelationItemIterator().next();
            if (data instanceof String)
            {
                Field field = (Field) getCurrentItem();
                int repetitionNum = getRepetitionNumber(currentRepetition, field.isRepeatingField());
                nextElement = new SimpleElementInfo(getSegment(), (String) data, repetitionNum,
                        getFieldNumber(), field);
            }
            else if (data instanceof Relation)
            {
                FieldGroup fg = (FieldGroup) getCurrentItem();
                int repetitionNum = getRepetitionNumber(currentRepetition, fg.isRepeatingField());
                // The field group itself is passed as the composite's record.
                nextElement = new CompositeElementInfo(getSegment(), repetitionNum, getFieldNumber(),
                        fg, (Relation) data, (FieldGroup) getCurrentItem());
            }
        }

        return nextElement;
    }

    /**
     * Non-repeating items get 0. For a repeating item, the first value gets 1 only if another
     * value follows, otherwise 0, and later values keep their count: calls with counts 1, 2 and 3
     * give 1, 2 and 3, while a single value gives 0. It reads the shared value iterator, so it
     * must run after the current value has been taken.
     */
    protected int getRepetitionNumber(int currentRepetition, boolean isRepeating)
    {
        int repetitionNum = 0;
        if (isRepeating)
        {
            if (currentRepetition == 1)
            {
                repetitionNum = getCurrentRelationItemIterator().hasNext() ? currentRepetition : 0;
            }
            else
            {
                repetitionNum = currentRepetition;
            }
        }
        return repetitionNum;
    }

}
