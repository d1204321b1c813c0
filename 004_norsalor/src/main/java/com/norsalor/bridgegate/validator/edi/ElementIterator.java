/*
 * Walks a relation's parsed record template and, for each template item, the values stored for it
 * in the relation, producing one element object per value. Two cursors are kept: one over template
 * items and one over the current item's values. Subclasses consume the value cursor through
 * getNextRepetition, incrementing currentRepetition as they go. When the values run out, next()
 * moves to the following template item, resets the repetition counter and increments fieldNumber.
 * Callers should check hasNext() first, since next() throws NoSuchElementException when no element
 * can be made.
 */
package com.norsalor.bridgegate.validator.edi;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class ElementIterator<E extends ElementInfo> implements Iterator<E>
{

    private final SegmentInfo segment;

    private final Relation relation;

    /**
     * Cursor over template items. It is empty when the relation, its parsed record or the field
     * list is missing.
     */
    private Iterator<TemplateItem> elementIterator;

    /**
     * Cursor over the values of the current template item; it stays null until the first next()
     * call.
     */
    private Iterator<Object> currentRelationItemIterator;

    public ElementIterator(Relation relation, SegmentInfo segment)
    {
        this.relation = relation;
        this.segment = segment;
        // The relation must be assigned before this call, because getItemIterator reads it.
        this.elementIterator = getItemIterator();
        this.currentRelationItemIterator = null;
    }

    private TemplateItem current = null;

    /**
     * Repetition counter that subclasses increment before use; next() resets it to 0 on each new
     * item.
     */
    protected int currentRepetition = 1;

    /**
     * Position of the current template item, incremented once per item change. Subclasses may
     * start it at another value.
     */
    protected int fieldNumber = 0;

    protected Relation getRelation()
    {
        return relation;
    }

    protected Iterator<Object> getCurrentRelationItemIterator()
    {
        return currentRelationItemIterator;
    }

    protected TemplateItem getCurrentItem()
    {
        return current;
    }

    protected int getFieldNumber()
    {
        return fieldNumber;
    }

    private Iterator<TemplateItem> getItemIterator()
    {
        if (getRelation() != null && getRelation().getParsedRelationRecord() != null
                && getRelation().getParsedRelationRecord().getFieldList() != null)
        {
            return getRelation().getParsedRelationRecord().getFieldList().iterator();
        }
        else
        {
            return new ArrayList<TemplateItem>(0).iterator();
        }
    }

    /**
     * Fields are looked up by map name and field groups by record type. A missing value gives an
     * empty iterator, a list gives its entries, and any other single value becomes a one-entry
     * list.
     */
    private Iterator<Object> getRelationItemIterator(Object elementItem)
    {
        if (elementItem == null)
        {
            return new ArrayList<Object>(0).iterator();
        }

        Object relationItem;

        // Field location to fill data
        if (elementItem instanceof Field)
        {
            relationItem = relation.get(((Field) elementItem).getMapName());
        }
        else if (elementItem instanceof FieldGroup)
        {
            relationItem = relation.get(((FieldGroup) elementItem).getRecordType());
        }
        else // Don't know what, return empty value
        {
            relationItem = new ArrayList<Object>();
        }

        if (relationItem == null)
        {
            return new ArrayList<Object>(0).iterator();
        }

        if (relationItem instanceof List)
        {
            return ((List<Object>) relationItem).iterator();
        }
        else
        {
            return ImmutableList.of(relationItem).iterator();
        }
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("remove() is not supported for SegmentInfo");
    }

    // Provided method for handling repetitions without exposing elementIterator
    protected abstract E getNextRepetition();

    @Override
    public E next()
    {
        E nextElement = null;

        // Both cursors start on the first template item here; elementIterator.next() throws
        // NoSuchElementException when the template is empty.
        if (currentRelationItemIterator == null) // first iteration, instantiate everything
        {
            current = elementIterator.next();
            currentRelationItemIterator = getRelationItemIterator(current);
            nextElement = getNextRepetition();
        }
        else
        {
            nextElement = getNextRepetition();

            // Only one item change is tried per call, so if the next item yields no usable value,
            // the call ends in NoSuchElementException.
            if (nextElement == null) // We hit a new element, reset
            {
                currentRepetition = 0;
                fieldNumber++;
                current = elementIterator.next();
                currentRelationItemIterator = getRelationItemIterator(current);
                nextElement = getNextRepetition();
            }
        }

        if (nextElement == null)
        {
            throw new NoSuchElementException("No more elements");
        }

        return nextElement;
    }

    @Override
    public boolean hasNext()
    {
        // Returns true while template items remain or the current item has values left. It does
        // not check that those remaining items hold any value.
        return elementIterator.hasNext()
                || (currentRelationItemIterator != null && currentRelationItemIterator.hasNext());
    }

    /**
     * Returns the segment.
     *
     * @return the segment
     */
    public SegmentInfo getSegment()
    {
        return segment;
    }
}
