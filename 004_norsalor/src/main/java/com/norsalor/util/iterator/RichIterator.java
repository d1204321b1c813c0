/*
 * Abstract base that adds fluent operations to Iterator. Transforming methods such as filter, map,
 * append and takeWhile wrap this iterator in a new one through IteratorUtil and share its
 * position, so advancing either one moves both. The collector methods pass this iterator to
 * CollectionUtil.
 */
package com.norsalor.util.iterator;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.util.CollectionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements some useful functionality for Iterator
 * @param <T> Type of iterator
 */
public abstract class RichIterator<T> implements Iterator<T> {
  protected RichIterator() { }

  @Override
  abstract public boolean hasNext();
  @Override
  abstract public T next();
  @Override
  abstract public void remove();

  /**
   * The result yields this iterator's remaining elements and then those of i2.
   */
  public RichIterator<T> append(Iterator<? extends T> i2) {
    return IteratorUtil.concat(this, i2);
  }

  public RichIterator<T> append(Iterable<? extends T> i2) {
    return IteratorUtil.concat(this, i2.iterator());
  }

  public RichIterator<T> filter(Predicate<? super T> pred) {
    return IteratorUtil.filter(this, pred);
  }

  public <U> RichIterator<U> map(Function<T, U> mapper) {
    return IteratorUtil.map(this, mapper);
  }

  /**
   * Alias for
   * <code>
   *   iterator.map(foo).flatten()
   * </code>
   */
  public <U> RichIterator<U> flatMap(Function<T, Iterator<U>> mapper) {
    return IteratorUtil.flatMap(this, mapper);
  }

  /**
   * The callback runs during the next call that returns the last element, not when hasNext first
   * reports false.
   */
  public RichIterator<T> onComplete(Runnable callback) {
    return new CallbackIterator<>(this, callback);
  }


  // Useful collectors that consume the iterator
  public Iterable<T> toIterable() {
    return CollectionUtil.toIterable(this);
  }

  public <U> U foldLeft(U initial, Function2<U, ? super T, U> foldFunction) {
    return CollectionUtil.foldLeft(initial, this, foldFunction);
  }

  public List<T> toList() {
    return CollectionUtil.toList(this);
  }

  public Set<T> toSet() {
    return CollectionUtil.toSet(this);
  }

  public String mkString(String separator) {
    return CollectionUtil.mkString(this, separator);
  }

  /**
   * Stops at the first element the predicate rejects; that element is consumed from this iterator
   * and is not returned.
   */
  public RichIterator<T> takeWhile(Predicate<T> predicate) {
    return IteratorUtil.takeWhile(this, predicate);
  }
}
