/*
 * Holds two values fixed at construction and compares, hashes and prints them by value, so a pair
 * works as a map key or set member whenever its parts do.
 */
package com.norsalor.bridgegate.data;

/**
 * An immutable pair of values.
 */
public class Tuple2<A, B> implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
	private final A first;
	private final B second;

	public Tuple2(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public static <A, B> Tuple2<A, B> of(A first, B second) { return new Tuple2<>(first, second); }

	public A getFirst() { return first; }
	public B getSecond() { return second; }

	@Override
	public boolean equals(Object o)
	{
		// Null parts equal null parts through Objects.equals, and the raw cast means only the two
		// fields are compared.
		return o instanceof Tuple2 && java.util.Objects.equals(first, ((Tuple2) o).first) && java.util.Objects.equals(second, ((Tuple2) o).second);
	}

	@Override
	public int hashCode() { return java.util.Objects.hash(first, second); }

	@Override
	public String toString() { return "(" + first + ", " + second + ")"; }
}
