/*
 * Steps through the list of child relations stored under one key of a relation, blocking while
 * that list is still being filled. hasNext polls the list until the slot at the current position
 * holds a value or the child is marked fully loaded. next reads that slot, advances the position
 * and rejects anything that is not a Relation.
 */
package com.norsalor.bridgegate.relation;

import com.norsalor.bridgegate.Relation;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.iterator.RichIterator;
import com.norsalor.util.log.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class RelationListIterator extends RichIterator<Relation> implements Iterator<Relation>
{
    private volatile Relation relation;
    private final String key;

    public RelationListIterator(Relation relation, String key)
    {
        this.relation = relation;
        this.key = key;
    }

    /**
     * Index of the next element to return; it grows only when next succeeds.
     */
    private int position = 0;

    @Override
    public boolean hasNext()
    {
        Object obj = relation.getData(key);
        if(obj instanceof List) {
            List<?> currentList = (List) (obj);
            int targetSize = currentList.size();
            // wait until the element at the current position is loaded or the child list is complete
            while ((targetSize <= position || currentList.get(position) == null) && !relation.isChildFullyLoaded(key)) {
                GeneralUtil.sleep(2);
                currentList = (List<?>) relation.getData(key);
                targetSize = currentList.size();
            }

            boolean flag = (position < targetSize) || ((position < currentList.size()) && relation.isChildFullyLoaded(key));
            if (!flag)
                Log.debug(this.getClass(), "Has Next is false {key=" + key + "}, {position=" + position + "}, {targetSize=" + targetSize + "},  {isFullyLoaded="+relation.isChildFullyLoaded(key)+"}");
            return flag;
        }
        // A value that is not a List, including a missing one, ends the iteration at once without
        // waiting.
        Log.debug(this.getClass(), "Has Next is false Because Obj is not list {key=" + key + "}, {position=" + position + "},  {isFullyLoaded="+relation.isChildFullyLoaded(key)+"}");
        return false;
    }

    @Override
    public Relation next()
    {

        Relation next = null;
        if (hasNext()) {

            List<?> list = (List) relation.getRelationMap().get(key);

            Object nextObj = ((List) relation.getRelationMap().get(key)).get(position);


            // A null or non-Relation slot is logged with a stack trace and raised as
            // IllegalStateException, and the position is left unchanged.
            if (nextObj instanceof Relation) {
                next = (Relation) nextObj;
                position++;
            } else {

                Log.error(this.getClass(), "Non-relation element found in relation list [" + key + "~" + position + "]" + (nextObj != null ? nextObj.getClass() : " NEXT OBJ IS NULL ~list.size="+list.size()+"~isfullyloaded="+relation.isChildFullyLoaded(key)));
                Log.error(this.getClass() , getStackTrace());
                throw new IllegalStateException("Non-relation element found in relation list [" + key + "~" + position + "]" + (nextObj != null ? nextObj.getClass() : " NEXT OBJ IS NULL  ~list.size="+list.size()+"~isfullyloaded="+relation.isChildFullyLoaded(key)));
            }

            return next;
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Captures the current call stack as text, so the error log shows where next was called from.
     */
    private String getStackTrace() {
        StringWriter sw= new StringWriter();
        new Throwable("").printStackTrace(new PrintWriter(sw));
        return sw.toString();

    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

}
