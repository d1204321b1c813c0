/*
 * Picks the iterator for a relation's immediate children. For one key it returns a database-backed
 * iterator when the first child has a pending sub-query and a list iterator otherwise. For all
 * keys it flat-maps the key iterator through that per-key build.
 */
package com.norsalor.bridgegate.relation;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Relation;
import com.norsalor.util.iterator.RichIterator;

import java.util.Iterator;

public class ShallowChildIteratorBuilder
{
    public static RichIterator<Relation> build(final Relation relation)
    {
        return new RelationKeyIterator(relation).flatMap(new Function<String, Iterator<Relation>>() {
            @Override
            public Iterator<Relation> apply(String input)
            {
                return build(relation, input);
            }
        });
    }

    public static RichIterator<Relation> build(Relation relation, String mapName)
    {
        Relation firstChild = relation.getChildByTypePatiently(mapName);
        if(firstChild != null && firstChild.isHasSubQry())
            return new ShallowChildDatabaseIterator(relation, mapName);
        else
            return new RelationListIterator(relation, mapName);
    }
}
