/*
 * Converts aggregator data tokens into JSON text fragments. transform picks the handler by token
 * class, and the start and end helpers read the Loop or Field carried by the token to choose
 * between a quoted name, object braces or array brackets. A Loop with a loop source name becomes
 * an array unless suppressed, and a repeating Field always opens an array. Field delimiters are
 * never added, because commas come only from SeparatorToken.
 */
package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.NullToken;
import com.norsalor.bridgegate.aggregator.token.SeparatorToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.util.log.Log;

/**
 * The JSONDataType.
 *
 */
public class JSONDataType extends DataType implements IDataType {

    private static final long serialVersionUID = 3L;

    @Override
    public boolean isJSON() {
        return true;
    }

    /**
     * Each token class maps to one fragment; any unrecognised token yields an empty string. Value
     * data is emitted exactly as the token holds it.
     */
    public String transform(DataToken token) {

        if (token instanceof SeparatorToken) return ",";
        if (token instanceof StartToken) return getStart((StartToken) token);
        if (token instanceof StartInstanceToken) return getStartInstance((StartInstanceToken) token);
        if (token instanceof EndToken) return getEnd((EndToken) token);
        if (token instanceof EndInstanceToken) return getEndInstance((EndInstanceToken) token);
        if (token instanceof ValueToken) return ((ValueToken) token).getData();
        if (token instanceof NullToken) return "null";
        return "";
    }

    @Override
    public boolean appendDelimiter() {
        Log.debug(getClass(), () -> "appendDelimiter() ");
        return false;
    }

    @Override
    public void appendDelimiter(StringBuffer aggData, String field) {
        Log.debug(getClass(), () -> "appendDelimiter(aggData, " + field + ")");
    }

    /**
     * Only a Loop can open an object; suppressArrayNameAndBraces is checked first and wins over
     * suppressBraces.
     */
    private String getStartInstance(StartInstanceToken token) {

        TemplateItem item = token.getItem();
        if (item instanceof Loop) {
            boolean array = ((Loop) item).isSuppressArrayNameAndBraces();
            if (array) return "";
            boolean braces = ((Loop) item).isSuppressBraces();
            if (!braces) return "{";
        }
        return "";
    }

    private String getEndInstance(EndInstanceToken token) {

        TemplateItem item = token.getItem();
        if (item instanceof Loop) {
            boolean array = ((Loop) item).isSuppressArrayNameAndBraces();
            if (array) return "";
            boolean braces = ((Loop) item).isSuppressBraces();
            if (!braces) return "}";
        }
        return "";
    }

    /**
     * A loop described as "orders" with a source name and no suppression gives "\"orders\":[".
     * With only the array name suppressed, just "[" is emitted, or nothing when there is no source
     * name or the array is suppressed.
     */
    private String getStart(StartToken token) {

        TemplateItem item = token.getItem();
        if (item instanceof Loop) {
            if (((Loop) item).isSuppressArrayNameAndBraces()) return "";
            if (((Loop) item).isSuppressArrayNameOnly()) {
                return ((Loop) item).getLoopSourceName() != null && !((Loop) item).isSuppressArray() ? "[" : "";
            }
            return getDescription((Loop) item);
        }
        if (item instanceof Field) {
            return getDescription((Field) item);
        }
        return "";
    }

    /**
     * The Loop test repeats the conditions under which getStart emits "[", so each opened array
     * gets its matching "]".
     */
    private String getEnd(EndToken token) {

        TemplateItem item = token.getItem();
        if (item instanceof Loop) {
            if (((Loop) item).getLoopSourceName() != null
                    && !((Loop) item).isSuppressArray()
                    && !((Loop) item).isSuppressArrayNameAndBraces()) {
                return "]";
            }
        }
        if (item instanceof Field) {
            if (((Field) item).isRepeatingField()) return "]";
        }
        return "";
    }

    /**
     * The array flag uses the same rule as getEnd.
     */
    private String getDescription(Loop item) {
        boolean array = item.getLoopSourceName() != null && !item.isSuppressArray();
        return "\"" + item.getDescription() + "\":" + (array ? "[" : "");
    }

    private String getDescription(Field item) {
        boolean array = item.isRepeatingField();
        return "\"" + item.getDescr() + "\":" + (array ? "[" : "");
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

}
