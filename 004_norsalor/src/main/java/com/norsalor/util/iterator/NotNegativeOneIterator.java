/*
 * Ends iteration when getNext produces -1; a null value would throw on unboxing.
 */
package com.norsalor.util.iterator;

import java.util.Iterator;

public abstract class NotNegativeOneIterator extends GeneralIterator<Long> implements Iterator<Long> {
  @Override
  protected boolean done(final Long value) {
    return (-1 == value);
  }
}
