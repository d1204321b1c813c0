package com.norsalor.bridgegate.parser.json;

/**
 * JSON State that is used when the parser finishes an array.
 * <p>
 * Because there is no structure in a bridgegate template that actually maps to an array, this
 * processor does nothing at all.
 * 
 */
public class JSONEndArrayProcessor implements JSONTokenProcessor {

    /**
     * Returns the state unchanged, so arrays leave no trace in the parse state.
     */
    @Override
    public JSONParserState process(JSONParserState state,
            BridgeGateJsonToken token) {
        return state;
    }
}
