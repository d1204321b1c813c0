package com.norsalor.bridgegate.parser.json;

import com.fasterxml.jackson.core.JsonToken;
import com.norsalor.bridgegate.data.Option;

/**
 * One token of a JSON document as the JSON parser reads it: its kind, its text and the name of
 * the field it belongs to.
 */
public class BridgeGateJsonToken {

	private final JsonToken token;
	private final String value;
	private final String currentName;

	public BridgeGateJsonToken(JsonToken token, String value, String currentName) {
		this.token = token;
		this.value = value;
		this.currentName = currentName;
	}

	public JsonToken getToken() { return token; }
	public String getValue() { return value; }
	/** The field name, none at the top level. */
	public Option<String> getCurrentName() { return Option.of(currentName); }

	@Override
	public String toString() {
		// For display; a missing name or value prints as null.
		return token + " " + currentName + "=" + value;
	}
}
