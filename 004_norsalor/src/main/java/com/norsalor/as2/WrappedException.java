package com.norsalor.as2;

/**
 * Carries another exception through the AS2 server's exception type.
 */
public class WrappedException extends BridgeGateAS2Exception
{
	private static final long serialVersionUID = 1L;

	public WrappedException(Throwable cause)
	{
		// The cause's message becomes this exception's message; a null cause gives a null message.
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public WrappedException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/** the wrapped exception */
	public Throwable getSource() { return getCause(); }
}
