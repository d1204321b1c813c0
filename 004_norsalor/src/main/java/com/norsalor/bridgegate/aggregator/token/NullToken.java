/*
 * One shared null-value token: the holder class creates it on first getInstance, and the private
 * constructor blocks others.
 */
package com.norsalor.bridgegate.aggregator.token;

public class NullToken implements DataToken {

    private static class Holder {

        public static final NullToken INSTANCE = new NullToken();

    }

    private NullToken() {

    }

    public static NullToken getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String toString() {
        return "NullToken";
    }
}
