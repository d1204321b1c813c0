/*
 * Guava cache loader that returns a record's children as one immutable list, child records first
 * and fields after.
 */
package com.norsalor.bridgegate;

import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class RecordChildCacheLoader
extends CacheLoader<Record, List<TemplateItem>>
{
  /* (non-Javadoc)
   * @see com.google.common.cache.CacheLoader#load(java.lang.Object)
   */
  @Override
  public List<TemplateItem> load(Record input)
  {
    // A null list or a null element makes the Guava builder throw.
    ImmutableList.Builder<TemplateItem> builder = ImmutableList.builder();
    builder.addAll(input.getRecordList());
    builder.addAll(input.getFieldList());
    return builder.build();
  }
  
  
}
