package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.inbound;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.GeneralUtil;

import java.util.Collections;
import java.util.List;

/**
 * Builds inbound-side mapping data for conditions, fields and loops by locating the matching item
 * in the inbound template's record hierarchy.
 */
public class InboundMappingDataGenerator {
    private static final Function<String,String> defaultToNone = new Function<String, String>() {
        @Override
        public String apply(String input) {
            // Null or empty parent strings become "NONE", which getParentRecord skips as a leading
            // path element.
            return TextUtil.isNullOrEmpty(input)?"NONE":input;
        }
    };

    /**
     * Fold step for walking a path: once a lookup yields none, every later step stays none.
     */
    private static final Function2<Option<Record>,String,Option<Record>> getChildRecord = new Function2<Option<Record>, String, Option<Record>>() {

        @Override
        public Option<Record> apply(Option<Record> record, String childName) {
            return record.flatMap(InboundMappingDataGenerator.getChildRecord(childName));
        }
    };

    private static Function<Record,Option<Record>> getChildRecord(final String childName) {
        return new Function<Record, Option<Record>>() {
            @Override
            public Option<Record> apply(Record input) {
                // Returns the first child record whose record type equals childName; later
                // duplicates of the same type are never reached.
                return CollectionUtil.find(input.getChildRecords(), new Predicate<Record>() {
                    @Override
                    public boolean apply(Record input) {
                        return childName.equals(input.getRecordType());
                    }
                });
            }
        };
    };

    public static Option<MappingData> generate(Condition cond, InboundTemplateMaintenance inbound, boolean forMappingOne) {
        return generate(cond,inbound,forMappingOne,false);
    }

    public static Option<MappingData> generate(Condition cond, InboundTemplateMaintenance inbound, boolean forMappingOne, boolean autoCorrect) {
        // Option is iterated as zero or one element, so the loop body runs at most once and
        // returns immediately.
        for (TemplateItem target : getMappedItem(cond, inbound, forMappingOne, autoCorrect)) {
            // The map name and index match the mapping that the target was looked up with.
            Option<String> mapName = Option.of(forMappingOne ? cond.getMapName() : cond.getMapName2());
            MappingData data = new InboundMappingData(target, mapName, Option.of(forMappingOne ? cond.getMapRepetitionIndex() : cond.getMapRepetitionIndex2()));
            return Some.of(data);
        }
        return None.of();

    }

    public static Option<MappingData> generate(Field f, InboundTemplateMaintenance inbound) {
        return generate(f,inbound,false);
    }

    public static Option<MappingData> generate(Field f, InboundTemplateMaintenance inbound, boolean autoCorrect) {
        for (TemplateItem target : getMappedItem(f, inbound, autoCorrect)) {
            Option<String> mapName = Option.of(f.getMapName());
            MappingData data = new InboundMappingData(target, mapName, Option.of(f.getMapRepetitionIndex()));
            return Some.of(data);
        }
        return None.of();
    }

    public static Option<MappingData> generate(Loop l, InboundTemplateMaintenance inbound) {
        return generate(l,inbound,false);
    }

    public static Option<MappingData> generate(Loop l, InboundTemplateMaintenance inbound, boolean autoCorrect) {
        for (TemplateItem target : getMappedItem(l, inbound, autoCorrect)) {
            // A loop source name is kept only when it is in validSources; otherwise the mapping
            // data carries no name.
            MappingData data = new InboundMappingData(target,
                    Option.of(l.getLoopSourceName()).filter(Functions.in(InboundMappingData.validSources)),
                    Option.of(l.getMapRepetitionIndex()));
            return Some.of(data);
        }
        return None.of();
    }

    private static Option<TemplateItem> getMappedItem(Condition cond, InboundTemplateMaintenance inbound, boolean forMappingOne, boolean autoCorrect) {


        // Both the record type and the map name must be non-null before any lookup happens; either
        // one missing gives none.
        for (String recordType : Option.of((forMappingOne ? cond.getRecordType() : cond.getRecordType2()))) {
            for (String mapName : Option.of((forMappingOne ? cond.getMapName() : cond.getMapName2()))) {
                String parentString = (forMappingOne?cond.getParentString():cond.getParentString2());
                return getMappedItem(parentString, recordType, mapName, inbound, autoCorrect);
            }
        }
        return None.of();
    }

    private static Option<TemplateItem> getMappedItem(Field f, InboundTemplateMaintenance inbound, boolean autoCorrect) {
        for (String recordType : Option.of(f.getRecordType())) {
            for (String mapName : Option.of(f.getMapName())) {
                String parentString = f.getParent();
                return getMappedItem(parentString, recordType, mapName, inbound, autoCorrect);
            }
        }
        return None.of();
    }

