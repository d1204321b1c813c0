package com.norsalor.bridgegate.parser.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.util.iterator.NotNullIterator;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;

/**
 * A Json parser more adapted for bridgegate. Gets field names from the parsed Json. Uses the
 * Jackson Json parser to parse the body into tokens.
 * 
 */
public class BridgeGateJsonParser extends
        NotNullIterator<BridgeGateJsonToken> implements
        Iterable<BridgeGateJsonToken>, Iterator<BridgeGateJsonToken> {

    /** The Json parser */
    private final JsonParser parser;

    /** the field names in the Json body */
    private final Stack<String> fieldNames = new Stack<String>();

    /** Current field name */
    private String fieldName = null;

    /**
     * Create BridgeGate parser
     * 
     * @param parser
     *            the Json parser that does the parsing
     */
    public BridgeGateJsonParser(JsonParser parser) {
        this.parser = parser;
    }

    @Override
    public Iterator<BridgeGateJsonToken> iterator() {
        return this;
    }

    /**
     * Updates the field name stack with the current field name
     * 
     * @param token
     *            the current json token
     */
    private void updateFieldNameStack(JsonToken token)
            throws JsonParseException, IOException {
        // Keeps fieldName equal to the name that owns the current token, restoring the enclosing
        // name when a container closes.
        switch (token) {
            case FIELD_NAME:
                fieldName = parser.getCurrentName();
                break;
            case START_OBJECT:
            case START_ARRAY:
                // A container with no name, such as the root or an array element, pushes nothing.
                // Its end still pops, however, so the name stack can drift out of step in nested
                // arrays.
                if (fieldName != null) {
                    fieldNames.push(fieldName);
                }
                break;
            case END_OBJECT:
            case END_ARRAY:
                fieldName = fieldNames.isEmpty() ? null : fieldNames.pop();
                break;
            default:
                // Other types do not call for changing the field name.
                break;
        }
    }

    @Override
    protected BridgeGateJsonToken getNext() {
        try {
            JsonToken token = parser.nextToken();
            // A null from Jackson means end of input, and the iterator ends there.
            if (token == null) {
                return null;
            }
            updateFieldNameStack(token);
            // Text and name are read right after advancing, while the parser still sits on this
            // token.
            return new BridgeGateJsonToken(token, parser.getText(), fieldName);
        } catch (JsonParseException e) {
            Log.warn(getClass(), "Parse exception while reading JSON data");
            throw new BridgeGateParseException(e.getLocalizedMessage(), e);
        } catch (IOException e) {
            Log.warn(getClass(), "Could not read JSON data");
            throw new BridgeGateException("Could not read JSON data", e);
        }
    }
}
