/*
 * Maps each token to exactly one token: apply dispatches on the token's runtime type to a handler,
 * and every handler here returns its input unchanged, so a subclass overrides only the cases it
 * rewrites. Unlike DataTokenFilter, it has no CloseDataToken branch, so such tokens reach
 * handleUnknownToken.
 */
package com.norsalor.bridgegate.aggregator.transform;

import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.aggregator.token.EndInstanceToken;
import com.norsalor.bridgegate.aggregator.token.EndToken;
import com.norsalor.bridgegate.aggregator.token.NullToken;
import com.norsalor.bridgegate.aggregator.token.StartInstanceToken;
import com.norsalor.bridgegate.aggregator.token.StartToken;
import com.norsalor.bridgegate.aggregator.token.ValueToken;
import com.norsalor.bridgegate.function.Function;

/**
 * Base class for building simple DataToken mappers in a reusable pattern. This
 * class provides some standard default behavior. The mapper methods can be
 * overriden individually to create customized mappers.
 */
abstract class DataTokenMapper implements Function<DataToken, DataToken> {

    /**
     * A null input fails every instanceof check and comes back from handleUnknownToken as null.
     */
    @Override
    public DataToken apply(DataToken token) {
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
        else 
            return handleUnknownToken(token);
    }

    /**
     * The handlers are package-private, so only subclasses in this package can override them; a
     * same-named method in a subclass elsewhere is never called from apply.
     */
    DataToken handleStartToken(StartToken token) {

        return token;
    }

    DataToken handleStartInstanceToken(StartInstanceToken token) {

        return token;
    }

    DataToken handleEndToken(EndToken token) {

        return token;
    }

    DataToken handleEndInstanceToken(EndInstanceToken token) {

        return token;
    }

    DataToken handleValueToken(ValueToken token) {

        return token;
    }

    DataToken handleNullToken(NullToken token) {

        return token;
    }

    /**
     * Receives any token matched by no branch above, such as CloseDataToken or SeparatorToken.
     */
    DataToken handleUnknownToken(DataToken token) {

        return token;
    }
}
