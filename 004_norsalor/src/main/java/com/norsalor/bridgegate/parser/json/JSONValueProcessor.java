package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.function.Function0;

/**
 * A processor for handling values.
 */
public abstract class JSONValueProcessor implements JSONTokenProcessor {
    /**
     * Process a JSON token.
     * @param state current {@link JSONParserState}.
     * @param token the token holding the current names and value.
     * @return A new {@link JSONParserState}.
     */
    @Override
    public JSONParserState process(JSONParserState state, final BridgeGateJsonToken token) {
        // Ignore?
        if (state.isIgnore()) {
            // An ignored token leaves the state untouched, so no relation map is written.
            return state;
        }

        // Update the JSONParserState.
        return new JSONParserState(
            state, state.getRelation().some(new Function<Relation, Option<Relation>>() {
                // Runs only when the state holds a relation; a state without one yields a new
                // state whose relation is None.
                @Override
                public Option<Relation> apply(final Relation relation) {
                    // Record parsed for the current relation.
                    Record rec = relation.getParsedRelationRecord();

                    /*
                     * Write the current value.  The value may be written for
                     * several names and child fields.
                     */
                    for (String name : token.getCurrentName()) {
                        // One name can match several template items, and each matching field
                        // receives the same value.
                        for (TemplateItem child : state.child(rec, name)) {
                            /*
                             * Child element found within the current relation?  If found,
                             * then the value may be added to this relation.
                             */
                            if (child != null && child instanceof Field) {
                                // Only Field items take a value; any other TemplateItem matched by
                                // the name is skipped.
                                final Field f = (Field) child;

                                // Apply formatting to the value
                                Object value = createDataFormatter(state, f).format(
                                    token.getValue(), (Field) child
                                ).getValue();
                                // A null result from the formatter means nothing is written, so an
                                // existing entry under the map name is kept.
                                if (value != null) {
                                    /*
                                     * Repeating field?  If this is a repeating field, then
                                     * we need to create a new child relation.
                                     */
                                    if (f.isRepeatingField()) {
                                        // Create a child relation.
                                        Relation fieldRelation = new Relation();

                                        // Set the node name of the child relation.
                                        fieldRelation.setType(f.getMapName());

                                        // Add to the relation map.
                                        fieldRelation.getRelationMap().put(f.getMapName(), value);

                                        // Set the parent relation.
                                        fieldRelation.setParentRelation(relation);

                                        // Set the parent relation type.
                                        fieldRelation.setParentType(relation.getType());

                                        // Add the relation to the parent relation.
                                        relation.addRelation(fieldRelation);
                                    } else {
                                        // Insert value into the current relation
                                        relation.getRelationMap().put(f.getMapName(), value);
                                    }
                                } // if (value != null)
                            } // if (child != null)
                        } // for (TemplateItem child : ...
                    } // for (String name : token.getCurrentName())

                    // The same relation is returned after being changed in place, not a copy.
                    return Some.of(relation);
                }

            }).none(new Function0<Option<Relation>>() {
                @Override
                public Option<Relation> apply() {
                    return None.of();
                }
            })
        );
    }

    /**
     * Subclasses choose how a token value is formatted for a given field; the returned formatter
     * is used once per matching field.
     */
    protected abstract DataFormatter createDataFormatter(
        JSONParserState state, Field child
    );
}
