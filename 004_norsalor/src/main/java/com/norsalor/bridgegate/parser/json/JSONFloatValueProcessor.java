/*
 * Handles JSON floating point value tokens by giving the value processor base a standard float
 * formatter built from the state's translator settings.
 */
package com.norsalor.bridgegate.parser.json;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.StandardFloatFormatter;

public class JSONFloatValueProcessor extends JSONValueProcessor implements
        JSONTokenProcessor {

    @Override
    protected DataFormatter createDataFormatter(JSONParserState state,
            Field field) {
        return new StandardFloatFormatter(state.getTranslatorInfo());
    }
}
