/*
 * Pairs a result with a duration in the caller's unit; both are fixed at construction.
 */
package com.norsalor.util;

public class TimedResult<A> {
	private final long duration;
	private final A result;
	public TimedResult(A result, long duration) {
		this.result   = result;
		this.duration = duration;
	}
	public long getDuration() {
		return duration;
	}
	public A getResult() {
		return result;
	}
}
