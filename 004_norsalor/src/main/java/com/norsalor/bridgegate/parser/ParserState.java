package com.norsalor.bridgegate.parser;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.Stack;

/**
 * The state of a parser
 * <p>
 * Note: The equals method not implemented on purpose. There is still some deep uncertainty what
 * should be compared to test whether two states are the same. Natural equality (==) is what we
 * get.
 * 
 * @api.no
 */
public abstract class ParserState {

    /**
     * One instance is shared by every state derived from the same initial state, so the ignore
     * stack is shared across copies.
     */
    private static class InnerState {

        public final TranslatorInfo translatorInfo;
        public final WFSession session;
        /**
         * Ignore names are kept as a stack so nested ignored elements must close in reverse order.
         */
        public final Stack<String> ignore = new Stack<String>();

        public InnerState(TranslatorInfo translatorInfo, WFSession session) {
            this.translatorInfo = translatorInfo;
            this.session = session;
        }
    }

    private final Option<Relation> relation;
    public final RelationHandler relationHandler;
    private final Option<Record> lastRecord;
    private final InnerState innerstate;

    /** The translatorinfo that is being parsed */
    public TranslatorInfo getTranslatorInfo() {
        return innerstate.translatorInfo;
    }

    /** The session of the current translation */
    public WFSession getSession() {
        return innerstate.session;
    }

    /** The last parsed relation */
    public Option<Relation> getRelation() {
        return relation;
    }

    public RelationHandler getRelationHandler() {
        return relationHandler;
    }

    /**
     * Tell the state to ignore an element
     * <p>
     * The parser temporarily stops parsing.
     * 
     * @param elementName
     *            the name of the element
     */
    public void ignore(String elementName) {
        Log.debug(getClass(), "Ignoring element " + elementName);
        innerstate.ignore.push(elementName);
    }

    /**
     * Is the parser currently in ignore state?
     * 
     * @return true if the parser is ignoring
     */
    public boolean isIgnore() {
        return !innerstate.ignore.isEmpty();
    }

    /**
     * Pops the innermost ignored name; if the stack is empty, pop throws EmptyStackException.
     */
    public void finishIgnore(String elementName) {
        Log.debug(getClass(), "Done ignoring element " + elementName);
        final String lastIgnore = innerstate.ignore.pop();
        // A name that differs from the last one pushed means the elements are not properly nested,
        // and a parse exception is thrown.
        if (!lastIgnore.equals(elementName)) {
            throw new BridgeGateParseException("Record names do not match: "
                    + lastIgnore + "/" + elementName);
        }
    }

    /** The last parsed record */
    public Option<Record> getLastRecord() {
        return lastRecord;
    }

    /**
     * Creates a root state with a fresh ignore stack and no last record.
     */
    protected ParserState(TranslatorInfo translatorInfo, WFSession session,
            RelationHandler handler, Option<Relation> relation) {
        super();
        assert relation != null;
        this.innerstate = new InnerState(translatorInfo, session);
        this.relation = relation;
        this.relationHandler = handler;
        this.lastRecord = None.of();
    }

    /**
     * Derives a new state that shares the other state's translator info, session and ignore stack,
     * but carries its own relation, handler and record.
     */
    protected ParserState(ParserState other, RelationHandler handler,
            Option<Relation> newRelation, Option<Record> newRecord) {
        super();
        assert newRelation != null;
        this.innerstate = other.innerstate;
        this.relation = newRelation;
        this.relationHandler = handler;
        this.lastRecord = newRecord;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("relation", relation)
                .add("record", lastRecord)
                .toString();
    }
}
