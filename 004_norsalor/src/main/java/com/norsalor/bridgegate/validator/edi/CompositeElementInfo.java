/*
 * Represents a composite element of a segment: a field group together with the sub-relation
 * holding its parsed components. Its text is not passed in but rebuilt on first request from the
 * sub-relation, then cached. Component values are joined with the group delimiter, and repeated
 * values with the repetition delimiter. Iterating it yields ComponentElementInfo objects through
 * ComponentElementIterator, while getElement looks up one named component directly. Errors raised
 * on it carry the field group's element id and, for repeating groups, the repetition number.
 */
package com.norsalor.bridgegate.validator.edi;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.NoDataRelation;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.db.validation.EDIErrorLevel;
import com.norsalor.bridgegate.domain.audit.EDIErrorObject;
import com.norsalor.bridgegate.parser.EDIParser;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.Iterator;
import java.util.List;

public class CompositeElementInfo extends ElementInfo implements Iterable<ComponentElementInfo>
{

    /**
     * Template of the composite. Its repeat flag decides whether repetition numbers appear in
     * errors and whether component repetitions are lowered by one.
     */
    private final FieldGroup fieldGroup;

    /**
     * Holds this occurrence's parsed component values, keyed by map name. It may be the no-data
     * relation.
     */
    private final Relation relation;

    private final SegmentInfo parent;

    private final Record record;

    public CompositeElementInfo(SegmentInfo segment, int repetition, int fieldNumber, FieldGroup fieldGroup,
            Relation relation, Record record)
    {
        // Data is passed as null so that getData rebuilds it lazily from the relation.
        super(segment, null, repetition, fieldNumber);
        this.parent = segment;
        this.fieldGroup = fieldGroup;
        this.relation = relation;
        this.record = record;
    }

    public FieldGroup getFieldGroup()
    {
        return fieldGroup;
    }

    public Relation getRelation()
    {
        return relation;
    }

    public Record getRecord()
    {
        return record;
    }

    @Override
    public EDIErrorObject createEDIError(EDIErrorCode code, EDIErrorLevel level)
    {
        EDIErrorObject err = super.createEDIError(code, level);

        if (getFieldGroup().isRepeatingField() && getRepetition() > 0)
        {
            err.setRepetitionNum(Integer.toString(getRepetition()));
        }

        err.setElementId(getFieldGroup().getElementId());

        return err;
    }

    @Override
    public String getData()
    {
        // Check if we have data already recreated
        if (data == null)
        {
            // The rebuilt text is written into the inherited data field, so later calls and error
            // reports (ElementInfo.createEDIError calls getData) reuse it.
            data = rebuildInboundData(getRelation(), getGroupDelimiter());
        }
        return data;
    }

    protected String rebuildInboundData(Relation rel, String delimiter)
    {
        // A null or no-data relation gives empty text, which getData then caches like any other
        // result.
        if (rel == null || rel == NoDataRelation.getInstance())
        {
            return "";
        }

        // Template items come from the relation's own parsed record, not from the field group
        // given to the constructor.
        Record record = rel.getParsedRelationRecord();

        ImmutableList.Builder<String> builder = ImmutableList.builder();
        if (record != null)
        {
            for (TemplateItem fieldOrFieldGroup : record.getFieldList())
            {
                // Only plain fields contribute text; nested field groups in the record are
                // skipped.
                if (fieldOrFieldGroup instanceof Field)
                {
                    Field f = (Field) fieldOrFieldGroup;
                    if (f.isRepeatingField())
                    {
                        List<String> values = (List<String>) rel.getRelationMap().get(f.getMapName());
                        // Repeated values collapse into one entry, so values A and B with
                        // repetition delimiter ^ become the single entry A^B.
                        builder.add(TextUtil.join(values, getRepetitionDelimiter()));
                    }
                    else
                    {
                        builder.add((String) rel.getRelationMap().get(f.getMapName()));
                    }
                }
            }
        }

        // Entries are joined with the group delimiter in template order, and the result is passed
        // through TextUtil.trimFromEnd with that same delimiter.
        return TextUtil
                .trimFromEnd(TextUtil.join(builder.build(), delimiter), delimiter);
    }

    @Override
    public Iterator<ComponentElementInfo> iterator()
    {
        return new ComponentElementIterator(this);
    }

    /**
     * Returns every occurrence of the named component: one element per value when the field
     * repeats, otherwise a single element. A name that resolves to a non-field item gives an empty
     * list.
     */
    public ImmutableList<? extends ElementInfo> getElement(String elementName)
    {
        Tuple2<TemplateItem, Integer> item = getFieldGroup().getElementWithFieldName(elementName);
        TemplateItem child = item.getFirst();

        if (child == null)
        {
            // Unknown names fall back to the parser's default field, so a lookup still produces an
            // element.
            child = EDIParser.DEFAULT_FIELD;
        }

        if (child != null)
        {
            int elementFieldNumber = item.getSecond();
            if (child instanceof Field)
            {
                Field f = (Field) child;
                Object data = getRelation().get(elementName);
                if (f.isRepeatingField())
                {
                    ImmutableList.Builder<ElementInfo> elements = ImmutableList.builder();
                    for (String value : (List<String>) data)
                    {
                        // Each value takes the next component number, so a field found at index 2
                        // with values X and Y yields components 3 and 4. The repetition is lowered
                        // by one when the composite's group repeats.
                        elements.add(new ComponentElementInfo(getSegment(), this, value,
                                fieldGroup.isRepeatingField() ? getRepetition() - 1 : getRepetition(),
                                getFieldNumber(), f, elementFieldNumber + 1));
                        elementFieldNumber += 1;
                    }
                    return elements.build();
                }
                else
                {
                    // A non-repeating component keeps the composite's repetition unchanged and the
                    // number after the field's index.
                    return ImmutableList.of(new ComponentElementInfo(getSegment(), this, (String) data, getRepetition(),
                            getFieldNumber(), f, elementFieldNumber + 1));
                }
            }
        }

        return ImmutableList.of();
    }
}
