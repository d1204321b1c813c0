/*
 * Walks the values of a composite's relation in template order and wraps each text value as a
 * ComponentElementInfo tied to that composite, while the base iterator handles field order and
 * moves between template items.
 */
package com.norsalor.bridgegate.validator.edi;

import com.norsalor.bridgegate.Field;

public class ComponentElementIterator extends ElementIterator<ComponentElementInfo>
{

    private final CompositeElementInfo composite;

    public ComponentElementIterator(CompositeElementInfo composite)
    {
        super(composite.getRelation(), composite.getSegment());
        this.composite = composite;
        // Starts at 1 so component numbers are one-based, unlike the segment-level iterator, which
        // starts at 0.
        fieldNumber = 1;
    }

    @Override
    protected ComponentElementInfo getNextRepetition()
    {
        ComponentElementInfo nextElement = null;
        if (getCurrentRelationItemIterator().hasNext())
        {
            currentRepetition++;
            Object data = getCurrentRelationItemIterator().next();
            if (data instanceof String)
            {
                Field field = (Field) getCurrentItem();
                // Components always get repetition 0 and the composite's own field number. A
                // non-text value leaves the result null, which makes next() move to the following
                // template item.
                nextElement = new ComponentElementInfo(composite.getSegment(), composite, (String) data, 0,
                        composite.getFieldNumber(), field, getFieldNumber());
            }
        }

        return nextElement;
    }
}
