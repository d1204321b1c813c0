/*
 * Empty marker interface implemented by the token types the filters pass.
 */
package com.norsalor.bridgegate.aggregator.token;

public interface DataToken {

}
