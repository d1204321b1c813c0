/*
 * Wraps the value of a field flagged to quote its data in double quotes, so abc becomes "abc";
 * null data and other items stay unchanged.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TemplateItem;

public class QuoteDataConverter extends ValueModifierFilter {

    @Override
    public String modifyValue(TemplateItem item, String data) {
        if (item instanceof Field && ((Field) item).isQuoteData() && data != null) {
            return "\"" + data + "\"";
        }
        return data;
    }
}
