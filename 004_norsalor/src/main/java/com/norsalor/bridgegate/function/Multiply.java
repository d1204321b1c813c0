/*
 * Multiplies two boxed Longs; a null throws on unboxing, and overflow wraps silently.
 */
package com.norsalor.bridgegate.function;

public class Multiply implements Function2<Long,Long,Long> {
	public Long apply(Long a, Long b) { return (a * b); }
}
