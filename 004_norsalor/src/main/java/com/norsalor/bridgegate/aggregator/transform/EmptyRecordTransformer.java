/*
 * Holds back opening tokens and, when a matching close arrives, decides whether a loop is emitted
 * as is, dropped, or replaced by a null. Opens push their template item on a stack and closes pop
 * it; value and other tokens use the base filter's pass-through. For loops, the choice comes from
 * getEmptyLoopAction.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.NullToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.TemplateItemToken;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public class EmptyRecordTransformer extends DataTokenFilter {

    private final Deque<TemplateItem> state = new LinkedList<>();

    @Override
    public Iterator<DataToken> handleStartToken(StartToken token) {

        return handleOpen(token);
    }

    @Override
    public Iterator<DataToken> handleStartInstanceToken(StartInstanceToken token) {

        return handleOpen(token);
    }

    /**
     * Nothing is emitted on open; the token is held and its item pushed, so the matching close can
     * inspect it.
     */
    private Iterator<DataToken> handleOpen(TemplateItemToken token) {

        this.state.push(token.getItem());
        this.hold(token);
        return emptyStream();
    }

    @Override
    public Iterator<DataToken> handleEndInstanceToken(EndInstanceToken token) {

        return handleClose(token);
    }

    @Override
    public Iterator<DataToken> handleEndToken(EndToken token) {

        return handleClose(token);
    }

    /**
     * An unmatched close on an empty stack leaves previous null, which cannot equal the item, so
     * it passes through; when isEmpty() is true the close passes through without checking any
     * action.
     */
    private Iterator<DataToken> handleClose(TemplateItemToken token) {

        TemplateItem previous = null;
        if (this.state != null && !this.state.isEmpty()) {
            previous = this.state.pop();
        }
        if (isEmpty()) {
            return passThrough(token);
        }

        final TemplateItem current = token.getItem();
        if (current != null && current instanceof Loop && current.equals(previous)) {
            return handleEmptyLoop((Loop)current, token);
        } else {
            return passThrough(token);
        }
    }

    private Iterator<DataToken> handleEmptyLoop(final Loop current, final TemplateItemToken token) {

        Iterator<DataToken> result;

        switch (current.getEmptyLoopAction()) {

            // REMOVE emits nothing for the close token.
            case REMOVE:
                this.pop();
                result = emptyStream();
                break;
            case EMPTY:
                result = passThrough(token);
                break;

            case REPLACE_WITH_NULL:

                // For an instance close, the NullToken is passed through in place of the end
                // token; for an EndToken, the NullToken is held ahead of the end token before both
                // are flushed.
                if (token instanceof EndInstanceToken) {
                    this.pop();
                    result = passThrough(NullToken.getInstance());
                } else {
                    this.hold(NullToken.getInstance());
                    result = passThrough(token);
                }
                break;
            default:
                result = passThrough(token);
                break;
        }

        return result;
    }
}
