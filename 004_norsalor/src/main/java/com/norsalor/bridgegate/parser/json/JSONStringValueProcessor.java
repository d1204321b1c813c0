/*
 * Handles JSON string value tokens: fields whose template type is DATE get a standard date
 * formatter, so the text is read as a date, and all others get a standard string formatter.
 */
package com.norsalor.bridgegate.parser.json;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.StandardDateFormatter;
import com.norsalor.bridgegate.format.StandardStringFormatter;

public class JSONStringValueProcessor extends JSONValueProcessor {

    @Override
    protected DataFormatter createDataFormatter(JSONParserState state,
            Field field) {
        if ("DATE".equals(field.getFieldType())) {
            return new StandardDateFormatter(state.getTranslatorInfo());
        } else {
            return new StandardStringFormatter(state.getTranslatorInfo());
        }
    }
}
