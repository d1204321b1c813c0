/*
 * Handles JSON boolean value tokens by giving the value processor base a standard boolean
 * formatter built from the translator settings held in the parser state.
 */
package com.norsalor.bridgegate.parser.json;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.StandardBooleanFormatter;

public class JSONBooleanValueProcessor extends JSONValueProcessor implements
        JSONTokenProcessor {

    @Override
    protected DataFormatter createDataFormatter(JSONParserState state,
            Field field) {
        return new StandardBooleanFormatter(state.getTranslatorInfo());
    }
}
