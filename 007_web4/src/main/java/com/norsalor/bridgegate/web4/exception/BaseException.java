/*
 * Base exception for the web layer. It carries an optional transition string and an unwrapped
 * original throwable, kept in its own field rather than passed to Exception. The throwable
 * constructors strip one CommandExecutionException layer, then one BridgeGateException layer via
 * getException, so getOriginalException returns the innermost error these two steps reach.
 */
package com.norsalor.bridgegate.web4.exception;

public class BaseException extends Exception
{
	private static final long serialVersionUID = 1L;
	private Throwable originalException = null;
	private String transitionResult = null;	

	public BaseException ()
	{
		super ();
	}
	
	public BaseException( String a_sError, String transition )
	{
		super ( a_sError );
		this.transitionResult = transition;
	}	

	public BaseException( String a_sError )
	{
		super ( a_sError );
	}	

	public BaseException( String a_sError, Throwable a_rOriginalException )
	{
		this ( a_sError );
		// A CommandExecutionException is replaced by its own original. Any other throwable, or
		// null, is kept as given.
		if ( a_rOriginalException != null && a_rOriginalException instanceof CommandExecutionException )
		{
			this.originalException = ((CommandExecutionException)a_rOriginalException).getOriginalException();
		}
		else
		{
			this.originalException = a_rOriginalException;
		}		
		
		// This step runs after the first one. A BridgeGateException reached either directly or
		// from inside a CommandExecutionException is replaced by its wrapped exception.
		if ( this.originalException != null && this.originalException instanceof com.norsalor.bridgegate.BridgeGateException )
		{			
			this.originalException = ((com.norsalor.bridgegate.BridgeGateException)this.originalException).getException();
		}
	}
	
	public BaseException( String a_sError, Throwable a_rOriginalException, String transition )
	{
		this ( a_sError );
		this.transitionResult = transition;
		if ( a_rOriginalException != null && a_rOriginalException instanceof CommandExecutionException )
		{
			this.originalException = ((CommandExecutionException)a_rOriginalException).getOriginalException();
		}
		else
		{
			this.originalException = a_rOriginalException;
		}		

		if ( this.originalException != null && this.originalException instanceof com.norsalor.bridgegate.BridgeGateException)
		{			
			this.originalException = ((com.norsalor.bridgegate.BridgeGateException)this.originalException).getException();
		}
	}	
	
	/**
	 * Null unless one of the constructors taking a transition was used.
	 */
	public String getTransition()
	{
		return this.transitionResult;
	}

	public Throwable getOriginalException()
	{
		return this.originalException;
	}

}
