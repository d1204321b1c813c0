package com.norsalor.bridgegate.function;

import java.util.concurrent.Callable;

/**
 * Extends Callable so a nullary function can be submitted to an executor directly.
 */
@FunctionalInterface
public interface Function0<A> extends Callable<A> {
	/**
	 * Returns the value of this nullary function.
	 */
	A apply();

	/**
	 * Narrows Callable's throws clause, so callers of call() need not catch checked exceptions.
	 */
	default A call(){
		return apply();
	}
}
