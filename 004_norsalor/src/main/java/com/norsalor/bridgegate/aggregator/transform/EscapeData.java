package com.norsalor.bridgegate.aggregator.transform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.util.log.Log;

/**
 * Handler to escape JSON content in a data string.
 */
public class EscapeData extends ValueModifierFilter {

    @Override
    public String modifyValue(TemplateItem item, String data) {

        if (item instanceof Field && ((Field)item).isEscapeData() && data != null) {

            // Crude JSON escape: serialize as a JSON string, strip the
            // surrounding quotes and escape forward slashes.
            String formatted;
            try {
                // Writes the string as a JSON literal and drops the surrounding quotes; for
                // example a/"b becomes a\/\"b.
                formatted = new ObjectMapper().writeValueAsString(data);
                formatted = formatted.substring(1, formatted.length() - 1).replace("/", "\\/");
            } catch (JsonProcessingException e) {
                Log.debug(getClass(), () -> e);
                // If serialization fails, the value is returned unescaped.
                formatted = data;
            }
            
            return formatted;
        }
        return data;
    }

}
