/*
 * Leaves the state unchanged for field name tokens; each token already carries its field name.
 */
package com.norsalor.bridgegate.parser.json;

public class JSONFieldNameProcessor implements JSONTokenProcessor {

    @Override
    public JSONParserState process(JSONParserState state,
            BridgeGateJsonToken token) {
        return state;
    }
}
