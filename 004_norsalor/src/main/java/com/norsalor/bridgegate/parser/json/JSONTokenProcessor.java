package com.norsalor.bridgegate.parser.json;

/**
 * Maps one JSON token and the state before it to the next state.
 */
public interface JSONTokenProcessor {

    JSONParserState process(JSONParserState state, BridgeGateJsonToken token);

}
