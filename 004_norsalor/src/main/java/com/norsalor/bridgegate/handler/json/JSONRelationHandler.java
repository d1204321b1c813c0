/*
 * Receives each relation from the JSON parser, adds an optional header relation to it and queues
 * it as an out record on the owning JSONDataHandler.
 */
package com.norsalor.bridgegate.handler.json;

import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.parser.RelationHandler;

public class JSONRelationHandler extends RelationHandler {
	
	public final Translator translator;
	public final JSONDataHandler handler;
	public final Option<Relation> headerOption;
	
	public JSONRelationHandler(Translator translator, 
			JSONDataHandler handler,
			Option<Relation> header) {
		this.translator = translator;
		this.handler = handler;
		this.headerOption = header;
	}
	
	@Override
	public void processRelation(Relation relation) 
			throws InterruptedException {
		// Without a header, the relation is queued unchanged.
		for (final Relation header : headerOption) {
			relation.addRelation(header);
		}
		handler.queueOutRecord(relation, 
				translator.getWfSession(), 
				translator.getTranslatorInfo());
	}
	
	/**
	 * Returns a new handler with the header set and leaves this one as it was, since all of its
	 * fields are final.
	 */
	public JSONRelationHandler withHeaderRelation(Relation header) {
		return new JSONRelationHandler(translator, handler, Some.of(header));
	}
	
}
