/*
 * Handles the end of a JSON object by leaving an ignored section, or else by closing the current
 * relation and record. Each completed root relation is delivered to the relation handler here,
 * when its end token arrives.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.util.RelationUtil;
import com.norsalor.util.log.Log;

/**
 * Processing the end of an object.
 * <p>
 * Completes a record and replaces the current record by its parent. Handles state update for
 * ignoring.
 * 
 */
public class JSONEndObjectProcessor implements JSONTokenProcessor {

    @Override
    public JSONParserState process(final JSONParserState state,
            final BridgeGateJsonToken token) {
        // While ignoring, an end of object only pops the ignore stack; finishIgnore throws if the
        // popped name differs from the token's name, and an absent name counts as empty.
        if (state.isIgnore()) {
            state.finishIgnore(token.getCurrentName().getOrElse(""));
            return state;
        } else {
            // Otherwise the state moves up one level: the relation becomes its parent and the last
            // record becomes the parent of the last record.
            return new JSONParserState(state, state.getRelation()
                    .some(new Function<Relation, Option<Relation>>() {
                        @Override
                        public Option<Relation> apply(Relation input) {
                            // A relation with no parent is the root: it is padded with empty
                            // relations, handed to the relation handler, and the state's relation
                            // becomes None, so the next object starts a new root.
                            if (input.getParentRelation() == null) {
                                Relation adjustedForRoot = RelationUtil.addEmptyRelationsToRoot(input);
                                state.getRelationHandler().apply(adjustedForRoot);
                                return None.of();
                            }
                            return Some.of(input.getParentRelation());
                        }
                    }).none(new Function0<Option<Relation>>() {
                        @Override
                        public Option<Relation> apply() {
                            // Closing when no relation is open is only logged; the resulting state
                            // has no relation.
                            Log.warn(getClass(),
                                    "Closing an unopened relation: "
                                            + token.getCurrentName()
                                            .getOrElse(""));
                            return None.of();
                        }
                    }), state.getLastRecord().flatMap(
                    Functions.getParentRecord), state.getRelationHandler());
        }
    }
}
