/*
 * Ends iteration at the first null that getNext produces.
 */
package com.norsalor.util.iterator;

import java.util.Iterator;

public abstract class NotNullIterator<E> extends GeneralIterator<E> implements Iterator<E> {
  @Override
  protected boolean done(final E value) {
    return (null == value);
  }
}