    /**
     * Returns the template item mapped via inbound data for the given input.
     * In case we have issues finding the mapping we can switch on autocorrecting to increase
     * the chance of finding a correct item mapped.
     * <p>Autocorrecting retries with a trailing delimiter removed from the parent string, or with the
     * parent string reversed when it ends in NONE, and finally searches the whole body.
     *
     * @param parentString path of records to look up from the root, or null if looking at the root
     * @param recordType recordtype of the item to look for
     * @param mapName name of the field or records attribute being looked for
     * @param inbound the inbound template reference
     * @param autoCorrect whether to attempt to correct the parentString value if no match initially found
     * @return the mapped item in the record hierarchy if it could be found
     */
    private static Option<TemplateItem> getMappedItem(String parentString, String recordType, String mapName, InboundTemplateMaintenance inbound, boolean autoCorrect ) {
        // The plain lookup is never tried when autoCorrect is on; only the trimmed path, the
        // reversed path and then a whole-body search are attempted.
        if (autoCorrect) {
            Option<TemplateItem> tempItem = None.of();
            if (tempItem.isNone()) {
                if (parentString!=null && parentString.endsWith("\u001e")) {
                    tempItem = getMappedItem(inbound, parentString.substring(0, parentString.lastIndexOf("\u001e")), recordType, mapName);
                }
            }
            if (tempItem.isNone()) {
                if (parentString!=null && parentString.endsWith("\u001eNONE")) {
                    tempItem = getMappedItem(inbound, reverseDelimitedString(parentString, "\u001e"), recordType, mapName);
                }
            }
            if (tempItem.isNone()) {
                // Last resort: search the whole body for the record type and map name, ignoring
                // the path.
                tempItem = inbound.getBody().find(recordType, mapName);
            }
            return tempItem;
        } else {
            // A null parent string means the lookup starts at the root body; getParentRecord must
            // not receive null.
            return parentString==null?inbound.getBody().find(recordType, mapName):getMappedItem(inbound,parentString,recordType, mapName);
        }
    }

    /**
     * Returns the template item mapped via inbound data for the given input.
     * In case we have issues finding the mapping we can switch on autocorrecting to increase
     * the chance of finding a correct item mapped.
     * <p/>
     * <p>Autocorrecting retries with a trailing delimiter removed from the parent string, or with the
     * parent string reversed when it ends in NONE.
     *
     * @param l loop item that we are looking for
     * @param inbound template data on inbound side
     * @param autoCorrect whether to attempt to correct the parentString value if no match initially found
     * @return the mapped item in the inbound template
     */
    private static Option<TemplateItem> getMappedItem(Loop l, InboundTemplateMaintenance inbound, boolean autoCorrect) {
        Option<TemplateItem> result = None.of();
        // A null parent string becomes "NONE"; the outer Option is therefore always some, and the
        // loop's type is used only when defaultToNone yields null.
        Option<String> parentName = Option.of(Option.of(l.getParentString()).map(defaultToNone).getOrElse(l.getType()));
        Option<String> sourceMapName = Option.of(l.getLoopSourceName());

        for (String parent : parentName) {
            // Record loop controls look up by source type rather than loop type, with no
            // autocorrect.
            if ("RECORD_LOOP_CONTROL".equals(l.getType())) {
                for (String mapName : sourceMapName) {
                    result = getMappedItem(inbound, parent, l.getSourceType(), mapName);
                }
            } else {
                for (String mapName : Option.of(l.getLoopSourceName())) {
                    Option <TemplateItem>  tempItem = None.of();
                    if (InboundMappingData.validSources.contains(l.getLoopSourceName())) {
                        // Unlike the string-based overload, no uncorrected lookup or whole-body
                        // search happens here; if neither rewrite applies the result is none.
                        if (autoCorrect) {

                            if (tempItem.isNone()) {
                                if (parent!=null && parent.endsWith("\u001e")) {
                                    tempItem = getMappedItem(inbound, parent.substring(0, parent.lastIndexOf("\u001e")), l.getType(), mapName);
                                }
                            }
                            if (tempItem.isNone()) {
                                if (parent!=null && parent.endsWith("\u001eNONE")) {
                                    tempItem = getMappedItem(inbound, reverseDelimitedString(parent, "\u001e"), l.getType(), mapName);
                                }
                            }
                        } else {
                            tempItem = getMappedItem(inbound,parent,l.getType(), mapName);
                        }

                    } else {
                        // record mapping takes priority over field mapping for loops
                        if (autoCorrect) {

                            if (tempItem.isNone()) {
                                if (parent!=null && parent.endsWith("\u001e")) {
                                    // The record lookup wins; the item lookup is evaluated eagerly
                                    // anyway and used only as the fallback.
                                    tempItem = getMappedRecord(inbound, parent.substring(0, parent.lastIndexOf("\u001e")), mapName).orElse(getMappedItem(inbound, parent.substring(0, parent.lastIndexOf("\u001e")), l.getType(), mapName));
                                }
                            }
                            if (tempItem.isNone()) {
                                if (parent!=null && parent.endsWith("\u001eNONE")) {
                                    tempItem = getMappedRecord(inbound, reverseDelimitedString(parent, "\u001e"), mapName).orElse(getMappedItem(inbound, reverseDelimitedString(parent, "\u001e"), l.getType(), mapName));
                                }
                            }
                        } else {
                            tempItem = getMappedRecord(inbound,parent,mapName).orElse(getMappedItem(inbound,parent,l.getType(),mapName));
                        }
                    }

                    // Returns after the first and only map name, so result is returned only for
                    // record loop controls or a null source name.
                    return tempItem;
                }
            }
        }
        return result;
    }

