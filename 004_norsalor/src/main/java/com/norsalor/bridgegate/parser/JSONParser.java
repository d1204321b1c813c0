/*
 * Turns a JSON input stream into the BridgeGate relation model by sending each streamed token to a
 * processor chosen by the token's type. initializeParser wraps the stream in a
 * BridgeGateJsonParser. initializeState builds the starting JSONParserState from the translator
 * info, session and relation handler held by this instance. processToken then passes that state
 * through the processors, and each processor returns the state that the next token works on. The
 * token-to-processor table is static, is built once when the class loads, and is shared by every
 * instance.
 */
package com.norsalor.bridgegate.parser;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonParser;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonParserFactory;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonToken;
import com.norsalor.bridgegate.parser.json.JSONBooleanValueProcessor;
import com.norsalor.bridgegate.parser.json.JSONEndArrayProcessor;
import com.norsalor.bridgegate.parser.json.JSONEndObjectProcessor;
import com.norsalor.bridgegate.parser.json.JSONFieldNameProcessor;
import com.norsalor.bridgegate.parser.json.JSONFloatValueProcessor;
import com.norsalor.bridgegate.parser.json.JSONIntegerValueProcessor;
import com.norsalor.bridgegate.parser.json.JSONObjectProcessor;
import com.norsalor.bridgegate.parser.json.JSONParserState;
import com.norsalor.bridgegate.parser.json.JSONStartArrayProcessor;
import com.norsalor.bridgegate.parser.json.JSONStringValueProcessor;
import com.norsalor.bridgegate.parser.json.JSONTokenProcessor;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class JSONParser extends StreamingParser<BridgeGateJsonToken, BridgeGateJsonParser, JSONParserState>
{


    /**
     * Used to report unknown token types and handed into every initial state.
     */
    private final WFSession session;
    private final TranslatorInfo translatorInfo;

    /**
     * Workflow item id that messages about unknown token types are filed under.
     */
    private final String wfItemId;
    private final RelationHandler relationHandler;

    public JSONParser(final WFSession session,
                      final TranslatorInfo info,
                      final RelationHandler handler,
                      final String wfItemId)
    {
        this.session = session;
        this.translatorInfo = info;
        this.wfItemId = wfItemId;
        this.relationHandler = handler;
    }

    public WFSession getSession()
    {
        return session;
    }

    /**
     * Looks up the processor by the underlying Jackson token type and returns whatever state it
     * produces, so the returned state, not the argument, is the one to carry forward.
     */
    @Override
    public JSONParserState processToken(final JSONParserState state, final BridgeGateJsonToken token)
    {
        final JSONTokenProcessor processor = tokenProcessorMap.get(token.getToken());
        Log.trace(getClass(), "Processing token [" + token + "] using " + processor);
        if (processor != null)
        {
            final JSONParserState newState = processor.process(state, token);
            return newState;
        }
        else
        {
            // A token type with no entry in the table, such as VALUE_EMBEDDED_OBJECT or
            // NOT_AVAILABLE, is logged and reported on the workflow item instead of failing the
            // parse.
            Log.warn(getClass(), "Unknown JSON token type: " + token.getToken());
            getSession().appendStatusMessage("Unknown JSON token type: " + token.getToken(),
                                             wfItemId);
            // Returning the incoming state unchanged means the token is skipped.
            return state;
        }
    }

    @Override
    public JSONParserState initializeState()
    {
        // A new state object is built on each call, so separate parses never share one.
        return new JSONParserState(translatorInfo,
                                   session,
                                   relationHandler,
                                   None.of());
    }

    @Override
    public BridgeGateJsonParser initializeParser(final InputStream data)
    {

        // The method declares no checked exceptions, so both Jackson failure kinds are rethrown as
        // BridgeGateException: malformed input is logged and reported as a parse failure, and any
        // other I/O problem as a read failure.
        try
        {
            return BridgeGateJsonParserFactory.createParser(data);
        }
        catch (final JsonParseException e)
        {
            Log.error(getClass(), "Could not read data");
            throw new BridgeGateException("Could not parse JSON data",
                                          e);
        }
        catch (final IOException e)
        {
            throw new BridgeGateException("Could not read JSON data",
                                          e);
        }
    }

    /**
     * Keyed by Jackson's JsonToken; it is filled by the static block below and only read after
     * that.
     */
    private static Map<JsonToken, JSONTokenProcessor> tokenProcessorMap = new HashMap<>();
    static
    {
        tokenProcessorMap.put(JsonToken.START_OBJECT,
                              new JSONObjectProcessor());
        tokenProcessorMap.put(JsonToken.END_OBJECT,
                              new JSONEndObjectProcessor());
        tokenProcessorMap.put(JsonToken.FIELD_NAME,
                              new JSONFieldNameProcessor());

        tokenProcessorMap.put(JsonToken.VALUE_STRING,
                              new JSONStringValueProcessor());
        tokenProcessorMap.put(JsonToken.VALUE_NUMBER_INT,
                              new JSONIntegerValueProcessor());
        tokenProcessorMap.put(JsonToken.VALUE_NUMBER_FLOAT,
                              new JSONFloatValueProcessor());
        tokenProcessorMap.put(JsonToken.VALUE_NULL,
                              new JSONNullValueProcessor());
        // Both boolean token types go to the same processor class, registered as two separate
        // instances.
        tokenProcessorMap.put(JsonToken.VALUE_TRUE,
                              new JSONBooleanValueProcessor());
        tokenProcessorMap.put(JsonToken.VALUE_FALSE,
                              new JSONBooleanValueProcessor());

        tokenProcessorMap.put(JsonToken.START_ARRAY,
                              new JSONStartArrayProcessor());
        tokenProcessorMap.put(JsonToken.END_ARRAY,
                              new JSONEndArrayProcessor());
    }
}
