/*
 * Ends iteration at the first null or empty string that getNext produces.
 */
package com.norsalor.util.iterator;

import java.util.Iterator;

public abstract class NotEmptyStringIterator extends GeneralIterator<String> implements Iterator<String> {
  @Override
  protected boolean done(final String value) {
    return (value == null || value.isEmpty());
  }
}
