/*
 * Decides whether a template item answers to any of a list of names, so that callers can search a
 * record's children by name. Fields are compared on element name, map name and name, and records
 * on record type and name. The comparison ignores case and goes through a shared collection
 * helper. Anything that is neither a field nor a record never matches.
 */
package com.norsalor.bridgegate.parser;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.util.CollectionUtil;

public class RecordMatcher implements Predicate<TemplateItem> {

    final ImmutableList<String> names;

    public RecordMatcher(ImmutableList<String> list) {
        names = list;
    }

    /**
     * Skips null names, so the intersection check only sees names that are set.
     */
    private void add(ImmutableList.Builder<String> builder, String name) {
        if (name != null) {
            builder.add(name);
        }
    }

    public boolean match(Field field) {
        ImmutableList.Builder<String> fieldNames = ImmutableList.builder();
        add(fieldNames, field.getElementName());
        add(fieldNames, field.getMapName());
        add(fieldNames, field.getName());
        return CollectionUtil.hasIntersectionIgnoreCase(names, fieldNames.build());
    }

    public boolean match(Record record) {
        ImmutableList.Builder<String> recordNames = ImmutableList.builder();
        add(recordNames, record.getRecordType());
        add(recordNames, record.getName());
        return CollectionUtil.hasIntersectionIgnoreCase(names, recordNames.build());
    }

    @Override
    public boolean apply(TemplateItem input) {
        if (input instanceof Field) {
            return match((Field) input);
        } else if (input instanceof Record) {
            return match((Record) input);
        }
        return false;
    }
}
