/*
 * Describes one parsed segment for validation: its template record, the relation holding its
 * parsed values, and the context inherited from Info. It resolves elements by name or by template
 * index, wrapping plain fields as SimpleElementInfo and field groups as CompositeElementInfo, and
 * iterating it yields every element through ElementInfoIterator. It also keeps a per-record list
 * of child segments and a size counter, both driven by callers, so a parent segment can report how
 * many children of a given record it has seen. Segment- and element-level errors are tagged with
 * its segment and loop ids.
 */
package com.norsalor.bridgegate.validator.edi;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.NoDataRelation;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.validation.EDICodeSetDictionary;
import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.db.validation.EDIErrorLevel;
import com.norsalor.bridgegate.domain.audit.EDIErrorObject;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.parser.EDIParser;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class SegmentInfo extends Info implements Iterable<ElementInfo>
{

    /**
     * Template of the segment. It may be null, in which case the segment id falls back to the
     * relation and no loop id is known.
     */
    private final Record record;

    /**
     * Empty when the segment was built without a relation, as with withoutRelation.
     */
    private final Option<Relation> relation;

    public Record getRecord()
    {
        return record;
    }

    public Relation getRelation()
    {
        // Returns null when there is no relation. getElement(String) then fails with
        // NullPointerException, which getElement(int) catches.
        return relation.getOrElse((Relation) null);
    }

    /**
     * Segment id taken from the record or, when no record is given, from the relation's
     * unknown-segment entry.
     */
    private final Option<String> segmentID;

    /**
     * Loop id, known only when a record is given.
     */
    private final Option<String> loopID;

    /**
     * Converters the constructor uses to pull the ids out of the record.
     */
    private static Function<Record, Option<String>> getSegmentIdFromRecord = new Function<Record, Option<String>>()
    {
        @Override
        public Option<String> apply(Record input)
        {
            return Option.of(input.getSegmentId());
        }
    };

    private static Function<Record, Option<String>> getLoopIdFromRecord = new Function<Record, Option<String>>()
    {
        @Override
        public Option<String> apply(Record input)
        {
            return Option.of(input.getLoopId());
        }
    };

    /**
     * Used when no record is given: reads the relation entry stored under
     * EDIParser.UNKNOWN_SEGMENT.
     */
    private static Function<Relation, String> getSegmentIdFromRelation = new Function<Relation, String>()
    {
        @Override
        public String apply(Relation input)
        {
            return (String) input.get(EDIParser.UNKNOWN_SEGMENT);
        }
    };

    /**
     * Child segments registered so far, keyed by their record; a null record is an allowed key in
     * this HashMap.
     */
    private final Map<Record, List<SegmentInfo>> childCount = new HashMap<Record, List<SegmentInfo>>();

    /**
     * Counter changed only by incrementSize, which callers invoke.
     */
    private int size = 0;

    public SegmentInfo(int segmentNumber, Record record, Relation relation, EDICodeSetDictionary codeDict,
            String lastFuncGrp, String lastTransSetCtrlNum, String groupDelimiter, String repetitionDelimiter)
    {
        // The segment number is stored as the inherited segment count, which later becomes the
        // error's segment position.
        super(codeDict, lastFuncGrp, lastTransSetCtrlNum, segmentNumber, groupDelimiter, repetitionDelimiter);
        this.record = record;
        this.relation = Option.of(relation);
        // The record is tried first; the relation is consulted only when the record is absent.
        this.segmentID = (Option) Option.of(record).some(getSegmentIdFromRecord).none(new Function0<Option<String>>()
        {
            @Override
            public Option<String> apply()
            {
                return Option.of(relation).map(getSegmentIdFromRelation);
            }
        });
        this.loopID = Option.of(record).flatMap(getLoopIdFromRecord);
    }

    /**
     * Copies the context and record but drops the relation, so iterating the copy yields no
     * elements. The child registry and size counter of the copy start empty.
     */
    public SegmentInfo withoutRelation()
    {
        return new SegmentInfo(getSegmentCount(), record, null, getCodeDict(), getLastFuncGrpCtrlNum(),
                getLastTransSetCtrlNum(), getGroupDelimiter(), getRepetitionDelimiter());
    }

    @Override
    public EDIErrorObject createEDIError(EDIErrorCode code, EDIErrorLevel level)
    {
        EDIErrorObject err = super.createEDIError(code, level);

        // Segment and loop ids are added only for segment and element errors, and the loop id only
        // when a segment id exists.
        if (level == EDIErrorLevel.SEGMENT || level == EDIErrorLevel.ELEMENT)
        {
            for (String id : segmentID)
            {
                err.setSegId(id);

                for (String lid : loopID)
                {
                    err.setLoopId(lid);
                }
            }
        }

        return err;
    }

    @Override
    public Iterator<ElementInfo> iterator()
    {
        return new ElementInfoIterator(getRelation(), this);
    }

    /**
     * Resolves the named element against the record's template. Unknown names use the parser's
     * default field, and the field number comes from the template lookup.
     */
    public ElementInfo getElement(String elementName)
    {
        ElementInfo element = null;
        Tuple2<TemplateItem, Integer> item = getRecord().getElementWithFieldName(elementName);
        TemplateItem child = item.getFirst();

        if (child == null)
        {
            child = EDIParser.DEFAULT_FIELD;
        }

        int elementFieldNumber = item.getSecond();
        if (child instanceof Field)
        {
            Field f = (Field) child;
            Object data = getRelation().get(elementName);

            if (f.isRepeatingField())
            {
                List<String> values = (List<String>) data;
                // Only the first value of a repeating field is returned, with repetition 1 if more
                // follow, else 0. A missing or empty list gives null data.
                String first = (values == null || values.isEmpty()) ? null : values.get(0);
                element = new SimpleElementInfo(this, first, values != null && values.size() > 1 ? 1 : 0, elementFieldNumber, f);
            }
            else
            {
                element = new SimpleElementInfo(this, (String) data, 0, elementFieldNumber, f);
            }
        }
        else if (child instanceof FieldGroup)
        {
            FieldGroup fg = (FieldGroup) child;
            if (fg.isRepeatingField())
            {

                List<Relation> subRelations;

                // Field groups are stored under their record type, and the stored value may be
                // missing, a single relation, or a list of relations.
                Object instances = getRelation().get(fg.getRecordType());

                if (instances == null || instances instanceof NoDataRelation)
                {
                    subRelations = ImmutableList.of(NoDataRelation.getInstance());
                }
                else if (instances instanceof Relation)
                {
                    subRelations = ImmutableList.of((Relation) instances);
                }
                else
                {
                    // Otherwise the stored value is taken as the list of occurrences.
                    subRelations = (List<Relation>) (getRelation()
                            .get(((FieldGroup) child).getRecordType()));
                }

                // Only the first instance is returned; repetition is 1 whenever any instance
                // exists. An empty list gives a no-data relation.
                element = new CompositeElementInfo(this, subRelations.size() > 0 ? 1 : 0,
                        elementFieldNumber, fg, subRelations.isEmpty() ? NoDataRelation.getInstance() : subRelations.get(0), fg);

            }
            else
            {

                // For a non-repeating group, a missing value becomes the no-data relation and a
                // list uses its first entry, so an empty list throws IndexOutOfBoundsException,
                // which getElement(int) catches.
                Object value = getRelation().get(fg.getRecordType());
                Relation subRelation;

                if (value == null)
                {
                    subRelation = NoDataRelation.getInstance();
                }
                else if (value instanceof Relation)
                {
                    subRelation = (Relation) value;
                }
                else
                {
                    subRelation = ((List<Relation>) value).get(0);
                }

                // Repetition 0 marks a group that does not repeat.
                element = new CompositeElementInfo(this, 0, elementFieldNumber, fg, subRelation, fg);
            }
        }

        return element;
    }

    /**
     * Looks up the zero-based template index, then resolves the element by the item's map name or
     * record type. An index past the end, a missing record or relation, and the lookup failures
     * caught below all give null instead of an exception.
     */
    public ElementInfo getElement(int fieldNumber)
    {
        ElementInfo element = null;
        try
        {
            if (getRecord().getFieldList().size() > fieldNumber)
            {
                TemplateItem item = getRecord().getFieldList().get(fieldNumber);
                if (item instanceof Field)
                {
                    element = getElement(((Field) item).getMapName());
                }
                else if (item instanceof FieldGroup)
                {
                    element = getElement(((FieldGroup) item).getRecordType());
                }
            }
        }
        catch (NullPointerException npe)
        {
            Log.debug(getClass(), "Null found looking for field " + fieldNumber, npe);
        }
        catch (NoSuchElementException nsee)
        {
            Log.debug(getClass(), "No element exists for field " + fieldNumber, nsee);
        }
        catch (IndexOutOfBoundsException oobe)
        {
            Log.debug(getClass(), "No element exists for field " + fieldNumber, oobe);
        }

        return element;
    }

    /**
     * A missing element gives the empty string, and null data is replaced with the empty string
     * through GeneralUtil.getOrElse.
     */
    public String getDataSafe(int fieldNumber)
    {
        ElementInfo element = getElement(fieldNumber);
        if (element != null)
        {
            return GeneralUtil.getOrElse(element.getData(), "");
        }
        else
        {
            return "";
        }
    }

    /**
     * Adds the child to the list kept for its record. When the child has a record and
     * isAnyOfRecordRulesMaxLoopsGreaterThanZero is false, the list is replaced by a fresh one, so
     * only the latest child of that record is kept. Otherwise children accumulate: three
     * registrations of such a record give a count of 3.
     */
    public void registerChild(SegmentInfo child)
    {

        List<SegmentInfo> children = GeneralUtil.getOrElse(childCount.get(child.getRecord()),
                new ArrayList<SegmentInfo>());

        if (child.getRecord() != null && !child.getRecord().isAnyOfRecordRulesMaxLoopsGreaterThanZero())
        {
            children = new ArrayList<SegmentInfo>();
        }

        children.add(child);

        childCount.put(child.getRecord(), children);
    }

    /**
     * Counts the registered children for the record, giving 0 when none were registered.
     */
    public int getChildCount(Record child)
    {
        return getChildren(child).size();
    }

    public List<SegmentInfo> getChildren(Record child)
    {
        return GeneralUtil.getOrElse(childCount.get(child), new ArrayList<SegmentInfo>());
    }

    /**
     * Callers bump this once per unit they count; the value is only read back through getSize.
     */
    public void incrementSize()
    {
        this.size++;
    }

    public int getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        return "SegmentInfo [segmentID=" + segmentID + ", loopID=" + loopID + ", segmentPos="
                + getSegmentCount() + "]";
    }

}
