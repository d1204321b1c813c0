/*
 * Adapts a BlockingQueue to an Iterable whose iterators take elements from the queue, blocking in
 * hasNext until one arrives, so iteration ends only if the waiting thread is interrupted. Each
 * iterator buffers one taken element in a field; next hands it out and clears the buffer.
 */
package com.norsalor.util.iterable;

import com.norsalor.util.iterator.RichIterator;
import com.norsalor.util.log.Log;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;

public class BlockingIterable<E> implements Iterable<E> {

  private BlockingQueue<E> internal;

  public BlockingIterable(BlockingQueue<E> delegate) {
    internal = delegate;
  }

  @Override
  public Iterator<E> iterator() {
    return new RichIterator<E>() {
      private E next = null;

      @Override
      public boolean hasNext() {
        // BlockingQueue rejects null elements, so null here only means nothing is buffered; an
        // interrupt leaves it null, and hasNext then returns false.
        if (next == null) {
          try {
            next = internal.take();
          } catch (InterruptedException e) {
            Log.debug(getClass(), "Ignoring InterruptedException");
          }
        }

        return next != null;
      }

      @Override
      public E next() {
        if (hasNext()) {
          E tmp = next;
          next = null;
          return tmp;
        } else {
          throw new NoSuchElementException();
        }
      }

      @Override
      public void remove() {
        if (next != null) {
          internal.remove(next);
          next = null;
        }
      }
    };
  }
}
