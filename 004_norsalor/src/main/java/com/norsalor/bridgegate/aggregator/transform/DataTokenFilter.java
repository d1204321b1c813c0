package com.norsalor.bridgegate.aggregator.transform;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.aggregator.token.CloseDataToken;
import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.NullToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;

import java.util.Iterator;

/**
 * Base class for building simple DataToken filters in a reusable pattern. This
 * class provides some standard default behavior. Most of the passThrough
 * methods can be overriden individually to create customized token denormalizers.
 * 
 * For stateful filters, descendants may need to keep state on handling opening and
 * closing element tokens to track bookkeeping such as element depth.
 */
public class DataTokenFilter extends StreamFilter<DataToken> {

    /**
     * Copy any unknown token to the output.
     */
    @Override
    public Iterator<DataToken> apply(DataToken token) {

        // StartToken is tested before StartInstanceToken and EndToken before EndInstanceToken. The
        // order matters only if one subclasses the other, because the first match wins.
        if (token instanceof StartToken)
            return handleStartToken((StartToken)token);
        else if (token instanceof StartInstanceToken)
            return handleStartInstanceToken((StartInstanceToken)token);
        else if (token instanceof EndToken)
            return handleEndToken((EndToken)token);
        else if (token instanceof EndInstanceToken)
            return handleEndInstanceToken((EndInstanceToken)token);
        else if (token instanceof ValueToken)
            return handleValueToken((ValueToken)token);
        else if (token instanceof NullToken)
            return handleNullToken((NullToken)token);
        else if (token instanceof CloseDataToken)
            return handleCloseDataToken((CloseDataToken)token);
        else
            return handleUnknownToken(token);
    }

    /**
     * Holds the token and then flushes, so any tokens held earlier are emitted ahead of it, in
     * order.
     */
    Iterator<DataToken> passThrough(DataToken token) {

        hold(token);
        return flush();
    }

    Iterator<DataToken> handleStartToken(StartToken token) {

        return passThrough(token);
    }

    Iterator<DataToken> handleStartInstanceToken(StartInstanceToken token) {

        return passThrough(token);
    }

    Iterator<DataToken> handleEndInstanceToken(EndInstanceToken token) {

        return passThrough(token);
    }

    Iterator<DataToken> handleEndToken(EndToken token) {

        return passThrough(token);
    }

    Iterator<DataToken> handleValueToken(ValueToken token) {

        return passThrough(token);
    }

    Iterator<DataToken> handleNullToken(NullToken token) {

        return passThrough(token);
    }

    /**
     * Private, so subclasses cannot change how unrecognised token types are handled; they are
     * always passed through.
     */
    private Iterator<DataToken> handleUnknownToken(DataToken token) {

        return passThrough(token);
    }

    /**
     * CloseDataToken passes through by default; stateful subclasses can override this to emit what
     * they still hold.
     */
    Iterator<DataToken> handleCloseDataToken(CloseDataToken token) {

        return passThrough(token);
    }

    /**
     * @return an empty stream
     */
    Iterator<DataToken> emptyIterator() {

        return ImmutableList.<DataToken>of().iterator();
    }
}
