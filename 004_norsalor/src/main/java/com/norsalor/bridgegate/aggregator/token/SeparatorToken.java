package com.norsalor.bridgegate.aggregator.token;

/**
 * Special signal token to indicate a JSON separator should be emitted by filters.
 */
public class SeparatorToken implements DataToken {

}
