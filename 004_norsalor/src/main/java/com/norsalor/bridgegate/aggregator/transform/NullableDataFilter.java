/*
 * Suppresses empty fields in a data token stream: start tokens are buffered and only released once
 * a value, or an included null, arrives beneath them. A stack of open template items mirrors
 * starts and ends so that null handling can consult the innermost open item. Each end token either
 * follows already released starts, drops its own unreleased start, or, for fields flagged to
 * include nulls, emits the buffered starts with a null token.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.NullToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.TemplateItemToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.util.GeneralUtil;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public class NullableDataFilter extends DataTokenFilter {

    private final Deque<TemplateItem> state = new LinkedList<>();

    private Iterator<DataToken> handleStart(TemplateItemToken token) {
        hold(token);
        state.push(token.getItem());
        return emptyStream();
    }

    @Override
    public Iterator<DataToken> handleStartToken(StartToken token) {
        return handleStart(token);
    }

    @Override
    public Iterator<DataToken> handleStartInstanceToken(StartInstanceToken token) {
        return handleStart(token);
    }

    private Iterator<DataToken> handleEnd(TemplateItemToken token) {
        // The guarded pop keeps an end with no recorded start from throwing.
        if (state != null && !state.isEmpty()) {
            state.pop();
        }
        // An empty buffer means a value already released the starts, so the end simply follows
        // them.
        if (isEmpty()) {
            hold(token);
            return flush();
        }
        TemplateItem item = token.getItem();
        if (item instanceof Loop) {
            return passThrough(token);
        }
        if (shouldIncludeNull(item)) {
            hold(NullToken.getInstance());
            hold(token);
            return flush();
        }
        // Removes the newest held token, the field's own start, so Start(f) then End(f) without
        // includeNull emits nothing; ancestor starts stay held.
        pop();
        return emptyStream();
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
        String value = token.getData();
        // A value token carrying null data is handled exactly like a null token.
        if (value == null) {
            return handleNullToken(NullToken.getInstance());
        }
        // A real value releases every buffered ancestor start ahead of itself.
        hold(token);
        return flush();
    }

    @Override
    public Iterator<DataToken> handleNullToken(NullToken token) {
        Iterator<DataToken> returnValue = emptyStream();
        // The innermost open item decides: loops pass nulls on, fields only when flagged to
        // include them, and otherwise the null is dropped.
        for (TemplateItem item : Option.of(state.peek())) {
            if (item instanceof Loop) {
                return passThrough(token);
            }
            for (Field f : GeneralUtil.safeCast(item, Field.class)) {
                if (f.getIncludeNull()) {
                    hold(token);
                    returnValue = flush();
                }
            }
        }
        return returnValue;
    }


    private boolean shouldIncludeNull(TemplateItem item) {
        return item instanceof Field && ((Field) item).getIncludeNull();
    }
}
