package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.function.NullFunction;
import com.norsalor.util.CollectionUtil;

import java.io.InputStream;

/**
 * <p>
 * Generic class for a streaming parser.
 * 
 * <p>
 * A streaming parser is a parser that processes its data in a left-to-right fashion, without
 * caching to much information and processing it in one single pass.
 * 
 * <p>
 * The basic notion is that each parser state generates a sequential stream of relations. Each
 * relation is a single intermediate result, ie something comparable in level of complexity to what
 * a previous parser would give you.
 * 
 * @param <A>
 *            the type of the underlying parser
 * @param <B>
 *            the type of the reader of the parser
 * @param <S>
 *            the type of the "state"
 */
public abstract class StreamingParser<A, B extends Iterable<A>, S extends ParserState> {

    /**
     * Initialize the parser state
     * 
     * @return the parser state
     */
    public abstract S initializeState();

    /**
     * Initialize the parser
     * 
     * @param input
     *            the data
     * @return the parser
     */
    public abstract B initializeParser(InputStream input);

    /**
     * Process a token of parser input and give the state after the token
     * 
     * @param state
     *            the state before the token
     * @param token
     *            the token
     * @return the state after the token
     */
    public abstract S processToken(S state, final A token);

    /**
     * Parses the data and return the result
     * 
     * @param data
     *            the data
     * @return the parser result
     */
    public Relation parse(InputStream data) {
        // Folds every token through processToken from left to right, starting from the initial
        // state; only the final state is kept.
        ParserState state = CollectionUtil.foldLeft(initializeState(), initializeParser(data),
                new Function2<S, A, S>() {
                    @Override
                    public S apply(S state, A token) {
                        return processToken(state, token);
                    }
                });
        // The handler is closed only after the last token has been processed.
        state.getRelationHandler().close();
        // With no relation left in the final state, the NullFunction fallback supplies the result.
        return state.getRelation().getOrElse(new NullFunction());
    }
}
