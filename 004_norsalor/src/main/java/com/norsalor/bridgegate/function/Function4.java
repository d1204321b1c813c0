package com.norsalor.bridgegate.function;

/**
 * A function of four arguments.
 */
@FunctionalInterface
public interface Function4<A, B, C, D, E> {

	/**
	 * It has a single abstract method, so a four-argument lambda fits it.
	 */
	E apply(A a, B b, C c, D d);
}
