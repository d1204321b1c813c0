package com.norsalor.bridgegate.aggregator.transform;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.NullToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.TemplateItemToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.iterator.IteratorUtil;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

/***
 * A filter that tracks whether template items received data and converts
 * between empty and null values according to the field settings. A field
 * that ends without any data gets a null value emitted for it.
 */
public class EmptyNullConverter extends DataTokenFilter {

    /**
     * Pairs a template item with whether any data or child arrived while it was open; it is
     * immutable, so updates replace the stack top.
     */
    private static class TemplateItemState {

        public final TemplateItem item;
        public final boolean hasData;

        public TemplateItemState(TemplateItem item, boolean hasData) {
            this.item = item;
            this.hasData = hasData;
        }
    }

    private final Deque<TemplateItemState> state = new LinkedList<>();

    /**
     * Marks the innermost open item as having data; does nothing when no item is open.
     */
    public void setContainsData() {
        if (!state.isEmpty()) {
            final TemplateItemState oldState = state.pop();
            state.push(new TemplateItemState(oldState.item, true));
        }
    }

    private Iterator<DataToken> handleStart(TemplateItemToken token) {
        // Opening a child counts as data for its parent, so only childless, value-less items are
        // treated as empty.
        setContainsData();
        this.state.push(new TemplateItemState(token.getItem(), false));
        return IteratorUtil.single(token);
    }

    @Override
    public Iterator<DataToken> handleStartToken(StartToken token) {

        return handleStart(token);
    }

    @Override
    public Iterator<DataToken> handleStartInstanceToken(StartInstanceToken token) {

        return handleStart(token);
    }

    private Iterator<DataToken> handleEnd(DataToken token) {
        if (state != null && !state.isEmpty()){
            TemplateItemState instanceState = state.peek();
            if (!instanceState.hasData && instanceState.item instanceof Field) {
                // An empty Field gets a NullToken ahead of its end token; the entry is popped once
                // the null has been handled against it.
                Iterator<DataToken> nullTokens = handleNullToken(NullToken.getInstance());
                this.state.pop();
                return IteratorUtil.concat(nullTokens, IteratorUtil.single(token));
            } else {
                this.state.pop();
            }
        }
        return IteratorUtil.single(token);
    }

    @Override
    public Iterator<DataToken> handleEndInstanceToken(EndInstanceToken token) {

        return handleEnd(token);
    }

    @Override
    public Iterator<DataToken> handleEndToken(EndToken token) {

        return handleEnd(token);
    }

    @Override
    public Iterator<DataToken> handleValueToken(ValueToken token) {
        setContainsData();
        // Assumes an item is open; a value arriving at top level would make peek return null and
        // fail here.
        return IteratorUtil.single(convert(state.peek().item, token));
    }

    @Override
    public Iterator<DataToken> handleNullToken(NullToken token) {
        setContainsData();
        TemplateItemState currentState = state.peek();
        // safeCast yields the item only when it is a Field; convertNull turns the null into an
        // empty string value.
        for (Field field : GeneralUtil.safeCast(currentState.item, Field.class)) {
            if (field.getConvertNull()) {
                return IteratorUtil.single(new ValueToken(""));
            }
        }
        return super.handleNullToken(token);
    }

    /**
     * Convert the token stream from Empty to Null and vice versa.
     * 
     * @param peek The current template item
     * @param input  Plain ValueToken
     * @return proper token to return to the stream
     */
    private DataToken convert(final TemplateItem peek, final ValueToken input) {
        if (peek instanceof Field) {
            Field f = (Field) peek;
            // A null value becomes "" when convertNull is set; a non-null "" becomes NullToken
            // when convertEmpty is set. Other values pass through unchanged.
            if (input.getData() == null && f.getConvertNull()) {
                return new ValueToken("");
            } else if (input.getData() != null && f.getConvertEmpty() && input.getData().isEmpty()) {
                return NullToken.getInstance();
            }
        }
        return input;
    }
}
