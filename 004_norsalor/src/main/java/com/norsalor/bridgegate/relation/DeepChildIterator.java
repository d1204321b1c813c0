/*
 * Yields the relations reached by following a key path below one relation: the first key picks the
 * immediate children through ShallowChildIteratorBuilder, and each child's childrenIterator is
 * asked for the rest of the path, with the results chained one child after another. Only hasNext
 * moves on to the next child, so callers must call hasNext before each next.
 */
package com.norsalor.bridgegate.relation;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Relation;
import com.norsalor.util.iterator.RichIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DeepChildIterator extends RichIterator<Relation> implements Iterator<Relation>
{
    private final List<String> path;
    private final Iterator<Relation> children;
    private Iterator<Relation> childIterator;

    public DeepChildIterator(Relation rel, List<String> childPath)
    {
        if(rel == null || childPath == null || childPath.isEmpty())
            throw new IllegalArgumentException();

        // A subList view of the caller's list, so childPath must not be structurally changed while
        // this iterator is in use; for the path [a, b] this holds [b].
        path = childPath.subList(1, childPath.size());
        children = ShallowChildIteratorBuilder.build(rel, childPath.get(0));
        childIterator = Lists.<Relation>newArrayList().iterator();
    }

    @Override
    public boolean hasNext()
    {
        // loop through all immediate children until you find one with a child
        while(!childIterator.hasNext() && children.hasNext()) {
            Relation nextChild = children.next();
            childIterator = nextChild.childrenIterator(path);
        }

        return childIterator.hasNext();
    }

    @Override
    public Relation next()
    {
        if(childIterator.hasNext())
            return childIterator.next();
        else
            throw new NoSuchElementException();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
