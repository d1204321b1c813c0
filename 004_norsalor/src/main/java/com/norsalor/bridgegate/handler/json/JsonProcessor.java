/*
 * Contract for code that reads from a Jackson parser into a given relation and returns a relation.
 */
package com.norsalor.bridgegate.handler.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.norsalor.bridgegate.Relation;

import java.io.IOException;

public interface JsonProcessor {
	public Relation process(JsonParser parser, Relation relation) 
			throws JsonParseException, IOException;
	
}
