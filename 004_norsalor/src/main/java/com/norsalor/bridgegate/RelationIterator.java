/*
 * Picks an iterator over relations of a requested type, starting from a parent relation and an
 * optional parent path, and wraps it as a read-only RelationIterator. build resolves the path into
 * a lineage list through RelationUtil. It then searches by type alone, takes direct children,
 * takes the parent itself, or walks the parent's or grandparent's children along that lineage.
 * Callers get results only through build.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Predicate;
import com.norsalor.bridgegate.relation.DepthFirstRelationIterator;
import com.norsalor.bridgegate.relation.ShallowChildIteratorBuilder;
import com.norsalor.bridgegate.util.RelationUtil;
import com.norsalor.util.iterator.DelegateIterator;
import com.norsalor.util.iterator.IteratorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RelationIterator extends DelegateIterator<Relation> implements Iterator<Relation>, Serializable {
	private static final long serialVersionUID = 5L;
	
	/**
	 * Matches a relation when its getType() result is == to the stored type string. build passes
	 * it to the depth-first walk and also filters that walk's output with it.
	 */
	private static class TypePredicate implements Predicate<Relation> {
		private final String type;
		
		public TypePredicate(final String type) {
			this.type = type;
		}

		@Override
		public boolean apply(final Relation input) {
			return input.getType() == type;
		}
		
	}

	/**
	 * Same as the four-argument form with doSingle set to true, so a parent whose own lineage
	 * matches yields only itself.
	 */
	public static RelationIterator build(final Relation parent, final String type, final String parentString) {
		return build(parent, type, parentString, true);
	}
	
	/**
	 * Cases are tried in order: no lineage means a search by type; a parentString naming the
	 * parent's own type means its direct children; a lineage equal to the parent's full lineage
	 * means the parent or its siblings; anything else is resolved below the parent. A non-null
	 * parent is needed, since every case reads its type.
	 */
	public static RelationIterator build(final Relation parent, final String type, final String parentString, final boolean doSingle) {
        Iterator<Relation> tmp = null;
        List<String> parents = new ArrayList<>();
        // A null or empty parentString leaves the lineage empty, which selects the search by type
        // alone.
        if (parentString != null && !parentString.isEmpty()) {
            parents = RelationUtil.getLineage(parentString, type);
        }
        if (parents.isEmpty()) {
            // When the parent already has the requested type, it is the only result and nothing
            // below it is visited.
            if (type == parent.getType()) {
                tmp = IteratorUtil.single(parent);
            } else {
            	final Predicate<Relation> p = new TypePredicate(type);
                tmp = new DepthFirstRelationIterator(parent, p).filter(p);
            }
        } else if (parentString != null && parentString.equals(parent.getType())) {
            tmp = ShallowChildIteratorBuilder.build(parent, type);
        } else if (parents.equals(parent.getFullLineage())) {
        	if (doSingle) {
        		tmp = IteratorUtil.single(parent);
        	} else {
	        	if (parent.getParentRelation() != null) {
	                tmp = parent.getParentRelation().childrenIterator(parents);
	                // Fall back to the direct children of the given type when the lineage lookup finds nothing
	                if (!tmp.hasNext() && parents.size() == 3 && parents.get(1).equals(parent.getParentRelation().getType())) {
	                    tmp = ShallowChildIteratorBuilder.build(parent.getParentRelation(), type);
	                }
	            } else {
	                // A parent with no parent relation has nothing above it to walk, so it is
	                // returned alone.
	                tmp = IteratorUtil.single(parent);
	            }
        	}
        } else {
            // The lineage leads below the parent, so the parent's children are walked along it.
            tmp = parent.childrenIterator(parents);
            // Fall back to the direct children of the given type when the lineage lookup finds nothing
            if (!tmp.hasNext() && parents.size() == 3 && parents.get(1).equals(parent.getType())) {
                tmp = ShallowChildIteratorBuilder.build(parent, type);
            }
        }
        return new RelationIterator(tmp);
    }
	
	/**
	 * Private, so build is the only way to get an instance.
	 */
	private RelationIterator(final Iterator<Relation> internal) {
		super(internal);
	}
	
	/**
	 * Results cannot be removed through this iterator.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove() is not currently supported on RelationIterator");
	}
}
