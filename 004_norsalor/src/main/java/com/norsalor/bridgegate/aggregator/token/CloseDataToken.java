package com.norsalor.bridgegate.aggregator.token;

/**
 * Special signal token to indicate the data stream is closing. Use to signal
 * to certain filters they can cleanup and close, so that additional processing
 * can be performed.
 */
public class CloseDataToken implements DataToken {

}
