package com.norsalor.bridgegate.aggregator;

import com.norsalor.bridgegate.aggregator.token.DataToken;
import com.norsalor.bridgegate.function.Function;

/**
 * A function that can convert one token to another
 */
public class TokenConverter implements Function<DataToken, DataToken> {

	/* (non-Javadoc)
	 * @see com.norsalor.bridgegate.function.Function#apply(java.lang.Object)
	 */
	@Override
	public DataToken apply(DataToken input) {
		// Returns null for every input.
		return null;
	}

}
