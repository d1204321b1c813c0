/*
 * Handles JSON integer value tokens by giving the value processor base a standard integer
 * formatter built from the state's translator settings.
 */
package com.norsalor.bridgegate.parser.json;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.StandardIntegerFormatter;

public class JSONIntegerValueProcessor extends JSONValueProcessor {

    @Override
    protected DataFormatter createDataFormatter(JSONParserState state,
            Field field) {
        return new StandardIntegerFormatter(state.getTranslatorInfo());
    }
}
