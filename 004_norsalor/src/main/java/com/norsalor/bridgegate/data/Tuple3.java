/*
 * Adds a third value to the pair, and equality, hashing and printing take all three into account,
 * so (1, a, null) prints as "(1, a, null)".
 */
package com.norsalor.bridgegate.data;

/**
 * An immutable triple of values.
 */
public class Tuple3<A, B, C> extends Tuple2<A, B>
{
	private static final long serialVersionUID = 1L;
	private final C third;

	public Tuple3(A first, B second, C third)
	{
		super(first, second);
		this.third = third;
	}

	public C getThird() { return third; }

	@Override
	public boolean equals(Object o)
	{
		// Only another Tuple3 can be equal here, and the first two values are compared by the
		// pair's equals.
		return o instanceof Tuple3 && super.equals(o) && java.util.Objects.equals(third, ((Tuple3) o).third);
	}

	@Override
	public int hashCode() { return java.util.Objects.hash(getFirst(), getSecond(), third); }

	@Override
	public String toString() { return "(" + getFirst() + ", " + getSecond() + ", " + third + ")"; }
}
