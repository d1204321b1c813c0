/*
 * Delimited output type that emits no flushed or per-field text of its own and asks for a
 * delimiter after each field.
 */
package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.util.log.Log;

/**
 * The MultiDelimitedDataType.
 *
 *
 */
public class MultiDelimitedDataType extends DataType {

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

    /**
     * If the buffer built so far ends with "MSH" in any letter case, no delimiter is added;
     * otherwise, including when aggData is null, DataType's own delimiter logic runs.
     */
    @Override
    public void appendDelimiter(StringBuffer aggData, String field) {

        // Suppress field delimiter at this sequence
        if (aggData != null
                && aggData.toString().toUpperCase().endsWith("MSH")) {
            Log.debug(MultiDelimitedDataType.class, "suppressing the MSH field delimiter");
            return;
        }

        super.appendDelimiter(aggData, field);
    }
}
