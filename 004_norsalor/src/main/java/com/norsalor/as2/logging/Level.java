/*
 * A fixed set of five levels; the private constructor keeps instances to these constants, so
 * levels can be compared by identity. Each level holds the log4j level that LogManager logs at.
 */
package com.norsalor.as2.logging;

/**
 * The levels of the AS2 log, most detailed last.
 */
public class Level
{
	public static final Level ERROR = new Level("ERROR", org.apache.log4j.Level.ERROR);
	public static final Level WARNING = new Level("WARNING", org.apache.log4j.Level.WARN);
	/**
	 * FINE maps to INFO, FINER to DEBUG and FINEST to TRACE.
	 */
	public static final Level FINE = new Level("FINE", org.apache.log4j.Level.INFO);
	public static final Level FINER = new Level("FINER", org.apache.log4j.Level.DEBUG);
	public static final Level FINEST = new Level("FINEST", org.apache.log4j.Level.TRACE);

	private final String name;
	/**
	 * Package-private so LogManager can read it; code outside the package sees only the name.
	 */
	final org.apache.log4j.Level log4j;

	private Level(String name, org.apache.log4j.Level log4j)
	{
		this.name = name;
		this.log4j = log4j;
	}

	public String getName() { return name; }

	@Override
	public String toString() { return name; }
}
