/*
 * Wraps a Jackson streaming parser over the given stream in a BridgeGateJsonParser, with unquoted
 * field names allowed, so input such as {a: 1} is accepted as well as strict JSON.
 */
package com.norsalor.bridgegate.parser.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Factory for BridgegateJsonParser
 * 
 * @api.no
 */
public class BridgeGateJsonParserFactory {

    public static BridgeGateJsonParser createParser(InputStream inputStream)
            throws JsonParseException, IOException {
        return new BridgeGateJsonParser(new JsonFactory().createParser(
                inputStream).enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES));
    }
}
