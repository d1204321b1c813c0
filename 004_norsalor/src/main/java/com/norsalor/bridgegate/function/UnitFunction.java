/*
 * Single-argument callback run for its side effect, returning nothing.
 */
package com.norsalor.bridgegate.function;

public interface UnitFunction<A> {
	void apply(A a);
}
