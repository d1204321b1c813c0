package com.norsalor.as2;

public class UnsupportedException extends BridgeGateAS2Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor for UnsupportedException.
	 */
	public UnsupportedException()
	{
	}

	/**
	 * Constructor for UnsupportedException.
	 *
	 * @param msg Message.
	 */
	public UnsupportedException(String msg)
	{
		super(msg);
	}
}
