/*
 * Lists the keys of a relation whose values hold child relations, waiting while the relation is
 * still loading. Each scan collects unseen keys into a batch. When the batch is used up and the
 * relation was not yet fully loaded, hasNext pauses and scans again. Keys returned by next are
 * kept in a set, so later scans skip them and no key is returned twice.
 */
package com.norsalor.bridgegate.relation;

import com.norsalor.bridgegate.Relation;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.iterator.RichIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class RelationKeyIterator extends RichIterator<String> implements Iterator<String>
{
    private final Relation relation;
    private final Set<String> alreadyProcessed;
    private Iterator<String> keyIterator;
    private String key;
    private boolean fullyLoaded;

    public RelationKeyIterator(Relation relation)
    {
        this.relation = relation;
        alreadyProcessed = new HashSet<>();
        keyIterator = keyIterator();
    }

    private Iterator<String> keyIterator()
    {
        List<String> keys = new ArrayList<>();
        fullyLoaded = relation.isFullyLoaded();
        for(String key : relation.getKeys())
        {
            if(!alreadyProcessed.contains(key)) {
                Object obj = relation.getRelationMap().get(key);
                // A list value counts only if it is non-empty and its first element is a Relation;
                // an empty list is skipped on this scan but can be picked up by a later one.
                if (obj instanceof List) {
                    List<?> l = (List<?>) obj;
                    if (!l.isEmpty() && l.get(0) instanceof Relation)
                        keys.add(key);
                } else if (obj instanceof Relation) {
                    keys.add(key);
                }
            }
        }

        return keys.iterator();
    }

    @Override public boolean hasNext()
    {
        while(!keyIterator.hasNext() && !fullyLoaded) {
            GeneralUtil.sleep(2);
            keyIterator = keyIterator();
        }

        return keyIterator.hasNext();
    }

    @Override public String next()
    {
        alreadyProcessed.add(key);

        if(hasNext()) {
            key = keyIterator.next();
            alreadyProcessed.add(key);
            return key;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
