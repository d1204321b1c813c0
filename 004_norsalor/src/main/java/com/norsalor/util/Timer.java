package com.norsalor.util;

import java.io.Serializable;

public class Timer implements Serializable
{
	private static final long serialVersionUID = 393081418543943764L;
	private long startTime;
	private long endTime;

	public void start(){
		startTime = System.currentTimeMillis();
	}

	public void stop(){
		endTime = System.currentTimeMillis();
	}

	/**
	 * Returns the time in seconds
	 */
	public long getTime(){
		// Truncates to whole seconds, so 1999 ms gives 1.
		return (endTime - startTime) / 1000;
	}

	/**
	 * Returns the time in milliseconds
	 */
	public long getTimeMilli(){
		return endTime - startTime;
	}

	/**
	 * Returns the time in seconds it has elapsed
	 */
	public long getElapsedTime(){
		// Before stop, endTime is 0, so elapsed runs up to the current time.
		long elapsed = (endTime > 0 ? endTime - startTime : System.currentTimeMillis() - startTime) / 1000;
		return elapsed;
	}

	/**
	 * Returns the time in milliseconds it has elapsed
	 */
	public long getElapsedTimeMilli(){
		long elapsed = (endTime > 0 ? endTime - startTime : System.currentTimeMillis() - startTime);
		return elapsed;
	}

	public long percentFaster(long firstTime, long secondTime){
		long percentFaster = 0;
		// Long division: 100 and 250 give 150. A firstTime of 0 throws ArithmeticException.
		percentFaster = (secondTime - firstTime) * 100 / firstTime;
		return percentFaster;
	}
}
