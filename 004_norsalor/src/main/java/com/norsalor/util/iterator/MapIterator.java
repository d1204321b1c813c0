/*
 * Transforms elements lazily: each next call pulls one source element and applies the mapping
 * function to it, so the function runs once per returned element and never in hasNext.
 */
package com.norsalor.util.iterator;

import com.google.common.base.Function;

import java.util.Iterator;

class MapIterator<A, B> extends RichIterator<B> implements Iterator<B> {

  private final Iterator<A> iter;
  private final Function<A, B> mappingFunction;

  public MapIterator(Iterator<A> iter, Function<A, B> mappingFunction) {
    this.iter = iter;
    this.mappingFunction = mappingFunction;
  }

  @Override
  public boolean hasNext() {
    return iter.hasNext();
  }

  @Override
  public B next() {
    return mappingFunction.apply(iter.next());
  }

  @Override
  public void remove() {
    iter.remove();
  }
}
