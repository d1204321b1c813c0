/*
 * Chains several iterators into one, draining each in turn. The pending iterators sit in a queue
 * that is polled as each one runs dry; the queue-taking constructor uses the given queue itself,
 * so its contents are consumed.
 */
package com.norsalor.util.iterator;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

class ConcatIterator<A> extends RichIterator<A> implements Iterator<A> {

  private final Queue<Iterator<? extends A>> queue;
  private Iterator<? extends A> current;

  public ConcatIterator(List<Iterator<? extends A>> iter) {
    this.queue = new LinkedList<>();
    for (Iterator<? extends A> i : iter) {
      queue.add(i);
    }
    // Starting with an empty iterator makes the first hasNext poll the queue, so current is never
    // null.
    this.current = ImmutableList.<A>of().iterator();
  }

  public ConcatIterator(Queue<Iterator<? extends A>> iter) {
    this.queue = iter;
    this.current = ImmutableList.<A>of().iterator();
  }

  @Override
  public boolean hasNext() {
    // Skips past empty iterators; for example, queue [empty, [x]] leaves current on [x].
    while (!current.hasNext() && !queue.isEmpty()) {
      current = queue.poll();
    }
    return current.hasNext();
  }

  @Override
  public A next() {
    // Advances past exhausted iterators before taking the next element.
    if (hasNext()) {
      return current.next();
    } else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove() {
    current.remove();
  }
}
