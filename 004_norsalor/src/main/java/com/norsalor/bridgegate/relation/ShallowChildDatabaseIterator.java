/*
 * Yields the immediate children under one key, first from a snapshot taken at construction and
 * then, once that is drained, from further sub-query results fetched through the first child's
 * database data handler. The first Relation taken from the snapshot becomes root, which carries
 * the saved sub-query and the handler. When no further result comes back, root's sub-query flag
 * and saved query are cleared, so later calls fetch nothing more.
 */
package com.norsalor.bridgegate.relation;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.iterator.RichIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ShallowChildDatabaseIterator extends RichIterator<Relation> implements Iterator<Relation>
{
	private Relation root = null;
    private Relation next;
    private final Iterator<?> alreadyRetrieved;

    public ShallowChildDatabaseIterator(Relation relation, String key)
    {
        Object obj = relation.getData(key);

        if(obj instanceof List) {
            List<?> children = (List<?>) obj;
            // Copies the list, so elements added to it afterwards are not seen by this iterator.
            alreadyRetrieved = ImmutableList.copyOf(children).iterator();
        } else {
            // When the key does not hold a list, at most the single child found by type is
            // returned.
            Relation first = relation.getChildByTypePatiently(key);
            if(first != null)
                alreadyRetrieved = ImmutableList.of(first).iterator();
            else
                alreadyRetrieved = ImmutableList.of().iterator();
        }
    }

    @Override
    public boolean hasNext()
    {
        // Skips non-Relation elements; next stays set across repeated hasNext calls until next()
        // clears it.
        while(next == null && alreadyRetrieved.hasNext()) {
            Object tmp = alreadyRetrieved.next();
            if(tmp instanceof Relation) {
                next = (Relation) tmp;
                if(root == null && next != null){
                	root = next;
                }
            }
        }

        if( next == null  && root != null && root.getSavedSubQuery() != null && root.getDatabaseDataHandler() != null) {
        	next = root.getDatabaseDataHandler().getNextSubQueryResult(root, false);
        	int queryNum = root.getRecordNumber();
        	// Only record numbers up to 6 get an entry, stored in the handler's sub-query log
        	// under the number plus one.
        	if (queryNum <= 6) {
        		long recCnt =  root.getRecordCount();
        		String logMsg = "<br>\n"+ LocalizedText.encodeKey("INBOUND_GEN_QUERY_")+
        				root.getSavedSubQuery().toString()+"<br>\n"+LocalizedText.encodeKey("RESULT_SET_CNT_")+
        				recCnt;
        		root.getDatabaseDataHandler().getSubQueryLog().put(new Integer(queryNum+1), logMsg);

        	}
        }
        if( root != null && next == null ) {
        	root.setHasSubQry(false);
            root.setSavedSubQuery(null);

        }

        return next != null;
    }

    @Override
    public Relation next()
    {
        if(hasNext()) {
            Relation ret = next;
            next = null;
            return ret;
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
