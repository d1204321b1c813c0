/*
 * Name-value pair type that emits no flushed or per-field text of its own and asks for a delimiter
 * after every field.
 */
package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;

/**
 * The NVPDataType.
 *
 *
 */
public class NVPDataType extends DataType {

    private static final long serialVersionUID = 1;

    public String flush() {
        return "";
    }

    @Override
    public String processFields(Field f) {
        return "";
    }

    @Override
    public boolean appendDelimiter() {
        return true;
    }
}
