package com.norsalor.bridgegate.function;

import javax.annotation.Nullable;

/**
 * Guava function that adds composition and partial application.
 *
 * @param <A> the input type
 * @param <B> the result type
 */
@FunctionalInterface
public interface Function<A, B> extends com.google.common.base.Function<A, B> {
	/**
	 * Captures one argument now and calls the wrapped function only when apply() runs, once per
	 * call.
	 */
	public class PartiallyApplied<A, B> implements Function0<B>{
		private final Function<A, B> f;
		private final A input;
		public PartiallyApplied(Function<A, B> f, A input){
			this.f = f;
			this.input = input;
		}
		public B apply(){
			return f.apply(input);
		}
	}
	/**
	 * A null input is stored as is and handed to the function later.
	 */
	public default Function0<B> partiallyApply(@Nullable A input){ return new PartiallyApplied<>(this, input);}
	
	/**
	 * Runs g first, then this function: f.compose(g).apply(x) is f(g(x)).
	 */
	public default <C> Function<C, B> compose(Function<C, A> g) {
		return x -> this.apply(g.apply(x));
	}
}
