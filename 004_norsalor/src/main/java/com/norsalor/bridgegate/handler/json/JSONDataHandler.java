/*
 * Reads inbound JSON for a translation. processData validates the stream, then runs JSONDataParser
 * on a daemon thread while the calling thread consumes relations through processRelations. The
 * parser passes each relation to a JSONRelationHandler, which queues it on this handler; the last
 * relation the parser returns is written after the join. getField separately streams through the
 * input to pull one scalar value by a path of field names.
 */
package com.norsalor.bridgegate.handler.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataCollector;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.StreamingDataHandler;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.JSONParser;
import com.norsalor.bridgegate.validator.JSONDataValidator;
import com.norsalor.bridgegate.xml.XMLValidator;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class JSONDataHandler extends StreamingDataHandler {

	private static final long serialVersionUID = -7607406123527047563L;
	
	/**
	 * Schema validator that processData runs on the input before parsing starts.
	 */
	private JSONDataValidator validator = null;
	
	public JSONDataHandler(InputStream stream, 
			JSONDataValidator dataValidator,
			String _charsetName,
			CustomCharMapping ccm) {
		super(stream, _charsetName, ccm);
		this.validator = dataValidator;
		setName("JSONDataHandler");
	}

	public JSONDataHandler(BufferedInputStream inputStream, XMLValidator validator, String charsetName,
			CustomCharMapping customCharMapping) {
		
	}

	/**Wrapper Callable which is capable of running the parsing code. It is run as a separate thread, allowing
	 * parsing and output to run concurrently.
	 */
	public class JSONDataParser implements Callable<Relation> {

		private final Translator translator;

		public JSONDataParser(Translator translator) {
			this.translator = translator;
		}

		@Override
		public Relation call() {
			setWFSession(translator.getWfSession());
			Relation previousRelation = null;
			
			try {
				JSONParser jsonParser = new JSONParser(translator.getWfSession(), 
						translator.getTranslatorInfo(),
						new JSONRelationHandler(translator, JSONDataHandler.this, None.of()),
						JSONDataHandler.this.wfItemId);
				// The relation returned here is the one the parser still holds at the end;
				// processData writes it after the join.
				previousRelation = jsonParser.parse(inputStream);
			} catch (BridgeGateException bgexc) {
				// Failures are stored in bge and reported to the session instead of being thrown,
				// so call returns normally with a null relation.
				bge = bgexc;
				wfSession.appendErrorMessage("Could not parse JSON data: " + bgexc.getMessage(), 
						getWfItemId());
			} catch (Exception e) {
				Log.exception(getWfKey(), this.getClass(), e);
				String msg = "";
				if (e.getMessage() != null && e.getMessage().length() > 0) msg = e.getMessage();
				String errText = DBUtils.formatErrorText(wfSession, "ERR_READ_PARSE_DATA_");
				bge = new BridgeGateException(errText + msg, e);
				wfSession.getWfItemById(parser.getWfItemId()).appendErrorMessage(bge);
			} finally {
				// endProcessing runs on every exit path, whether parsing succeeded or failed.
				endProcessing();
			}

			return previousRelation;
		}
	}
	
	
	
	@Override
	public Relation processData(DataCollector fromDataCollector, Relation relation, 
			String recordType, Map<String, ?> templateHeader,
			InboundTemplate inTemplate, Translator translator) {
		setWFSession(translator.getWfSession());
		
		//validation
		validator.setWfItemId(getWfItemId());
		validator.setTranslatorInfo(translator.getTranslatorInfo());
		boolean verrors = validator.validateWithSchema(inputStream);
		
		// Validation errors stop the translation only when translator info exists and asks to stop
		// on error; otherwise processing goes on.
		if (verrors) {
			if (translator.getTranslatorInfo() != null) {
				if (translator.getTranslatorInfo().isStopTranslatingOnError()) {
					setKeepRunning(false);
					wfSession.addWfItemVar(wfItemId, "STOPPED_BY_VALIDATION_ERROR", "true");
					throw new BridgeGateException("STOPPED_BY_VALIDATION_ERROR");
				}
			}
		}
		
		final FutureTask<Relation> parserTask = new FutureTask<Relation>(
			new JSONDataParser(translator));
		Thread t = new Thread(parserTask, "JSONParserThread-" + getWfKey());
		// A daemon thread does not keep the JVM alive if the parser is still blocked.
		t.setDaemon(true);
		t.start();
	    
	    try {
	    	// Relations are consumed on this thread while the parser thread produces them, so
	    	// parsing and output overlap.
	    	processRelations(translator, this);
	    	
			//join with the parser thread
			Relation previousRelation = parserTask.get();

			// get() blocks until the parser finishes; a null or empty final relation, as after a
			// caught failure, writes nothing.
			if (previousRelation != null && !previousRelation.isEmpty()) {
				Log.info(getWfKey(), this.getClass(), "Received final relation from parsing");
				// Writes an extra out record from previousRelation.
				createOutRecord(previousRelation, translator.getTranslatorInfo());
			}
		} catch (InterruptedException e) {
			wfSession.appendStatusMessage("Processing interrupted during parsing", getWfItemId());
			throw new BridgeGateParseException(e.getMessage());

		} catch (ExecutionException e) {
			
			// The cause's message is preferred because it describes the failure inside the parser
			// thread.
			if (e.getCause() != null) {
				wfSession.appendErrorMessage("There was an error parsing the inbound data: " +
						e.getCause().getMessage(), getWfItemId());
			} else {
				wfSession.appendErrorMessage("There was an error parsing the inbound data: " +
						e.getMessage(), getWfItemId());
			}
			
			// Execution failures are reported and logged, not rethrown, so the method still
			// returns.
			Log.info(getWfKey(), this.getClass(), "Could not process data");
			Log.debug(getWfKey(), this.getClass(), "Error processing data: ", e);
			wfSession.appendStatusMessage("Processing interrupted during parsing", 
					getWfItemId());
			
		} catch (Exception e) {
			throw new BridgeGateException("Could not process JSON translate", e);
		}
	    // Returns the relation it was given, not the one from the parser.
	    return relation;
	}

	@Override
	public String getField(ImmutableList<String> itemPath) {
		try {
			// The features accept JSON extensions such as comments, single quotes and unquoted
			// names; AUTO_CLOSE_SOURCE is disabled so the parser leaves inputStream open.
			return getField(itemPath, new JsonFactory()
				.createParser(inputStream)
				.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS)
				.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES)
				.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS)
				.enable(JsonParser.Feature.ALLOW_COMMENTS)
				.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
				.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
				.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE));
		} catch (JsonParseException e) {
			throw new BridgeGateException("Could not parse inbound JSON data", e);
		} catch (IOException e) {
			throw new BridgeGateException("Could not read inbound JSON data", e);
		}
	}
	
	private void verifyPath(ImmutableList<String> path) {
		if (path == null) {
			throw new IllegalArgumentException("Path to data cannot be null");
		}
		if (path.isEmpty()) {
			throw new IllegalArgumentException("Data path may not be empty");
		}
	}
	
	private String getField(ImmutableList<String> path, JsonParser parser) {
		verifyPath(path);
		// Only the first path element is matched at this level; the rest goes to the recursive
		// call.
		final String step = path.get(0);
		
		String value = null;
		try {
			// The context enclosing the structure being searched; reaching it again means that
			// structure has ended. At the top level it is null and never reached.
			final JsonStreamContext outer = parser.getParsingContext().getParent();
			// Example: path [a, b] on {"a":{"b":1}} reads START_OBJECT, falls to default, matches
			// a, sees START_OBJECT and recurses with [b], which matches and returns 1 as text.
			JsonToken token = parser.nextToken();
			do {
				if ((token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY)
						&& parser.getParsingContext() == outer) {
					break;
				}
				// Non-field tokens, including array elements, are stepped into, so fields of
				// objects inside an array are searched too and the first match wins.
				switch (token) {
					case FIELD_NAME : {
						if (step.equals(parser.getText())) {
							final ImmutableList<String> subpath = path.subList(1, path.size());
							token = parser.nextToken();
							if (subpath.isEmpty()) {
								// The last step yields text only for a scalar; an object or array
								// there gives null.
								return token.isScalarValue() ? parser.getText() : null;
							} else {
								// An intermediate step must lead to an object or array; a scalar
								// ends the search with null.
								return token.isScalarValue() ? null : getField(subpath, parser);
							}
						} else {
							// A non-matching field's whole value is skipped, so nested fields with
							// the same name are never matched.
							token = ignore(parser.nextToken(), parser);
						}
						break;
					}
					default : {
						token = parser.nextToken();
					}
				}
			} while (token != null);
			// Reached when the structure or stream ends without a match, so the result is null.
			return value;
		} catch (NullPointerException e) {
			wfSession.appendErrorMessage("Could not read non-existent data stream", getWfItemId());
			throw new BridgeGateException("Could not parse the data file", e);
		} catch (JsonParseException e) {
			wfSession.appendErrorMessage("Could not parse the data file: " + e.getMessage(), 
					getWfItemId());
			throw new BridgeGateException("Could not parse the data file", e);
		} catch (IOException e) {
			wfSession.appendErrorMessage("Could not read the data file: " + e.getMessage(), 
					getWfItemId());
			throw new BridgeGateException("Could not parse the data file", e);
		}
	}
	
	/**
	 * For an array or object this returns its closing token, which getField then steps past; for a
	 * scalar it returns the token after it.
	 */
	private JsonToken ignore(JsonToken token, JsonParser parser) throws JsonParseException, IOException {
		switch (token) {
			case START_ARRAY : {
				token = ignoreUntil(JsonToken.END_ARRAY, parser);
				break;
			}
			case START_OBJECT : {
				token = ignoreUntil(JsonToken.END_OBJECT, parser);
				break;
			}
			default : {
				token = parser.nextToken();
			}
		}
		return token;				
	}
	
	/**
	 * Returns target, or null if input ends first. Example: skipping [[1], 2] recurses at the
	 * inner [ and stops at the inner ], then reads 2 and returns the outer ].
	 */
	private JsonToken ignoreUntil(JsonToken target, JsonParser parser) throws JsonParseException, IOException {
		JsonToken token = parser.getCurrentToken();
		while (token != null) {
			token = parser.nextToken();
			if (token == null || token.equals(target)) break;
			
			// a nested structure's closing token must not end the enclosing one
			if (token == JsonToken.START_ARRAY) {
				token = ignoreUntil(JsonToken.END_ARRAY, parser);
			} else if (token == JsonToken.START_OBJECT) {
				token = ignoreUntil(JsonToken.END_OBJECT, parser);
			}
		}
		return token;
	}


	@Override
	public boolean isLargeTranslate() {
		return false;
	}

	@Override
	public boolean isLargeTranslateOption() {
		return false;
	}

}
