/*
 * Static factories that build RichIterator wrappers: adapters for plain iterators, iterables,
 * enumerations and blocking queues, plus the combinators concat, filter, map, flatMap and
 * takeWhile that RichIterator's fluent methods call. The filter, map, concat and takeWhile
 * wrappers hold the source iterator itself, so advancing the result advances the source.
 */
package com.norsalor.util.iterator;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.util.iterable.BlockingIterable;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class IteratorUtil {
  private IteratorUtil() {
  }

  public static <T> RichIterator<T> single(T object) {
    return new SingleIterator<>(object);
  }

  /**
   * Gives the same result as from(Iterator).
   */
  public static <T> RichIterator<T> enrich(Iterator<T> iterator) {
    return from(iterator);
  }

  public static <T> RichIterator<T> from(Iterator<T> iterator) {
    return new DelegateIterator<>(iterator);
  }

  public static <T> RichIterator<T> from(Iterable<T> iterable) {
    return new DelegateIterator<>(iterable.iterator());
  }

  /**
   * The returned iterator blocks in hasNext while the queue is empty and, because the queue is
   * never marked finished, it runs until the thread is interrupted.
   */
  public static <T> RichIterator<T> blocking(BlockingQueue<T> queue) {
    return from(new BlockingIterable<>(queue));
  }

  /**
   * Adapts the Enumeration interface; removal is not supported because Enumeration has no way to
   * remove elements.
   */
  public static <T> RichIterator<T> from(final Enumeration<T> enumeration) {
    return from(new Iterator<T>() {

      @Override
      public boolean hasNext() {
        return enumeration.hasMoreElements();
      }

      @Override
      public T next() {
        return enumeration.nextElement();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    });
  }

  public static <T> RichIterator<T> concat(Iterator<? extends T> i1, Iterator<? extends T>  i2) {
    // Builds a fresh two-entry queue so that the ConcatIterator drains i1 fully and then i2.
    Queue<Iterator<? extends T>> queue = new LinkedList<>();
    queue.add(i1);
    queue.add(i2);
    return new ConcatIterator<>(queue);
  }

  public static <T> RichIterator<T> filter(Iterator<T> i1, Predicate<? super T> pred) {
    return new FilteredIterator<>(i1, pred);
  }

  public static <T, U> RichIterator<U> map(Iterator<T> iterator, Function<T, U> mapper) {
    return new MapIterator<>(iterator, mapper);
  }

  /**
   * map().flatten(). Maps element and then flattens the result.
   * @param iterator Iterator to traverse and flatMap over.
   * @param mapper A function to apply
   */
  public static <T, U> RichIterator<U> flatMap(Iterator<T> iterator, Function<T, Iterator<U>> mapper) {
    return new NestedIterator<>(iterator, mapper);
  }

  public static <T> RichIterator<T> takeWhile(Iterator<T> iterator, Predicate<T> pred) {
    return new TakeWhileIterator<>(iterator, pred);
  }
}
