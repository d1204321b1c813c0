package com.norsalor.bridgegate.aggregator.token;

/**
 * Special bookkeeping signal token to indicate someone else has already appended
 * a separator to the stream and the next separator token that would have been
 * generated will be omitted.
 */
public class SkipNextSeparatorToken implements DataToken {

}
