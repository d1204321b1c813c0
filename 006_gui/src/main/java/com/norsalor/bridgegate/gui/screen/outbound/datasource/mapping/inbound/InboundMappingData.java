/*
 * Holds an inbound template item as a mapping target, with an optional source name and repetition
 * index, and copies that target's details onto an outbound field or one side of a condition. Both
 * map methods branch on the target type. A Field supplies its computed map name, attribute flag,
 * parent record type, parent path and index. A FieldGroup uses the source name, defaulting to
 * INTERNAL_ALL. A Record uses the source name or, when it is absent, its own record type. Any
 * other target only logs a warning after hasMapping has been set.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

public class InboundMappingData extends MappingData {

    /**
     * Decides which branch of map runs; only Field, FieldGroup and Record targets are written.
     */
    private final TemplateItem target;
    /**
     * Overrides the default map name for FieldGroup and Record targets; Field targets ignore it.
     */
    private final Option<String> source;
    /**
     * Written as the repetition index for Field and FieldGroup targets only, as null when absent.
     */
    private final Option<String> index;

    public InboundMappingData(TemplateItem target, Option<String> source, Option<String> index) {
        this.target = target;
        this.source = source;
        this.index  = index;
    }

    /**
     * With both options None, map falls back to INTERNAL_ALL for groups and to the record type for
     * records.
     */
    public InboundMappingData(TemplateItem target) {
        this(target, None.STRING, None.STRING);
    }

    // Internal source names
    public static final ImmutableList<String> validSources =
            ImmutableList.<String>builder()
                    .add("INTERNAL_ALL")
                    .add("INTERNAL_TOTAL_RECTYPE_COUNT")
                    .add("INTERNAL_CURRENT_RECTYPE_COUNT")
                    .build();

    /**
     * Function form of getIndex, usable where a Guava Function over InboundMappingData is
     * expected.
     */
    public static final Function<InboundMappingData, Option<String>> getIndex =
            new Function<InboundMappingData, Option<String>>() {
                @Override
                public Option<String> apply(InboundMappingData input) {
                    return input.getIndex();
                }
            };

    /**
     * Reads the source field directly, giving the same value as getSource.
     */
    public static final Function<InboundMappingData, Option<String>> getSourceName =
            new Function<InboundMappingData, Option<String>>() {
                @Override
                public Option<String> apply(InboundMappingData input) {
                    return input.source;
                }
            };

    @Override
    public String toString() {
        // The source option is left out of this text.
        return MoreObjects.toStringHelper(getClass().getCanonicalName())
                .add("target", target)
                .add("index",  index)
                .toString();
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.INBOUND_DATA;
    }

    public TemplateItem getTarget() {
        return target;
    }

    public Option<String> getSource() {
        return source;
    }

    public Option<String> getIndex() {
        return index;
    }

    @Override
    public void map(final Field field) {
        // Set before the type check, so it stays true even when the target type is unsupported and
        // only a warning is logged.
        field.setHasMapping(true);
        // If we reference a Field:
        if (target instanceof Field) {
            Field referencedField = (Field) target;
            Record parentRecord = referencedField.getParentRecord();
            // The record type comes from the field's parent record, and the attribute flag is true
            // only when the referenced field's attribute name is non-empty.
            field.setMapName(InboundMappingDataGenerator.getMapName(referencedField));
            field.setMappedFromAttribute(!TextUtil.isNullOrEmpty(referencedField.getAttribName()));
            field.setRecordType(parentRecord.getRecordType());
            field.setParent(referencedField.getParentStringSimple());
            setInboundRepeatingFieldProperties(field, referencedField);
            // An absent index writes null, clearing any index left on the field by an earlier
            // mapping.
            field.setMapRepetitionIndex(getIndex().getOrElse((String) null));

            // If we reference a Field Group:
        } else if (target instanceof FieldGroup) {
            FieldGroup referencedFieldGroup = (FieldGroup) target;
            // Without a source name the group maps under INTERNAL_ALL, the first of the internal
            // names above.
            field.setMapName(source.getOrElse("INTERNAL_ALL"));
            field.setRecordType(referencedFieldGroup.getRecordType());
            field.setParent(referencedFieldGroup.getParentStringSimple());
            field.setMapRepetitionIndex(getIndex().getOrElse((String) null));

            // If we reference a Record:
        } else if (target instanceof Record) {
            Record referencedRecord = (Record) target;
            // The sentinel stands for an absent source, so the record's own type becomes the map
            // name: with no source and record type HDR the map name is HDR, while a source of
            // INTERNAL_TOTAL_RECTYPE_COUNT is kept as is. No repetition index is written here.
            String sourceString = source.getOrElse("__DEFAULT_MAP_VALUE");
            String mapName = "__DEFAULT_MAP_VALUE".equals(sourceString) ? referencedRecord.getRecordType() : sourceString;
            field.setMapName(mapName);
            field.setRecordType(referencedRecord.getRecordType());
            field.setParent(referencedRecord.getParentStringSimple());

        } else {
            Log.warn(getClass(), "Invalid value for mapping: " + target);
        }
    }

    /**
     * Sets the repeating flags from the referenced inbound field and the outbound field's parent
     * loop: a non-repeating source clears both, and a repeating source always sets
     * sourceRepeatingField.
     */
    private void setInboundRepeatingFieldProperties(Field field, Field referencedField) {
        if (referencedField.isRepeatingField()) {
            // If inbound field is within a field group loop that is representing the field, we should set the "target" as the "source"(!) field,
            // i.e. set to display as a normal (non-repeating) field group.
            Loop parentLoop = field.getParentLoop();
            // A group loop that represents a repeating field already supplies the repetition, so
            // the outbound field is shown as non-repeating while its source is marked repeating.
            if (parentLoop instanceof FieldGroupLoop && ((FieldGroupLoop) parentLoop).isRepresentingRepeatingField()) {
                field.setRepeatingField(false);
                field.setSourceRepeatingField(true);
            } else {
                // If outbound template supports repeating fields we set a repeating Field.
                if (OutboundController.supportsRepeatingFields()) {
                    // When repeating fields are unsupported, repeatingField is left at whatever
                    // value it already had, not set to false.
                    field.setRepeatingField(true);
                }
                // The source field is repeating either way.
                field.setSourceRepeatingField(true);
            }
        } else { //If inbound field is not repeating field we set repeatingField & sourceRepeatingField to false.
            field.setRepeatingField(false);
            field.setSourceRepeatingField(false);
        }
    }

    /**
     * Same dispatch as the field version, but writes to the condition: true selects the first-side
     * setters and false the setters ending in 2. conditionMessage only receives hasMapping, and no
     * repeating flags are set.
     */
    @Override
    public void map(final Condition conditionNetwork, final ConditionalFields conditionMessage, boolean isCopyOfCondNetworkSet) {

        conditionMessage.hasMapping = true;

        // If we reference a Field:
        if (target instanceof Field) {
            Field referencedField = (Field) target;
            Record parentRecord = referencedField.getParentRecord();

            // Each branch writes the same properties to exactly one side, leaving the other side's
            // values untouched.
            if (isCopyOfCondNetworkSet) {
                conditionNetwork.setMapName(InboundMappingDataGenerator.getMapName(referencedField));
                conditionNetwork.setMappedFromXMLAttribute(!TextUtil.isNullOrEmpty(referencedField.getAttribName()));
                conditionNetwork.setRecordType(parentRecord.getRecordType());
                conditionNetwork.setParentString(referencedField.getParentStringSimple());
                conditionNetwork.setMapRepetitionIndex(getIndex().getOrElse((String) null));
            } else {
                conditionNetwork.setMapName2(InboundMappingDataGenerator.getMapName(referencedField));
                conditionNetwork.setMappedFromXMLAttribute2(!TextUtil.isNullOrEmpty(referencedField.getAttribName()));
                conditionNetwork.setRecordType2(parentRecord.getRecordType());
                conditionNetwork.setParentString2(referencedField.getParentStringSimple());
                conditionNetwork.setMapRepetitionIndex2(getIndex().getOrElse((String) null));
            }

            // If we reference a Field Group:
        } else if (target instanceof FieldGroup) {
            FieldGroup referencedFieldGroup = (FieldGroup) target;
            if (isCopyOfCondNetworkSet) {
                conditionNetwork.setMapName(source.getOrElse("INTERNAL_ALL"));
                conditionNetwork.setRecordType(referencedFieldGroup.getRecordType());
                conditionNetwork.setParentString(referencedFieldGroup.getParentStringSimple());
                conditionNetwork.setMapRepetitionIndex(getIndex().getOrElse((String) null));
            } else {
                conditionNetwork.setMapName2(source.getOrElse("INTERNAL_ALL"));
                conditionNetwork.setRecordType2(referencedFieldGroup.getRecordType());
                conditionNetwork.setParentString2(referencedFieldGroup.getParentStringSimple());
                conditionNetwork.setMapRepetitionIndex2(getIndex().getOrElse((String) null));
            }

            // If we reference a Record:
        } else if (target instanceof Record) {
            Record referencedRecord = (Record) target;

            // The sentinel is resolved once and reused for whichever side is written; as in the
            // field version, record targets get no repetition index.
            String sourceString = source.getOrElse("__DEFAULT_MAP_VALUE");
            if (isCopyOfCondNetworkSet) {
                String mapName = "__DEFAULT_MAP_VALUE".equals(sourceString) ? referencedRecord.getRecordType() : sourceString;
                conditionNetwork.setMapName(mapName);
                conditionNetwork.setRecordType(referencedRecord.getRecordType());
                conditionNetwork.setParentString(referencedRecord.getParentStringSimple());
            } else {
                String mapName2 = "__DEFAULT_MAP_VALUE".equals(sourceString) ? referencedRecord.getRecordType() : sourceString;
                conditionNetwork.setMapName2(mapName2);
                conditionNetwork.setRecordType2(referencedRecord.getRecordType());
                conditionNetwork.setParentString2(referencedRecord.getParentStringSimple());
            }
        } else {
            // Nothing on the condition changes here except the hasMapping flag already set above.
            Log.warn(getClass(), "Invalid value for mapping: " + target);
        }
    }
}
