/*
 * Holds back the tokens of the last outer instance until a non-null value shows it has content,
 * and drops them at close if none arrives. Tokens sent through passThrough collect in a buffer
 * that is released as soon as pass-through is on. Each outermost instance start releases whatever
 * is held and switches pass-through off, so only a trailing empty instance is lost. Send steps
 * with source type STATIC_DATA and error handlers always pass through.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.aggregator.token.CloseDataToken;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.iterator.IteratorUtil;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class StripEmptyTrailer extends DataTokenFilter {

    /**
     * Open instance starts; when empty, the next instance start is an outermost one.
     */
    private final Deque<StartInstanceToken> state;
    private final List<DataToken> holding = Lists.newArrayList();
    /**
     * Set by a non-null value and cleared at each outermost instance start.
     */
    private boolean passThrough;
    private final boolean staticPassThrough;

    public StripEmptyTrailer(Option<IWorkflowItem> item) {
        state = Lists.newLinkedList();
        staticPassThrough = ignoreForItem(item);
        passThrough = false;
    }

    private boolean ignoreForItem(Option<IWorkflowItem> associatedItem) {
        for (IWorkflowItem actualItem : associatedItem) {
            for (SendData sendData : GeneralUtil.safeCast(actualItem, SendData.class)) {
                // The first successful cast decides; an absent item or any other type yields
                // false.
                return "STATIC_DATA".equals(sendData.getSourceType());
            }
            for (ErrorHandler errorHandler : GeneralUtil.safeCast(actualItem, ErrorHandler.class)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<DataToken> handleValueToken(ValueToken token) {
        if (token.getData() != null) {
            setPassThrough(true);
        }
        return super.handleValueToken(token);
    }

    @Override
    public Iterator<DataToken> handleCloseDataToken(CloseDataToken token) {
        // At close the held tokens are emitted only if content was seen, and the close token
        // always follows.
        return IteratorUtil.from(isPassThrough() ? flushHolding() : emptyIterator()).append(IteratorUtil.single(token));
    }

    @Override
    public Iterator<DataToken> passThrough(DataToken token) {
        // Every token is buffered first, so when released it keeps its arrival order behind the
        // tokens held earlier.
        holding.add(token);
        if (isPassThrough()) {
            return flushHolding();
        }
        return emptyIterator();
    }

    Iterator<DataToken> flushHolding() {
        ImmutableList<DataToken> data = ImmutableList.copyOf(holding);
        holding.clear();
        return data.iterator();
    }

    @Override
    public Iterator<DataToken> handleStartInstanceToken(StartInstanceToken token) {
        Iterator<DataToken> holdingTokens;
        if (state.isEmpty()) {
            // The previous instance's held tokens are emitted even if it had no values, so only
            // the last instance can be stripped.
            holdingTokens = flushHolding();
            setPassThrough(false);
        } else {
            holdingTokens = emptyIterator();
        }
        state.push(token);
        return IteratorUtil.from(holdingTokens).append(super.handleStartInstanceToken(token));
    }

    @Override
    public Iterator<DataToken> handleEndInstanceToken(EndInstanceToken token) {
        if (state != null && !state.isEmpty()) {
            state.pop();
        }
        return super.handleEndInstanceToken(token);
    }

    boolean isPassThrough() {
        return passThrough || staticPassThrough;
    }

    void setPassThrough(boolean pass) {
        this.passThrough = pass;
    }
}
