/*
 * Holds the JSON parser's position in the template: the current relation and record from the base
 * state, plus a cache of each record's children and a check for which record is the root. The copy
 * constructors share the cache and the root check, so each new state made as tokens arrive reuses
 * lookups already done. Processors call isRootElement and getChildRecord to map an object's field
 * name onto a child record.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.RecordChildCacheLoader;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.parser.ParserState;
import com.norsalor.bridgegate.parser.RecordMatcher;
import com.norsalor.bridgegate.parser.RelationHandler;
import com.norsalor.bridgegate.relation.RelationFunctions;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The state of the Json parser.
 * 
 * <p>
 * Note: The equals method not implemented on purpose. There is no currently no clear definition of
 * equality that someone could use. Natural equality (==) is what you get.
 */
public class JSONParserState extends ParserState {

    /**
     * Built by RecordChildCacheLoader in the first constructor and shared by every state derived
     * from it, so a record's children are looked up once per key.
     */
    private final LoadingCache<Record, List<TemplateItem>> children;

    private final Function<Record, Boolean> rootRecordCheck;

    public JSONParserState(TranslatorInfo translatorInfo, WFSession session,
            RelationHandler handler, Option<Relation> relation) {
        super(translatorInfo, session, handler, relation);
        this.children = CacheBuilder.newBuilder().build(
                new RecordChildCacheLoader());
        // A String OVERRIDE_ROOT_ELEMENT in the template header names the root record type; any
        // other or absent value leaves the check to the record's parent.
        Option<String> rootElement = GeneralUtil.safeCast(translatorInfo.getTemplateheader()
                        .get("OVERRIDE_ROOT_ELEMENT"), String.class);
        rootRecordCheck = isRootRecord.partiallyApply(rootElement);
    }

    public JSONParserState(JSONParserState other, Option<Relation> relation,
            Option<Record> record, RelationHandler newHandler) {
        super(other, newHandler, relation, record);
        this.children = other.children;
        this.rootRecordCheck = other.rootRecordCheck;
    }

    public JSONParserState(JSONParserState other, Option<Relation> relation) {
        // Derives the last record from the new relation, so record and relation stay in step; a
        // None relation gives a None record.
        this(other, relation, relation
                .flatMap(RelationFunctions.getRecordFromRelation), other.getRelationHandler());
    }

    private static Function2<Option<String>, Record, Boolean> isRootRecord =
            new Function2<Option<String>, Record, Boolean>() {
                @Override
                public Boolean apply(Option<String> rootElement, Record record) {
                    // For example, with no override a record whose parent is "NONE" is root; with
                    // override "CLAIM" only a record of type CLAIM is root.
                    if (rootElement.isNone()) {
                        return "NONE".equals(record.getParent());
                    } else {
                        for (String element : rootElement) {
                            return element.equals(record.getRecordType());
                        }
                    }
                    return false;
                }
            };

    public boolean isRootElement(Option<Record> record) {
        // A None record is never treated as root.
        return record
                .map(rootRecordCheck)
                .getOrElse(false);
    }

    private List<TemplateItem> getChildren(Record rec) {
        try {
            return children.get(rec);
        } catch (ExecutionException e) {
            Log.warn(getClass(),
                    "Could not retrieve children for record ["
                            + rec.getRecordType() + "]", e);
            // A loading failure is logged and this method returns null instead of a list.
            return null;
        }
    }

    /**
     * Finds a child field or record whose names include the given name, ignoring case.
     */
    public Option<TemplateItem> child(Record record, String name) {
        return CollectionUtil.find(getChildren(record), new RecordMatcher(
                ImmutableList.of(name)));
    }

    public Option<Record> getChildRecord(Record record,
            Option<String> currentName) {
        Option<Record> childRecord = None.of();
        // An absent name leaves the result None; otherwise only a matching child that is a Record
        // is returned.
        for (String name : currentName) {
            childRecord = CollectionUtil.findCast(getChildren(record),
                    new RecordMatcher(ImmutableList.of(name)), Record.class);
        }
        return childRecord;
    }
}
