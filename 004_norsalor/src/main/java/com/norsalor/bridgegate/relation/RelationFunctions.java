/*
 * Holds one shared function that wraps a relation's parsed record in an Option, for code that maps
 * relations to their records.
 */
package com.norsalor.bridgegate.relation;

import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function;

import javax.annotation.Nullable;

public class RelationFunctions
{
    public static Function<Relation, Option<Record>> getRecordFromRelation = new Function<Relation, Option<Record>>() {
        @Override
        public Option<Record> apply(@Nullable Relation input)
        {
            return Option.of(input.getParsedRelationRecord());
        }
    };
}
