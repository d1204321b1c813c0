/*
 * Command failure exception that stores its own originalException, unwrapped by the same two steps
 * as BaseException. getOriginalException is overridden to return this field. BaseException's
 * constructor calls getOriginalException on nested CommandExecutionExceptions, so it reads this
 * field, and chains of them collapse to the innermost original.
 */
package com.norsalor.bridgegate.web4.exception;

public class CommandExecutionException extends BaseException
{
	private static final long serialVersionUID = 1L;
	private Throwable originalException = null;

	public CommandExecutionException ()
	{
		super ();
	}

	public CommandExecutionException( String a_sError )
	{
		super ( a_sError );
	}	
	
	public CommandExecutionException( String a_sError, Throwable a_rOriginalException )
	{
		super ( a_sError, a_rOriginalException );
		if ( a_rOriginalException != null && a_rOriginalException instanceof CommandExecutionException )
		{
			this.originalException = ((CommandExecutionException)a_rOriginalException).getOriginalException();
		}
		else
		{
			this.originalException = a_rOriginalException;
		}
		if ( this.originalException != null && this.originalException instanceof com.norsalor.bridgegate.BridgeGateException )
		{
			this.originalException = ((com.norsalor.bridgegate.BridgeGateException)this.originalException).getException();
		}
	}
	
	@Override
	public Throwable getOriginalException()
	{
		return this.originalException;
	}

}