    /**
     * Returns an item from the record at the given parent path, given its type/name.
     *
     * @param inbound information from the inbound template
     * @param parentString note this is delimited by \u001e
     * @param recordType the type level of the record being requested
     * @param mapName name of the item being requested
     * @return the item information as specified from the inbound template
     */
    private static Option<TemplateItem> getMappedItem(InboundTemplateMaintenance inbound, String parentString, String recordType, String mapName) {
        for (Record grandparent : getParentRecord(parentString, inbound)) {
            // Falls back to the path's record itself when it has no record of the requested type.
            Record parent = Option.of(grandparent.getRecordByType(recordType)).getOrElse(grandparent);
            if (InboundMappingData.validSources.contains(mapName)) {
                // A valid-source map name maps to the record as a whole rather than to one of its
                // children.
                return GeneralUtil.upCast(parent,TemplateItem.class);
            } else {
                return Option.of(parent.getChild(mapName));
            }
        }
        return None.of();
    }

    private static Option<TemplateItem> getMappedRecord(InboundTemplateMaintenance inbound, String parentString, String mapName) {
        return (getParentRecord(parentString, inbound).flatMap(getChildRecord(mapName)).flatMap(Functions.to(TemplateItem.class)));
    }

    /**
     * Walks the record hierarchy from the body along the given path; a leading NONE is skipped.
     *
     * @param parents note: this string is delimited by \u001e
     * @param inbound the inbound template reference
     * @return the record at the end of the path, if found
     */
    private static Option<Record> getParentRecord(String parents, InboundTemplateMaintenance inbound) {
        // Splitter.on never yields an empty list, even for "", so the empty branch does not run
        // for split input; a null string would throw here.
        List<String> parentList = FluentIterable.from(Splitter.on("\u001e").split(parents)).toList();
        Record records = inbound.getBody();
        Option<Record> parent;
        if (parentList.isEmpty()) {
            parent = None.of();
        } else {
            List<String> properParents = parentList.get(0).equals("NONE")?parentList.subList(1, parentList.size()):parentList;
            parent = CollectionUtil.foldLeft(Some.of(records),
                    properParents,
                    getChildRecord);
        }
        return parent;
    }

    /**
     * Precedence: map name, then attribute name, then element name, then field name; empty strings
     * count as absent.
     */
    public static String getMapName(Field f) {
        String mapName;
        if (TextUtil.isNullOrEmpty(f.getMapName())) {
            if (TextUtil.isNullOrEmpty(f.getAttribName())) {
                if (TextUtil.isNullOrEmpty(f.getElementName())) {
                    mapName = f.getName();
                } else {
                    mapName = f.getElementName();
                }
            } else {
                mapName = f.getAttribName();
            }
        } else {
            mapName = f.getMapName();
        }
        return mapName;
    }

    private static String reverseDelimitedString(String _string, String delim) {
        StringBuilder sb = new StringBuilder();

        // The parts are reversed and rejoined with the same delimiter, e.g. "A|B|C" becomes
        // "C|B|A".
        List<String> parts = (new com.norsalor.util.Splitter(delim)).apply(_string);
        Collections.reverse(parts);
        for (String item : parts) {
            if(sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(item);
        }

        return sb.toString();
    }

}
