/*
 * Walks a relation tree in pre-order: the starting relation comes first, then each immediate
 * child's whole subtree, each walked by a nested iterator of this class that hasNext creates
 * lazily. For a root R with children A (which has child B) and C, the order is R, A, B, C. The
 * stop predicate is tested on a relation only after that relation has been returned, so a matching
 * relation is still yielded but its descendants are not.
 */
package com.norsalor.bridgegate.relation;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.util.iterator.RichIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class DepthFirstRelationIterator extends RichIterator<Relation> implements Iterator<Relation>
{
    private final Relation relation;
    private final Iterator<Relation> childIterator;
    private boolean sentSelf;
    private Iterator<Relation> deepIterator;
    private final Predicate<Relation> stopCondition;

    public DepthFirstRelationIterator(Relation relation)
    {
        this.relation = relation;
        childIterator = ShallowChildIteratorBuilder.build(relation);
        sentSelf = false;
        deepIterator = ImmutableList.<Relation>of().iterator();
        // The default predicate never stops, so the whole tree is walked.
        stopCondition = Functions.alwaysFalse();
    }

    public DepthFirstRelationIterator(Relation root, Predicate<Relation> stopCondition)
    {
        this.relation = root;
        childIterator = ShallowChildIteratorBuilder.build(root);
        sentSelf = false;
        deepIterator = ImmutableList.<Relation>of().iterator();
        this.stopCondition = stopCondition;
    }

    @Override
    public boolean hasNext()
    {
        if(!sentSelf)
            return true;

        if(stopCondition.apply(relation))
            return false;

        // Replaces a used-up subtree iterator with one for the next child until a non-empty
        // subtree is found or the children run out.
        while(!sentSelf || (!deepIterator.hasNext() && childIterator.hasNext()))
            deepIterator = new DepthFirstRelationIterator(childIterator.next(), stopCondition);

        return deepIterator.hasNext();
    }

    @Override
    public Relation next()
    {
        if(!sentSelf) {
            sentSelf = true;
            return relation;
        } else if (hasNext()) {
            return deepIterator.next();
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
