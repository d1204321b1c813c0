package com.norsalor.bridgegate.aggregator.json;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.aggregator.token.CloseDataToken;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.bridgegate.aggregator.transform.EmptyNullConverter;
import com.norsalor.bridgegate.aggregator.transform.EmptyRecordTransformer;
import com.norsalor.bridgegate.aggregator.transform.EscapeData;
import com.norsalor.bridgegate.aggregator.transform.FlattenTopLevelLoop;
import com.norsalor.bridgegate.aggregator.transform.NullableDataFilter;
import com.norsalor.bridgegate.aggregator.transform.QuoteDataConverter;
import com.norsalor.bridgegate.aggregator.transform.StreamLogger;
import com.norsalor.bridgegate.aggregator.transform.StripEmptyTrailer;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.datatypes.JSONDataType;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The out data aggregator of JSON output. The loop processor's calls become a stream of tokens:
 * a nested loop opens and closes (initialize / finalize), each instance of a loop opens and closes
 * (startLoop / endLoop), each field opens, carries its value and closes. Every token passes the
 * transformers in turn (empty and null values, empty loops, empty trailer instances, the flattened
 * body loop, JSON escaping, quoting, separators) and the JSON data type writes what comes out.
 */
public class JSONOutDataAggregator extends OutDataAggregator {

	private final StreamLogger<DataToken> logger = new StreamLogger<DataToken>();

	private List<Function<DataToken, Iterator<DataToken>>> transformers;

	public JSONOutDataAggregator(HashMap templateHeader, StatusContainer statusContainer, WFSession sess, String itemid, String newCharsetName) {
		super(templateHeader, statusContainer, sess, itemid, newCharsetName);
	}

	/** The transformers, made for the template's body loop and the outbound's settings on first use. */
	private List<Function<DataToken, Iterator<DataToken>>> transformers() {
		// Built on first emit, not in the constructor, so it uses the outbound settings in force
		// then; clear() drops the list so the next output starts with fresh transformers.
		if (transformers == null) {
			FlattenTopLevelLoop flatten = new FlattenTopLevelLoop();
			InjectSeparators separators = new InjectSeparators();
			if (getObfp() != null) {
				flatten.setBody(getObfp().getBody());
				separators.setSendEachRelation(getObfp().sendEachRelation());
				if (getObfp().getOblp() != null) separators.setAllowDynamicFileNames(getObfp().getOblp().isAllowDynamicFileNames());
			}
			// Without an outbound or its loop processor there is no session; the work item lookup
			// is then skipped and null is passed to Option.of.
			WFSession session = getObfp() == null ? null : getObfp().getOblp() == null ? null : getObfp().getOblp().getWfSession();
			// Order matters: each transformer sees what the one before let through. Escaping runs
			// before quoting so the added quotes are not escaped, and separators come last so they
			// fall between finished values.
			transformers = ImmutableList.<Function<DataToken, Iterator<DataToken>>>of(new EmptyNullConverter(), new NullableDataFilter(),
					new EmptyRecordTransformer(), new StripEmptyTrailer(Option.of(session == null ? null : session.getWfItemById(getWfItemId()))),
					flatten, new EscapeData(), new QuoteDataConverter(), separators);
		}
		return transformers;
	}

	/** Passes the token through the transformers and writes the tokens that come out. */
	private void emit(DataToken token) {
		// A transformer may turn one token into none or several; each stage's output is gathered
		// into a list before the next stage runs.
		Iterator<DataToken> tokens = Iterators.singletonIterator(token);
		for (Function<DataToken, Iterator<DataToken>> transformer : transformers()) {
			List<DataToken> next = new ArrayList<DataToken>();
			while (tokens.hasNext())
				Iterators.addAll(next, transformer.apply(tokens.next()));
			tokens = next.iterator();
		}
		// The data type must be a JSONDataType, or this cast fails.
		JSONDataType json = (JSONDataType) getDataType();
		while (tokens.hasNext())
			getAggregateSB().append(json.transform(logger.apply(getClass(), Level.TRACE, "JSON out: ", tokens.next())));
	}

	@Override
	public void initialize(Loop loop) {
		emit(new StartToken(loop, loop.isHeader, loop.isTrailer));
	}

	@Override
	public void finalize(Loop loop) {
		emit(new EndToken(loop, loop.isHeader, loop.isTrailer));
	}

	@Override
	public void startLoop(Loop loop) {
		emit(new StartInstanceToken(loop));
	}

	@Override
	public void endLoop(Loop loop) {
		emit(new EndInstanceToken(loop));
	}

	@Override
	public void startField(Field field) {
		emit(new StartToken(field));
	}

	@Override
	public void endField(Field field) {
		emit(new EndToken(field));
	}

	/** A field's value (null when the field has none). */
	@Override
	public void append(String inString) {
		emit(new ValueToken(inString));
	}

	/** Closes the open items and writes out what the transformers still hold. */
	@Override
	public void closeData() throws BridgeGateException {
		// The close token goes through the transformers before super.closeData, so tokens they
		// still hold are written first.
		emit(new CloseDataToken());
		super.closeData();
	}

	/** The next output starts a new token stream. */
	@Override
	public void clear() throws BridgeGateException {
		super.clear();
		transformers = null;
	}
}
