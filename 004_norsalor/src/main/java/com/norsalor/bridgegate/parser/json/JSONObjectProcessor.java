/*
 * Handles the start of a JSON object by finding the template record it maps to and opening a
 * relation for it under the current one. At top level the record is the body record; deeper down
 * it is the last record's child matching the token's field name. Objects with no matching record
 * are ignored until their end, and entering the root record can first hand the relation built so
 * far to the relation handler as a header.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.handler.json.JSONRelationHandler;
import com.norsalor.util.GeneralUtil;

/**
 * Processing the start of a parser object.
 * <p>
 * Usually this will add a relation.
 * 
 */
public class JSONObjectProcessor implements JSONTokenProcessor {

    @Override
    public JSONParserState process(JSONParserState state,
            BridgeGateJsonToken token) {
        // Inside an ignored section nested objects are pushed too, so each later end of object
        // pops a matching name.
        if (state.isIgnore()) {
            state.ignore(token.getCurrentName().getOrElse(""));
            return state;
        } else {
            Option<Record> record = getRecordForToken(state, token);
            // Determine whether we entered a root element
            // if so, add attributes to ongoing template part
            if (state.isRootElement(record)) {
                // Only a JSONRelationHandler with no header yet takes the current relation as its
                // header; the state then restarts with no relation, so the root record opens a new
                // top-level relation.
                for (JSONRelationHandler handler : GeneralUtil.safeCast(state.getRelationHandler(), JSONRelationHandler.class)) {
                    if (handler.headerOption.isNone()) {
                        for (Relation current : state.getRelation()) {
                            JSONRelationHandler newHandler = handler.withHeaderRelation(current);
                            state = new JSONParserState(state, None.of(),
                                    state.getLastRecord(), newHandler);
                        }
                    }
                }
            } else if (record.isNone()) {
                // An object with no matching record starts ignoring; with a None record,
                // buildRelation keeps the parent relation unchanged.
                state.ignore(token.getCurrentName().getOrElse(""));
            }
            Option<Relation> relation = buildRelation(state.getRelation(),
                    record);
            return new JSONParserState(state, relation);
        }
    }

    /**
     * Without a parent the record alone yields a new relation, or None when there is no record;
     * with a parent, a new child relation is linked both ways and takes the parent's type, and
     * when there is no record the parent itself is returned.
     */
    private Option<Relation> buildRelation(Option<Relation> parentOption,
            Option<Record> record) {
        if (parentOption.isNone()) {
            return record.map(Functions.newRelation);
        }
        for (Relation parent : parentOption) {
            {
                for (Relation child : record
                        .map(Functions.newRelation)) {
                    parent.addRelation(child);
                    child.setParentRelation(parent);
                    child.setParentType(parent.getType());
                    return Some.of(child);
                }
                return Some.of(parent);
            }
        }
        return None.of();
    }

    private Option<Record> getRecordForToken(final JSONParserState state,
            final BridgeGateJsonToken token) {
        // With no last record the object is at top level and maps to the body record.
        if (state.getLastRecord().isNone()) {
            return Option.of(state.getTranslatorInfo().getBodyRecord());
        } else {
            Option<Record> childRecord = state.getLastRecord().flatMap(
                    new Function<Record, Option<Record>>() {
                        @Override
                        public Option<Record> apply(Record input) {
                            return state.getChildRecord(input, token.getCurrentName());
                        }
                    });
            return childRecord;
        }
    }
}
