package com.norsalor.bridgegate.function;

/**
 * A function of two arguments.
 *
 * @param <A> the first argument's type
 * @param <B> the second argument's type
 * @param <C> the result type
 */
@FunctionalInterface
public interface Function2<A, B, C> {

	C apply(A a, B b);

	/** The function of the second argument with the first fixed to a. */
	default Function<B, C> partiallyApply(A a) {
		// The returned function keeps a and calls apply(a, b) each time it is given b.
		return b -> apply(a, b);
	}

	/** The same function taking its arguments one at a time: f.curried().apply(a).apply(b) is f(a, b). */
	default Function<A, Function<B, C>> curried() {
		// Nothing is computed until both arguments have been supplied.
		return a -> b -> apply(a, b);
	}
}
