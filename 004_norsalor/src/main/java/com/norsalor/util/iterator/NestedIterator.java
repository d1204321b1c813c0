package com.norsalor.util.iterator;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Selectively map a one to many. Like classic map (aka mapping one to one),
 * but each key yields an iterator of values. Not every key must have a
 * corresponding value; keys mapping to empty iterators are skipped.
 */
class NestedIterator<A, B> extends RichIterator<B> implements Iterator<B> {

  private final Iterator<A> keyIterator;
  private final Function<A, Iterator<B>> subIteratorBuilder;
  private Iterator<B> currentSub;

  /**
   * @param first an iterator for keys
   * @param second a mapping function that maps keys to an iterator of values
   */
  public NestedIterator(Iterator<A> first, Function<A, Iterator<B>> second) {
    keyIterator = first;
    subIteratorBuilder = second;
    // Starting from an empty iterator makes the first hasNext() call the mapper for the first key.
    currentSub = ImmutableList.<B>of().iterator();
  }

  @Override
  public boolean hasNext() {
    // Calls the mapper once per key until a key yields values, so keys with empty results are
    // skipped.
    while (!currentSub.hasNext() && keyIterator.hasNext()) {
      currentSub = subIteratorBuilder.apply(keyIterator.next());
    }
    return currentSub.hasNext();
  }

  @Override
  public B next() {
    // Advances past keys with no values before taking the next value.
    if (hasNext()) {
    return currentSub.next();
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
