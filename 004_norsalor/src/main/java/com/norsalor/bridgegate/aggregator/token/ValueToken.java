/*
 * Carries one output value through the transformer chain; the string is kept as given, including
 * null, and toString shows it.
 */
package com.norsalor.bridgegate.aggregator.token;

/**
 * A token carrying one formatted output value.
 */
public class ValueToken implements DataToken {

    private final String data;

    public ValueToken(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ValueToken(" + data + ")";
    }
}
