/*
 * Lets subclasses rewrite each value according to the template item that encloses it. Start and
 * end tokens push and pop a stack of items. Each value token is replaced by a new one whose data
 * comes from modifyValue, called with the innermost open item.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.util.log.Log;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class ValueModifierFilter extends DataTokenFilter {

    private final Deque<TemplateItem> state = new LinkedList<>();

    public abstract String modifyValue(TemplateItem item, String data);

    @Override
    Iterator<DataToken> handleStartToken(StartToken token) {
        state.push(token.getItem());
        return super.handleStartToken(token);
    }

    @Override
    Iterator<DataToken> handleEndToken(EndToken token) {
        // An end without a start makes pop throw; a mismatched item is only logged, and the stack
        // still shrinks by one.
        TemplateItem stateItem = state.pop();
        if (!stateItem.equals(token.getItem())) {
            Log.debug(this.getClass(),
                      () -> "Stored state " + stateItem.toString() + " is not the same as received token " + token.getItem().toString());
        }
        return super.handleEndToken(token);
    }

    @Override
    Iterator<DataToken> handleValueToken(ValueToken token) {
        // This is null when no start is open, so modifyValue must accept a null item.
        TemplateItem last = state.peek();
        return super.handleValueToken(new ValueToken(modifyValue(last, token.getData())));
    }
}
