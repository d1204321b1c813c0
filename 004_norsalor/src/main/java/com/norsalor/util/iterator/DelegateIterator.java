package com.norsalor.util.iterator;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A RichIterator over another iterator: every call is passed on to it.
 */
public class DelegateIterator<T> extends RichIterator<T> implements Iterator<T>, Serializable {

  private static final long serialVersionUID = 1L;
  private final transient Iterator<T> delegate;

  public DelegateIterator(Iterator<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean hasNext() {
    return delegate.hasNext();
  }

  @Override
  public T next() {
    return delegate.next();
  }

  @Override
  public void remove() {
    delegate.remove();
  }
}
