/*
 * Nullary function that yields null on every call, for any type.
 */
package com.norsalor.bridgegate.function;

public class NullFunction<A> implements Function0<A> {
	@Override
	public A apply() {
		return null;
	}
}
